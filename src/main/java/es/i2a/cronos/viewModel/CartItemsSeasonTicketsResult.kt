/*
 * Fetches the season-ticket cart items for menuCode from a new I2AAPIService, and a null
 * sessionToken is sent as "".
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.I2AAPIService

suspend fun fetchCartItemsSeasonTickets(
    url: String?,
    menuCode: String,
    sessionToken: String?
): List<CartItem> = I2AAPIService(url = url).i2AAPI.getCartItemsSeasonTickets(menuCode, session_token = sessionToken ?: "")
