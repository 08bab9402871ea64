/*
 * Holds optional person search fields, each defaulting to null; all are mutable except
 * id_document_type, which is fixed at construction.
 */
package es.i2a.cronos.model

data class PersonSearch(
    var session_token: String? = null,
    var person_code: String? = null,
    var firstname: String? = null,
    var lastname: String? = null,
    val id_document_type: Byte? = null,
    var id_document: String? = null,
    var birthdate:String? = null,
    var gender:Byte? = null,
    var phone_number:String? = null,
    var mobile_phone_number:String? = null,
    var email:String? = null
)
