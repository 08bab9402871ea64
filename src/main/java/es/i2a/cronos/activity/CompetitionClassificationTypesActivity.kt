/*
 * Hosts a CompetitionClassificationsTypesFragment built from the intent extras, with the keyboard
 * hidden. The transaction is put on the back stack, yet the back key goes to backButton, which
 * finishes the activity directly. Saved state is cleared, so recreation adds the fragment anew.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CompetitionClassificationsTypesFragment

class CompetitionClassificationTypesActivity: BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.cronos__activity_competition_classification_types)

        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        val extras = intent.extras

        if (extras != null) {
            val fragment = CompetitionClassificationsTypesFragment()
            fragment.arguments = extras

            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout,
                    fragment,
                    "CompetitionClassificationsTypesFragment")
                .addToBackStack(null)
                .commit()
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    /**
     * Because it finishes directly, the back-stack entry made in onCreate is never popped on its
     * own; one press closes the screen instead of first leaving an empty frame.
     */
    override fun onBackPressed() {
        backButton()
    }

    private fun backButton(){
        finish()
    }

}
