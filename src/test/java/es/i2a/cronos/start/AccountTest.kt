/*
 * Opens Home, switches to the account tab through the bottom navigation, and checks the tab's two
 * states. A signed-in person sees their full name and can log out after confirming a dialog, which
 * clears the stored account and starts the login screen. A guest who never signed in gets a login
 * button that starts the login screen.
 */
package es.i2a.cronos.start

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.LoginActivity
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.service.AccountPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The account tab, with the person's data and log out, or the login button for a guest. */
class AccountTest : StubServerTest() {

    private fun accountTab(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The item with id 2 is awaited before performIdentifierAction selects it, since the menu
        // is filled after setup.
        idleUntil { main.bottomNavigationView.menu.findItem(2) != null }
        main.bottomNavigationView.menu.performIdentifierAction(2, 0)
        idleUntil { main.supportFragmentManager.findFragmentByTag("AccountFragment")?.view != null }
        return main
    }

    @Test
    fun signedInPersonSeesTheAccountAndLogsOut() {
        signIn("ana@example.com")
        val main = accountTab()
        idleUntil { "Mis datos" in main.texts() }
        assertEquals("Ana García Pérez", main.findViewById<TextView>(R.id.cronos__full_name_text_view)!!.text.toString())

        main.findViewById<View>(R.id.cronos__logout_image_button)!!.performClick()
        // Logout asks for confirmation; clicking the latest alert's positive button confirms it.
        alerts().last().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { main.isFinishing }
        assertNull(AccountPreferences(application).account)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun guestIsOfferedTheLoginScreen() {
        val main = accountTab()
        main.findViewById<View>(R.id.cronos__login_button)!!.performClick()
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
