/*
 * Hosts AssociatedAccountFragment with the intent extras as its arguments. Back first unwinds any
 * fragment back-stack entries. Only when none remain does it reset the associated account in
 * AppData and finish with RESULT_CANCELED.
 */
package es.i2a.cronos.activity

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AssociatedAccountFragment
import es.i2a.cronos.service.AppData

class AssociatedAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_associated_account)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // The first fragment is added without a back-stack entry, so until another transaction
        // pushes one, the count stays 0.
        intent.extras?.let { extras->
            val associatedAccountFragment = AssociatedAccountFragment()
            associatedAccountFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    associatedAccountFragment,
                    "AssociatedAccountFragment"
                )
                .commit()
        }
    }

    /**
     * Clearing the saved state drops fragment state, so onCreate adds a fresh fragment after
     * recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onBackPressed() {
        backButton()
    }

    /**
     * With one entry, back pops it and the screen stays open. With zero entries, the account is
     * reset, the result is set to canceled, and the activity finishes.
     */
    private fun backButton() {
        supportFragmentManager.let {
            if (it.backStackEntryCount > 0) {
                it.popBackStack()
            } else {
                AppData.resetAssociatedAccount()
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }
    }
}
