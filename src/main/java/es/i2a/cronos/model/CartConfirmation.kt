/*
 * Mutable holder of a cart's checkout, payment and buyer details, all nullable.
 */
package es.i2a.cronos.model

data class CartConfirmation (var cart_code: String?,
                             var payment_method_code: String?, var bonus_ticket_code: String?,
                             var session_token: String?, var identifier: String?,
                             var person_firstname: String?, var person_lastname: String?,
                             var payment_code: String?, var payment_url: String?) {

    /**
     * Creates an instance with every field null, ready to be filled in afterwards.
     */
    constructor() : this(null, null, null,
            null, null, null,
            null, null, null)
}
