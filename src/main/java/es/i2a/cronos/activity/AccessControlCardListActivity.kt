/*
 * Hosts the access control card list. It inflates its layout, keeps the soft keyboard hidden, and
 * adds AccessControlCardListFragment to the content frame, passing the launching intent's extras
 * as the fragment's arguments.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.AccessControlCardListFragment

class AccessControlCardListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_access_control_card_list)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // If the intent has no extras, no fragment is added and the frame stays empty.
        intent.extras?.let { extras->
            val accessControlCardListFragment =
                AccessControlCardListFragment()
            accessControlCardListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    accessControlCardListFragment,
                    "AccessControlCardListFragment"
                )
                .commit()
        }
    }

    /**
     * The saved state is emptied after super has written to it. Fragment state is therefore not
     * restored on recreation, and onCreate adds a fresh fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
