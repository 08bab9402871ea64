package es.i2a.cronos.viewModel

import es.i2a.cronos.service.I2AAPIService
import kotlin.Unit
import retrofit2.Response

/**
 * Función que retorna un Response con un body vacío si se ha podido completar la operación,
 * o un error si no ha sido posible completarla
 * @return Response&lt;Unit&gt;
 **/
suspend fun fetchUndoApplyBonusDiscountCartItem(url: String?, cart_item_code: String): Response<Unit> {
    // A new client is built for each call from the given url, so every call can target a different
    // server.
    val i2AAPIService = I2AAPIService(url).getI2AAPI()
    lateinit var response: Response<Unit>
    // Errors are not caught here; a network failure or suspension error propagates to the caller.
    response = i2AAPIService.postUndoApplyBonusTicketDiscountCartItem(cart_item_code)
    return response
}
