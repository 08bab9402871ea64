package es.i2a.cronos.model

import java.util.Date

/**
 * Because this is a data class, equals, hashCode and copy cover every constructor field, including
 * the mutable ones, so two instances with the same notification_code but a different unread or
 * message value are not equal. Most fields are nullable, so a caller must check for null before
 * relying on a type, method, contact or date. The type and method fields hold the Byte codes
 * declared below. A method of 1 pairs with email, and 2 pairs with mobile_phone_number. Nothing
 * here enforces either pairing, so a mismatched value or a missing contact field can still be
 * built.
 */
data class Notification(
    /** Código de notificación */
    val notification_code: String,

    /** Fecha y hora de creación de la notificación */
    var creation_date_time    : Date?,
    /** Tipo de notificación */
    var notification_type     : Byte?,

    /** Método de notificación. Sus posibilidades son:
     * 1: Correo electrónico.
     * 2: Mensaje mobile.
     */
    var notification_method: Byte?,
    /** Numero de teléfono al que mandar notificación*/
    val mobile_phone_number: String?,
    /** Dirección de correo electrónico a enviar correo de la notificación */
    val email               : String?,

    /** Fecha y hora de notificación */
    var notification_date_time: Date?,
    /** Tema o título de la notificación */
    var subject              : String,
    /** Cuerpo o mensage de la notificación */
    var message              : String?,
    /** Persona a quién o quienes se les notifica el evento */
    val person                   : Person?,
    /**
     * Estado de la notificación, leída o sin leer.
     */
    var unread                   : Boolean?
)

/** Código de tipo de notificación: Por carrito */
const val NOTIFICATION_TYPE_CART: Byte = 1

/** Código de tipo de notificación: Cancelación de carrito */
const val NOTIFICATION_TYPE_CART_CANCELLATION: Byte = 2

/** Código de tipo de notificación: Cancelación de venta */
const val NOTIFICATION_TYPE_CANCELLATION_SALE: Byte = 3

/** Código de tipo de notificación: Penalización*/
const val NOTIFICATION_TYPE_PENALTY: Byte = 4

/** Código de tipo de notificación: Penalización por cancelación*/
const val NOTIFICATION_TYPE_CANCELLATION_PENALTY: Byte = 5

/** Código de tipo de notificación: Mivimiento de monedero*/
const val NOTIFICATION_TYPE_WALLET_MOVEMENT: Byte = 6

/** Código de tipo de notificación: Verificacion*/
const val NOTIFICATION_TYPE_VERIFICATION: Byte = 7

/** Código de tipo de notificación: Documento vacío*/
const val NOTIFICATION_TYPE_EMPTY_DOCUMENT: Byte = 8

/** Código de tipo de notificación: Documento pendiente de revisión*/
const val NOTIFICATION_TYPE_DOCUMENT_PENDING_REVIEW: Byte = 9

/** Código de tipo de notificación: Documento rechazado*/
const val NOTIFICATION_TYPE_REJECTED_DOCUMENT: Byte = 10

/** Código de tipo de notificación: Documento aceptado*/
const val NOTIFICATION_TYPE_ACCEPTED_DOCUMENT: Byte = 11

/** Código de tipo de notificación: Aviso de caducidad de documento*/
const val NOTIFICATION_TYPE_DOCUMENT_NOTICE_EXPIRED: Byte = 12

/** Código de tipo de notificación: Caducidad de documento*/
const val NOTIFICATION_TYPE_EXPIRED_DOCUMENT: Byte = 13

/** Notificación por correo electrónico */
const val NOTIFICATION_METHOD_MESSAGE_EMAIL: Byte = 1

/** Notificación por mensaje mobile */
const val NOTIFICATION_METHOD_MESSAGE_MOBILE: Byte = 2
