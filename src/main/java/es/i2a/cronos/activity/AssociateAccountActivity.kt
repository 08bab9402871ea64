package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AssociateAccountFragment

/**
 * Hosts AssociateAccountFragment. The launching intent's extras become its arguments, and the soft
 * keyboard stays hidden.
 */
class AssociateAccountActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_associate_account)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // Without extras no fragment is added. The fragment goes on the back stack, yet back never
        // pops it because onBackPressed is overridden.
        intent.extras?.let { extras->
            val associateAccountFragment = AssociateAccountFragment()
            associateAccountFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    associateAccountFragment,
                    "AssociateAccountFragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The emptied bundle keeps fragment state from being restored, so onCreate adds a new
     * fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * Any back press closes the whole screen, whatever is on the fragment back stack.
     */
    override fun onBackPressed() {
        backButton()
    }

    private fun backButton() {
        finish()
    }
}
