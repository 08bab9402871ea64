/*
 * Byte codes for EntryTicketType.validity; Java callers reach them through class
 * EntryTicketTypeKt.
 */
@file:JvmName("EntryTicketTypeKt")

package es.i2a.cronos.model

const val ENTRY_TICKET_TYPE_VALIDITY_SALE_DAY : Byte = 1
const val ENTRY_TICKET_TYPE_VALIDITY_ONE_DAY : Byte = 2
const val ENTRY_TICKET_TYPE_VALIDITY_DAYS_RANGE : Byte = 3
