/*
 * Declares three Byte notification-state codes and a plain data holder for one penalty, which
 * links a PenaltyType, a Person and a CartItem.
 */
package es.i2a.cronos.model

const val NOTIFICATION_STATE_NOT_NOTIFY            = 0.toByte()
const val NOTIFICATION_STATE_PENDING_NOTIFICATION  = 1.toByte()
const val NOTIFICATION_STATE_NOTIFIED              = 2.toByte()

/**
 * Dates and hours are kept as separate unparsed strings. Unlike PenaltyType and Person, this class
 * does not implement Parcelable.
 */
data class Penalty(
    val penalty_code:       String,
    val start_date:         String,
    val start_hour:         String,
    val ending_date:        String,
    val ending_hour:        String,
    val reservation_limit:  Int,
    val penalty_type:       PenaltyType,
    val warning:            Boolean,
    val canceled:           Boolean,
    val person:             Person,
    val item:               CartItem
)
