/*
 * Drives CartsViewModel against the stub server with carts locked through StubServerTest's
 * lockTomorrowsSlot, and reads each outcome by awaiting the view model's LiveData.
 */
package es.i2a.cronos.viewModel

import es.i2a.cronos.StubServerTest
import es.i2a.cronos.await
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.service.Status
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A reserved slot through the cart, as the screens call LockViewModel and CartsViewModel, against
 * the stub server: confirming with the wallet checks the balance, and cancelling frees the slot.
 */
class CartFlowStubTest : StubServerTest() {

    /**
     * The !! make a failed sign-in fail the test at once instead of passing a null token on.
     */
    private fun sessionToken(identifier: String) = signIn(identifier).profile!!.session_token!!

    /** Tomorrow's 10:00 on PADEL2, free in the seed. */
    private fun lockSlot(token: String) = lockTomorrowsSlot(token, "PADEL2", "10:00", "11:00")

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
        // Pablo's lock of the same 10:00 slot succeeds only if the cancel released it. While Ana's
        // pending cart still held the slot, the lock would be refused as a conflict.
        assertEquals(Status.SUCCESS, lockSlot(sessionToken("pablo@example.com")).status)
    }
}
