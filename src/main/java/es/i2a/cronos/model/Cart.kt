package es.i2a.cronos.model

/** Possible Cart Statusses **/
const val CART_STATUS_PENDING = 1.toByte()
/**
 * Cart statuses are Byte codes 1 to 5 and are compared by value, so their numbers must stay fixed.
 */
const val CART_STATUS_RESERVED = 2.toByte()
const val CART_STATUS_CONFIRMED = 3.toByte()
const val CART_STATUS_CANCELLED = 4.toByte()
const val CART_STATUS_EXPIRED = 5.toByte()
