/*
 * Confirms a cart through a new API service for url, sending a null session token as an empty
 * string, and returns the service's confirmation.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.service.I2AAPIService

suspend fun fetchConfirmCart (url: String?, sessionToken: String?, cartConfirmation: CartConfirmation) : CartConfirmation {
    val token = sessionToken ?: ""
    return I2AAPIService(url).getI2AAPI().postConfirmCart(token, cartConfirmation)
}
