/*
 * Shows a date picker and, for some menu types, a list of half-hour start times, and lets the user
 * choose a date or a date-and-time slot before confirming. onCreateView reads the menu, the
 * starting date and the hour index from the fragment arguments. For menu types 7 and 16,
 * onDateSelected and loadHours rebuild the list of slot starts for the chosen day, and drawHours
 * renders it and records the active slot. For type 9 only the date is kept. The confirm button
 * passes selectedDate, selectedHour and selectedHourIndex to the registered listener and then pops
 * the back stack.
 */
package es.i2a.cronos.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.DateWeekPickerView
import es.i2a.cronos.service.Utils

import java.text.ParseException
import java.util.Date

/**
 * Show a menu's available date-hours, and user chooses one
 */
class AvailableFragment : BaseFragment(), DateWeekPickerView.OnDateSelectedListener {

    /**
     * Callback for the final choice. It is called only from the confirm button, so cancelling with
     * the back button reports nothing. selectedHour and selectedIndex stay null for menu types
     * that have no hours.
     */
    interface OnAvailableDateSelectedListener {
        fun onDateSelected(selectedDate: Date?, selectedHour: Date?, selectedIndex: Int?)
    }

    private lateinit var confirmButton: Button
    private lateinit var dateWeekPickerView: DateWeekPickerView
    private lateinit var availableDateHourTextView: TextView
    private lateinit var dateWeekPickerContainerLinearLayout: LinearLayout
    private lateinit var hoursContainerLinearLayout: LinearLayout
    private lateinit var hoursScrollView: ScrollView
    private lateinit var hoursLinearLayout: LinearLayout
    /**
     * Read from the "widgetMenu" argument. Its menu_type chooses between the hour picker (7, 16),
     * the date-only picker (9) and no picker.
     */
    private var widgetMenu: WidgetMenu? = null
    /**
     * For types 7 and 16 this holds the chosen day, set either to a rounded current time (today)
     * or to midnight (any other day). loadHours uses it as the start of the slot list and as the
     * day the loop stays within.
     */
    private var selectedDate: Date? = null
    private var selectedHour: Date? = null
    private var selectedHourIndex: Int? = null
    /**
     * Start time of every slot for selectedDate, in order. The row views are indexed the same way,
     * so a row's tag is its position in this list.
     */
    private var hours: ArrayList<Date>? = null
    /**
     * Bounds of the active slot, set by drawHours. onCreateView uses them for the first summary
     * line.
     */
    private var startDate: Date? = null
    private var endingDate: Date? = null
    /**
     * Step between slot starts and the rounding multiple, both in minutes.
     */
    val FROM_HOUR_MINUTES_TO_ROUND = 30

    private var onAvailableDateSelectedListener: OnAvailableDateSelectedListener? = null

    fun setAvailableDateSelectedListener(listener: OnAvailableDateSelectedListener?) {
        onAvailableDateSelectedListener = listener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        parent: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        try {
            // Recover layout
            val view = inflater.inflate(R.layout.cronos__fragment_available, parent, false)

            try {
                // Required widgets binding
                val toolbarBackImageButton =
                    view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
                val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
                dateWeekPickerContainerLinearLayout =
                    view.findViewById<LinearLayout>(R.id.cronos__date_week_picker_container_linear_layout)
                dateWeekPickerView = view.findViewById<DateWeekPickerView>(R.id.cronos__date_week_picker_view)
                hoursContainerLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__hours_container_linear_layout)
                hoursScrollView = view.findViewById<ScrollView>(R.id.cronos__hours_scroll_view)
                hoursLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__hours_linear_layout)
                availableDateHourTextView =
                    view.findViewById<TextView>(R.id.cronos__available_date_hour_text_view)
                confirmButton = view.findViewById<Button>(R.id.cronos__confirm_button)

                // Recover different values from bundle
                arguments?.let {
                    widgetMenu = it.getParcelable("widgetMenu")
                    try {
                        // If parsing fails, the exception is only printed, and selectedDate stays
                        // null until a date is picked.
                        selectedDate = Utils.getDateTimeFromSerializedString(it.getString("selected_date"))
                    } catch (e: java.text.ParseException) {
                        e.printStackTrace()
                    }
                    // Bundle.getInt returns 0 when the key is absent, so after this line the index
                    // is never null. loadHours then starts on that row if the index is within
                    // range.
                    selectedHourIndex = it.getInt("selected_hour_index")
                }

                // Top bar with back button and menu name
                toolbarBackImageButton.setOnClickListener {
                    (context as BaseActivity?)?.back()
                }
                toolbarTitleTextView.setText(resources.getString(R.string.cronos__available_title))

                // If no widgetMenu was supplied, the !! throws here and the inner catch shows the
                // error toast but still returns the view.
                when (widgetMenu!!.menu_type) {
                    7.toByte(), 16.toByte() -> {
                        dateWeekPickerContainerLinearLayout.visibility = View.VISIBLE
                        hoursContainerLinearLayout.visibility = View.VISIBLE
                        dateWeekPickerView.init(selectedDate, false)
                        dateWeekPickerView.setOnDateSelectedListener(this)
                        // loadHours runs drawHours, which sets startDate and endingDate. The
                        // summary below depends on that order. If no row became active, it falls
                        // back to the current time.
                        loadHours()

                        // Selected date and hour showed on top of confirm button
                        val dateText = Utils.getFullDate(requireContext(), selectedDate ?: Date())
                        val startHour = Utils.getTimeStringFromDate(startDate ?: Date())
                        val endingHour = Utils.getTimeStringFromDate(endingDate ?: Date())
                        availableDateHourTextView.setText(String.format("%1\$s | %2\$s - %3\$s",
                            dateText, startHour, endingHour))
                    }
                    9.toByte() -> {
                        dateWeekPickerContainerLinearLayout.visibility = View.VISIBLE
                        // Show only the date due to availability is for the entire date
                        dateWeekPickerView.init(selectedDate, false)
                        dateWeekPickerView.setOnDateSelectedListener(this)
                        // Selected date showed on top of confirm button
                        val dateText = Utils.getFullDate(requireContext(), selectedDate ?: Date())
                        availableDateHourTextView.setText(dateText)
                    }
                    // Rest of cases is no required any action due to are menus without date-hours
                }

                // Confirm button
                confirmButton.setOnClickListener({
                    onAvailableDateSelectedListener?.onDateSelected(selectedDate, selectedHour, selectedHourIndex)
                    requireActivity().supportFragmentManager.popBackStack()
                })
            } catch (e: Exception) {
                // Reports a failure while setting up the views, but the partly set-up view is
                // still returned.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
            return view
        } catch (e: Exception) {
            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            // Returning null means the fragment shows no view at all.
            return null
        }
    }

    /**
     * Date selected of whole date picker: load hours of this date if available hours picker
     */
    override fun onDateSelected(date: Date?) {
        when (widgetMenu!!.menu_type) {
            7.toByte(), 16.toByte() -> {
                // Clears the stored index so loadHours uses the index counted from selectedHour
                // instead of a row position from the previous day.
                selectedHourIndex = null
                // Current date check to round minutes to hour+30min or take date from 0:00am
                val currentDate = Date()
                // The picker must pass a non-null date. For today the list starts at the rounded
                // current time, so times that have already passed are not offered.
                selectedDate = if (Utils.dateEqual(date!!, currentDate))
                    Utils.getDateTimeRoundedToMultipleOfMinutes(currentDate, FROM_HOUR_MINUTES_TO_ROUND)
                else Utils.getZeroTimeDate(date)
                loadHours()
                // By the time this runs, drawHours has set selectedHourIndex to the active row, so
                // the 0 fallback applies only if no row was active. loadHours has already queued
                // the same scroll.
                hoursScrollView.post {
                    hoursScrollView.scrollTo(
                        0,
                        hoursLinearLayout.getChildAt(selectedHourIndex ?: 0).top
                    )
                }
            }
            9.toByte() -> {
                // Selected date showed on top of confirm button
                selectedDate = date
                val dateText = Utils.getFullDate(requireContext(), selectedDate ?: Date())
                availableDateHourTextView.setText(dateText)
            }
            // Rest of cases is no required any action due to are menus without date-hours
        }
    }

    /**
     * Load corresponding hours for the caller an date
     */
    private fun loadHours() {
        when (widgetMenu!!.menu_type) {
            7.toByte(), 16.toByte() -> {
                // Current date check to round minutes to hour+30min or take date from 0:00am
                var currentHourDate = if (Utils.dateEqual(selectedDate!!, Date())) Utils.getDateTimeRoundedToMultipleOfMinutes(
                    selectedDate,
                    FROM_HOUR_MINUTES_TO_ROUND
                ) else Utils.getZeroTimeDate(selectedDate!!)
                // Holds the previously chosen time of day, moved onto the new day, so that the
                // same time can stay highlighted after the date changes.
                var activeHourDate: Date? = null
                if (null != selectedHour) {
                    try {
                        val selectedDateString = Utils.getSerializedStringFromDate(currentHourDate)
                        selectedHour?.let {
                            activeHourDate = Utils.getDateTimeFromSerializedString(
                                selectedDateString,
                                Utils.getTimeStringFromDate(it)
                            )
                        }
                    } catch (e: ParseException) {
                        // A parse failure here is rethrown unchecked. It is not caught in
                        // onDateSelected.
                        throw RuntimeException(e)
                    }
                }
                hours = ArrayList<Date>()
                var currentHourIndex = 0
                // Load interval hours from (rounded if current date) selected date hour to 23:xx pm
                do {
                    // Adds a start time and then steps 30 minutes while the next time is still on
                    // selectedDate. Starting at midnight this gives 48 slots, from 00:00 to 23:30.
                    // The do-while always adds at least one. For each step that stays at or before
                    // activeHourDate the index goes up by one, so with a selected hour of 10:00
                    // from midnight it reaches 20, the position of 10:00.
                    hours!!.add(currentHourDate!!)
                    currentHourDate =
                        Utils.getEndingDateByAddingMinutes(currentHourDate!!, FROM_HOUR_MINUTES_TO_ROUND)
                    if (activeHourDate != null && Utils.dateTimeBeforeOrEqual(currentHourDate!!, activeHourDate!!)) {
                        currentHourIndex++
                    }
                } while (Utils.dateEqual(currentHourDate!!, selectedDate!!))
                // Last selected hour index if previous, else hour index which has not passed yet
                selectedHourIndex?.let { if (it in hours!!.indices) currentHourIndex = it }
                // A stored selectedHourIndex that is within range overrides the counted index.
                // After onDateSelected it is null, so the counted index is used.
                drawHours(currentHourIndex)
                hoursScrollView.post {
                    hoursScrollView.scrollTo(
                        0,
                        hoursLinearLayout.getChildAt(currentHourIndex).top
                    )
                }
            }
            // Rest of cases is no required any action due to are menus without date
        }
    }

    /**
     * Draw corresponding hours for the caller an date
     */
    private fun drawHours(activeIndex: Int) {
        // Cleared first, so if activeIndex matches no row, no hour is selected and the confirm
        // button reports null.
        selectedHour = null
        // Every call rebuilds all rows. A tap on a row redraws the whole list with that row
        // active.
        hoursLinearLayout.removeAllViews()
        var index = 0
        for (hour in hours!!) {
            // Inflate row hour view
            val itemView =
                requireActivity().getLayoutInflater().inflate(R.layout.cronos__row_hour, null)
            val hourLinearLayout =
                itemView.findViewById<LinearLayout>(R.id.cronos__hour_linear_layout)
            val hourTextView = itemView.findViewById<TextView>(R.id.cronos__hour_name_text_view)

            // Ending date time of each interval to show
            val hoursAmountPerInterval = widgetMenu!!.filtered_by_availability_hours_amount_per_hours_interval!!
            // The end of a slot is its start plus the menu's hour amount. For example, 23:00 with
            // 2 hours gives 01:00 the next day, which fails the same-day check and becomes
            // midnight, so the row reads 23:00 - 00:00.
            var intervalEndDate = Utils.getEndingDateByAddingHours(hour, hoursAmountPerInterval)
            // If selected date differ from interval date, ending date = interval date + 0:00am
            if (!Utils.dateEqual(intervalEndDate!!, selectedDate!!)) {
                intervalEndDate = Utils.getZeroTimeDate(intervalEndDate)
            }
            hourTextView.text = Utils.getTimeStringFromDate(hour)
            itemView.contentDescription = Utils.getTimeStringFromDate(hour)
            // The tag is set below, before any tap can happen. It carries the row's position,
            // which becomes the new activeIndex.
            itemView.setOnClickListener { v ->
                drawHours(v.tag as Int)
            }
            itemView.tag = index
            // Active hour if is the same of the parameter index
            if (activeIndex == index) {
                // The active row is the only place that sets startDate, endingDate, selectedHour
                // and selectedHourIndex. This keeps the summary text and the confirm values in
                // step with the highlighted row.
                startDate = hour
                endingDate = intervalEndDate
                val dateText = Utils.getFullDate(requireContext(), selectedDate ?: Date())
                availableDateHourTextView.setText(
                    String.format(
                        "%1\$s | %2\$s - %3\$s",
                        dateText,
                        Utils.getTimeStringFromDate(hour),
                        Utils.getTimeStringFromDate(intervalEndDate)
                    )
                )
                selectedHour = hour
                selectedHourIndex = index
                hourTextView.setTextColor(Color.WHITE)
                hourLinearLayout.isSelected = true
            } else {
                hourTextView.setTextColor(Color.parseColor("#555555"))
                hourLinearLayout.isSelected = false
            }
            hoursLinearLayout.addView(itemView)
            index++
        }
    }
}
