package es.i2a.cronos.model

// Estados del encuentro
const val STATE_NoJugado: Byte = 1
const val STATE_Aplazado: Byte = 2
const val STATE_Suspendido: Byte = 3
const val STATE_Reprogramado: Byte = 4
const val STATE_Jugado: Byte = 5
/**
 * 98 and 99 stand apart from the 1 to 5 sequence; checks by range must allow for them.
 */
const val STATE_JugadoConHerencia: Byte = 98
const val STATE_JugadoSinHerencia: Byte = 99

// Estados de la documentacion
const val DOCUMENT_STATE_SinDocumento: Byte = 1
/**
 * Document states run from 1 to 4.
 */
const val DOCUMENT_STATE_ConDocumentoPendienteRevision: Byte = 2
const val DOCUMENT_STATE_ConDocumentoRechazado: Byte = 3
const val DOCUMENT_STATE_ConDocumentoAceptado: Byte = 4

/**
 * A match of a group, as listed on the matches screen. Not Parcelable. The scores are null until
 * the match is played; the set scores are used only when the group plays sets, and the draw
 * scores only to break a tie. Properties are val so that a null check or cast on one of them
 * holds for the rest of the expression.
 */
data class Match(
    val match_date: MatchDate,
    val date: String,
    val hour: String?,
    val resource_name: String?,
    val home_team: Team,
    val visitor_team: Team,
    val home_score: Int?,
    val visitor_score: Int?,
    val home_score_set1: Int?,
    val home_score_set2: Int?,
    val home_score_set3: Int?,
    val home_score_set4: Int?,
    val home_score_set5: Int?,
    val visitor_score_set1: Int?,
    val visitor_score_set2: Int?,
    val visitor_score_set3: Int?,
    val visitor_score_set4: Int?,
    val visitor_score_set5: Int?,
    val home_draw_score: Int?,
    val visitor_draw_score: Int?,
    val played: Boolean,
    val canceled: Boolean,
    val postponed: Boolean,
    val suspended: Boolean,
    val rescheduled: Boolean,
    val home_absence: Boolean,
    val visitor_absence: Boolean
)
