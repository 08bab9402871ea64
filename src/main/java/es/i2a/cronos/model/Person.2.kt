package es.i2a.cronos.model

const val GENDER_MALE:Byte = 1
const val GENDER_FEMALE:Byte = 2

/**
 * Document type codes fit a Byte, the type that PersonSearch.id_document_type holds.
 */
const val DOCUMENT_TYPE_NULL: Byte = 0
const val DOCUMENT_TYPE_NIF: Byte = 1
const val DOCUMENT_TYPE_NIE: Byte = 2
const val DOCUMENT_TYPE_PAS: Byte = 3
const val DOCUMENT_TYPE_CIF: Byte = 4
const val DOCUMENT_TYPE_OTR: Byte = 5
