/*
 * Hosts the logged accesses list. It inflates its layout and hands the intent extras unchanged to
 * a new AccessControlLoggedAccessesListFragment in the content frame.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AccessControlLoggedAccessesListFragment

class AccessControlLoggedAccessesListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_access_control_logged_accesses_list)
        // Without extras the frame is left empty. The fragment is added without a back-stack
        // entry.
        intent.extras?.let { extras->
            val accessControlLoggedAccessesListFragment =
                AccessControlLoggedAccessesListFragment()
            accessControlLoggedAccessesListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    accessControlLoggedAccessesListFragment,
                    "AccessControlLoggedAccessesListFragment"
                )
                .commit()
        }
    }

    /**
     * Emptying the bundle after super keeps fragment state from coming back on recreation, so
     * onCreate builds a new fragment each time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
