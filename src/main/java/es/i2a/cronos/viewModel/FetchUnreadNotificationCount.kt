/*
 * Asks for the unread notification count, building the service with a null URL; a null token is
 * sent as empty.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService

internal suspend fun unreadNotificationCountResult(
    token: String?
): Int {
    return I2AAPIService(null).i2AAPI
        .getUnreadNotificationCount(token ?: "")
}
