/*
 * Shows a single-date picker and hands the chosen date back in one of two ways, depending on the
 * host activity. Inside CalendarPickerActivity it sets an activity result and finishes:
 * RESULT_CODE_OK with a serialized "date" extra, or RESULT_CODE_CANCEL. In any other host it calls
 * the registered listener and then BaseActivity.back(). onCreateView parses the selection and
 * bounds from serialized strings in the arguments bundle through Utils, then configures
 * CalendarPickerView. Any parse or init failure cancels the same way the close button does, so
 * listeners must be set before the view is created.
 */
package es.i2a.cronos.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.CalendarPickerActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.modules.calendar.CalendarPickerView
import es.i2a.cronos.service.Utils
import java.util.Calendar
import java.util.Date

class CalendarPickerFragment : BaseFragment() {
    private var onDateSelectedListener: OnDateSelectedListener? = null
    private var onCancelledListener: OnCancelledListener? = null
    /**
     * These four are filled only from the arguments bundle in onCreateView; with no bundle they
     * all stay null.
     */
    private var date: Date? = null
    private var startDate: Date? = null
    private var endingDate: Date? = null
    private var highlightedDates: MutableList<Date>? = null

    fun setOnDateSelectedListener(onDateSelectedListener: OnDateSelectedListener?) {
        this.onDateSelectedListener = onDateSelectedListener
    }
    fun setOnCancelledListener(onCancelledListener: OnCancelledListener?) {
        this.onCancelledListener = onCancelledListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view : ViewGroup = inflater.inflate(R.layout.cronos__fragment_calendar_picker, container, false) as ViewGroup

        //Binding
        val titleTextView : TextView = view.findViewById(R.id.cronos__toolbar_title_text_view)
        val closeImageButton : ImageButton = view.findViewById(R.id.cronos__toolbar_close_image_button)
        val calendarView : CalendarPickerView = view.findViewById(R.id.cronos__calendar_view)

        //Title
        titleTextView.text = resources.getString(R.string.cronos__dates_title)

        //Close image button
        closeImageButton.setOnClickListener {
            // The host activity type alone decides whether the outcome leaves as an activity
            // result or as a listener call followed by back().
            if(requireActivity() is CalendarPickerActivity){ //Express calendar
                requireActivity().setResult(RESULT_CODE_CANCEL)
                requireActivity().finish()
            }else{ //Navigation calendar
                onCancelledListener?.onCancelled()
                (requireActivity() as BaseActivity).back()
            }
        }

        //Calendar view
        calendarView.visibility = View.GONE
        val arguments = arguments
        arguments?.let { args ->
            try{
                date = Utils.getDateFromSerializedString(args.getString("date") ?: "")
                // An absent start defaults to now, and an absent end defaults to one year after
                // the start, so passing only "date" gives a one-year window from today.
                startDate = if(args.containsKey("startDate")) Utils.getDateFromSerializedString(args.getString("startDate") ?: "") else Date()
                endingDate = if(args.containsKey("endingDate")) Utils.getDateFromSerializedString(args.getString("endingDate") ?: "") else Utils.getEndingDateByAddingYears(startDate!!, 1)
                // The highlighted list is built only when the key is present; a present key whose
                // list is null throws here and the catch below cancels.
                if(args.containsKey("highlightedDates")) {
                    highlightedDates = ArrayList()
                    for (dateString in args.getStringArrayList("highlightedDates")!!) {
                        highlightedDates!!.add(Utils.getDateFromSerializedString(dateString))
                    }
                }
            }catch (e: Exception){
                if(requireActivity() is CalendarPickerActivity){ //Express calendar
                    requireActivity().setResult(RESULT_CODE_CANCEL)
                    requireActivity().finish()
                }else{ //Navigation calendar
                    onCancelledListener?.onCancelled()
                    (requireActivity() as BaseActivity).back()
                }
                // Returning here leaves the calendar GONE and skips init entirely, so the listener
                // is never attached.
                return view
            }
        }
        calendarView.visibility = View.VISIBLE
        try{
            val maxDateCalendar: Calendar = Calendar.getInstance()
            // Throws if endingDate is still null (no arguments bundle), which
            // lands in the catch below and cancels.
            maxDateCalendar.time = endingDate
            // The bound given to init is one day after endingDate, so an endingDate of 10 March
            // becomes a bound of 11 March.
            maxDateCalendar.add(Calendar.DATE, 1)
            val maxDate: Date = maxDateCalendar.time
            val initializer = calendarView.init(startDate, maxDate)
                .inMode(CalendarPickerView.SelectionMode.SINGLE)
                .withSelectedDate(date ?: Date())
            // withHighlightedDates is called only for a non-empty list, so an empty
            // "highlightedDates" array behaves as if the key were absent.
            highlightedDates?.let {
                if(it.size > 0)
                    initializer.withHighlightedDates(
                        it ?: ArrayList()
                    )
            }
            calendarView.setOnDateSelectedListener(object: CalendarPickerView.OnDateSelectedListener{
                // In the activity-result path a null date is replaced by now before serializing,
                // whereas listeners receive the raw nullable value.
                override fun onDateSelected(date: Date?) {
                    if(requireActivity() is CalendarPickerActivity){ //Express calendar
                        val returnIntent = Intent()
                        val bundle = Bundle()
                        bundle.putString("date", Utils.getSerializedStringFromDate(date ?: Date()))
                        returnIntent.putExtras(bundle)
                        requireActivity().setResult(RESULT_CODE_OK, returnIntent)
                        requireActivity().finish()
                    }else{ //Navigation calendar
                        onDateSelectedListener?.onDateSelected(date)
                        (requireActivity() as BaseActivity).back()
                    }
                }

                // Single selection mode is used, so unselecting needs no handling.
                override fun onDateUnselected(date: Date?) {

                }
            })
        }catch (e: Exception){
            if(requireActivity() is CalendarPickerActivity){ //Express calendar
                requireActivity().setResult(RESULT_CODE_CANCEL)
                requireActivity().finish()
            }else{ //Navigation calendar
                onCancelledListener?.onCancelled()
                (requireActivity() as BaseActivity).back()
            }
        }

        return view
    }

    //Listeners
    interface OnDateSelectedListener{
        fun onDateSelected(date : Date?)
    }
    interface OnCancelledListener{
        fun onCancelled()
    }

    /**
     * RESULT_CODE_CANCEL equals Activity.RESULT_CANCELED (0), which the system also reports when
     * an activity finishes without setResult; RESULT_CODE_OK is 1, not Activity.RESULT_OK (-1), so
     * callers must compare against these constants.
     */
    companion object{
        //Activity result codes
        const val RESULT_CODE_OK: Int = 1
        const val RESULT_CODE_CANCEL: Int = 0
    }
}
