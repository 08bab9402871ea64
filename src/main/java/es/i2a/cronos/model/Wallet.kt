/*
 * Holds one company's wallet, with a mutable balance and an optional movement list.
 */
package es.i2a.cronos.model

data class Wallet(
    val company_code: String,
    val company_name: String,
    var balance: Double,
    val movements: List<WalletMovement>?,
)
