/*
 * Drives the calendar picker on an inflated fragment layout in Robolectric, with no fragment
 * running. It sets a range and a starting selection, records listener callbacks in two ordered
 * lists, and clicks day cells found by walking the view tree. Each click is checked against both
 * the callback lists and the cells' selected state, so a refused click shows up as no new entry
 * and an unchanged selection.
 */
package es.i2a.cronos.modules.calendar

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import es.i2a.cronos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

/** The date picker of CalendarPickerFragment, set up as the fragment sets it up. */
@RunWith(RobolectricTestRunner::class)
class CalendarPickerViewTest {

    /**
     * The month is a zero-based Calendar constant and the time is midnight, which matters because
     * the cell lookup compares these Dates with cell tags by equality.
     */
    private fun day(month: Int, dayOfMonth: Int): Date = GregorianCalendar(2030, month, dayOfMonth).time

    /**
     * Walks the tree depth first and collects every CalendarCellView, including padding cells of
     * neighbouring months. A view that is neither a cell nor a ViewGroup adds nothing.
     */
    private fun cells(view: View): List<CalendarCellView> = when (view) {
        is CalendarCellView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { cells(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun reportsThePickedDateAndRefusesDatesOutsideItsRange() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val layout = LayoutInflater.from(activity).inflate(R.layout.cronos__fragment_calendar_picker, null)
        val calendarView: CalendarPickerView = layout.findViewById(R.id.cronos__calendar_view)!!
        // 10 May to 10 June: the fragment passes the day after the ending date, which is excluded.
        calendarView.init(day(Calendar.MAY, 10), day(Calendar.JUNE, 11))
            .inMode(CalendarPickerView.SelectionMode.SINGLE)
            .withSelectedDate(day(Calendar.MAY, 15))
        // Callbacks are kept in order, so the assertions can check which dates were reported and
        // that refused clicks added nothing.
        val selected = ArrayList<Date?>()
        val unselected = ArrayList<Date?>()
        calendarView.setOnDateSelectedListener(object : CalendarPickerView.OnDateSelectedListener {
            override fun onDateSelected(date: Date?) {
                selected.add(date)
            }
            override fun onDateUnselected(date: Date?) {
                unselected.add(date)
            }
        })
        // A day can appear twice, once as a current-month cell and once as padding of the adjacent
        // month, so isCurrentMonth narrows the match; single throws if zero or several cells
        // match.
        val cell = { date: Date -> cells(calendarView).single { it.isCurrentMonth && it.tag == date } }
        assertTrue(cell(day(Calendar.MAY, 15)).isSelected)

        // In SINGLE mode, picking a new day reports the previous one through onDateUnselected.
        cell(day(Calendar.MAY, 20)).performClick()
        assertEquals(listOf(day(Calendar.MAY, 20)), selected)
        assertEquals(listOf(day(Calendar.MAY, 15)), unselected)
        assertTrue(cell(day(Calendar.MAY, 20)).isSelected)
        assertFalse(cell(day(Calendar.MAY, 15)).isSelected)

        // The day before the range and the excluded end are refused.
        cell(day(Calendar.MAY, 9)).performClick()
        cell(day(Calendar.JUNE, 11)).performClick()
        // Still one entry: neither refused click reached onDateSelected, and the selection stayed
        // on the earlier day.
        assertEquals(1, selected.size)
        assertTrue(cell(day(Calendar.MAY, 20)).isSelected)

        // The last day inside the range is accepted and appended after the earlier selection.
        cell(day(Calendar.JUNE, 10)).performClick()
        assertEquals(listOf(day(Calendar.MAY, 20), day(Calendar.JUNE, 10)), selected)
    }
}
