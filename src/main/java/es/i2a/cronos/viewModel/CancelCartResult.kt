/*
 * Asks a new I2AAPIService built for url to cancel cartCode, and returns the unparsed Response.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService

import kotlin.Unit

import retrofit2.Response

suspend fun fetchCancelCart(
    url: String?,
    cartCode: String
): Response<Unit> =
    I2AAPIService(url = url).i2AAPI.postCancelCart(cartCode)
