/*
 * Fetches one penalty by its code through a service built without a date pattern; a null session
 * token is sent as empty.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Penalty
import es.i2a.cronos.service.I2AAPIService

internal suspend fun penaltyResult(
    url: String?,
    penaltyCode: String,
    sessionToken: String?
): Penalty {
    return I2AAPIService(url).i2AAPI
        .getPenalty(penaltyCode, sessionToken ?: "")
}
