/*
 * Hosts a PersonDataModificationFragment fed with the intent extras, keeping the soft keyboard
 * hidden. It is tagged PersonDataFragment, so a tag lookup must use that string, not the class
 * name.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.PersonDataModificationFragment

class PersonDataModificationActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_person_data_modification)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            val fragment = PersonDataModificationFragment()
            fragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, fragment, "PersonDataFragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Clearing the saved state makes recreation add a new fragment from the extras rather than
        // keep a restored one.
        outState.clear()
    }
}
