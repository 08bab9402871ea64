package es.i2a.cronos.viewModel

import es.i2a.cronos.await
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.stub.StubServer
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A reserved slot through the cart, as the screens call LockViewModel and CartsViewModel, against
 * the stub server: the slot is held by the pending cart, confirming with the wallet checks the
 * balance, and cancelling frees the slot.
 */
@RunWith(RobolectricTestRunner::class)
class CartFlowStubTest {

    private lateinit var server: StubServer
    private val application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer(0)
        server.start()
        System.setProperty("cronos.server", server.getBaseUrl())
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("cronos.server")
    }

    /** Logs in as LoginCredentialsFragment does, with the sent code when the person has two steps. */
    private fun sessionToken(identifier: String): String {
        val model = AccountViewModel(application)
        val login = Login(identifier, "Secreta123", null, "CRONOS", null)
        model.postLogin(null, login)
        var account = model.postLoginLiveData.await().data!!
        account.verification?.let { sent ->
            login.verification = Verification().also {
                it.verification_code = sent.verification_code
                it.session_token = sent.session_token
                it.verification_number = server.lastVerificationCode(identifier).toInt()
            }
            model.postLogin(null, login)
            account = model.postLoginLiveData.await().data!!
        }
        return account.profile!!.session_token!!
    }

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
    fun aHeldSlotIsRefusedToTheNextPerson() {
        assertEquals(Status.SUCCESS, lockSlot(sessionToken("ana@example.com")).status)
        val second = lockSlot(sessionToken("pablo@example.com"))
        assertEquals(Status.BACKEND_ERROR, second.status)
        assertEquals("El horario seleccionado ya no está disponible", second.error?.message)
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
