package es.i2a.cronos

import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.stub.StubServer
import es.i2a.cronos.viewModel.AccountViewModel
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
    val application = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer(0)
        server.start()
        System.setProperty("cronos.server", server.getBaseUrl())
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
                it.verification_number = server.lastVerificationCode(identifier).toInt()
            }
            model.postLogin(null, login)
            account = model.postLoginLiveData.await().data!!
        }
        AccountPreferences(application, account)
        return account
    }

    /** Loops the main looper, for at most 10 s, until the condition holds. */
    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("Condition not met within 10 s")
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
