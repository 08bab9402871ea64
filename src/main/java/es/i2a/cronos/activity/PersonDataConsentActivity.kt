/*
 * Hosts a PersonDataConsentFragment built from the intent extras. On back, the activity ends with
 * a result that carries codes taken from the consent field. The result uses
 * PersonDataConsentFragment.RESULT_CODE_OK and an intent holding consent_code, consent_type_code
 * and linkup_code. Because consent is public, whatever sets it before back decides the returned
 * values.
 */
package es.i2a.cronos.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonDataConsentFragment
import es.i2a.cronos.model.Consent

class PersonDataConsentActivity: BaseActivity() {

    /**
     * This is read only in backButton; if it is still null there, all three result keys hold null.
     */
    var consent: Consent? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_data_consent)

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            val fragment = PersonDataConsentFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    fragment,
                    "PersonDataConsentFragment")
                .commit()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onBackPressed() {
        backButton()
    }

    private fun backButton(){
        val intent = Intent()

        val bundle = Bundle()

        bundle.putString("consent_code", consent?.consent_code)
        bundle.putString("consent_type_code", consent?.consent_type?.consent_type_code)
        bundle.putString("linkup_code", consent?.linkup_code)

        intent.putExtras(bundle)

        // The result must be set before finish so that the caller receives it with the activity's
        // return.
        setResult(PersonDataConsentFragment.RESULT_CODE_OK, intent)

        finish()
    }

}
