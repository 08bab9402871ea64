/*
 * Walks the login screen and its side flows against the stub server. Each test starts from
 * loginScreen, which waits for the server's access menus, and most go through credentials, which
 * opens the password form as a fragment. A successful login shows up as the login activity
 * finishing after starting MainActivity. The sign-up and recovery tests end by calling signIn with
 * the new or temporary password, so they prove the server accepted the change.
 */
package es.i2a.cronos.start

import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import androidx.fragment.app.Fragment
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.LoginActivity
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.RecoveryPasswordActivity
import es.i2a.cronos.activity.SignupActivity
import es.i2a.cronos.service.AccountPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The login screen's menus from the server, logging in with a password (and the
 * sent code for a two-step person), entering as a guest, signing up and recovering a password.
 */
class LoginTest : StubServerTest() {

    private fun loginScreen(): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        idleUntil { "Acceder con tu cuenta" in login.texts() }
        return login
    }

    /** The credentials screen, opened from the identified access menu (type 29). */
    private fun credentials(login: LoginActivity): Fragment {
        // The credentials form is shown inside the same activity, so it is found by tag once its
        // view exists.
        login.tapMenu("Acceder con tu cuenta")
        idleUntil { login.supportFragmentManager.findFragmentByTag("LoginCredentialsFragment")?.view != null }
        return login.supportFragmentManager.findFragmentByTag("LoginCredentialsFragment")!!
    }

    /**
     * Typing and tapping helpers for views inside a fragment; a missing view throws at once.
     */
    private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id)!!.setText(text)
    private fun Fragment.tap(id: Int) = requireView().findViewById<View>(id)!!.performClick()

    @Test
    fun wrongPasswordShowsTheServerMessageAndTheRightOneSignsIn() {
        val login = loginScreen()
        val screen = credentials(login)
        screen.type(R.id.cronos__email_edit_text, "ana@example.com")
        screen.type(R.id.cronos__password_edit_text, "Otra1234")
        screen.tap(R.id.cronos__login_button)
        // A wrong password shows the server's message in an alert and leaves the form in place, so
        // the same fragment is reused for the right password.
        idleUntil { alerts().isNotEmpty() }
        assertEquals("El usuario o la contraseña no son correctos", alerts().last().message())

        screen.type(R.id.cronos__password_edit_text, "Secreta123")
        screen.tap(R.id.cronos__login_button)
        // The login activity finishing marks success, and the intent it started must target
        // MainActivity.
        idleUntil { login.isFinishing }
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // More than two items means the signed-in menus have arrived; a guest's Home has only two.
        idleUntil { main.bottomNavigationView.menu.size() > 2 }
        val menu = main.bottomNavigationView.menu
        // The bell (type 55) is pinned first and takes a slot; Home and Account take two more.
        assertEquals(listOf("Inicio", "Mis datos", "Mis reservas", "Cuenta"),
            (0 until menu.size()).map { menu.getItem(it).title.toString() })
        idleUntil { "Polideportivo Municipal Norte" in main.texts() }
        assertTrue("Hola, Ana" in main.texts())
        // isShown is true only if the view and every ancestor are visible, so a hidden parent
        // would fail this check.
        assertTrue(main.findViewById<View>(R.id.cronos__notifications_relative_layout)!!.isShown)
    }

    @Test
    fun aRecreatedLoginScreenKeepsOneForm() {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // recreate rebuilds the activity from saved state; the restored LoginFragment plus another
        // one added on creation would make the count 2.
        controller.recreate()
        assertEquals(1, controller.get().supportFragmentManager.fragments.count { it.tag == "LoginFragment" })
    }

    @Test
    fun twoStepPersonSignsInOnlyWithTheSentCode() {
        val login = loginScreen()
        val screen = credentials(login)
        screen.type(R.id.cronos__email_edit_text, "bruno@example.com")
        screen.type(R.id.cronos__password_edit_text, "Secreta123")
        screen.tap(R.id.cronos__login_button)
        idleUntil { login.supportFragmentManager.findFragmentByTag("LoginVerificationFragment")?.view != null }
        val verification = login.supportFragmentManager.findFragmentByTag("LoginVerificationFragment")!!
        // The stub's issued code is read as a number so that a different code can be derived from
        // it.
        val code = server.lastVerificationCode("bruno@example.com").toInt()

        // Adding 1 modulo 1,000,000 always differs from the issued code and stays below a million;
        // for example, 999999 wraps to 0.
        verification.type(R.id.cronos__login_verification_number_edit_text, ((code + 1) % 1_000_000).toString())
        verification.tap(R.id.cronos__verification_button)
        idleUntil { alerts().isNotEmpty() }
        // After the refused code no account is stored, so no session was created.
        assertNull(AccountPreferences(application).account)

        verification.type(R.id.cronos__login_verification_number_edit_text, code.toString())
        verification.tap(R.id.cronos__verification_button)
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        // The stored profile carries this person's first name, so the session came from the
        // two-step login.
        assertEquals("Bruno", AccountPreferences(application).account?.profile?.person_firstname)
    }

    @Test
    fun guestEntersTheAppWithoutAnAccount() {
        val login = loginScreen()
        // The guest entry closes the login screen and starts MainActivity without storing an
        // account.
        login.tapMenu("Entrar como invitado")
        idleUntil { login.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertNull(AccountPreferences(application).account)
    }

    @Test
    fun signupCreatesAPersonWhoCanThenLogIn() {
        val login = loginScreen()
        // The register link leaves the login activity for SignupActivity, which is then built from
        // the started intent.
        credentials(login).tap(R.id.cronos__register_text_view)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(SignupActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(SignupActivity::class.java, intent).setup().get()
        val signup = activity.supportFragmentManager.findFragmentByTag("SignupFragment")!!
        // The form follows the provider's signup configuration from v11/services: no phone asked.
        idleUntil { signup.requireView().findViewById<View>(R.id.cronos__contact_linear_layout)!!.visibility == View.GONE }
        signup.type(R.id.cronos__email_edit_text, "nueva@example.com")
        signup.type(R.id.cronos__repeat_email_edit_text, "nueva@example.com")
        signup.type(R.id.cronos__password_edit_text, "Nueva1234")
        signup.type(R.id.cronos__confirm_password_edit_text, "Nueva1234")
        signup.type(R.id.cronos__first_name_edit_text, "Nuria")
        signup.type(R.id.cronos__last_name_edit_text, "Vega")
        // The terms switch is checked directly, without a click.
        signup.requireView().findViewById<CompoundButton>(R.id.cronos__terms_switch)!!.isChecked = true
        signup.tap(R.id.cronos__signup_button)
        // The success fragment appearing marks that the server accepted the sign-up; signIn with
        // the new credentials then proves the person exists.
        idleUntil { activity.supportFragmentManager.findFragmentByTag("SignupSuccessFragment") != null }

        assertEquals("Nuria", signIn("nueva@example.com", "Nueva1234").profile?.person_firstname)
    }

    @Test
    fun recoveryGivesATemporaryPasswordThatSignsIn() {
        val login = loginScreen()
        credentials(login).tap(R.id.cronos__recovery_password_text_view)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(RecoveryPasswordActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(RecoveryPasswordActivity::class.java, intent).setup().get()
        // The fragment is looked up right after setup, with no wait, so the activity must add it
        // while it is being created.
        val recovery = activity.supportFragmentManager.findFragmentByTag("RecoveryPasswordFragment")!!
        recovery.type(R.id.cronos__email_edit_text, "ana@example.com")
        recovery.tap(R.id.cronos__send_link_button)
        idleUntil { activity.supportFragmentManager.findFragmentByTag("RecoveryPasswordSuccessFragment") != null }

        // The stub keeps the temporary password it issued for the address, and signing in with it
        // must return the known profile.
        assertEquals("Ana", signIn("ana@example.com", server.lastRecoveryPassword("ana@example.com")).profile?.person_firstname)
    }
}
