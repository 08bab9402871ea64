/*
 * Hosts a PersonDataConsentDetailFragment built from the intent's extras, with the keyboard
 * hidden, and adds nothing when the intent has no extras. The transaction is not put on the back
 * stack. Saved state is cleared after super, so a recreated activity adds a fresh fragment instead
 * of restoring one.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonDataConsentDetailFragment

class PersonDataConsentDetailActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_data_consent_detail)

        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            val fragment = PersonDataConsentDetailFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    fragment,
                    "PersonDataConsentDetailFragment")
                .commit()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
