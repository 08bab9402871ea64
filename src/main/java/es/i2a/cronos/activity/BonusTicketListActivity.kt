/*
 * Hosts BonusTicketListFragment. The launching intent's extras are passed as its arguments, and
 * the fragment goes in the content frame without a back-stack entry.
 */
package es.i2a.cronos.activity

import android.content.Context
import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.BonusTicketListFragment

class BonusTicketListActivity : BaseActivity() {

    /**
     * Holds this activity as a Context. It is public and can be reassigned.
     */
    var context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_bonus_ticket_list)
        // Without extras, nothing is added.
        intent.extras?.let { extras->
            val bonusTicketListFragment =
                BonusTicketListFragment()
            bonusTicketListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    bonusTicketListFragment,
                    "BonusTicketListFragment"
                )
                .commit()
        }
    }

    /**
     * Emptying the saved state keeps fragments from being restored, so onCreate adds a new one.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }
}
