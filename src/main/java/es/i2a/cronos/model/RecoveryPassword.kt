/*
 * Identifier plus provider code; only the provider code can be reassigned.
 */
package es.i2a.cronos.model

data class RecoveryPassword(
    val identifier: String,
    var authentication_provider_code: String
)
