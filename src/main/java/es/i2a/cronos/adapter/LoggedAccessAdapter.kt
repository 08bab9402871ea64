/*
 * Binds a list of logged access records to list rows and lets the user narrow them with a text
 * query. The adapter keeps the full list in data and the rows on screen in filteredData, and
 * getCount, getItem and getView all read filteredData, so a position always refers to the current
 * filtered view. A query given to the Filter from getFilter builds a new list in performFiltering,
 * and publishResults swaps that list into filteredData and refreshes the list view. resetFilter
 * points filteredData back at data. getView fills a cached LoggedAccessHolder and builds one
 * accessibility description for the whole row from the same fields it shows.
 */
package es.i2a.cronos.adapter

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.LoggedAccess
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.Utils.stringIsNullOrEmpty
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The list is also handed to ArrayAdapter, but getCount, getItem and getView are overridden to
 * read filteredData, so the superclass's own item storage does not decide which rows appear.
 */
class LoggedAccessAdapter(
    context: Context,
    private val data: List<LoggedAccess>,
) : ArrayAdapter<LoggedAccess>(context, R.layout.cronos__row_logged_access, data), ListAdapter, Filterable {
    /**
     * This is the same layout id passed to the superclass; getView inflates it itself for each new
     * row.
     */
    private val layoutResourceId: Int = R.layout.cronos__row_logged_access
    /**
     * One filter instance lasts for the adapter's lifetime, and getFilter returns it on every
     * call.
     */
    private val mFilter = TextFilter()
    /**
     * Starts as the full list so every record shows before any query. Only publishResults and
     * resetFilter replace it, each with a whole new list; it is never changed in place.
     */
    private var filteredData: List<LoggedAccess> = data

    /**
     * The position is an index into filteredData, not data.
     */
    override fun getItem(position: Int): LoggedAccess? {
        return filteredData?.get(position)
    }

    /**
     * This is the row count of the filtered list, which is zero after a query that matched
     * nothing.
     */
    override fun getCount(): Int {
        return filteredData?.size ?: 0
    }

    /**
     * Reuses convertView when the list view offers one, so every field below must be either set or
     * hidden on each call; a field left untouched keeps the previous row's value.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val loggedAccessHolder: LoggedAccessHolder

        if (convertView == null) {
            // If the context cannot be cast to an Activity, the ClassCastException is caught and
            // an inflater is taken from the plain context instead.
            var inflater: LayoutInflater?
            try {
                inflater = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                inflater = LayoutInflater.from(context)
            }

            // With attachToRoot false, the parent supplies layout params, but the list view
            // attaches the row itself.
            view = inflater!!.inflate(layoutResourceId, parent, false)

            // The holder caches each findViewById result once per inflated row and is stored in
            // the view's tag, which the else branch casts back.
            loggedAccessHolder = LoggedAccessHolder()

            loggedAccessHolder.loggedAccessRelativeLayout = view.findViewById(R.id.cronos__logged_access_relative_layout)
            loggedAccessHolder.accessGrantedLinearLayout = view.findViewById(R.id.cronos__access_granted_linear_layout)
            loggedAccessHolder.readerTypeTextView = view.findViewById(R.id.cronos__reader_type_text_view)
            loggedAccessHolder.weekDayTextView = view.findViewById(R.id.cronos__week_day_text_view)
            loggedAccessHolder.dayTextView = view.findViewById(R.id.cronos__day_text_view)
            loggedAccessHolder.monthTextView = view.findViewById(R.id.cronos__month_text_view)
            loggedAccessHolder.hourTextView = view.findViewById(R.id.cronos__hour_text_view)
            loggedAccessHolder.readerNameTextView = view.findViewById(R.id.cronos__reader_name_text_view)
            loggedAccessHolder.cardFormatNameTextView = view.findViewById(R.id.cronos__card_format_name_text_view)
            loggedAccessHolder.accessDeniedReasonTextView = view.findViewById(R.id.cronos__access_denied_reason_text_view)
            loggedAccessHolder.serviceNameTextView = view.findViewById(R.id.cronos__service_name_text_view)
            loggedAccessHolder.resourceNameTextView = view.findViewById(R.id.cronos__resource_name_text_view)
            loggedAccessHolder.startEndingHourLinearLayout = view.findViewById(R.id.cronos__start_ending_hour_linear_layout)
            loggedAccessHolder.startHourTextView = view.findViewById(R.id.cronos__start_hour_text_view)
            loggedAccessHolder.endingHourTextView = view.findViewById(R.id.cronos__ending_hour_text_view)

            view.tag = loggedAccessHolder
        } else {
            view = convertView
            // A recycled view comes from an earlier getView call, whose tag holds the holder set
            // above.
            loggedAccessHolder = view.tag as LoggedAccessHolder
        }

        // Reads from filteredData so that the row matches getItem(position) under the current
        // filter.
        val loggedAccess = filteredData!![position]
        // Collects the shown fields in display order. For example, a granted entry from reader
        // type 1 at 08:15 with a service name gives "<granted label>, <input label> <weekday> 05
        // <full month>, 08:15, <service name>".
        var contentDescription = ""
        // The background is set on both branches: the success colour for granted and the danger
        // colour for denied. A recycled row therefore never keeps the other status colour.
        if (loggedAccess.access_granted) {
            loggedAccessHolder.accessGrantedLinearLayout.setBackgroundColor(context.resources.getColor(
                R.color.cronos__success))
            contentDescription =
                contentDescription + context.resources.getString(R.string.cronos__logged_access_access_granted)
        } else {
            loggedAccessHolder.accessGrantedLinearLayout.setBackgroundColor(context.resources.getColor(
                R.color.cronos__danger))
            contentDescription =
                contentDescription + context.resources.getString(R.string.cronos__logged_access_access_denied)
        }

        // Reader type code 1 is shown with the input label and code 2 with the output label. Any
        // other value, including null, sets no text and adds nothing to the description, so a
        // recycled row keeps its previous reader type text.
        if (loggedAccess.reader_type != null && loggedAccess.reader_type == 1.toByte()) {
            loggedAccessHolder.readerTypeTextView.text =
                context.resources.getString(R.string.cronos__logged_reader_type_input)
            contentDescription = contentDescription + ", " +
                    context.resources.getString(R.string.cronos__logged_reader_type_input)
        } else if (loggedAccess.reader_type != null && loggedAccess.reader_type == 2.toByte()) {
            loggedAccessHolder.readerTypeTextView.text =
                context.resources.getString(R.string.cronos__logged_reader_type_output)
            contentDescription = contentDescription + ", " +
                    context.resources.getString(R.string.cronos__logged_reader_type_output)
        }


        // These formatters use the default locale, so weekday and month names follow the device
        // language. "dd" pads the day to two digits, "MMM" gives the short month name for the row,
        // and "MMMM" gives the full name for the description.
        val weekDay = SimpleDateFormat("EEEE")
        val day = SimpleDateFormat("dd")
        val month = SimpleDateFormat("MMM")
        val fullMonth = SimpleDateFormat("MMMM")
        try {
            // A null date or a parse failure is caught, leaving the date fields as
            // they were, which on a recycled row means the previous row's date.
            val date = Utils.getDateFromSerializedString(loggedAccess.date ?: throw ParseException("date", 0))

            loggedAccessHolder.weekDayTextView.text = weekDay.format(date)
            loggedAccessHolder.dayTextView.text = day.format(date)
            loggedAccessHolder.monthTextView.text = month.format(date)
            contentDescription = contentDescription + " " + weekDay.format(date) +
                    " " + day.format(date) + " " + fullMonth.format(date)
            val df = DateFormat.getDateInstance(DateFormat.SHORT)
            val out = df.format(date)
            println(out)
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // The hour is written outside the try, so it is still set when the date is missing or
        // fails to parse.
        loggedAccessHolder.hourTextView.text = loggedAccess.hour
        contentDescription = contentDescription + ", " + loggedAccess.hour


        // The denial reason shows only for denied entries. Otherwise it is set to GONE so that it
        // takes no space in the row.
        if (!loggedAccess.access_granted) {
            loggedAccessHolder.accessDeniedReasonTextView.visibility = View.VISIBLE
            loggedAccessHolder.accessDeniedReasonTextView.text = loggedAccess.access_denied_reason
            contentDescription = contentDescription + ", " + loggedAccess.access_denied_reason
        } else {
            loggedAccessHolder.accessDeniedReasonTextView.visibility = View.GONE
        }

        // Each optional text field below follows one pattern. When non-empty, it is made visible,
        // truncated with an ending ellipsis and appended to the description. Otherwise it is set
        // to GONE and left out.
        if (!stringIsNullOrEmpty(loggedAccess.service_name)) {
            loggedAccessHolder.serviceNameTextView.visibility = View.VISIBLE
            loggedAccessHolder.serviceNameTextView.ellipsize = TextUtils.TruncateAt.END
            loggedAccessHolder.serviceNameTextView.text = loggedAccess.service_name
            contentDescription = contentDescription + ", " + loggedAccess.service_name
        } else {
            loggedAccessHolder.serviceNameTextView.visibility = View.GONE
        }

        if (!stringIsNullOrEmpty(loggedAccess.resource_name)) {
            loggedAccessHolder.resourceNameTextView.visibility = View.VISIBLE
            loggedAccessHolder.resourceNameTextView.ellipsize = TextUtils.TruncateAt.END
            loggedAccessHolder.resourceNameTextView.text = loggedAccess.resource_name
            contentDescription = contentDescription + ", " + loggedAccess.resource_name
        } else {
            loggedAccessHolder.resourceNameTextView.visibility = View.GONE
        }

        if (!stringIsNullOrEmpty(loggedAccess.start_hour)) {
            loggedAccessHolder.startHourTextView.visibility = View.VISIBLE
            loggedAccessHolder.startHourTextView.text = loggedAccess.start_hour
            contentDescription = contentDescription + ", " + loggedAccess.start_hour
        } else {
            loggedAccessHolder.startHourTextView.visibility = View.GONE
        }

        if (!stringIsNullOrEmpty(loggedAccess.ending_hour)) {
            loggedAccessHolder.endingHourTextView.visibility = View.VISIBLE
            loggedAccessHolder.endingHourTextView.text = loggedAccess.ending_hour
            contentDescription = contentDescription + ", " + loggedAccess.ending_hour
        } else {
            loggedAccessHolder.endingHourTextView.visibility = View.GONE
        }

        // The container for the two hours is hidden only when both are empty. With just one hour
        // present, the container stays visible and only the empty child is gone.
        if (stringIsNullOrEmpty(loggedAccess.start_hour) &&
            stringIsNullOrEmpty(loggedAccess.ending_hour)) {
            loggedAccessHolder.startEndingHourLinearLayout.visibility = View.GONE
        } else {
            loggedAccessHolder.startEndingHourLinearLayout.visibility = View.VISIBLE
        }

        if (!stringIsNullOrEmpty(loggedAccess.reader_name)) {
            loggedAccessHolder.readerNameTextView.visibility = View.VISIBLE
            loggedAccessHolder.readerNameTextView.ellipsize = TextUtils.TruncateAt.END
            loggedAccessHolder.readerNameTextView.text = loggedAccess.reader_name
            contentDescription = contentDescription + ", " + loggedAccess.reader_name
        } else {
            loggedAccessHolder.readerNameTextView.visibility = View.GONE
        }

        // The card format name is read from the record's nested card object.
        if (!stringIsNullOrEmpty(loggedAccess.card.card_format_name)) {
            loggedAccessHolder.cardFormatNameTextView.visibility = View.VISIBLE
            loggedAccessHolder.cardFormatNameTextView.ellipsize = TextUtils.TruncateAt.END
            loggedAccessHolder.cardFormatNameTextView.text = loggedAccess.card.card_format_name
            contentDescription = contentDescription + ", " + loggedAccess.card.card_format_name
        } else {
            loggedAccessHolder.cardFormatNameTextView.visibility = View.GONE
        }

        // The combined text is set on the row's root layout, so one description covers every field
        // in the row.
        loggedAccessHolder.loggedAccessRelativeLayout.contentDescription = contentDescription

        return view
    }

    /**
     * Callers start a query through this filter's filter method, which leads to performFiltering
     * and then publishResults.
     */
    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Discards any query result and shows the full list again. notifyDataSetChanged makes the list
     * view rebuild its rows from filteredData.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }

    /**
     * A plain view cache whose lateinit fields are all assigned in getView right after inflation,
     * before any read.
     */
    class LoggedAccessHolder {
        lateinit var accessGrantedLinearLayout: LinearLayout
        lateinit var startEndingHourLinearLayout: LinearLayout
        lateinit var loggedAccessRelativeLayout: RelativeLayout
        lateinit var readerTypeTextView: TextView
        lateinit var weekDayTextView: TextView
        lateinit var dayTextView: TextView
        lateinit var monthTextView: TextView
        lateinit var hourTextView: TextView
        lateinit var readerNameTextView: TextView
        lateinit var cardFormatNameTextView: TextView
        lateinit var accessDeniedReasonTextView: TextView
        lateinit var serviceNameTextView: TextView
        lateinit var resourceNameTextView: TextView
        lateinit var startHourTextView: TextView
        lateinit var endingHourTextView: TextView
    }

    /**
     * An inner class, so it can read the adapter's data and context and replace filteredData.
     * Android's Filter runs performFiltering off the UI thread and publishResults on it.
     */
    private inner class TextFilter : Filter() {
        /**
         * Matching ignores case. The query is lowercased, and so is each field's text before its
         * contains check.
         */
        protected override fun performFiltering(cons: CharSequence): FilterResults {
            val results = FilterResults()
            var userFilter = cons
            val nList = ArrayList<LoggedAccess>()
            var loggedAccess: LoggedAccess
            // An empty query skips the loop, so the result is an empty list; the full list comes
            // back through resetFilter.
            if (cons.toString().length > 0) {
                userFilter = cons.toString().lowercase(Locale.ROOT)
                // Always scans data, not filteredData, so each query filters the full list rather
                // than narrowing the previous result.
                for (index in data.indices) {
                    loggedAccess = data[index]

                    // Status and reader type are matched by their localized labels, the same text
                    // getView shows, rather than by their raw values.
                    var accessGrantedText: String
                    if (loggedAccess.access_granted) {
                        accessGrantedText =
                            context.resources.getString(R.string.cronos__logged_access_access_granted)
                                .lowercase(Locale.getDefault())
                    } else {
                        accessGrantedText =
                            context.resources.getString(R.string.cronos__logged_access_access_denied)
                                .lowercase(Locale.getDefault())
                    }

                    // Stays empty for any reader type other than 1 or 2, and the empty string
                    // never contains a non-empty query.
                    var readerTypeText = ""
                    if (loggedAccess.reader_type != null && loggedAccess.reader_type == 1.toByte()) {
                        readerTypeText = context.resources.getString(R.string.cronos__logged_reader_type_input)
                            .lowercase(Locale.getDefault())
                    } else if (loggedAccess.reader_type != null && loggedAccess.reader_type == 2.toByte()) {
                        readerTypeText = context.resources.getString(R.string.cronos__logged_reader_type_output)
                            .lowercase(Locale.getDefault())
                    }

                    val weekDay = SimpleDateFormat("EEEE")
                    val day = SimpleDateFormat("dd")
                    val month = SimpleDateFormat("MMM")
                    // Stays empty if parsing fails, so the date then matches no query.
                    var fullDate = ""
                    try {
                        val date = Utils.getDateFromSerializedString(loggedAccess.date!!)
                        // Unlike the row text, this uses the short month.
                        fullDate = weekDay.format(date) + " " + day.format(date) + " " + month.format(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    // A null name becomes the empty string so that lowercase can be called on it
                    // below.
                    val readerName = if (loggedAccess.reader_name != null) {
                        loggedAccess.reader_name
                    } else {
                        ""
                    }
                    val cardFormatName = if (loggedAccess.card.card_format_name != null) {
                        loggedAccess.card.card_format_name
                    } else {
                        ""
                    }
                    val accessDeniedReason = if (loggedAccess.access_denied_reason != null) {
                        loggedAccess.access_denied_reason
                    } else {
                        ""
                    }
                    val serviceName = if (loggedAccess.service_name != null) {
                        loggedAccess.service_name
                    } else {
                        ""
                    }
                    // For example, start "08:00" and end "14:00" give "08:00-14:00", so a query
                    // such as "00-14" matches only through this joined range.
                    val hours = loggedAccess.start_hour + "-" + loggedAccess.ending_hour
                    val resourceName = if (loggedAccess.resource_name != null) {
                        loggedAccess.resource_name
                    } else {
                        ""
                    }
                    // A row is kept when any one field contains the query as a substring; it is
                    // dropped only if none does. A null hour is treated as empty text.
                    if (!accessGrantedText.contains(userFilter) &&
                        !readerTypeText.contains(userFilter) &&
                        !fullDate.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !(loggedAccess.hour ?: "").lowercase(Locale.getDefault()).contains(userFilter) &&
                        !readerName!!.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !cardFormatName!!.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !accessDeniedReason!!.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !serviceName!!.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !hours.lowercase(Locale.getDefault()).contains(userFilter) &&
                        !resourceName!!.lowercase(Locale.getDefault()).contains(userFilter)) {
                        continue
                    }
                    // Kept records stay in the same order they have in data.
                    nList.add(loggedAccess)
                }
            }
            // count mirrors the list size; publishResults reads only values.
            results.values = nList
            results.count = nList.size
            return results
        }

        /**
         * Replaces filteredData with the list built in performFiltering and then notifies
         * observers, so the list view calls getCount and getView again.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // values always holds the ArrayList that performFiltering built, so this cast holds.
            filteredData = filterResults.values as List<LoggedAccess>
            notifyDataSetChanged()
        }
    }
}
