/*
 * Provides a shared activity base that moves through the fragment back stack, starts or replaces
 * activities, and builds share and calendar-insert intents. The date-based calendar overload turns
 * its dates into strings on a CalendarEvent and passes it to the event-based overload. That
 * overload parses the strings back into dates and puts millisecond begin and end times into an
 * insert intent. Permission results go through the activity's own handling first and are then
 * forwarded to the attached fragments.
 */
package es.i2a.cronos.activity.base

import android.content.Intent
import android.provider.CalendarContract
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentManager
import es.i2a.cronos.model.CalendarEvent
import es.i2a.cronos.service.Utils
import java.text.ParseException
import java.util.Calendar
import java.util.Date

open class BaseActivity : AppCompatActivity() {

    val currentFragmentName: String?
        get() {
            // Starts as an empty string, so an empty back stack yields "" rather than null. A
            // non-empty stack yields the top entry's name, which is null when that transaction was
            // added without a name.
            var name: String? = ""
            if (supportFragmentManager.backStackEntryCount > 0) {
                // Index count minus one is the most recently added entry; with 3 entries this
                // reads index 2.
                name = supportFragmentManager.getBackStackEntryAt(supportFragmentManager.backStackEntryCount - 1).name
            }
            return name
        }

    /**
     * back
     *
     *
     * goes back to the previous fragment
     */
    fun back() {
        // When no fragment transaction is left to pop, the activity itself is finished instead.
        if (supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            this.finish()
        }
    }

    /**
     * clearFragmentStack
     *
     *
     * Removes all fragments from the fragment back stack
     */
    fun clearFragmentStack() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry. The pop is scheduled rather
        // than done immediately.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    /**
     * startActivityClearStack
     *
     * @param cls
     *
     *
     * Starts the activity and clear all previous activities
     */
    fun startActivityClearStack(cls: Class<*>) {
        val i = Intent(this, cls)
        // NEW_TASK together with CLEAR_TASK empties the existing task before the new activity
        // starts, so back does not return to earlier screens.
        i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(i)
    }

    /**
     * startActivityFinish
     *
     * @param cls
     *
     *
     * Starts a new activity and closes the current
     */
    fun startActivityFinish(cls: Class<*>) {
        startActivity(Intent(this, cls))
        finish()
    }

    fun getDefaultIntent(text: String, subject: String?): Intent {
        val share = Intent(Intent.ACTION_SEND)
        share.type = "text/plain"
        // The subject extra is left out entirely when null, while the text is always added.
        if (subject != null) {
            share.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        share.putExtra(Intent.EXTRA_TEXT, text)
        return share
    }

    open fun getDefaultIntent(title: String?, eventLocation: String?, description: String?, startDate: Date?, endDate: Date?): Intent {
        val calendarEvent = CalendarEvent()
        // Insert Event
        calendarEvent.title = title!!
        calendarEvent.location = eventLocation
        calendarEvent.calendar_event_description = description
        // With is_all_day false, the event-based overload parses these strings with the date-time
        // parser, which matches getStringFromDateTime used below.
        calendarEvent.is_all_day = false
        calendarEvent.start_date = Utils.getStringFromDateTime(startDate).toString()
        calendarEvent.ending_date = Utils.getStringFromDateTime(endDate).toString()
        return getDefaultIntent(calendarEvent)
    }

    fun getDefaultIntent(calendarEvent: CalendarEvent): Intent {
        val intent = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
        intent.putExtra(CalendarContract.Events.TITLE, calendarEvent.title)
        if (calendarEvent.location != null) {
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, calendarEvent.location)
        }
        if (calendarEvent.calendar_event_description != null) {
            intent.putExtra(CalendarContract.Events.DESCRIPTION, calendarEvent.calendar_event_description)
        }
        intent.putExtra(CalendarContract.Events.ALL_DAY, calendarEvent.is_all_day)

        // These current-time defaults remain if parsing throws. A failure on the start string
        // leaves both begin and end at now, while a failure on the end string leaves only the end
        // at now.
        var startDate: Date? = Date()
        var endDate: Date? = Date()

        try {
            // A null is_all_day throws NullPointerException rather than falling to the date-time
            // branch.
            if (calendarEvent.is_all_day!!) {
                startDate = Utils.getDateFromSerializedString(calendarEvent.start_date)
                endDate = Utils.getDateFromSerializedString(calendarEvent.ending_date)
            } else {
                startDate = Utils.getDateTimeFromSerializedString(calendarEvent.start_date)
                endDate = Utils.getDateTimeFromSerializedString(calendarEvent.ending_date)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Calendar is used only to turn each Date into epoch milliseconds for the begin and end
        // extras.
        val startMillis = Calendar.getInstance()
        startMillis.time = startDate
        val endMillis = Calendar.getInstance()
        endMillis.time = endDate
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startMillis.timeInMillis)
        intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis.timeInMillis)

        return intent

    }

    open override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only fragments directly in this manager's list receive the result; their child fragments
        // are not reached by this loop.
        for (fragment in supportFragmentManager!!.fragments) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
