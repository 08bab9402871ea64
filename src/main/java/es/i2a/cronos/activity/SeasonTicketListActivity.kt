package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.SeasonTicketListFragment

/**
 * This activity is the host of an [SeasonTicketListFragment] and serves only as a container;
 * this class _does not_ have any "view code."
 */
class SeasonTicketListActivity : BaseActivity() {

    /**
     * The extras are handed to the fragment unchanged, and the fragment is added only when extras
     * exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_season_ticket_list)

        val extras = intent.extras

        // With no extras, no fragment is created and the content frame stays blank.
        if (extras != null) {
            val maFragment = SeasonTicketListFragment()
            maFragment.arguments = extras

            supportFragmentManager.beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    maFragment,
                    "SeasonTicketListFragment"
                ).commit()
        }
    }

    /**
     * The saved bundle, including the fragment manager state written by super, is emptied, so only
     * onCreate rebuilds the fragment.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // ¿Es necesario para que no se superpongan los bundle con y sin user_info al usar el botón atrás?
        outState.clear()
    }
}
