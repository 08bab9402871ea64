/*
 * Fetches the reservation cart items for menuCode, and a null sessionToken is sent as an empty
 * session_token.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.I2AAPIService

suspend fun fetchCartItemsReservations(
    url: String?,
    menuCode: String,
    sessionToken: String?
): List<CartItem> = I2AAPIService(url = url).i2AAPI.getCartItemsReservations(menuCode, session_token = sessionToken ?: "")
