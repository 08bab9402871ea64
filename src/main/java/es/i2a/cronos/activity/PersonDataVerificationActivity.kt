/*
 * Hosts a PersonDataVerificationFragment from the intent extras and keeps the Verification parcel
 * from the same extras. On back it returns PersonDataVerificationFragment.RESULT_CODE_OK with
 * verified set to false and the contact being verified, then finishes. Saved state is cleared, so
 * recreation rebuilds both the fragment and this field from the intent.
 */
package es.i2a.cronos.activity

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonDataVerificationFragment
import es.i2a.cronos.model.Verification

class PersonDataVerificationActivity: BaseActivity() {

    private var verification: Verification? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_data_verification)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            // This is null if the extras hold no verification entry.
            verification = extras.getParcelable("verification")

            val fragment = PersonDataVerificationFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "PersonDataFragment")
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

        // Email takes precedence: a verification with both an email and a phone number returns
        // only the email key. With no email, or no verification at all, mobile_phone_number is
        // sent, possibly as null.
        if(verification?.email != null){
            bundle.putString("email", verification?.email)
        } else {
            bundle.putString("mobile_phone_number", verification?.mobile_phone_number)
        }
        bundle.putBoolean("verified",false)
        intent.putExtras(bundle)

        setResult(PersonDataVerificationFragment.RESULT_CODE_OK, intent)

        finish()
    }
}
