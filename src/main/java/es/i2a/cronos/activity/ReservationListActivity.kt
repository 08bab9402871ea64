package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.ReservationListFragment

/**
 * This activity is the host of an [ReservationListFragment] and serves only as a container;
 * this class _does not_ have any "view code."
 */

class ReservationListActivity : BaseActivity() {

    /**
     * Each creation adds a new fragment from the intent extras; the cleared saved state means none
     * comes back on its own.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_reservation_list)

        val extras = intent.extras
        // With no extras the screen shows an empty container, because the fragment depends
        // entirely on its arguments.
        if (extras != null) {
            val maFragment = ReservationListFragment()
            maFragment.arguments = extras

            supportFragmentManager.beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    maFragment,
                    "ReservationListFragment"
                ).commit()
        }
    }

    /**
     * Clearing after super drops the saved fragment state too, so recreation always starts from
     * the original intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // ¿Es necesario para que no se superpongan los bundle con y sin user_info al usar el botón atrás?
        outState.clear()
    }
}
