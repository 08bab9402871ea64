package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.ReservationEventListFragment

/**
 * This activity is the host of an [ReservationEventListFragment] and serves only as a container;
 * this class _does not_ have any "view code."
 */

class ReservationEventListActivity : BaseActivity() {

    /**
     * The fragment is added on every creation, since the cleared saved state keeps any earlier
     * copy from being restored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_reservation_event_list)

        val extras = intent.extras

        // With no extras, nothing is added and the container stays empty; the fragment reads
        // everything it needs from its arguments.
        if (extras != null) {
            val maFragment = ReservationEventListFragment()
            maFragment.arguments = extras

            supportFragmentManager.beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    maFragment,
                    "ReservationEventListFragment"
                )
                .commit()
        }

    }

    /**
     * The state saved by super, including the fragment manager's, is discarded, so a recreated
     * activity builds a fresh fragment from the intent.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // ¿Es necesario para que no se superpongan los bundle con y sin user_info al usar el botón atrás?
        outState.clear()
    }
}
