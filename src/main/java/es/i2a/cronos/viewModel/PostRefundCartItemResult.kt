/*
 * Refunds one cart item through a new API service for url and returns the raw Response.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService
import retrofit2.Response

suspend fun fetchRefundCartItem (url: String?, cartCode: String, cartItemCode: String) : Response<Unit> {
    return I2AAPIService(url).getI2AAPI().postRefundCartItem(cartCode, cartItemCode)
}
