/*
 * Fetches the cart item list that getCartItemsEntryTickets returns for a menu code.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.I2AAPIService

/**
 * A null session token is sent as an empty string; errors reach the caller.
 */
internal suspend fun fetchCartItemsEntryTickets(
    baseUrl: String?,
    menuCode: String,
    sessionToken: String?
): List<CartItem> = I2AAPIService(baseUrl).getI2AAPI().getCartItemsEntryTickets(menuCode, sessionToken ?: "")
