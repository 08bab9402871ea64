package es.i2a.cronos.model

// Where the section is active (login, home, account)
const val SECTION_LOCATION_LOGIN: Byte = 0x1.toByte()
/**
 * The numbering starts at 1, so zero is not a valid location.
 */
const val SECTION_LOCATION_HOME: Byte = 0x2.toByte()
const val SECTION_LOCATION_ACCOUNT: Byte = 0x3.toByte()
