/*
 * Shows a list of Penalty records as rows and narrows that list by a typed search string. The
 * adapter keeps the full list it was built with, plus a second list that is the one actually
 * shown; getCount, getItem and getView all read the shown list. The inner filter builds, for each
 * penalty, the same texts a row displays: names, type name, cancelled label, reservation limit
 * sentence, warning label, and the weekday, date and hour of start and end. It keeps the penalties
 * where any of those texts contains the query, and publishing the result swaps the shown list and
 * refreshes the view, while resetFilter restores the full list.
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
import android.widget.TextView
import androidx.core.content.ContextCompat
import es.i2a.cronos.R
import es.i2a.cronos.model.Penalty
import es.i2a.cronos.service.Utils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The full list is also handed to ArrayAdapter, but getItem and getCount are overridden, so rows
 * are counted and fetched from filteredData rather than from the superclass storage.
 */
class PenaltyAdapter(context: Context, private val data: List<Penalty>) :
    ArrayAdapter<Penalty?>(context, R.layout.cronos__row_penalty, data),
    ListAdapter, Filterable {
    /**
     * The same layout id passed to the superclass constructor; getView inflates it for every new
     * row.
     */
    private val layoutResourceId: Int
    /**
     * A single filter created once in init and returned by every getFilter call.
     */
    private val mFilter: TextFilter

    /*
     * Currently displayed (filtered) list
     */
    private var filteredData: List<Penalty>

    /**
     * filteredData starts as the very same list object as data, so before any filtering every
     * penalty is shown.
     */
    init {
        layoutResourceId = R.layout.cronos__row_penalty
        mFilter = TextFilter()
        filteredData = data
    }

    /**
     * The position indexes the shown list, so after filtering position 0 is the first match, not
     * the first penalty overall.
     */
    override fun getItem(position: Int): Penalty? {
        return filteredData[position]
    }

    override fun getCount(): Int {
        return filteredData.size
    }

    /**
     * Builds or recycles one row. A new row is inflated and its child views are cached in a
     * PenaltyHolder stored as the row tag; a recycled row reuses that holder. Every text is then
     * cleared, and all fields and the accessibility description are filled from the penalty at
     * this position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var viewHolder: PenaltyHolder
        val row: View
        if (convertView == null) {
            // The Activity inflater is preferred; when the context is not an Activity, the cast
            // throws ClassCastException and LayoutInflater.from(context) is used instead.
            val layoutInflater = try {
                (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                LayoutInflater.from(context)
            }
            // attachToRoot is false because the list adds the row itself; the parent is passed
            // only so the layout params resolve.
            row = layoutInflater.inflate(layoutResourceId, parent, false)
            viewHolder = PenaltyHolder()
            viewHolder.penaltyLinearLayout = row.findViewById(R.id.cronos__penalty_linear_layout)
            viewHolder.personFullNameTextView = row.findViewById(R.id.cronos__person_full_name_text_view)
            viewHolder.penaltyTypeNameTextView = row.findViewById(R.id.cronos__penalty_type_name_text_view)
            viewHolder.penaltyCanceledTextView = row.findViewById(R.id.cronos__penalty_canceled_text_view)
            viewHolder.reservationLimitTitleTextView = row.findViewById(R.id.cronos__reservation_limit_title_text_view)
            viewHolder.reservationLimitTextView = row.findViewById(R.id.cronos__reservation_limit_text_view)
            viewHolder.reservationLimitMinutesTextView = row.findViewById(R.id.cronos__reservation_limit_minutes_text_view)
            viewHolder.penaltyWarningTextView = row.findViewById(R.id.cronos__penalty_warning_text_view)
            viewHolder.startDayTextView = row.findViewById(R.id.cronos__start_day_text_view)
            viewHolder.startDateTextView = row.findViewById(R.id.cronos__start_date_text_view)
            viewHolder.startHourTextView = row.findViewById(R.id.cronos__start_hour_text_view)
            viewHolder.endingDayTextView = row.findViewById(R.id.cronos__ending_day_text_view)
            viewHolder.endingDateTextView = row.findViewById(R.id.cronos__ending_date_text_view)
            viewHolder.endingHourTextView = row.findViewById(R.id.cronos__ending_hour_text_view)
            // The tag keeps the holder with the row, so a recycled convertView skips every
            // findViewById call.
            row.tag = viewHolder
        } else {
            row = convertView
            viewHolder = row.tag as PenaltyHolder
        }
        // A recycled row still shows the previous penalty's texts. Visibility and text colour are
        // not cleared here, which is why each branch below sets them in both the true and the
        // false case.
        reset(viewHolder) // Se resetea el objeto
        val rowEntry: Penalty? = filteredData[position]

        // Collects the spoken text for the row, e.g. ", <first> <last>, <type name>…", which ends
        // up on the row's container layout.
        var contentDescription = ""
        // With no person, the name view becomes GONE, so it takes no space and adds nothing to the
        // description.
        if(rowEntry!!.person != null) {
            viewHolder.personFullNameTextView!!.ellipsize = TextUtils.TruncateAt.END
            viewHolder.personFullNameTextView!!.text = String.format(
                "%1\$s %2\$s",
                rowEntry.person.firstname,
                rowEntry.person.lastname
            )
            // Each part starts with ", " so the description reads as a comma-separated sentence.
            contentDescription = ", " + String.format(
                "%1\$s %2\$s",
                rowEntry.person.firstname,
                rowEntry.person.lastname
            )
            viewHolder.personFullNameTextView!!.visibility = View.VISIBLE
        } else{
            viewHolder.personFullNameTextView!!.visibility = View.GONE
        }

        viewHolder.penaltyTypeNameTextView!!.text = rowEntry!!.penalty_type.penalty_type_name
        contentDescription = contentDescription + ", " + rowEntry!!.penalty_type.penalty_type_name

        // Any value other than true hides the cancelled label.
        if(rowEntry!!.canceled == true) {
            viewHolder.penaltyCanceledTextView!!.visibility = View.VISIBLE
            viewHolder.penaltyCanceledTextView!!.text = context.resources.getString(R.string.cronos__cart_item_cancelled)
            contentDescription = contentDescription  +  context.resources.getString(R.string.cronos__cart_item_cancelled)
        } else{
            viewHolder.penaltyCanceledTextView!!.visibility = View.GONE
        }
        // Only the number goes into the limit view; the layout's title and minutes views are never
        // written here. For a limit of 30, the description gains "<limit label> 30 <minutes
        // label>".
        viewHolder.reservationLimitTextView!!.text = rowEntry!!.reservation_limit.toString()
        contentDescription = contentDescription + context.resources.getString(R.string.cronos__penalty_reservation_limit) + " " + rowEntry!!.reservation_limit + " " + context.resources.getString(R.string.cronos__datatype_datetime_minutes)

        // A warning shows the warning label in the warning colour; otherwise the penalty label
        // appears in the danger colour.
        if(rowEntry!!.warning == true) {
            viewHolder.penaltyWarningTextView!!.text = context.resources.getString(R.string.cronos__penalty_warning)
            viewHolder.penaltyWarningTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))
            contentDescription = contentDescription + context.resources.getString(R.string.cronos__penalty_warning)
        } else {
            viewHolder.penaltyWarningTextView!!.text = context.resources.getString(R.string.cronos__penalty)
            viewHolder.penaltyWarningTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
            contentDescription = contentDescription + context.resources.getString(R.string.cronos__penalty)
        }

        contentDescription = contentDescription + ", " +  context.resources.getString(R.string.cronos__datatype_datetime_start)

        // Se formatean las fechas
        val dayFormat = SimpleDateFormat("EEEE")
        // Without an explicit locale, both formats use the device default: the full weekday name,
        // then a two-digit day, abbreviated month and four-digit year.
        val dateFormat= SimpleDateFormat("dd MMM yyyy")
        // If parsing throws ParseException, the start fields keep the empty text from reset, and
        // the description ends with the start label alone.
        try {
            val startDate: Date = Utils.getDateFromSerializedString(rowEntry!!.start_date)!!
            viewHolder.startDayTextView!!.text = dayFormat.format(startDate)
            viewHolder.startDateTextView!!.text = dateFormat.format(startDate).toString()
            // The hour is shown exactly as stored in the penalty; it is not derived from the
            // parsed date.
            viewHolder.startHourTextView!!.text = rowEntry.start_hour
            contentDescription = contentDescription + " " + dayFormat.format(startDate) + " " + dateFormat.format(startDate) + " " + rowEntry.start_hour
            println(DateFormat.getDateInstance(DateFormat.SHORT).format(startDate))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Same handling for the end date as for the start: a parse failure leaves the end fields
        // empty.
        contentDescription = contentDescription + ", " +  context.resources.getString(R.string.cronos__datatype_datetime_ending)

        try {
            val endingDate: Date = Utils.getDateFromSerializedString(rowEntry!!.ending_date)!!

            viewHolder.endingDayTextView!!.text = dayFormat.format(endingDate)
            viewHolder.endingDateTextView!!.text = dateFormat.format(endingDate).toString()
            viewHolder.endingHourTextView!!.text = rowEntry.ending_hour
            contentDescription = contentDescription + " " + dayFormat.format(endingDate) + " " + dateFormat.format(endingDate) + " " + rowEntry.ending_hour
            println(DateFormat.getDateInstance(DateFormat.SHORT).format(endingDate))
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // The description is set on the container, so accessibility services can read the whole
        // row as one item.
        viewHolder.penaltyLinearLayout!!.contentDescription = contentDescription

        return row
    }

    /**
     * Filtra por nombre, apellidos, tipo de sanción, estado, límite de reserva y fechas de inicio y fin
     */
    override fun getFilter(): Filter {
        // The same TextFilter instance is returned each time, as created in init.
        return mFilter
    }

    /**
     * Restores the full list without running the filter and redraws the list.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }

    /**
     * Cache of a row's child views. Each field is null until getView fills it, and both reset and
     * getView dereference the fields with !!, so a holder must come from getView. The reservation
     * limit title and minutes views are looked up, but no code here writes to them.
     */
    class PenaltyHolder {
        var personFullNameTextView: TextView? = null
        var penaltyTypeNameTextView: TextView? = null
        var penaltyCanceledTextView: TextView? = null
        var reservationLimitTitleTextView: TextView? = null
        var reservationLimitTextView: TextView? = null
        var reservationLimitMinutesTextView: TextView? = null
        var penaltyWarningTextView: TextView? = null
        var startDayTextView: TextView? = null
        var startDateTextView: TextView? = null
        var startHourTextView: TextView? = null
        var endingDayTextView: TextView? = null
        var endingDateTextView: TextView? = null
        var endingHourTextView: TextView? = null
        var penaltyLinearLayout: LinearLayout? = null
    }

    /**
     * Matches penalties against the query using the same texts getView displays, so users can
     * search for what they see.
     */
    private inner class TextFilter : Filter() {
        /**
         * Android's Filter calls this off the main thread; it only reads data and string resources
         * and returns a new list.
         */
        protected override fun performFiltering(cons: CharSequence): FilterResults {
            val results = FilterResults()
            val array = ArrayList<Penalty?>()
            // An empty query skips the loop and returns an empty list, so publishing it hides
            // every row; resetFilter is what brings all rows back.
            if (cons.toString().length > 0) {
                // Cogemos lo que introduce el usuario.
                val consLowCase = cons.toString().lowercase(Locale.ROOT)
                // Iteramos todas las filas
                for (penalty in data) {
                    // Like getView, this tolerates a penalty with no person; its name fields stay
                    // empty and it can still match on its other fields.
                    val firstname = penalty.person?.firstname ?: ""
                    // A missing person gives empty names, which never contain a query of one or
                    // more characters.
                    val lastname = penalty.person?.lastname ?: ""
                    val penaltyTypeName = penalty.penalty_type.penalty_type_name
                    var canceled = ""
                    if(penalty.canceled == true)
                        canceled = context.resources.getString(R.string.cronos__cart_item_cancelled)
                    // Built like the description sentence, so query "30" matches a limit of 30,
                    // and the label or unit words match every penalty.
                    var reservationLimit = context.resources.getString(R.string.cronos__penalty_reservation_limit) + " " +  penalty.reservation_limit + " " + context.resources.getString(R.string.cronos__datatype_datetime_minutes)
                    var warning = ""
                    if(penalty.warning == true)
                        // Every penalty gets one of the two labels, so typing a word from either
                        // label matches broadly.
                        warning = context.resources.getString(R.string.cronos__penalty_warning)
                    else
                        warning = context.resources.getString(R.string.cronos__penalty)
                    // Date texts default to empty. If parsing fails they stay empty and cannot
                    // match, because the query is never empty here.
                    var startDay = ""
                    var startDate = ""
                    var startHour = ""
                    var endingDay = ""
                    var endingDate = ""
                    var endingHour = ""
                    // New formats are created for each penalty, using the same patterns as
                    // getView, so the searched text equals the shown text.
                    val dayFormat = SimpleDateFormat("EEEE")
                    val dateFormat= SimpleDateFormat("dd MMM yyyy")
                    try {
                        val formattedStartDate: Date = Utils.getDateFromSerializedString(penalty.start_date)!!
                        println(DateFormat.getDateInstance(DateFormat.SHORT).format(formattedStartDate))
                        startDay = dayFormat.format(formattedStartDate)
                        startDate = dateFormat.format(formattedStartDate)
                        startHour = penalty.start_hour
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    try {
                        val formattedEndingDate: Date = Utils.getDateFromSerializedString(penalty.ending_date)!!
                        endingDay = dayFormat.format(formattedEndingDate)
                        endingDate = dateFormat.format(formattedEndingDate)
                        endingHour = penalty.ending_hour
                        println(DateFormat.getDateInstance(DateFormat.SHORT).format(formattedEndingDate))
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // Each field is lowercased and searched for the query as a substring. The
                    // nested checks reach continue only when no field matches, so one matching
                    // field is enough, e.g. query "late" matches a type name "Late arrival".
                    val locale = Locale.getDefault()
                    if (!firstname.lowercase(locale).contains(consLowCase)) {
                        if (!lastname.lowercase(locale).contains(consLowCase)) {
                            if (!penaltyTypeName.lowercase(locale).contains(consLowCase)) {
                                if (!canceled.lowercase(locale).contains(consLowCase)) {
                                    if (!reservationLimit.lowercase(locale).contains(consLowCase)) {
                                        if (!warning.lowercase(locale).contains(consLowCase)) {
                                            if (!startDay.lowercase(locale).contains(consLowCase)) {
                                                if (!startDate.lowercase(locale).contains(consLowCase)) {
                                                    if (!startHour.lowercase(locale).contains(consLowCase)) {
                                                        if (!endingDay.lowercase(locale).contains(consLowCase)) {
                                                            if (!endingDate.lowercase(locale).contains(consLowCase)) {
                                                                if (!endingHour.lowercase(locale).contains(consLowCase)) {

                                                                    continue  // Does not add...
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    array.add(penalty) // There is a match
                }
            }
            // The count is always the size of the list built above.
            results.values = array
            results.count = array.size
            return results
        }

        /**
         * Runs on the main thread after performFiltering; the new list replaces the shown one, and
         * later positions in getView index the matches.
         */
        protected override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            filteredData = filterResults.values as List<Penalty>
            notifyDataSetChanged()
        }

    }

    /**
     * Empties the texts of the eleven views getView writes, so a recycled row keeps no stale text
     * if a later step leaves a field unset, such as a date that fails to parse.
     */
    fun reset(viewHolder: PenaltyHolder) {
        viewHolder.personFullNameTextView!!.text = ""
        viewHolder.penaltyTypeNameTextView!!.text = ""
        viewHolder.penaltyCanceledTextView!!.text = ""
        viewHolder.reservationLimitTextView!!.text = ""
        viewHolder.penaltyWarningTextView!!.text = ""
        viewHolder.startDayTextView!!.text = ""
        viewHolder.startDateTextView!!.text = ""
        viewHolder.startHourTextView!!.text = ""
        viewHolder.endingDayTextView!!.text = ""
        viewHolder.endingDateTextView!!.text = ""
        viewHolder.endingHourTextView!!.text = ""
    }
}
