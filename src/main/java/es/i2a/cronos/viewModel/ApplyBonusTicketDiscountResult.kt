/*
 * Posts the bonus ticket code to a cart item through a new I2AAPIService for url, and the caller
 * checks the returned Response status.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService

import kotlin.Unit

import retrofit2.Response

suspend fun fetchApplyBonusTicketDiscountCartItem(
    url: String?,
    cartItemCode: String,
    bonusTicketCode: String
): Response<Unit> =
    I2AAPIService(url = url).i2AAPI.postApplyBonusTicketDiscountCartItem(cartItemCode, bonusTicketCode)
