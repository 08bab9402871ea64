/*
 * Hosts a PersonDataFragment with the keyboard hidden, handing it the intent extras as arguments;
 * nothing is added when extras are absent.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonDataFragment

class PersonDataActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_data)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            val fragment = PersonDataFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "PersonDataFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Drops the fragment state super wrote, so recreation adds one new fragment from the
        // intent instead of restoring the old one next to it.
        outState.clear()
    }
}
