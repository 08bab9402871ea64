package es.i2a.cronos.model

// Tipos de permiso
const val PERMISSION_TYPE_SocioPagado: Byte = 1
/**
 * Values are fixed bytes from 1 to 20; stored data compares against the number, so changing one
 * alters the meaning of existing records.
 */
const val PERMISSION_TYPE_SocioPendientePermitido: Byte = 2
const val PERMISSION_TYPE_SocioPendienteDenegado: Byte = 3
const val PERMISSION_TYPE_InscripcionPagada: Byte = 4
const val PERMISSION_TYPE_InscripcionPendientePermitida: Byte = 5
const val PERMISSION_TYPE_InscripcionPendienteDenegada: Byte = 6
const val PERMISSION_TYPE_AlquilerPagado: Byte = 7
const val PERMISSION_TYPE_AlquilerPendientePermitido: Byte = 8
const val PERMISSION_TYPE_AlquilerPendienteDenegado: Byte = 9
const val PERMISSION_TYPE_Entrada: Byte = 10
const val PERMISSION_TYPE_MovimientoDescuentoEntrada: Byte = 11
const val PERMISSION_TYPE_Bono: Byte = 12
const val PERMISSION_TYPE_MovimientoDescuentoBono: Byte = 13
const val PERMISSION_TYPE_Abono: Byte = 14
const val PERMISSION_TYPE_Encuentro: Byte = 15
const val PERMISSION_TYPE_DeporteEspecial: Byte = 16
const val PERMISSION_TYPE_TarjetaMaestra: Byte = 17
const val PERMISSION_TYPE_Autorizacion: Byte = 18
const val PERMISSION_TYPE_Suspension: Byte = 19
const val PERMISSION_TYPE_ReservaEvento: Byte = 20

// Tipos de lector
const val READER_TYPE_INPUT: Byte = 1
/**
 * Any reader_type value other than 1 or 2 matches neither constant.
 */
const val READER_TYPE_OUTPUT: Byte = 2

/**
 * One entry per reader event; reader_type holds READER_TYPE_INPUT or READER_TYPE_OUTPUT and
 * permission_type one of the PERMISSION_TYPE_ values, both null when absent. Only card,
 * reader_type and permission_type are var, so they can be set after construction.
 */
data class LoggedAccess (
    val access_granted: Boolean, //  si se puede acceder o no (bool)
    val date: String,  //  (str)
    val hour: String, //  (str)
    val reader_code: String, //  (str)
    val reader_name: String?, //  (str)
    var reader_type: Byte?, //  un byte entre 1 (entrada) y 2 (salida)
    var card: Card, //  (Card)
    val manually_logged_access: Boolean, //  si fue un acceso anotado manualmente o no (bool)
    val manually_logged_access_reason_code: String?, //  si fue el caso, el motivo por el que se anoto, en caso contrario sera el que sea (str)
    val manually_logged_access_reason: String?, //  si se anoto, se pondra el motivo por el que se anoto, en caso contrario sera el que sea (str)
    val access_denied_reason: String?, //  si fue denegado, se pondra un motivo, en caso contrario, sera el que sea (str)
    val start_hour: String?, //  indica la hora desde (str)
    val ending_hour: String?, //  indica la hora hasta (str)
    var permission_type: Byte?, // tipo de permiso
    val service_name: String?, // nombre del servicio
    val resource_code: String?, // codigo del recurso
    val resource_name: String? // nombre del recurso
)
