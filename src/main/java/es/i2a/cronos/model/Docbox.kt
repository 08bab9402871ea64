/*
 * Byte codes, numbered 1 through 6, for the states a docbox can be in.
 */
package es.i2a.cronos.model

const val DOCBOX_STATE_INCOMPLETE: Byte = 1
const val DOCBOX_STATE_PENDING_REVISION: Byte = 2
const val DOCBOX_STATE_REFUSED: Byte = 3
const val DOCBOX_STATE_ACCEPTED: Byte = 4
const val DOCBOX_STATE_LAPSED: Byte = 5
const val DOCBOX_STATE_GENERATED: Byte = 6
