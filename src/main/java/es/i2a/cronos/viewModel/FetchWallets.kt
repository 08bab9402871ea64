/*
 * Loads the wallets for a menu code through a service using the microsecond date pattern, sending
 * an empty token when none is given.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Wallet
import es.i2a.cronos.service.I2AAPIService

internal suspend fun walletsResult(
    url: String?,
    menuCode: String,
    sessionToken: String?
): List<Wallet> {
    return I2AAPIService(
        url,
        "yyyy-MM-dd'T'HH:mm:ss.SSSSSSZ"
    ).i2AAPI
        .getWallets(menuCode, sessionToken ?: "")
}
