/*
 * Carries an optional session token and authentication provider code, both null by default.
 */
package es.i2a.cronos.model

data class RefreshToken(
    var session_token: String? = null,
    var authentication_provider_code: String? = null
)
