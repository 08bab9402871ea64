/*
 * Walks through the whole life of a link to an account on another system, using the real
 * activities and fragments under Robolectric against the stub server. The test signs in, opens the
 * facility screen to start the linking activity, fills in that activity's login form and hands the
 * result back to the facility screen by hand. It then checks the account tab and the home screen.
 * Finally it unlinks the account from the linked-account screen and hands that result back to
 * home. Started activities are not run by Robolectric, so each one is built from the intent its
 * starter recorded.
 */
package es.i2a.cronos.account

import android.content.Intent
import android.os.Parcelable
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.AssociateAccountActivity
import es.i2a.cronos.activity.AssociatedAccountActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.fragment.AccountFragment
import es.i2a.cronos.await
import es.i2a.cronos.modules.WidgetAssociatedAccountView
import es.i2a.cronos.modules.WidgetMenuView
import es.i2a.cronos.viewModel.FacilitiesViewModel
import es.i2a.cronos.start.views
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Linking an account on the other system (EXT1, facility F005), seeing it among the linked accounts, unlinking it. */
class AssociateAccountStubTest : StubServerTest() {

    /**
     * Returns every view of type T under the given one, through the shared views helper, whether
     * shown or not.
     */
    private inline fun <reified T : View> all(view: View): List<T> = views(view).filterIsInstance<T>()

    /** The account tab as MainActivity shows it; its associated-accounts widget lists the links. */
    private fun linkedAccounts(): Pair<MainActivity, List<WidgetAssociatedAccountView>> {
        // A new MainActivity is built on each call, so the list reflects what the server holds at
        // that moment and not an earlier screen.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.supportFragmentManager.beginTransaction()
            .replace(R.id.cronos__content_frame_layout, AccountFragment(), "AccountFragment").commit()
        // Waiting for menu widgets gives the fragment time to load before its linked-account
        // widgets are counted.
        idleUntil { main.supportFragmentManager.findFragmentByTag("AccountFragment")?.view?.let { v -> all<WidgetMenuView>(v).isNotEmpty() } == true }
        return main to all<WidgetAssociatedAccountView>(main.supportFragmentManager.findFragmentByTag("AccountFragment")!!.requireView())
    }

    @Test
    fun aLinkedAccountShowsAmongTheLinkedAccountsUntilItIsDisassociated() {
        val account = signIn("ana@example.com")
        // A fresh sign-in starts with no links. The end of the test checks for this state again.
        assertEquals(0, linkedAccounts().second.size)

        // FacilityActivity as HomeFragment starts it for F005, with the facility's extern system.
        val facilities = FacilitiesViewModel(application)
        facilities.getFacility(null, "F005", account.profile?.session_token)
        val f005 = facilities.getFacilityLiveData.await().data!!
        // The casts select the Parcelable overload of putExtra, and a null value is still stored
        // under its key.
        val facility = Robolectric.buildActivity(FacilityActivity::class.java, Intent(application, FacilityActivity::class.java)
            .putExtra("facility_code", "F005").putExtra("extern_identity", f005.extern_identity as Parcelable?)
            .putExtra("extern_system", f005.extern_system as Parcelable?)).setup().get()
        val associate = facility.findViewById<Button>(R.id.cronos__associate_account_button)!!
        // isShown is true only when the button and all of its parents are visible, so the click
        // waits for that.
        idleUntil { associate.isShown }
        associate.performClick()
        // Robolectric records the started intent instead of launching it. The intent is reused to
        // build the next activity and to return its result.
        val started = shadowOf(facility).nextStartedActivity
        assertEquals(AssociateAccountActivity::class.java.name, started.component!!.className)

        // The other system's login menu, then its credentials.
        val associating = Robolectric.buildActivity(AssociateAccountActivity::class.java, started).setup().get()
        val content = associating.findViewById<View>(R.id.cronos__content_frame_layout)!!
        idleUntil { all<WidgetMenuView>(content).isNotEmpty() }
        // The menu entry is found by its visible title, so a change to that string breaks the
        // test.
        all<WidgetMenuView>(content).first { all<TextView>(it).any { t -> t.text.toString() == "Acceder con tu cuenta" } }.performClick()
        idleUntil { associating.supportFragmentManager.findFragmentByTag("LoginCredentialsFragment")?.view != null }
        val login = associating.supportFragmentManager.findFragmentByTag("LoginCredentialsFragment")!!.requireView()
        login.findViewById<EditText>(R.id.cronos__email_edit_text)!!.setText("lucia@ext.example")
        login.findViewById<EditText>(R.id.cronos__password_edit_text)!!.setText("Externa123")
        login.findViewById<Button>(R.id.cronos__login_button)!!.performClick()
        // Finishing is taken as the sign that the linking activity has set its result.
        idleUntil { associating.isFinishing }
        // Hands the result by hand to the facility screen's onActivityResult. The request code is
        // matched through the recorded intent.
        shadowOf(facility).receiveResult(started, shadowOf(associating).resultCode, shadowOf(associating).resultIntent)
        val fullName = facility.findViewById<TextView>(R.id.cronos__full_name_text_view)!!
        // Waits until the name field is shown and filled, and only then compares its text.
        idleUntil { fullName.isShown && fullName.text.isNotEmpty() }
        assertEquals("Lucía Ruiz Soto", fullName.text.toString())
        facility.onBackPressed()

        // Among the linked accounts; its card opens AssociatedAccountActivity.
        val (accountTab, cards) = linkedAccounts()
        // Exactly one card is expected, named after the linked facility.
        assertEquals(listOf("Club Deportivo Río"), cards.map { it.findViewById<TextView>(R.id.cronos__facility_name_text_view)!!.text.toString() })
        cards[0].findViewById<View>(R.id.cronos__facility_card_view)!!.performClick()
        assertEquals(AssociatedAccountActivity::class.java.name, shadowOf(accountTab).nextStartedActivity.component!!.className)

        // Home's card opens it too; its button unlinks the account and Home reloads its sections.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { all<WidgetAssociatedAccountView>(home.window.decorView).isNotEmpty() }
        all<WidgetAssociatedAccountView>(home.window.decorView)[0].findViewById<View>(R.id.cronos__facility_card_view)!!.performClick()
        val opened = shadowOf(home).nextStartedActivity
        assertEquals(AssociatedAccountActivity::class.java.name, opened.component!!.className)
        val associated = Robolectric.buildActivity(AssociatedAccountActivity::class.java, opened).setup().get()
        idleUntil { associated.findViewById<Button>(R.id.cronos__disassociate_account_button)!!.isShown }
        // This tap opens a confirmation dialog, and the next line accepts it through its positive
        // button.
        associated.findViewById<Button>(R.id.cronos__disassociate_account_button)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { associated.isFinishing }
        // The linked-account screen finishes with result code 1, which is passed on to home
        // unchanged.
        assertEquals(1, shadowOf(associated).resultCode)
        shadowOf(home).receiveResult(opened, 1, shadowOf(associated).resultIntent)
        idleUntil { all<WidgetAssociatedAccountView>(home.window.decorView).isEmpty() }
        // A newly built account tab confirms that the server no longer holds the link.
        assertTrue(linkedAccounts().second.isEmpty())
    }
}
