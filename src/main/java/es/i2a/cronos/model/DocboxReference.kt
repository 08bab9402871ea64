/*
 * Byte codes 1 through 6 for procedure kinds: a personal-data change and several creation
 * procedures.
 */
package es.i2a.cronos.model

const val PROCEDURE_MODIFICATION_PERSONAL_DATA: Byte = 1
const val PROCEDURE_CREATION_BANK_ACCOUNT: Byte = 2
const val PROCEDURE_CREATION_LEVEL: Byte = 3
const val PROCEDURE_CREATION_CENSUSED: Byte = 4
const val PROCEDURE_CREATION_LARGE_FAMILY: Byte = 5
const val PROCEDURE_CREATION_HANDICAPPED: Byte = 6
