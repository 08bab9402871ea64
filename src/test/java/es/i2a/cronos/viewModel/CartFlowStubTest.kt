package es.i2a.cronos.viewModel

import es.i2a.cronos.StubServerTest
import es.i2a.cronos.await
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A reserved slot through the cart, as the screens call LockViewModel and CartsViewModel, against
 * the stub server: confirming with the wallet checks the balance, and cancelling frees the slot.
 */
class CartFlowStubTest : StubServerTest() {

    private fun sessionToken(identifier: String) = signIn(identifier).profile!!.session_token!!

    /** Locks tomorrow's 10:00 on PADEL2 (free in the seed) as ReservationResourcesFragment does. */
    private fun lockSlot(token: String): ResultWrapper<Cart> {
        val item = CartItem()
        item.reservation_resource_code = "PADEL2"
        item.reservation_resource_name = "Pádel 2"
        item.reservation_date = Utils.getSerializedStringFromDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
        item.reservation_from_hour = "10:00"
        item.reservation_to_hour = "11:00"
        item.reservation_light_on = false
        item.reservation_type_code = "RT_PADEL"
        item.session_token = token
        val cart = Cart()
        cart.facility_code = "F001"
        cart.items?.add(item)
        val model = LockViewModel(application)
        model.postCartLockReservation(null, "F001", "M_RESERVE", token, cart)
        return model.postCartLockReservationLiveData.await()
    }

    @Test
    fun walletPaymentIsRefusedWhenTheBalanceIsShort() {
        // Bruno's wallet holds 5 €, the slot costs 8 €.
        val token = sessionToken("bruno@example.com")
        val cart = lockSlot(token).data!!
        val model = CartsViewModel(application)
        model.postConfirmCart(null, token, CartConfirmation(cart.cart_code, "PM_WALLET", null, token, null, null, null, null, null))
        val result = model.postConfirmCartLiveData.await()
        assertEquals(Status.BACKEND_ERROR, result.status)
        assertEquals("Saldo insuficiente en el monedero", result.error?.message)
    }

    @Test
    fun cancellingTheCartFreesTheSlot() {
        val cart = lockSlot(sessionToken("ana@example.com")).data!!
        val model = CartsViewModel(application)
        model.postCancelCart(null, cart.cart_code!!)
        assertEquals(Status.SUCCESS, model.postCancelCartLiveData.await().status)
        assertEquals(Status.SUCCESS, lockSlot(sessionToken("pablo@example.com")).status)
    }
}
