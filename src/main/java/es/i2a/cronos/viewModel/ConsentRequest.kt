package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Consent
import es.i2a.cronos.service.I2AAPIService

/** Obtiene el Consent por consentCode si no es null, en caso contrario usa linkupCode + consentTypeCode */
suspend fun consentResult(
    url: String?,
    consentCode: String?,
    sessionToken: String?,
    linkupCode: String?,
    consentTypeCode: String?
): Consent? {
    // Builds a fresh API client on every call, with this date pattern for parsing.
    val i2AAPI = I2AAPIService(url, "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").i2AAPI
    // A null session token is sent as an empty string; consentCode takes precedence over
    // linkupCode.
    return if (consentCode != null) i2AAPI.getConsent(consentCode, sessionToken ?: "")
    else i2AAPI.getConsent2(linkupCode ?: "", consentTypeCode ?: "", sessionToken ?: "")
}
