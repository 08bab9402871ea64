/*
 * Declares two package-level Byte constants, valued 1 and 2, for season ticket type validity.
 */
package es.i2a.cronos.model

const val SEASON_TICKET_TYPE_VALIDITY_TEMPORARY: Byte = 0x1.toByte()
const val SEASON_TICKET_TYPE_VALIDITY_MONTHS_NUMBER: Byte = 0x2.toByte()
