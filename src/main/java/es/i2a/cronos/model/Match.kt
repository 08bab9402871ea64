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
