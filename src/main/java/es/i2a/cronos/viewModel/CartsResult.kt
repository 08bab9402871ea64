/*
 * Loads the carts for menuCode through a new I2AAPIService for url, and sends a null sessionToken
 * as "".
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.I2AAPIService

suspend fun fetchCarts(
    url: String?,
    menuCode: String,
    sessionToken: String?
): List<Cart> = I2AAPIService(url = url).i2AAPI.getCarts(menuCode, session_token = sessionToken ?: "")
