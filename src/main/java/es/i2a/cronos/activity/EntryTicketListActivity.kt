/*
 * Hosts an EntryTicketListFragment whose arguments are the launching intent's extras. When the
 * intent carries no extras, nothing is added and the frame stays empty. No back-stack entry is
 * made.
 */
package es.i2a.cronos.activity

import android.os.Bundle

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.EntryTicketListFragment

class EntryTicketListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_entry_ticket_list)

        val extras = intent.extras

        if (extras != null) {
            val entryTicketListFragment = EntryTicketListFragment()
            entryTicketListFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout,
                    entryTicketListFragment,
                    "EntryTicketListFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Discards the fragment state written by super, so on recreation onCreate adds a single
        // new fragment rather than one beside a restored copy.
        outState.clear()
    }

}
