package es.i2a.cronos.viewModel

import es.i2a.cronos.StubServerTest
import es.i2a.cronos.await
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Login as LoginCredentialsFragment and LoginVerificationFragment send it, through
 * AccountViewModel, against the stub server.
 */
class AccountViewModelStubTest : StubServerTest() {

    private val model = AccountViewModel(application)

    /** The request server is that of AppData, null without an extern system. */
    private fun login(login: Login): ResultWrapper<Account> {
        model.postLogin(null, login)
        return model.postLoginLiveData.await()
    }

    private fun credentials(identifier: String, password: String) = Login(identifier, password, null, "CRONOS", null)

    @Test
    fun rightPasswordGivesASessionToken() {
        val result = login(credentials("ana@example.com", "Secreta123"))
        assertEquals(Status.SUCCESS, result.status)
        assertTrue(result.data?.profile?.session_token.orEmpty().isNotEmpty())
        assertNull(result.data?.verification)
    }

    @Test
    fun wrongPasswordIsRefusedWithTheServerMessage() {
        val result = login(credentials("ana@example.com", "Otra1234"))
        assertEquals(Status.BACKEND_ERROR, result.status)
        assertEquals("El usuario o la contraseña no son correctos", result.error?.message)
    }

    @Test
    fun twoStepLoginSucceedsOnlyWithTheSentCode() {
        val login = credentials("bruno@example.com", "Secreta123")
        val challenge = login(login)
        assertEquals(Status.SUCCESS, challenge.status)
        assertNull(challenge.data?.profile)
        val sent = challenge.data?.verification
        assertNotNull(sent)

        // The verification screen sends a fresh Verification with the code, token and typed number.
        fun typed(number: Int) = Verification().also {
            it.verification_code = sent!!.verification_code
            it.session_token = sent.session_token
            it.verification_number = number
        }
        val code = server.lastVerificationCode("bruno@example.com").toInt()
        login.verification = typed((code + 1) % 1_000_000)
        assertEquals(Status.BACKEND_ERROR, login(login).status)

        login.verification = typed(code)
        val result = login(login)
        assertEquals(Status.SUCCESS, result.status)
        assertTrue(result.data?.profile?.session_token.orEmpty().isNotEmpty())
    }
}
