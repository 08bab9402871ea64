/*
 * Shows a one-week strip of seven day cells with a full-date header and previous/next week arrows,
 * so the user can pick one date inside a start/ending window, and reports the pick to an
 * OnDateSelectedListener. Every change of the chosen date funnels into dateSelected, whether it
 * comes from the arrows, a tapped day cell, a date returned by CalendarPickerFragment,
 * setCalendarDate or an init overload. dateSelected clamps the date into the window, rebuilds the
 * seven day dates and their labels, then restyles the controls. Restyling relies on a fixed order:
 * setEnabled(false) first dims and disables everything, then setEnabled(true) re-enables only the
 * arrows and cells the window allows. Wherever a date or bound is null, the code reads it as the
 * current moment.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CalendarPickerFragment
import es.i2a.cronos.service.Utils.dateAfterOrEqual
import es.i2a.cronos.service.Utils.dateBeforeOrEqual
import es.i2a.cronos.service.Utils.dateInRange
import es.i2a.cronos.service.Utils.getDayOfWeek
import es.i2a.cronos.service.Utils.getDayStringFromDate
import es.i2a.cronos.service.Utils.getEndingDateByAddingYears
import es.i2a.cronos.service.Utils.getFullDate
import es.i2a.cronos.service.Utils.getNextDate
import es.i2a.cronos.service.Utils.getNextWeekDate
import es.i2a.cronos.service.Utils.getPreviousDate
import es.i2a.cronos.service.Utils.getPreviousWeekDate
import es.i2a.cronos.service.Utils.getSerializedStringFromDate
import es.i2a.cronos.service.Utils.getShortDayStringFromDate
import es.i2a.cronos.service.Utils.getZeroTimeDate
import java.util.Date

/**
 * Implements View.OnClickListener for the header and the day cells, and
 * CalendarPickerFragment.OnDateSelectedListener so a date picked in the calendar comes back
 * through onDateSelected. The two arrows use their own lambdas instead of this listener.
 */
class DateWeekPickerView(c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs),
    View.OnClickListener, CalendarPickerFragment.OnDateSelectedListener {

    private val previousWeekImageButton: ImageButton
    private val dateRelativeLayout: RelativeLayout
    private val dateTextView: TextView
    private val nextWeekImageButton: ImageButton
    /**
     * Cells 1 to 7 hold consecutive days starting at day1Date. Each layout is the click target and
     * carries the selection background, while its two text views show the short day name and the
     * day number.
     */
    private val day1LinearLayout: LinearLayout
    private val day1TitleTextView: TextView
    private val day1NumberTextView: TextView
    private val day2LinearLayout: LinearLayout
    private val day2TitleTextView: TextView
    private val day2NumberTextView: TextView
    private val day3LinearLayout: LinearLayout
    private val day3TitleTextView: TextView
    private val day3NumberTextView: TextView
    private val day4LinearLayout: LinearLayout
    private val day4TitleTextView: TextView
    private val day4NumberTextView: TextView
    private val day5LinearLayout: LinearLayout
    private val day5TitleTextView: TextView
    private val day5NumberTextView: TextView
    private val day6LinearLayout: LinearLayout
    private val day6TitleTextView: TextView
    private val day6NumberTextView: TextView
    private val day7LinearLayout: LinearLayout
    private val day7TitleTextView: TextView
    private val day7NumberTextView: TextView

    /**
     * The chosen date. dateSelected keeps it within startDate..endingDate, except that clamping to
     * a null bound leaves it null.
     */
    private var date: Date? = null

    /**
     * Dates shown in the seven cells, recomputed by dateSelected. day1Date is the first day of the
     * week containing date, and each later one is one day further on. A day click copies one of
     * these into date.
     */
    private var day1Date: Date? = null
    private var day2Date: Date? = null
    private var day3Date: Date? = null
    private var day4Date: Date? = null
    private var day5Date: Date? = null
    private var day6Date: Date? = null
    private var day7Date: Date? = null

    /**
     * Window of selectable dates, compared by day after getZeroTimeDate. A null bound acts as the
     * current moment in every comparison.
     */
    private var startDate: Date? = null
    private var endingDate: Date? = null

    /**
     * Only forwarded to CalendarPickerFragment as the highlightedDates argument; this view draws
     * no highlight of its own.
     */
    private var highlightedDates: List<String>? = null

    /**
     * Receives the date after each change made with invokeListener true; while it is null, nobody
     * is told.
     */
    private var onDateSelectedListener: OnDateSelectedListener? = null

    private val c: Context

    init {
        this.c = c
        orientation = VERTICAL
        val mInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // which is why the findViewById calls below on this view can find them.
        mInflater.inflate(R.layout.cronos__date_week_picker_view, this, true)

        previousWeekImageButton =
            findViewById(R.id.cronos__date_week_picker_view_previous_week_image_button)
        dateRelativeLayout = findViewById(R.id.cronos__date_week_picker_view_date_relative_layout)
        dateTextView = findViewById(R.id.cronos__date_week_picker_view_date_text_view)
        nextWeekImageButton =
            findViewById(R.id.cronos__date_week_picker_view_next_week_image_button)
        day1LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day1_linear_layout)
        day1TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day1_title_text_view)
        day1NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day1_number_text_view)
        day2LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day2_linear_layout)
        day2TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day2_title_text_view)
        day2NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day2_number_text_view)
        day3LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day3_linear_layout)
        day3TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day3_title_text_view)
        day3NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day3_number_text_view)
        day4LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day4_linear_layout)
        day4TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day4_title_text_view)
        day4NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day4_number_text_view)
        day5LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day5_linear_layout)
        day5TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day5_title_text_view)
        day5NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day5_number_text_view)
        day6LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day6_linear_layout)
        day6TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day6_title_text_view)
        day6NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day6_number_text_view)
        day7LinearLayout = findViewById(R.id.cronos__date_week_picker_view_day7_linear_layout)
        day7TitleTextView = findViewById(R.id.cronos__date_week_picker_view_day7_title_text_view)
        day7NumberTextView = findViewById(R.id.cronos__date_week_picker_view_day7_number_text_view)

        // Starts on the current moment, and the init call below reuses this same value as
        // startDate.
        date = Date()

        // Each arrow moves date by one week and then routes through dateSelected, which clamps the
        // result into the window and notifies the listener.
        previousWeekImageButton.setOnClickListener {
            date = getPreviousWeekDate(date ?: Date())
            dateSelected(true)
        }
        dateRelativeLayout.setOnClickListener(this)
        nextWeekImageButton.setOnClickListener {
            date = getNextWeekDate(date ?: Date())
            dateSelected(true)
        }
        day1LinearLayout.setOnClickListener(this)
        day2LinearLayout.setOnClickListener(this)
        day3LinearLayout.setOnClickListener(this)
        day4LinearLayout.setOnClickListener(this)
        day5LinearLayout.setOnClickListener(this)
        day6LinearLayout.setOnClickListener(this)
        day7LinearLayout.setOnClickListener(this)

        // These four arguments match the (startDate, endingDate, highlightedDates, invokeListener)
        // overload. The current moment becomes startDate and the result of
        // getEndingDateByAddingYears(date, 1) becomes endingDate, with no listener call. Days
        // before construction stay outside the window until a caller supplies another startDate.
        init(
            date,
            getEndingDateByAddingYears(date!!, 1),
            null,
            false
        )
    }

    /**
     * Only stores the listener; nothing fires until the next dateSelected run with invokeListener
     * true.
     */
    fun setOnDateSelectedListener(listener: OnDateSelectedListener?) {
        onDateSelectedListener = listener
    }

    /**
     * Changes only the chosen date and keeps the current window and highlighted dates. The new
     * date is still clamped into the window.
     */
    fun init(date: Date?, invokeListener: Boolean) {
        this.date = date
        dateSelected(invokeListener)
    }

    /**
     * Replaces the date, both bounds and the highlighted dates before a single redraw, so clamping
     * uses the new window.
     */
    fun init(
        date: Date?,
        startDate: Date?,
        endingDate: Date?,
        highlightedDates: List<String>?,
        invokeListener: Boolean
    ) {
        this.date = date
        this.startDate = startDate
        this.endingDate = endingDate
        this.highlightedDates = highlightedDates
        dateSelected(invokeListener)
    }

    /**
     * Replaces the window but keeps the chosen date, which dateSelected then clamps into the new
     * bounds. For example, a date on the 20th with a new endingDate on the 15th becomes that
     * endingDate.
     */
    fun init(
        startDate: Date?,
        endingDate: Date?,
        highlightedDates: List<String>?,
        invokeListener: Boolean
    ) {
        this.startDate = startDate
        this.endingDate = endingDate
        this.highlightedDates = highlightedDates
        dateSelected(invokeListener)
    }

    /**
     * A click on the header opens the calendar picker. Any other click routed here comes from a
     * day cell and selects that cell's date.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.cronos__date_week_picker_view_date_relative_layout) {
            // Each date is passed as the string from getSerializedStringFromDate; a null date or
            // bound is stored as a null string.
            val bundle = Bundle()
            bundle.putString(
                "date",
                date?.let { getSerializedStringFromDate(it) }
            )
            bundle.putString(
                "startDate",
                startDate?.let { getSerializedStringFromDate(it) }
            )
            bundle.putString(
                "endingDate",
                endingDate?.let { getSerializedStringFromDate(it) }
            )
            // highlightedDates goes into the bundle only when it has at least one entry, so both
            // an empty list and null leave the key absent.
            if (highlightedDates != null && !highlightedDates!!.isEmpty()) bundle.putStringArrayList(
                "highlightedDates", ArrayList(highlightedDates!!)
            )
            val calendarPickerFragment =
                CalendarPickerFragment()
            calendarPickerFragment.arguments = bundle
            // Registering this view sends the fragment's chosen date back through onDateSelected
            // below. The cast that follows requires the view's context to be a BaseActivity, or it
            // throws ClassCastException. The fragment is added into
            // R.id.cronos__content_frame_layout with a back-stack entry.
            calendarPickerFragment.setOnDateSelectedListener(this)
            (context as BaseActivity).supportFragmentManager.beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    calendarPickerFragment,
                    "CalendarPickerFragment"
                )
                .addToBackStack(null)
                .commit()
        } else {
            // Maps the clicked cell's id to that cell's date. An unmatched id leaves date
            // unchanged, yet dateSelected still redraws and notifies.
            if (v.id == R.id.cronos__date_week_picker_view_day1_linear_layout) date =
                day1Date else if (v.id == R.id.cronos__date_week_picker_view_day2_linear_layout) date =
                day2Date else if (v.id == R.id.cronos__date_week_picker_view_day3_linear_layout) date =
                day3Date else if (v.id == R.id.cronos__date_week_picker_view_day4_linear_layout) date =
                day4Date else if (v.id == R.id.cronos__date_week_picker_view_day5_linear_layout) date =
                day5Date else if (v.id == R.id.cronos__date_week_picker_view_day6_linear_layout) date =
                day6Date else if (v.id == R.id.cronos__date_week_picker_view_day7_linear_layout) date =
                day7Date
            dateSelected(true)
        }
    }

    /**
     * Callback from CalendarPickerFragment. The picked date may lie in another week, which
     * dateSelected clamps and rebuilds.
     */
    override fun onDateSelected(date: Date?) {
        this.date = date
        dateSelected(true)
    }

    /**
     * Acts like a user pick: the date is clamped and the listener is notified if one is set,
     * unlike init(date, invokeListener), which can skip it.
     */
    fun setCalendarDate(date: Date?) {
        this.date = date
        dateSelected(true)
    }

    /**
     * Overrides View.setEnabled without calling super, so it only restyles the child controls.
     * With false it dims and disables all of them. With true it re-enables only what the window
     * allows and never disables anything. It therefore depends on an earlier false call, as
     * dateSelected makes, to leave out-of-range cells dimmed.
     */
    override fun setEnabled(enabled: Boolean) {
        if (enabled) {
            // The previous arrow comes back only when dateBeforeOrEqual does not report day1Date
            // at or before startDate. If the week already reaches the window start, the arrow
            // stays dimmed.
            if (!dateBeforeOrEqual(
                    day1Date ?: Date(),
                    startDate ?: Date()
                )
            ) {
                previousWeekImageButton.alpha = 1f
                previousWeekImageButton.isClickable = true
            }
            dateRelativeLayout.alpha = 1f
            dateRelativeLayout.isClickable = true
            // Likewise, the next arrow comes back only when day7Date is not at or after
            // endingDate.
            if (!dateAfterOrEqual(
                    day7Date ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                nextWeekImageButton.alpha = 1f
                nextWeekImageButton.isClickable = true
            }
            // A cell is re-enabled only when its day passes dateInRange for the window. It gets
            // the selected colours when its zero-time date equals the chosen date's zero-time
            // date.
            if (dateInRange(
                    day1Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day1ZeroDate = getZeroTimeDate(day1Date ?: Date())
                // Both sides pass through getZeroTimeDate before the Date equality check, the same
                // normalisation dateSelected uses when clamping.
                if (day1ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day1LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day1TitleTextView.setTextColor(selectedColor())
                    day1NumberTextView.setTextColor(selectedColor())
                } else {
                    day1LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day1TitleTextView.setTextColor(defaultColor())
                    day1NumberTextView.setTextColor(defaultColor())
                }
                day1LinearLayout.alpha = 1f
                day1LinearLayout.isClickable = true
            }
            // Cells two to seven repeat the day-one check with their own date and views.
            if (dateInRange(
                    day2Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day2ZeroDate = getZeroTimeDate(day2Date ?: Date())
                if (day2ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day2LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day2TitleTextView.setTextColor(selectedColor())
                    day2NumberTextView.setTextColor(selectedColor())
                } else {
                    day2LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day2TitleTextView.setTextColor(defaultColor())
                    day2NumberTextView.setTextColor(defaultColor())
                }
                day2LinearLayout.alpha = 1f
                day2LinearLayout.isClickable = true
            }
            if (dateInRange(
                    day3Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day3ZeroDate = getZeroTimeDate(day3Date ?: Date())
                if (day3ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day3LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day3TitleTextView.setTextColor(selectedColor())
                    day3NumberTextView.setTextColor(selectedColor())
                } else {
                    day3LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day3TitleTextView.setTextColor(defaultColor())
                    day3NumberTextView.setTextColor(defaultColor())
                }
                day3LinearLayout.alpha = 1f
                day3LinearLayout.isClickable = true
            }
            if (dateInRange(
                    day4Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day4ZeroDate = getZeroTimeDate(day4Date ?: Date())
                if (day4ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day4LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day4TitleTextView.setTextColor(selectedColor())
                    day4NumberTextView.setTextColor(selectedColor())
                } else {
                    day4LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day4TitleTextView.setTextColor(defaultColor())
                    day4NumberTextView.setTextColor(defaultColor())
                }
                day4LinearLayout.alpha = 1f
                day4LinearLayout.isClickable = true
            }
            if (dateInRange(
                    day5Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day5ZeroDate = getZeroTimeDate(day5Date ?: Date())
                if (day5ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day5LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day5TitleTextView.setTextColor(selectedColor())
                    day5NumberTextView.setTextColor(selectedColor())
                } else {
                    day5LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day5TitleTextView.setTextColor(defaultColor())
                    day5NumberTextView.setTextColor(defaultColor())
                }
                day5LinearLayout.alpha = 1f
                day5LinearLayout.isClickable = true
            }
            if (dateInRange(
                    day6Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day6ZeroDate = getZeroTimeDate(day6Date ?: Date())
                if (day6ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day6LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day6TitleTextView.setTextColor(selectedColor())
                    day6NumberTextView.setTextColor(selectedColor())
                } else {
                    day6LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day6TitleTextView.setTextColor(defaultColor())
                    day6NumberTextView.setTextColor(defaultColor())
                }
                day6LinearLayout.alpha = 1f
                day6LinearLayout.isClickable = true
            }
            if (dateInRange(
                    day7Date ?: Date(),
                    startDate ?: Date(),
                    endingDate ?: Date()
                )
            ) {
                val day7ZeroDate = getZeroTimeDate(day7Date ?: Date())
                if (day7ZeroDate == getZeroTimeDate(date ?: Date())) {
                    day7LinearLayout.setBackgroundColor(selectedBackgroundColor())
                    day7TitleTextView.setTextColor(selectedColor())
                    day7NumberTextView.setTextColor(selectedColor())
                } else {
                    day7LinearLayout.setBackgroundColor(defaultBackgroundColor())
                    day7TitleTextView.setTextColor(defaultColor())
                    day7NumberTextView.setTextColor(defaultColor())
                }
                day7LinearLayout.alpha = 1f
                day7LinearLayout.isClickable = true
            }
        } else {
            // Disabled look: half alpha, not clickable, the default background and disabledColor
            // text on every cell, including the one holding the chosen date.
            previousWeekImageButton.alpha = 0.5f
            previousWeekImageButton.isClickable = false
            dateRelativeLayout.alpha = 0.5f
            dateRelativeLayout.isClickable = false
            nextWeekImageButton.alpha = 0.5f
            nextWeekImageButton.isClickable = false
            day1LinearLayout.alpha = 0.5f
            day1LinearLayout.isClickable = false
            day1LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day1TitleTextView.setTextColor(disabledColor())
            day1NumberTextView.setTextColor(disabledColor())
            day2LinearLayout.alpha = 0.5f
            day2LinearLayout.isClickable = false
            day2LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day2TitleTextView.setTextColor(disabledColor())
            day2NumberTextView.setTextColor(disabledColor())
            day3LinearLayout.alpha = 0.5f
            day3LinearLayout.isClickable = false
            day3LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day3TitleTextView.setTextColor(disabledColor())
            day3NumberTextView.setTextColor(disabledColor())
            day4LinearLayout.alpha = 0.5f
            day4LinearLayout.isClickable = false
            day4LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day4TitleTextView.setTextColor(disabledColor())
            day4NumberTextView.setTextColor(disabledColor())
            day5LinearLayout.alpha = 0.5f
            day5LinearLayout.isClickable = false
            day5LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day5TitleTextView.setTextColor(disabledColor())
            day5NumberTextView.setTextColor(disabledColor())
            day6LinearLayout.alpha = 0.5f
            day6LinearLayout.isClickable = false
            day6LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day6TitleTextView.setTextColor(disabledColor())
            day6NumberTextView.setTextColor(disabledColor())
            day7LinearLayout.alpha = 0.5f
            day7LinearLayout.isClickable = false
            day7LinearLayout.setBackgroundColor(defaultBackgroundColor())
            day7TitleTextView.setTextColor(disabledColor())
            day7NumberTextView.setTextColor(disabledColor())
        }
    }

    /**
     * Central redraw, run after every change of date or window. It clamps date, sets the header,
     * derives the seven cell dates and labels, and restyles. The listener is called last, so it
     * sees the clamped date with the strip already updated.
     */
    private fun dateSelected(invokeListener: Boolean) {
        // Resets everything to the dimmed state first. The setEnabled(true) call at the end only
        // lifts the cells and arrows that qualify, so without this reset, cells left from the
        // previous week would stay clickable.
        setEnabled(false)
        // Clamps by day: a date before startDate's day becomes startDate itself, and one after
        // endingDate's day becomes endingDate. For example, startDate on the 10th and a chosen 8th
        // give the 10th. Because the bound object is copied in, a null bound yields a null date,
        // which later reads treat as now.
        if (getZeroTimeDate(date ?: Date()).before(getZeroTimeDate(startDate ?: Date()))) date =
            startDate else if (getZeroTimeDate(date ?: Date()).after(
                getZeroTimeDate(
                    endingDate ?: Date()
                )
            )
        ) date = endingDate
        dateTextView.text = getFullDate(
            context, date ?: Date()
        )
        // Number of days to step back to the first day of the shown week
        var dayOfWeek =
            getDayOfWeek(date ?: Date()) - 2
        // Wraps the offset into 0..6. A getDayOfWeek result of 2 gives 0, so date itself is day1.
        // A result of 1 gives -1, then 6, so day1 is six days earlier. A result of 5 gives 3,
        // which puts date in the fourth cell.
        if (dayOfWeek < 0) dayOfWeek += 7
        // At offset 0, date is reused as is rather than passed through getPreviousDate.
        day1Date = if (dayOfWeek == 0) date else getPreviousDate(
            date ?: Date(), dayOfWeek
        )
        // The other six days are all counted from day1Date, so the strip always covers seven
        // consecutive days, even when some fall outside the window. Those cells keep the dimmed
        // look from the reset above.
        day2Date = getNextDate(day1Date ?: Date())
        day3Date = getNextDate(day1Date ?: Date(), 2)
        day4Date = getNextDate(day1Date ?: Date(), 3)
        day5Date = getNextDate(day1Date ?: Date(), 4)
        day6Date = getNextDate(day1Date ?: Date(), 5)
        day7Date = getNextDate(day1Date ?: Date(), 6)
        // Each cell gets the short day name and the day number of its own date.
        day1TitleTextView.text = getShortDayStringFromDate(
            day1Date ?: Date()
        )
        day1NumberTextView.text =
            getDayStringFromDate(day1Date ?: Date())
        day2TitleTextView.text = getShortDayStringFromDate(
            day2Date ?: Date()
        )
        day2NumberTextView.text =
            getDayStringFromDate(day2Date ?: Date())
        day3TitleTextView.text = getShortDayStringFromDate(
            day3Date ?: Date()
        )
        day3NumberTextView.text =
            getDayStringFromDate(day3Date ?: Date())
        day4TitleTextView.text = getShortDayStringFromDate(
            day4Date ?: Date()
        )
        day4NumberTextView.text =
            getDayStringFromDate(day4Date ?: Date())
        day5TitleTextView.text = getShortDayStringFromDate(
            day5Date ?: Date()
        )
        day5NumberTextView.text =
            getDayStringFromDate(day5Date ?: Date())
        day6TitleTextView.text = getShortDayStringFromDate(
            day6Date ?: Date()
        )
        day6NumberTextView.text =
            getDayStringFromDate(day6Date ?: Date())
        day7TitleTextView.text = getShortDayStringFromDate(
            day7Date ?: Date()
        )
        day7NumberTextView.text =
            getDayStringFromDate(day7Date ?: Date())
        // Restyles now that all seven day dates are known.
        setEnabled(true)
        // Fires only when the caller asked for it and a listener is set. The value passed may be
        // null after clamping to a null bound.
        if (invokeListener && onDateSelectedListener != null) onDateSelectedListener!!.onDateSelected(
            date
        )
    }

    /**
     * Colours for the cell states. Selected cells use this grey background with selectedColor
     * text. Enabled, unselected cells use defaultBackgroundColor with defaultColor. Disabled cells
     * use defaultBackgroundColor with disabledColor. Each call parses the string again.
     */
    private fun selectedBackgroundColor(): Int {
        return Color.parseColor("#8e8e93")
    }

    private fun defaultColor(): Int {
        return Color.parseColor("#555555")
    }

    private fun disabledColor(): Int {
        return Color.parseColor("#d1d1d6")
    }

    private fun defaultBackgroundColor(): Int {
        return Color.TRANSPARENT
    }

    private fun selectedColor(): Int {
        return Color.WHITE
    }

    /**
     * Implemented by users of this view. onDateSelected receives the clamped date after the strip
     * has been redrawn.
     */
    interface OnDateSelectedListener {
        fun onDateSelected(date: Date?)
    }
}
