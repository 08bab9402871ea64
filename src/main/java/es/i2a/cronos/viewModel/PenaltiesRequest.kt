/*
 * Loads Penalties for a menu code. Unlike the notification requests, the service is built without
 * a date pattern.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Penalty
import es.i2a.cronos.service.I2AAPIService

suspend fun penaltiesResult(
    url: String?,
    menuCode: String,
    sessionToken: String?
): List<Penalty> {
    val i2AAPI = I2AAPIService(url).i2AAPI
    return i2AAPI.getPenalties(menuCode, sessionToken ?: "")
}
