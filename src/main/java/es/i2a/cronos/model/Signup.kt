/*
 * Holds one signup's form values as a mutable data class: non-null strings for identity,
 * credentials and email, and nullable fields for optional details.
 */
package es.i2a.cronos.model

data class Signup(

    var identifier: String,
    var authentication_provider_code: String,
    var password: String,
    var firstname: String,
    var lastname: String,
    var id_document_type: Int?,
    var id_document: String?,
    var birthdate: String?,
    var gender: Byte?,
    var address: String?,
    var postal_code: Int?,
    var city: String?,
    var phone_number: String?,
    var mobile_phone_number: String?,
    var email: String
) {
    /**
     * Empty constructor: required strings start as empty strings and every optional field starts
     * as null.
     */
    constructor() : this(
        "",
        "",
        "",
        "",
        "",
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        null,
        ""
    )
}
