/*
 * Builds the whole calendar when init is called: one month view per month, each with a header row
 * and week rows of CalendarCellView. Every cell is kept in cells and tagged with its Date. Taps go
 * through onCellClickListener, which moves the single selection with selectCell and reports it.
 * The FluentInitializer returned by init applies the initial selection and the highlights to those
 * same cells, so init must come first; calling it again rebuilds everything.
 */
package es.i2a.cronos.modules.calendar

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import es.i2a.cronos.R
import es.i2a.cronos.service.Utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Scrolling list of months (cronos__month, one cronos__week row per week) from which one day is
 * picked. init sets the range of days that can be picked; taps on other days are ignored. Colours
 * come from the CalendarPickerView attributes, else from the cronos__calendar_* colours.
 */
class CalendarPickerView(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {

    enum class SelectionMode {
        SINGLE
    }

    /**
     * This view only ever passes non-null dates to both callbacks.
     */
    interface OnDateSelectedListener {
        fun onDateSelected(date: Date?)
        fun onDateUnselected(date: Date?)
    }

    private val monthsLinearLayout: LinearLayout = LinearLayout(context)
    /**
     * Every cell of every shown month, fill days of neighbouring months included; findCell
     * searches it, and init empties it before rebuilding.
     */
    private val cells = ArrayList<CalendarCellView>()
    /**
     * The single cell in the selected state, or null before any pick and after each init.
     */
    private var selectedCell: CalendarCellView? = null
    private var minDate: Date? = null
    private var maxDate: Date? = null
    private var onDateSelectedListener: OnDateSelectedListener? = null

    private val dayBackgroundResId: Int
    private val dayTextColor: Int
    private val dividerColor: Int
    private val headerTextColor: Int
    private val titleTextColor: Int

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CalendarPickerView)
        // The default background colour is applied only when the layout set no background; the
        // other values are read once here and reused by every later init.
        if (!a.hasValue(R.styleable.CalendarPickerView_android_background)) {
            setBackgroundResource(R.color.cronos__calendar_bg)
        }
        dayBackgroundResId =
            a.getResourceId(R.styleable.CalendarPickerView_dayBackground, R.drawable.calendar_bg_selector)
        dayTextColor = a.getColor(
            R.styleable.CalendarPickerView_dayTextColor,
            ContextCompat.getColor(context, R.color.cronos__calendar_text_active)
        )
        dividerColor = a.getColor(
            R.styleable.CalendarPickerView_dividerColor,
            ContextCompat.getColor(context, R.color.cronos__calendar_divider)
        )
        headerTextColor = a.getColor(
            R.styleable.CalendarPickerView_headerTextColor,
            ContextCompat.getColor(context, R.color.cronos__calendar_text_inactive)
        )
        titleTextColor = a.getColor(
            R.styleable.CalendarPickerView_titleTextColor2,
            ContextCompat.getColor(context, R.color.cronos__black)
        )
        a.recycle()
        monthsLinearLayout.orientation = LinearLayout.VERTICAL
        addView(monthsLinearLayout)
    }

    fun setOnDateSelectedListener(onDateSelectedListener: OnDateSelectedListener?) {
        this.onDateSelectedListener = onDateSelectedListener
    }

    /**
     * Shows every month from minDate's to the one before maxDate and clears any earlier selection.
     * The days from minDate (whatever its time) up to maxDate, excluded, can be picked. Both dates
     * are required and minDate must come first, or this throws IllegalArgumentException.
     */
    fun init(minDate: Date?, maxDate: Date?): FluentInitializer {
        // Equal dates also throw, since before() is false for them.
        if (minDate == null || maxDate == null || !minDate.before(maxDate)) {
            throw IllegalArgumentException("minDate must be before maxDate")
        }
        this.minDate = Utils.getZeroTimeDate(minDate)
        // maxDate keeps its time of day, while each cell's date carries the time of the normalised
        // minDate. A cell can be picked only if its date is before maxDate, so whether maxDate's
        // own day is included depends on maxDate's time.
        this.maxDate = maxDate
        monthsLinearLayout.removeAllViews()
        cells.clear()
        // The old selection is dropped without calling onDateUnselected.
        selectedCell = null
        // The default locale and time zone apply here and in the date formats below; the locale
        // also decides the first day of the week.
        val month = Calendar.getInstance()
        month.time = this.minDate!!
        month.set(Calendar.DAY_OF_MONTH, 1)
        // minDate 20 January and maxDate 5 March give January, February and March, because 1 March
        // is before 5 March. A maxDate of 1 March at midnight stops after February.
        while (month.time.before(maxDate)) {
            // A divider goes before every month except the first.
            if (monthsLinearLayout.childCount > 0) {
                val divider = View(context)
                divider.setBackgroundColor(dividerColor)
                monthsLinearLayout.addView(divider, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utils.dpToPx(1)))
            }
            addMonth(month)
            // addMonth works on clones, so month is still on the 1st here, and add moves it to the
            // 1st of the next month.
            month.add(Calendar.MONTH, 1)
        }
        return FluentInitializer()
    }

    inner class FluentInitializer {
        /**
         * Only single selection exists; the mode is taken so the callers' chain reads as such.
         */
        fun inMode(mode: SelectionMode): FluentInitializer {
            return this
        }

        /**
         * Selects the date and scrolls to its month. A date that can't be picked is not selected.
         */
        fun withSelectedDate(date: Date): FluentInitializer {
            // findCell only matches cells inside their own month, so a date outside the shown
            // months yields null.
            val cell = findCell(date)
            if (cell != null && cell.isSelectable) {
                selectCell(cell)
                // Posted so the scroll runs after layout, when the month view's top is known. The
                // walk climbs from the cell to the month view that is a direct child of
                // monthsLinearLayout, whose top is then the scroll offset.
                post {
                    var monthView: View = cell
                    while (monthView.parent !== monthsLinearLayout) monthView = monthView.parent as View
                    scrollTo(0, monthView.top)
                }
            }
            return this
        }

        /**
         * Highlighting ignores whether the day can be picked, and dates outside the shown months
         * are skipped; only a new init clears earlier highlights.
         */
        fun withHighlightedDates(dates: Collection<Date>): FluentInitializer {
            for (date in dates) {
                findCell(date)?.isHighlighted = true
            }
            return this
        }
    }

    /**
     * Adds the month of the given calendar (set on its first day): its title, the day names and
     * its weeks. The days of the previous and next months that fill the first and last weeks are
     * shown but can't be picked there.
     */
    private fun addMonth(month: Calendar) {
        val inflater = LayoutInflater.from(context)
        val monthView = inflater.inflate(R.layout.cronos__month, monthsLinearLayout, false)
        val titleTextView: TextView = monthView.findViewById(R.id.cronos__title_text_view)!!
        titleTextView.text = SimpleDateFormat(resources.getString(R.string.cronos__month_name_format))
            .format(month.time).replaceFirstChar { it.uppercase() }
        titleTextView.setTextColor(titleTextColor)
        val calendarGrid: LinearLayout = monthView.findViewById(R.id.cronos__calendar_grid)!!

        // The grid starts on the first day of the week on or before the 1st.
        val day = month.clone() as Calendar
        // With Monday first (2) and the 1st on a Wednesday (4), (4 - 2 + 7) % 7 = 2 days back; a
        // Sunday 1st (1) goes back (1 - 2 + 7) % 7 = 6 days.
        day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.firstDayOfWeek + 7) % 7))

        // Day names shortened to three letters, e.g. "lun" for "lunes".
        val dayNameFormat = SimpleDateFormat(resources.getString(R.string.cronos__day_name_format))
        // Child 0 of the grid must be the header row of seven TextViews; week rows are appended
        // after it.
        val dayHeaders = calendarGrid.getChildAt(0) as LinearLayout
        val dayName = day.clone() as Calendar
        for (i in 0 until 7) {
            val dayHeader = dayHeaders.getChildAt(i) as TextView
            dayHeader.text = dayNameFormat.format(dayName.time).take(3)
            dayHeader.setTextColor(headerTextColor)
            dayName.add(Calendar.DATE, 1)
        }

        val today = Utils.getZeroTimeDate(Date())
        // The do-while gives the month at least its first week. It stops once the day after the
        // week's last is in another month, so a month ending on the week's last day gets no row of
        // next-month fill days.
        do {
            val weekView = inflater.inflate(R.layout.cronos__week, calendarGrid, false) as LinearLayout
            for (i in 0 until 7) {
                val cell = weekView.getChildAt(i) as CalendarCellView
                val date = day.time
                // The tag holds the cell's date, which the click listener and findCell read back.
                cell.tag = date
                cell.text = day.get(Calendar.DAY_OF_MONTH).toString()
                // Must be set before isSelectable, which reads it; comparing MONTH alone is what
                // marks the neighbouring months' fill days.
                cell.isCurrentMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH)
                cell.isSelectable = cell.isCurrentMonth && !date.before(minDate) && date.before(maxDate)
                // Date equality is exact to the millisecond, so this matches only when the cell's
                // date and today carry the same time.
                cell.isToday = date == today
                cell.setBackgroundResource(dayBackgroundResId)
                cell.setOnClickListener(onCellClickListener)
                // Set after setOnClickListener, which makes a view clickable, so that unselectable
                // days end up not clickable.
                cell.isClickable = cell.isSelectable
                // Comes last, because the colour depends on the three flags just set.
                updateCellTextColor(cell)
                cells.add(cell)
                day.add(Calendar.DATE, 1)
            }
            calendarGrid.addView(weekView)
        } while (day.get(Calendar.MONTH) == month.get(Calendar.MONTH))
        monthsLinearLayout.addView(monthView)
    }

    /**
     * A tap on a day that can't be picked does nothing. Otherwise the day is selected and reported,
     * after the day it replaces is reported as unselected; tapping the selected day reports it
     * again.
     */
    private val onCellClickListener = OnClickListener { view ->
        val cell = view as CalendarCellView
        // Guards any tap that still reaches an unselectable cell, for example through
        // performClick.
        if (!cell.isSelectable) return@OnClickListener
        val previousCell = selectedCell
        // The selection moves before either callback runs.
        selectCell(cell)
        if (previousCell != null && previousCell !== cell) {
            onDateSelectedListener?.onDateUnselected(previousCell.tag as Date)
        }
        onDateSelectedListener?.onDateSelected(cell.tag as Date)
    }

    /**
     * Selecting the already selected cell turns it off and on again, leaving it selected.
     */
    private fun selectCell(cell: CalendarCellView) {
        selectedCell?.let {
            it.isSelected = false
            updateCellTextColor(it)
        }
        cell.isSelected = true
        updateCellTextColor(cell)
        selectedCell = cell
    }

    private fun updateCellTextColor(cell: CalendarCellView) {
        cell.setTextColor(
            when {
                cell.isSelected -> ContextCompat.getColor(context, R.color.cronos__calendar_text_selected)
                !cell.isCurrentMonth -> ContextCompat.getColor(context, R.color.cronos__calendar_text_inactive)
                !cell.isSelectable -> ContextCompat.getColor(context, R.color.cronos__calendar_text_unselectable)
                else -> dayTextColor
            }
        )
    }

    /**
     * The cell of the date in its own month, whatever the date's time of day.
     */
    private fun findCell(date: Date): CalendarCellView? {
        // Fill days share their dates with real days of the neighbouring month, so the
        // isCurrentMonth check picks the real one.
        return cells.firstOrNull { it.isCurrentMonth && Utils.dateEqual(it.tag as Date, date) }
    }
}
