/*
 * Hosts a PenaltyListFragment with the soft keyboard kept hidden, passing the intent extras
 * through as its arguments.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PenaltyListFragment

class PenaltyListActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_penalty_list)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        // Without extras no fragment is created, which leaves an empty content frame.
        if (extras != null) {
            val fragment = PenaltyListFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "PenaltyListFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing after super removes the saved fragment, so the fresh add in onCreate does not
        // stack a second copy.
        outState.clear()
    }
}
