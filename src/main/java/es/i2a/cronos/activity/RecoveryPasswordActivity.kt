/*
 * Hosts a RecoveryPasswordFragment built from the intent extras and put on the back stack. Saved
 * state is kept, so after recreation the fragment manager restores the fragment.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.RecoveryPasswordFragment

class RecoveryPasswordActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_recovery_password)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        // The null check on savedInstanceState stops a second fragment from being added on
        // recreation, and missing extras mean no fragment at all.
        if(savedInstanceState == null && extras != null) {
            val recoveryFragment = RecoveryPasswordFragment()
            recoveryFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, recoveryFragment, "RecoveryPasswordFragment")
                .addToBackStack(null)
                .commit()
        }
    }

}
