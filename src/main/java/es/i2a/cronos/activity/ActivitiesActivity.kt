/*
 * Hosts ActivitiesFragment. Its list comes from the shared ActivityStorage.activities field rather
 * than from intent extras, so the caller has to store the list before starting this screen. A back
 * press finishes the screen, and on final destruction the shared list is cleared.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import android.view.WindowManager
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.ActivitiesFragment
import es.i2a.cronos.fragment.ActivityStorage

class ActivitiesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_activities)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // If the shared list is null, no fragment is added.
        val arrayListActivity = ActivityStorage.activities
        arrayListActivity?.let{
            val activitiesFragment = ActivitiesFragment()
            val bundle = Bundle()
            // The list is handed to the fragment as a Parcelable array list under the key
            // "activities".
            bundle.putParcelableArrayList("activities", arrayListActivity);
            activitiesFragment.arguments = bundle
            // The transaction is put on the back stack, but onBackPressed finishes the activity
            // instead of popping it.
            supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, activitiesFragment, "ActivitiesFragment")
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Clearing the saved state means nothing is restored on recreation, and onCreate reads the
     * shared list again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.clear()
    }

    override fun onBackPressed() {
        backButton()
    }

    private fun backButton() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The shared list is dropped when this screen is destroyed other than for a configuration
        // change, so each launch needs it stored again.
        if (!isChangingConfigurations) ActivityStorage.activities = null
    }
}
