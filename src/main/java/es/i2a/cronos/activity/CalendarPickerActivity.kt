/*
 * Hosts CalendarPickerFragment, giving it the intent extras as arguments, and ends the screen on
 * any back press.
 */
package es.i2a.cronos.activity

import android.os.Bundle
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CalendarPickerFragment

class CalendarPickerActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cronos__activity_calendar_picker)
        // Without extras no fragment is added. The back-stack entry is never popped, because back
        // calls finish directly.
        intent.extras?.let { extras->
            val calendarPickerFragment = CalendarPickerFragment()
            calendarPickerFragment.arguments = extras
            supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    calendarPickerFragment,
                    "CalendarPickerFragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * The bundle is cleared after super, so fragment state is not restored and onCreate adds a new
     * fragment.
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
}
