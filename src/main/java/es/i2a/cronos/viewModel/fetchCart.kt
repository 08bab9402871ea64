/*
 * Fetches one cart by its code from the remote API, suspending until it returns.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.I2AAPIService

/**
 * A new service is built each call; a null token is sent as empty.
 */
internal suspend fun fetchCart(
    baseUrl: String?,
    cartCode: String,
    sessionToken: String?
): Cart = I2AAPIService(baseUrl).getI2AAPI().getCart(cartCode, sessionToken ?: "")
