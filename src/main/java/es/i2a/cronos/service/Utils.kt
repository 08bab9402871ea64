/*
 * Collects stateless helpers that many screens call: checks on text and numbers, dialog building,
 * keyboard hiding, and conversion of dates between Date objects, the server's text form and
 * display text. Each date function builds a fresh Calendar or SimpleDateFormat on every call, so
 * no formatter state is shared between calls. The day-level comparisons all go through
 * getZeroTimeDate, which makes them independent of the time of day, while the DateTime variants
 * compare instants. Parsing functions throw ParseException for malformed text, except the two
 * display helpers that fall back to the input.
 */
package es.i2a.cronos.service

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.text.format.DateUtils
import android.util.Patterns
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import es.i2a.cronos.R
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Shared helpers for strings, dates, dialogs and dimensions. Functions named "Date" work on the
 * calendar day and ignore the time of day; functions named "DateTime" keep the time.
 *
 * Serialized strings use the server's pattern yyyy-MM-dd'T'HH:mm:ss in the device time zone. A
 * serialized date is the day at midnight, e.g. 2024-05-01T00:00:00, so the same day always gives
 * the same string.
 */
object Utils {
    /**
     * Used both to write and to read full timestamps. Locale.US keeps the digits ASCII whatever
     * the device language.
     */
    private const val SERIALIZED_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss"
    /**
     * Parsing with this pattern reads only the leading day, because DateFormat.parse(String) does
     * not require the whole text to be consumed.
     */
    private const val SERIALIZED_DATE_FORMAT = "yyyy-MM-dd"
    /**
     * A 24-hour clock with leading zeros, so 9:05 in the evening is written 21:05.
     */
    private const val TIME_FORMAT = "HH:mm"

    /**
     * True for null and for "". Blank text such as " " counts as not empty.
     */
    fun stringIsNullOrEmpty(string: String?): Boolean {
        return string == null || string.isEmpty()
    }

    fun isMailAddress(string: String): Boolean {
        // matches() tests the whole text against the platform's email pattern, so leading or
        // trailing spaces make it fail.
        return Patterns.EMAIL_ADDRESS.matcher(string).matches()
    }

    /**
     * Whether value is a whole multiple of multiple, both rounded to the given number of decimals,
     * e.g. 12.50 is a multiple of 2.50 but 12.40 is not. A null value is never a multiple; a null
     * or zero multiple sets no step, so any value passes.
     */
    fun isDoubleMultipleOfDouble(value: Double?, multiple: Double?, decimals: Int): Boolean {
        if (value == null) return false
        if (multiple == null) return true
        // With decimals 2 the scale is 100, so 12.50 becomes 1250 and 2.50 becomes 250.
        val scale = Math.pow(10.0, decimals.toDouble())
        // Rounding the scaled numbers to Long removes binary fraction error. For example, 1.1 *
        // 100 is 110.00000000000001 as a double but rounds to 110.
        val scaledMultiple = Math.round(multiple * scale)
        // A step below half a unit at this precision, e.g. 0.004 at two decimals, rounds to 0 and
        // is treated like no step. This also keeps the % below from dividing by zero.
        if (scaledMultiple == 0L) return true
        // 1250 % 250 is 0, so 12.50 passes; 1240 % 250 is 240, so 12.40 fails. Negative values
        // also work, because only a remainder of 0 is tested.
        return Math.round(value * scale) % scaledMultiple == 0L
    }

    /**
     * Converts dp to whole pixels with the screen density of the device.
     */
    fun dpToPx(dp: Int): Int {
        // A density of 2.75 turns 10 dp into 27.5, which rounds half up to 28 px.
        return Math.round(dp * Resources.getSystem().displayMetrics.density)
    }

    /**
     * Builds, but does not show, a message dialog with a single accept button. The listener runs
     * when that button is pressed; a null listener only closes the dialog. The context must be an
     * activity and must not be null.
     */
    fun toast(
        context: Context?,
        message: String?,
        cancelable: Boolean = true,
        listener: DialogInterface.OnClickListener? = null
    ): AlertDialog {
        // The button label comes from the app's string resources, so it follows the device
        // language. With cancelable false, neither the back key nor a tap outside closes the
        // dialog.
        return AlertDialog.Builder(context!!)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(R.string.cronos__action_accept, listener)
            .create()
    }

    /**
     * Hides the soft keyboard from the focused view, or from the fragment's view when nothing
     * has focus. Does nothing once the fragment is detached.
     */
    fun hideKeyboard(fragment: Fragment) {
        // Returns before any lookup when the fragment has no activity, since the input method
        // service is taken from the activity.
        val activity = fragment.activity ?: return
        // A focused view anywhere in the window is preferred, and the fragment's own view is only
        // the fallback. With neither, there is no window token to pass.
        val view = activity.currentFocus ?: fragment.view ?: return
        val inputMethodManager =
            activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The day of date at midnight, e.g. 2024-05-01T00:00:00.
     */
    fun getSerializedStringFromDate(date: Date): String {
        // The zeroing uses the default Calendar, which is in the same zone the formatter uses, so
        // the time part always prints as 00:00:00.
        return SimpleDateFormat(SERIALIZED_DATE_TIME_FORMAT, Locale.US).format(getZeroTimeDate(date))
    }

    /**
     * Reads the day from a string that starts with yyyy-MM-dd. Any time after it is ignored, so
     * "2024-05-01" and "2024-05-01T10:30:00" both give 1 May 2024 at midnight.
     * Throws ParseException for any other text, including "".
     */
    fun getDateFromSerializedString(string: String): Date {
        // SimpleDateFormat is lenient by default, so an out-of-range day such as 2024-02-30 rolls
        // over to 1 March instead of failing.
        return SimpleDateFormat(SERIALIZED_DATE_FORMAT, Locale.US).parse(string)
    }

    /**
     * Same as getDateFromSerializedString, but a null string, e.g. a missing bundle entry, gives
     * null.
     */
    fun getDateFromParcelableString(string: String?): Date? {
        if (string == null) return null
        return getDateFromSerializedString(string)
    }

    /**
     * Serializes date and time, e.g. 2024-05-01T10:30:00. A null date gives null.
     */
    fun getStringFromDateTime(date: Date?): String? {
        if (date == null) return null
        // Seconds are kept and milliseconds are dropped, so a round trip through
        // getDateTimeFromSerializedString loses the milliseconds.
        return SimpleDateFormat(SERIALIZED_DATE_TIME_FORMAT, Locale.US).format(date)
    }

    /**
     * Inverse of getStringFromDateTime: the time is kept. A null string gives null; a string
     * without the time part throws ParseException.
     */
    fun getDateTimeFromSerializedString(string: String?): Date? {
        if (string == null) return null
        // The parser is lenient like the others. Trailing text after the seconds, such as a zone
        // or a fraction, is ignored instead of rejected.
        return SimpleDateFormat(SERIALIZED_DATE_TIME_FORMAT, Locale.US).parse(string)
    }

    /**
     * Joins the day of a serialized date with an HH:mm hour, e.g. "2024-05-01T00:00:00" and
     * "09:30" give 1 May 2024 09:30. Throws ParseException if either part is malformed.
     */
    fun getDateTimeFromSerializedString(dateString: String, timeString: String): Date {
        // substringBefore('T') keeps the whole text when it has no 'T', so a bare 2024-05-01 also
        // works. The space joined in below must match the one in the pattern, giving e.g.
        // 2024-05-01 09:30.
        return SimpleDateFormat("$SERIALIZED_DATE_FORMAT $TIME_FORMAT", Locale.US)
            .parse(dateString.substringBefore('T') + " " + timeString)
    }

    /**
     * The hour as HH:mm, e.g. 09:30. Also used for the hour sent to the server.
     */
    fun getTimeStringFromDate(date: Date): String {
        // Seconds are dropped, not rounded, so 09:30:59 gives 09:30.
        return SimpleDateFormat(TIME_FORMAT, Locale.US).format(date)
    }

    /**
     * The hour with seconds and three-digit milliseconds, e.g. 09:30:15.250.
     */
    fun getTimeStringPrecisionThreeMillisecondsFromDate(date: Date): String {
        return SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(date)
    }

    /**
     * Weekday, day, month and year in the device language, e.g. "Wednesday, May 1, 2024".
     */
    fun getFullDate(context: Context, date: Date): String {
        return DateUtils.formatDateTime(
            context,
            date.time,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR
        )
    }

    /**
     * The date in the locale's FULL style, with the weekday.
     */
    fun getFullStringFromDate(date: Date): String {
        return DateFormat.getDateInstance(DateFormat.FULL).format(date)
    }

    /**
     * The date in the locale's LONG style, without the weekday.
     */
    fun getLongStringFromDate(date: Date): String {
        return DateFormat.getDateInstance(DateFormat.LONG).format(date)
    }

    /**
     * getFullStringFromDate for a serialized date. Text that cannot be parsed is returned as it
     * is, since callers show it without a try.
     */
    fun getFullStringFromDateString(string: String): String {
        return try {
            // Only ParseException is caught. The output keeps the day but not any time given in
            // the input.
            getFullStringFromDate(getDateFromSerializedString(string))
        } catch (e: ParseException) {
            string
        }
    }

    /**
     * getLongStringFromDate for a serialized date. Text that cannot be parsed is returned as it
     * is.
     */
    fun getLongStringFromDateString(string: String): String {
        return try {
            getLongStringFromDate(getDateFromSerializedString(string))
        } catch (e: ParseException) {
            string
        }
    }

    /**
     * Abbreviated weekday name in the device language, e.g. "Wed".
     */
    fun getShortDayStringFromDate(date: Date): String {
        return SimpleDateFormat("EEE").format(date)
    }

    /**
     * Day of the month with two digits, e.g. "01".
     */
    fun getDayStringFromDate(date: Date): String {
        return SimpleDateFormat("dd").format(date)
    }

    /**
     * Calendar.DAY_OF_WEEK: 1 for Sunday, 2 for Monday, up to 7 for Saturday.
     */
    fun getDayOfWeek(date: Date): Int {
        // Calendar.getInstance uses the default zone, so the weekday is that of the device's local
        // day.
        val calendar = Calendar.getInstance()
        calendar.time = date
        return calendar.get(Calendar.DAY_OF_WEEK)
    }

    /**
     * The same day at 00:00:00.000.
     */
    fun getZeroTimeDate(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // HOUR_OF_DAY is used instead of HOUR, which would keep the AM/PM half and turn 15:00 into
        // 12:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Rounds up to the next time whose minutes are a multiple of minutes, dropping seconds, e.g.
     * 10:10 gives 10:30 and 10:30 stays 10:30 for 30. Near midnight the result may be the next
     * day. The date must not be null.
     */
    fun getDateTimeRoundedToMultipleOfMinutes(date: Date?, minutes: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date!!
        // Seconds are cleared first, so 10:30:45 counts as exactly 10:30 and is not moved.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // With 30 minutes, 10:10 leaves a remainder of 10, so 20 are added. At 23:50 the remainder
        // is 20, and adding 10 rolls the hour and the day over to 00:00 of the next day. minutes
        // must be above zero for the %.
        val remainder = calendar.get(Calendar.MINUTE) % minutes
        if (remainder != 0) calendar.add(Calendar.MINUTE, minutes - remainder)
        return calendar.time
    }

    /**
     * Moves date by amount units of a Calendar field, keeping the time of day where the field
     * allows.
     */
    private fun addToDate(date: Date, field: Int, amount: Int): Date {
        val calendar = Calendar.getInstance()
        calendar.time = date
        // add, unlike set, carries into larger fields, so 31 December plus one day becomes 1
        // January of the next year.
        calendar.add(field, amount)
        return calendar.time
    }

    /**
     * A day here is a calendar day, not 24 hours, so the time of day stays the same across a
     * daylight-saving change. A negative count moves back.
     */
    fun getNextDate(date: Date, days: Int = 1): Date {
        return addToDate(date, Calendar.DAY_OF_MONTH, days)
    }

    /**
     * days is negated before the add, so a negative value moves forward.
     */
    fun getPreviousDate(date: Date, days: Int = 1): Date {
        return addToDate(date, Calendar.DAY_OF_MONTH, -days)
    }

    /**
     * Seven days later, same time of day.
     */
    fun getNextWeekDate(date: Date): Date {
        return addToDate(date, Calendar.DAY_OF_MONTH, 7)
    }

    /**
     * Seven days earlier, same time of day.
     */
    fun getPreviousWeekDate(date: Date): Date {
        return addToDate(date, Calendar.DAY_OF_MONTH, -7)
    }

    /**
     * The ending date of a period of months starting at date: date plus months, e.g. 15 Jan plus 1
     * gives 15 Feb, and 31 Jan plus 1 gives the last day of February. 0 months gives date itself.
     */
    fun getEndingDateByAddingMonths(date: Date, months: Int): Date {
        return addToDate(date, Calendar.MONTH, months)
    }

    /**
     * date plus years, e.g. 1 May 2024 plus 1 gives 1 May 2025.
     */
    fun getEndingDateByAddingYears(date: Date, years: Int): Date {
        // Calendar clamps the day, so 29 February plus one year gives 28 February.
        return addToDate(date, Calendar.YEAR, years)
    }

    /**
     * date plus hours; the result may fall on the next day, e.g. 22:30 plus 2 gives 00:30.
     */
    fun getEndingDateByAddingHours(date: Date, hours: Int): Date {
        return addToDate(date, Calendar.HOUR_OF_DAY, hours)
    }

    /**
     * Negative minutes move back. Overflow carries into hours and days, e.g. 23:50 plus 20 gives
     * 00:10 of the next day.
     */
    fun getEndingDateByAddingMinutes(date: Date, minutes: Int): Date {
        return addToDate(date, Calendar.MINUTE, minutes)
    }

    /**
     * 90 seconds from 10:00:30 gives 10:02:00.
     */
    fun getEndingDateByAddingSeconds(date: Date, seconds: Int): Date {
        return addToDate(date, Calendar.SECOND, seconds)
    }

    /**
     * Same calendar day; the time of day is ignored.
     */
    fun dateEqual(date1: Date, date2: Date): Boolean {
        // Date.equals compares milliseconds, and the zeroing makes these equal for any two times
        // on the same local day.
        return getZeroTimeDate(date1) == getZeroTimeDate(date2)
    }

    /**
     * date1 falls on the same day as date2 or an earlier one; the time of day is ignored.
     */
    fun dateBeforeOrEqual(date1: Date, date2: Date): Boolean {
        // Written as not-after so that two equal days count.
        return !getZeroTimeDate(date1).after(getZeroTimeDate(date2))
    }

    /**
     * date1 falls on the same day as date2 or a later one; the time of day is ignored.
     */
    fun dateAfterOrEqual(date1: Date, date2: Date): Boolean {
        return !getZeroTimeDate(date1).before(getZeroTimeDate(date2))
    }

    /**
     * date falls on startDate, on endingDate or on a day between them; the time of day is
     * ignored.
     */
    fun dateInRange(date: Date, startDate: Date, endingDate: Date): Boolean {
        // If startDate falls after endingDate, no day passes both checks, so the result is false.
        return dateAfterOrEqual(date, startDate) && dateBeforeOrEqual(date, endingDate)
    }

    /**
     * date1 is the same instant as date2 or an earlier one; unlike dateBeforeOrEqual, the time
     * counts.
     */
    fun dateTimeBeforeOrEqual(date1: Date, date2: Date): Boolean {
        return !date1.after(date2)
    }
}
