/*
 * Posts the consent update through a service whose date pattern carries microseconds and a zone
 * offset, sending an empty token when none is given.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Consent
import es.i2a.cronos.service.I2AAPIService

internal suspend fun consentUpdateResult(
    url: String?,
    sessionToken: String?,
    consent: Consent
): Consent {
    return I2AAPIService(
        url,
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"
    ).i2AAPI
        .postConsentUpdate(sessionToken ?: "", consent)
}
