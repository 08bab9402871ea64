/*
 * Fetches one Notification by its code through a new I2AAPIService, sending a null session token
 * as an empty string.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Notification
import es.i2a.cronos.service.I2AAPIService

suspend fun notificationResult(
    url: String?,
    notificationCode: String,
    sessionToken: String?
): Notification {
    val i2AAPI = I2AAPIService(url, "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ").i2AAPI
    return i2AAPI.getNotification(notificationCode, sessionToken ?: "")
}
