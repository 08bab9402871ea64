/*
 * Gives the Robolectric tests that talk to the stub server a common setup and common helpers.
 * Before each test a server is started, its address is published as a system property, and the
 * app's cart and linked-account globals are cleared. After each test the server stops and the
 * property is removed. The helpers drive the app's own view models and wait on their LiveData with
 * await. A test can therefore sign in and lock slots as the screens would, before or while it
 * clicks through the UI.
 */
package es.i2a.cronos

import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Utils
import es.i2a.cronos.stub.StubServer
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.LockViewModel
import java.util.Calendar
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the tests that run the app's own classes against the stub server, started in-process on
 * a free port with a fresh state; the app reaches it through the `cronos.server` setting.
 */
@RunWith(RobolectricTestRunner::class)
abstract class StubServerTest {

    lateinit var server: StubServer
    /**
     * Robolectric's application for the current test, used as the context for view models and
     * preferences.
     */
    val application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Port 0 lets the system choose a free port. getBaseUrl is read after start, so the
        // address carries the port actually bound.
        server = StubServer(0)
        server.start()
        System.setProperty("cronos.server", server.getBaseUrl())
        // AppData is process-wide, so without this reset it would carry a cart or a link over from
        // an earlier test.
        AppData.resetCartInfo()
        AppData.resetAssociatedAccount()
    }

    @After
    fun stopServer() {
        server.stop()
        System.clearProperty("cronos.server")
    }

    /**
     * Logs in as LoginCredentialsFragment and LoginVerificationFragment do, with the sent code when
     * the person has two steps, and stores the account as they do.
     */
    fun signIn(identifier: String, password: String = "Secreta123"): Account {
        val model = AccountViewModel(application)
        val login = Login(identifier, password, null, "CRONOS", null)
        model.postLogin(null, login)
        var account = model.postLoginLiveData.await().data!!
        account.verification?.let { sent ->
            login.verification = Verification().also {
                it.verification_code = sent.verification_code
                it.session_token = sent.session_token
                // The number comes from the server's record of the last code sent to this
                // identifier, the code a person would read from the message.
                it.verification_number = server.lastVerificationCode(identifier).toInt()
            }
            // The same Login, now carrying the verification, is posted again. The answer to this
            // second post is the account that gets stored.
            model.postLogin(null, login)
            account = model.postLoginLiveData.await().data!!
        }
        AccountPreferences(application, account)
        return account
    }

    /** Locks tomorrow's [from]–[to] on [resource] of F001 for [token], as ReservationResourcesFragment does. */
    fun lockTomorrowsSlot(token: String, resource: String, from: String, to: String): ResultWrapper<Cart> {
        val item = CartItem()
        item.reservation_resource_code = resource
        // Using tomorrow keeps the slot out of the past whatever hour the test runs at.
        item.reservation_date = Utils.getSerializedStringFromDate(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }.time)
        item.reservation_from_hour = from
        item.reservation_to_hour = to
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

    /** Loops the main looper, for at most 10 s, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            // The condition is tested before the deadline, so a condition that is already true
            // returns without idling.
            if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met within 10 s")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
