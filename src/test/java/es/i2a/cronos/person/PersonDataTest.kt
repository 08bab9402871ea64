/*
 * Exercises the person data screen and the screens it launches against the stub server, building
 * each one by hand from the intent the previous screen started. Results travel back up the chain
 * explicitly. Each child's resultCode and resultIntent are read through its shadow and handed to
 * the parent with receiveResult, from the innermost screen outward. Only then is the parent's
 * refreshed row checked. Error paths are read from the latest AlertDialog. The password test ends
 * by logging in through AccountViewModel directly, to see which password the server now accepts.
 */
package es.i2a.cronos.person

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import es.i2a.cronos.R
import es.i2a.cronos.StubServerTest
import es.i2a.cronos.activity.PersonDataActivity
import es.i2a.cronos.await
import es.i2a.cronos.model.Login
import es.i2a.cronos.service.Status
import es.i2a.cronos.viewModel.AccountViewModel
import androidx.appcompat.app.AppCompatActivity
import es.i2a.cronos.activity.PersonDataConsentActivity
import es.i2a.cronos.activity.PersonDataConsentDetailActivity
import es.i2a.cronos.activity.PersonDataModificationActivity
import es.i2a.cronos.activity.PersonDataVerificationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The person data screen as SectionsView opens it from the M_PERSON menu. */
class PersonDataTest : StubServerTest() {

    /**
     * The extras mirror what the menu passes: the two parameters choose which optional sections
     * are shown, and the three modify and verify flags are set true for every test. The function
     * returns only once the first-name field holds the stub person's first name, so the person has
     * been loaded.
     */
    private fun openPersonData(showLevels: Boolean, showConsents: Boolean): Activity {
        val intent = Intent(application, PersonDataActivity::class.java)
            .putExtra("menuCode", "M_PERSON").putExtra("menuTitle", "Mis datos")
            .putExtra("allowModifyingEmail", true).putExtra("allowModifyingMobilePhoneNumber", true).putExtra("allowVerifyingEmail", true)
            .putExtra("showPersonLevels", showLevels).putExtra("showPersonConsents", showConsents)
        val activity = Robolectric.buildActivity(PersonDataActivity::class.java, intent).setup().get()
        idleUntil { activity.v<TextView>(R.id.cronos__first_name_text_view).text.toString() == "Ana" }
        return activity
    }

    /**
     * A missing id throws at once instead of returning null.
     */
    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    /** The message of the alert the app shows last (Utils.toast builds an AppCompat AlertDialog). */
    private fun shownMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
        ?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /**
     * Collects every TextView's text under a view, depth first, so a section can be searched for a
     * label wherever it sits.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsThePersonAndTheSectionsTheFlagsSelect() {
        signIn("ana@example.com")
        val activity = openPersonData(showLevels = true, showConsents = false)

        assertEquals("García Pérez", activity.v<TextView>(R.id.cronos__last_name_text_view).text.toString())
        assertEquals("ana@example.com", activity.v<TextView>(R.id.cronos__email_text_view).text.toString())
        // showLevels makes the levels container visible and filled from the server; consents stay
        // GONE because their flag is false, and bank accounts have no flag in the intent at all.
        assertEquals(View.VISIBLE, activity.v<View>(R.id.cronos__levels_container_linear_layout).visibility)
        assertTrue(texts(activity.v<View>(R.id.cronos__levels_linear_layout)).contains("Nivel 2"))
        assertEquals(View.GONE, activity.v<View>(R.id.cronos__consents_container_linear_layout).visibility)
        assertEquals(View.GONE, activity.v<View>(R.id.cronos__bank_accounts_container_linear_layout).visibility)
    }

    @Test
    fun changingTheEmailWithTheIssuedCodeUpdatesIt() {
        signIn("ana@example.com")
        val personData = openPersonData(showLevels = false, showConsents = false)
        personData.v<Button>(R.id.cronos__modify_email_button).performClick()
        // The intent is kept because receiveResult needs it to route the modification screen's
        // result back to person data.
        val modificationIntent = shadowOf(personData).nextStartedActivity
        val modification = Robolectric.buildActivity(PersonDataModificationActivity::class.java, modificationIntent).setup().get()

        modification.v<EditText>(R.id.cronos__person_data_modification_number_edit_text).setText("ana.nueva@example.com")
        modification.v<Button>(R.id.cronos__modification_button).performClick()
        var verificationIntent: Intent? = null
        // The intent is captured inside the wait because nextStartedActivity consumes it, and a
        // second call would return null.
        idleUntil { shadowOf(modification).nextStartedActivity?.also { verificationIntent = it } != null }
        val verification = Robolectric.buildActivity(PersonDataVerificationActivity::class.java, verificationIntent).setup().get()
        val code = verification.v<EditText>(R.id.cronos__person_data_verification_number_edit_text)
        val button = verification.v<Button>(R.id.cronos__verification_button)
        // The lookup is wrapped in runCatching in case it throws before the server has issued a
        // code for the new address.
        idleUntil { runCatching { server.lastVerificationCode("ana.nueva@example.com") }.getOrNull() != null }
        val issued = server.lastVerificationCode("ana.nueva@example.com")

        // A pasted code with a letter is refused on the screen and sends nothing.
        code.setText("12a4")
        button.performClick()
        assertEquals(personData.getString(R.string.cronos__login_verification_verification_code_required), shownMessage())
        // shownMessage reads only a dialog that is still showing, so the dialog is dismissed to
        // make the next read the server's reply alone.
        ShadowDialog.getLatestDialog().dismiss()

        // A wrong code is refused with the server's message.
        code.setText(if (issued == "111111") "222222" else "111111")
        button.performClick()
        idleUntil { shownMessage() != null }
        assertEquals("El código de verificación no es correcto o ha caducado", shownMessage())
        // A refused code leaves the verification screen open.
        assertTrue(!verification.isFinishing)

        code.setText(issued)
        button.performClick()
        // A correct code finishes the verification screen. Its result goes to the modification
        // screen, which must finish in turn, and that screen's result goes to person data, which
        // must show the new email and the verified label.
        idleUntil { verification.isFinishing }
        shadowOf(modification).receiveResult(verificationIntent, shadowOf(verification).resultCode, shadowOf(verification).resultIntent)
        assertTrue(modification.isFinishing)
        shadowOf(personData).receiveResult(modificationIntent, shadowOf(modification).resultCode, shadowOf(modification).resultIntent)
        idleUntil { personData.v<TextView>(R.id.cronos__email_text_view).text.toString() == "ana.nueva@example.com" }
        assertEquals(personData.getString(R.string.cronos__verified),
            personData.v<TextView>(R.id.cronos__email_verified_text_view).text.toString())
    }

    @Test
    fun aRefusedMobileNumberShowsTheServerMessageAndTheRowKeepsTheOldOne() {
        signIn("ana@example.com")
        val personData = openPersonData(showLevels = false, showConsents = false)
        personData.v<Button>(R.id.cronos__modify_mobile_phone_number_button).performClick()
        val modificationIntent = shadowOf(personData).nextStartedActivity
        val modification = Robolectric.buildActivity(PersonDataModificationActivity::class.java, modificationIntent).setup().get()
        // The short number passes the screen and reaches the server, which refuses it with the
        // message checked below.
        modification.v<EditText>(R.id.cronos__person_data_modification_number_edit_text).setText("6001")
        modification.v<Button>(R.id.cronos__modification_button).performClick()
        idleUntil { shownMessage() != null }
        assertEquals("El teléfono móvil no es válido", shownMessage())
        assertTrue(!modification.isFinishing)

        // Backing out sends up whatever result the modification screen set; the row must still
        // show the stub's original number.
        modification.onBackPressed()
        shadowOf(personData).receiveResult(modificationIntent, shadowOf(modification).resultCode, shadowOf(modification).resultIntent)
        assertEquals("600111222", personData.v<TextView>(R.id.cronos__mobile_phone_number_text_view).text.toString())
    }

    @Test
    fun aConsentChangeIsReadBack() {
        signIn("ana@example.com")
        val personData = openPersonData(showLevels = false, showConsents = true)
        // In the stub data, the first consent row starts as not given.
        val row = personData.v<ViewGroup>(R.id.cronos__consents_linear_layout).getChildAt(0)
        val rowConsented = row.findViewById<TextView>(R.id.cronos__consented_text_view)!!
        assertEquals("No", rowConsented.text.toString())
        row.performClick()
        val consentIntent = shadowOf(personData).nextStartedActivity
        val consent = Robolectric.buildActivity(PersonDataConsentActivity::class.java, consentIntent).setup().get()
        val consentText = consent.v<TextView>(R.id.cronos__consent_text_view)
        // The consent screen loads its value from the server itself, so its text is awaited rather
        // than read at once.
        idleUntil { consentText.text.toString() == "No" }

        consent.v<Button>(R.id.cronos__edit_button).performClick()
        val detailIntent = shadowOf(consent).nextStartedActivity
        val detail = Robolectric.buildActivity(PersonDataConsentDetailActivity::class.java, detailIntent).setup().get()
        idleUntil { detail.v<TextView>(R.id.cronos__consent_type_name_text_view).text.toString() == "Comunicaciones comerciales" }
        // Choosing yes and confirming sends the change; the detail screen finishing is taken as
        // the sign it was saved.
        detail.v<View>(R.id.cronos__consent_yes_relative_layout).performClick()
        detail.v<Button>(R.id.cronos__confirm_button).performClick()
        idleUntil { detail.isFinishing }

        // The result climbs two levels. The consent screen must reload and show the new answer,
        // then backing out hands its result to person data, whose row must read the same answer.
        shadowOf(consent).receiveResult(detailIntent, shadowOf(detail).resultCode, shadowOf(detail).resultIntent)
        idleUntil { consentText.text.toString() == "Sí" }
        consent.onBackPressed()
        shadowOf(personData).receiveResult(consentIntent, shadowOf(consent).resultCode, shadowOf(consent).resultIntent)
        idleUntil { rowConsented.text.toString() == "Sí" }
    }

    @Test
    fun changingThePasswordLetsThePersonLogInWithTheNewOneOnly() {
        signIn("ana@example.com")
        val personData = openPersonData(showLevels = false, showConsents = false)
        personData.v<Button>(R.id.cronos__change_password_button).performClick()
        // The password change is a fragment inside the person data activity, found by tag; its
        // removal from the manager marks the change as done.
        val manager = (personData as AppCompatActivity).supportFragmentManager
        idleUntil { manager.findFragmentByTag("PersonDataCredentialsChangePasswordFragment")?.view != null }
        val change = manager.findFragmentByTag("PersonDataCredentialsChangePasswordFragment")!!.requireView()
        // The identifier field fills after loading, so the passwords are typed only once it shows
        // the signed-in address.
        idleUntil { change.findViewById<TextView>(R.id.cronos__identifier_text_view)!!.text.toString() == "ana@example.com" }
        change.findViewById<EditText>(R.id.cronos__current_password_edit_text)!!.setText("Secreta123")
        // The policy asks for no complexity: the screen lists only the length, and no digit is needed.
        change.findViewById<EditText>(R.id.cronos__new_password_edit_text)!!.setText("sinnumeros")
        change.findViewById<EditText>(R.id.cronos__repeat_password_edit_text)!!.setText("sinnumeros")
        change.findViewById<Button>(R.id.cronos__confirm_button)!!.performClick()
        idleUntil { manager.findFragmentByTag("PersonDataCredentialsChangePasswordFragment") == null }

        assertEquals(Status.SUCCESS, login("sinnumeros"))
        // The old password now fails with a backend error, so the change reached the server and
        // was not only shown on screen.
        assertEquals(Status.BACKEND_ERROR, login("Secreta123"))
    }

    /**
     * Logs in through a fresh AccountViewModel with no screen involved. await takes the result of
     * postLoginLiveData, whose status tells an accepted login from a refused one.
     */
    private fun login(password: String): Status {
        val model = AccountViewModel(application)
        model.postLogin(null, Login("ana@example.com", password, null, "CRONOS", null))
        return model.postLoginLiveData.await().status
    }
}
