/*
 * Pins down the date arithmetic and empty-string check of Utils, building every expected value in
 * the default time zone so the checks hold wherever the tests run. The date helper clears the
 * calendar first, so milliseconds and stray fields never affect equality. Each case pairs an
 * ordinary value with an edge: month ends, leap days, and the first and last minute of a range.
 */
package es.i2a.cronos.service

import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The date and string rules of Utils that the screens rely on, in the device time zone. */
class UtilsTest {

    private fun date(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0): Date {
        val calendar = Calendar.getInstance()
        // clear resets every field, milliseconds included, so two Dates built from the same
        // arguments compare equal.
        calendar.clear()
        // The month argument is one-based and becomes Calendar's zero-based month here.
        calendar.set(year, month - 1, day, hour, minute, 0)
        return calendar.time
    }

    @Test
    fun serializedDateIsTheDayAtMidnightAndParsesBack() {
        // A 10:30 time serializes as that day's midnight, so the time of day is dropped on the way
        // out.
        val serialized = Utils.getSerializedStringFromDate(date(2024, 5, 1, 10, 30))
        assertEquals("2024-05-01T00:00:00", serialized)
        assertEquals(date(2024, 5, 1), Utils.getDateFromSerializedString(serialized))
        // A time after the day is ignored, and a bare day reads the same.
        assertEquals(date(2024, 5, 1), Utils.getDateFromSerializedString("2024-05-01T10:30:00"))
        assertEquals(date(2024, 5, 1), Utils.getDateFromSerializedString("2024-05-01"))
        assertEquals(date(2024, 5, 1), Utils.getZeroTimeDate(date(2024, 5, 1, 23, 59)))
    }

    @Test
    fun weekAndDayStepsKeepTheTimeOfDay() {
        val wednesday = date(2024, 2, 28, 9, 15)
        // The steps cross the end of February in a leap year: 28 February plus a week is 6 March,
        // and plus a day is 29 February.
        assertEquals(date(2024, 3, 6, 9, 15), Utils.getNextWeekDate(wednesday))
        assertEquals(date(2024, 2, 21, 9, 15), Utils.getPreviousWeekDate(wednesday))
        assertEquals(date(2024, 2, 29, 9, 15), Utils.getNextDate(wednesday))
        assertEquals(date(2024, 2, 27, 9, 15), Utils.getPreviousDate(wednesday))
        assertEquals(Calendar.WEDNESDAY, Utils.getDayOfWeek(wednesday))
    }

    @Test
    fun endingDatesAddMonthsAndYearsClampedToTheMonthEnd() {
        assertEquals(date(2024, 2, 15), Utils.getEndingDateByAddingMonths(date(2024, 1, 15), 1))
        // 31 January plus one month clamps to 29 February in a leap year, twelve months keep the
        // 31st, and zero months return the same day.
        assertEquals(date(2024, 2, 29), Utils.getEndingDateByAddingMonths(date(2024, 1, 31), 1))
        assertEquals(date(2025, 1, 31), Utils.getEndingDateByAddingMonths(date(2024, 1, 31), 12))
        assertEquals(date(2024, 1, 31), Utils.getEndingDateByAddingMonths(date(2024, 1, 31), 0))
        assertEquals(date(2025, 5, 1), Utils.getEndingDateByAddingYears(date(2024, 5, 1), 1))
        // A leap day plus one year clamps to 28 February.
        assertEquals(date(2025, 2, 28), Utils.getEndingDateByAddingYears(date(2024, 2, 29), 1))
    }

    @Test
    fun rangeChecksIncludeBothEndsAndIgnoreTheTime() {
        val start = date(2024, 5, 1, 12, 0)
        val end = date(2024, 5, 7, 8, 0)
        // The start is at noon, yet midnight of that day counts as inside, and the end at 08:00
        // still includes 23:59 of that day: only the calendar day is compared.
        assertTrue(Utils.dateInRange(date(2024, 5, 1, 0, 0), start, end))
        assertTrue(Utils.dateInRange(date(2024, 5, 7, 23, 59), start, end))
        assertTrue(Utils.dateInRange(date(2024, 5, 4), start, end))
        assertFalse(Utils.dateInRange(date(2024, 4, 30, 23, 59), start, end))
        assertFalse(Utils.dateInRange(date(2024, 5, 8), start, end))
        assertTrue(Utils.dateAfterOrEqual(date(2024, 5, 1, 0, 0), start))
        assertTrue(Utils.dateBeforeOrEqual(date(2024, 5, 7, 23, 59), end))
        assertFalse(Utils.dateBeforeOrEqual(date(2024, 5, 8), end))
    }

    @Test
    fun onlyNullAndEmptyStringsCountAsEmpty() {
        assertTrue(Utils.stringIsNullOrEmpty(null))
        assertTrue(Utils.stringIsNullOrEmpty(""))
        // A single space is not empty, so no trimming takes place.
        assertFalse(Utils.stringIsNullOrEmpty(" "))
        assertFalse(Utils.stringIsNullOrEmpty("a"))
    }
}
