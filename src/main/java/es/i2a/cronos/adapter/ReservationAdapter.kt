/*
 * Binds reservation cart items to list rows and lets the list be narrowed by free text. getView
 * inflates a row or reuses a recycled one through a ReservationHolder kept in the view tag. It
 * fills the date, facility, person, activity, attendance, hours, resource, status and amount, and
 * builds a spoken description from the same pieces. TextFilter builds comparable strings for every
 * item of the full data list and matches them case-insensitively. publishResults and resetFilter
 * swap filteredData, which getCount, getItem and getView all read.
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
import android.widget.ListAdapter
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import es.i2a.cronos.R
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_ERROR
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_PENDING
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_ATTENDANCE
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_EXCUSED_ABSENCE
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE
import es.i2a.cronos.service.Utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The base ArrayAdapter is given data, but the overridden count and item methods read filteredData
 * instead; data stays the fixed source that filtering and resetFilter start from.
 */
class ReservationAdapter(context: Context, private val data:List<CartItem>) :
    ArrayAdapter<CartItem>(context, R.layout.cronos__row_reservation, data), ListAdapter,
    Filterable {

    private val layoutResourceId = R.layout.cronos__row_reservation
    /**
     * One filter instance is created per adapter and returned by every getFilter call.
     */
    private val mFilter: Filter = TextFilter()

    /**
     * Rows currently shown; starts as the same list reference as data and is only ever replaced
     * whole, never modified in place.
     */
    private var filteredData: List<CartItem>

    init {
        filteredData = data
    }

    /**
     * Position indexes the filtered list; a position outside 0 until getCount throws
     * IndexOutOfBoundsException, and the result is never null despite the nullable signature.
     */
    override fun getItem(position: Int): CartItem? {
        return filteredData[position]
    }

    override fun getCount(): Int {
        return filteredData.size
    }

    /**
     * Binds one filtered item to a row; every field is rewritten on each call because recycled
     * rows still hold the previous item's values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        val holder: ReservationHolder
        // Inflation and view lookups happen only for a new row; a recycled row gets its holder
        // back from the tag, so findViewById is not repeated on each bind.
        if (convertView == null) {
            var layoutInflater: LayoutInflater
            try {
                layoutInflater = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                // Si el contexto no es una Activity se usa LayoutInflater.from
                layoutInflater = LayoutInflater.from(context)
            }
            // attachToRoot is false because the parent is an AdapterView, which manages its
            // children itself and rejects addView.
            convertView = layoutInflater.inflate(layoutResourceId, parent, false)
            holder = ReservationHolder()
            holder.reservationRelativeLayout = convertView.findViewById(R.id.cronos__reservation_relative_layout)
            holder.weekDayTextView = convertView.findViewById(R.id.cronos__week_day_text_view)
            holder.dayTextView = convertView.findViewById(R.id.cronos__day_text_view)
            holder.monthTextView = convertView.findViewById(R.id.cronos__month_text_view)
            holder.facilityNameTextView = convertView.findViewById(R.id.cronos__facility_name_text_view)
            holder.personFullNameTextView = convertView.findViewById(R.id.cronos__person_full_name_text_view)
            holder.activityNameTextView = convertView.findViewById(R.id.cronos__date_activity_name_text_view)
            holder.reservationAttendanceTextView = convertView.findViewById(R.id.cronos__reservation_attendance_text_view)
            holder.fromHourTextView = convertView.findViewById(R.id.cronos__from_hour_text_view)
            holder.toHourTextView = convertView.findViewById(R.id.cronos__to_hour_text_view)
            holder.resourceNameTextView = convertView.findViewById(R.id.cronos__resource_name_text_view)
            holder.cartItemConfirmationStatusTextView = convertView.findViewById(R.id.cronos__cart_item_confirmation_status_text_view)
            holder.finalAmountTextView = convertView.findViewById(R.id.cronos__final_amount_text_view)
            convertView.tag = holder
        } else {
            holder = convertView.tag as ReservationHolder
        }

        // Read from filteredData, the same list getCount sizes, so positions line up with the
        // visible rows.
        val reservation = filteredData[position]

        // Formatters use the default locale; for a Monday 5 March date they give "Monday", "05",
        // "Mar" and "March", the full month being kept for the spoken text.
        val simpleDateFormatWeekDay = SimpleDateFormat("EEEE")
        val simpleDateFormatDay = SimpleDateFormat("dd")
        val simpleDateFormatMonth = SimpleDateFormat("MMM")
        val simpleDateFormatFullMonth = SimpleDateFormat("MMMM")

        // Accumulates a comma-separated description such as " Monday 05 March, <facility>,
        // <activity>, ..." that is set on the row for accessibility services.
        var cadenaAccesibilidad = ""
        try {
            // A null date is passed as an empty string; if parsing throws ParseException, the
            // three date views keep whatever they showed before and the description has no date
            // part.
            val dateFromString = Utils.getDateFromSerializedString(reservation.reservation_date ?: "")

            holder.weekDayTextView!!.setText(simpleDateFormatWeekDay.format(dateFromString))
            holder.dayTextView!!.setText(simpleDateFormatDay.format(dateFromString))
            holder.monthTextView!!.setText(simpleDateFormatMonth.format(dateFromString))

            // The spoken date uses the full month name while the visible month view shows the
            // short form.
            cadenaAccesibilidad = " " + simpleDateFormatWeekDay.format(dateFromString) + " " + simpleDateFormatDay.format(dateFromString) + " " + simpleDateFormatFullMonth.format(dateFromString)

            val formattedDate = DateFormat.getDateInstance(DateFormat.SHORT).format(dateFromString)
            println(formattedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        holder.facilityNameTextView!!.ellipsize = TextUtils.TruncateAt.END
        holder.facilityNameTextView?.setText(reservation.facility_name)
        // Kotlin string concatenation turns a null field into the text null; the same holds for
        // each later field appended to the description.
        cadenaAccesibilidad += ", " + reservation.facility_name

        // The person's name is shown and spoken only when session_token is non-null, as first name
        // then last name separated by a space; otherwise the view is hidden and the description
        // skips it.
        if (reservation.session_token != null) {
            holder.personFullNameTextView!!.ellipsize = TextUtils.TruncateAt.END
            holder.personFullNameTextView!!.setText(
                String.format(
                    "%1\$s %2\$s",
                    reservation.person_firstname,
                    reservation.person_lastname
                )
            )
            cadenaAccesibilidad += ", " + String.format("%1\$s %2\$s", reservation.person_firstname, reservation.person_lastname)
            holder.personFullNameTextView!!.visibility = View.VISIBLE
        } else {
            holder.personFullNameTextView!!.visibility = View.GONE
        }
        holder.activityNameTextView?.setText(reservation.reservation_type_name)
        cadenaAccesibilidad += ", " + reservation.reservation_type_name
        // Text is cleared first so that, when attendance is null or matches none of the three
        // constants, the row shows no attendance text.
        holder.reservationAttendanceTextView!!.setText("")
        // Both sides are compared as Int; a null reservation_attendance gives null, which equals
        // none of the constants.
        if (reservation.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_ATTENDANCE.toInt()) {
            holder.reservationAttendanceTextView!!.visibility = View.VISIBLE
            holder.reservationAttendanceTextView!!.setText(context.resources.getString(R.string.cronos__reservation_attendance))
            cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__reservation_attendance)
            holder.reservationAttendanceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__success))
        } else if (reservation.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_EXCUSED_ABSENCE.toInt()) {
            holder.reservationAttendanceTextView!!.visibility = View.VISIBLE
            holder.reservationAttendanceTextView!!.setText(context.resources.getString(R.string.cronos__reservation_absence))
            // The visible label says only "absence" for both absence kinds; the excused qualifier
            // is added to the spoken text, and colour (warning here, danger below) tells them
            // apart on screen.
            cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__reservation_absence) + " " + context.resources.getString(R.string.cronos__reservation_excused_absence)
            holder.reservationAttendanceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))
        } else if (reservation.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE.toInt()) {
            holder.reservationAttendanceTextView!!.visibility = View.VISIBLE
            holder.reservationAttendanceTextView!!.setText(context.resources.getString(R.string.cronos__reservation_absence))
            cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__reservation_absence) + " " + context.resources.getString(R.string.cronos__reservation_unexcused_absence)
            holder.reservationAttendanceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
        }
        holder.fromHourTextView?.setText(reservation.reservation_from_hour)
        cadenaAccesibilidad += ", " + reservation.reservation_from_hour
        holder.toHourTextView?.setText(reservation.reservation_to_hour)
        cadenaAccesibilidad += ", " + reservation.reservation_to_hour
        holder.resourceNameTextView?.setText(reservation.reservation_resource_name)
        cadenaAccesibilidad += ", " + reservation.reservation_resource_name
        // Hidden by default so a recycled row does not keep an earlier item's status; only the
        // branches below make it visible again.
        holder.cartItemConfirmationStatusTextView!!.visibility = View.GONE
        // Only when cancelled is exactly false are the pending and error states checked; any other
        // value, null included, shows the cancelled label, and a non-cancelled item in another
        // state shows nothing.
        if (reservation.cancelled == false) {
            if (reservation.confirmation_status?.toInt() == CART_ITEM_CONFIRMATION_STATUS_PENDING.toInt()) {
                holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                holder.cartItemConfirmationStatusTextView!!.setText(context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending))
                cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))
            } else if (reservation.confirmation_status?.toInt() == CART_ITEM_CONFIRMATION_STATUS_ERROR.toInt()) {
                holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                holder.cartItemConfirmationStatusTextView!!.setText(context.resources.getString(R.string.cronos__cart_item_confirmation_status_error))
                cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
            }
        } else {
            holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
            holder.cartItemConfirmationStatusTextView!!.setText(context.resources.getString(R.string.cronos__cart_item_cancelled))
            cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__cart_item_cancelled)
            holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
        }
        // The amount is passed as the format argument of a currency string resource, and the same
        // resource is used by the filter so searching by the shown amount text matches.
        holder.finalAmountTextView!!.setText(context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, reservation.final_amount))
        cadenaAccesibilidad += ", " + context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, reservation.final_amount)
        // The description goes on the row layout as a whole rather than on each TextView.
        holder.reservationRelativeLayout!!.setContentDescription(cadenaAccesibilidad)

        // Non-null here because it was either passed in or inflated above.
        return convertView!!
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Fields are assigned once when a row is inflated and then read with !! in getView, so each id
     * must exist in the row layout.
     */
    class ReservationHolder {
        var reservationRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var facilityNameTextView: TextView? = null
        var personFullNameTextView: TextView? = null
        var activityNameTextView: TextView? = null
        var reservationAttendanceTextView: TextView? = null
        var fromHourTextView: TextView? = null
        var toHourTextView: TextView? = null
        var resourceNameTextView: TextView? = null
        var cartItemConfirmationStatusTextView: TextView? = null
        var finalAmountTextView: TextView? = null
    }

    /**
     * Runs the search for getFilter; Filter calls performFiltering on a worker thread and
     * publishResults on the main thread.
     */
    private inner class TextFilter : Filter() {
        /**
         * Always searches data, not filteredData, so each query starts over from the full list. A
         * zero-length constraint yields an empty list, leaving no rows shown; resetFilter restores
         * the full list.
         */
        protected override fun performFiltering(constraint: CharSequence): FilterResults? {
            val results = FilterResults()

            val newFilteredDataList: MutableList<CartItem> = ArrayList()
            if (constraint.length > 0) {
                // Both the query and every candidate string are lowercased with Locale.ROOT so
                // matching does not depend on the device language.
                val lowerCaseConstraint = constraint.toString().lowercase(Locale.ROOT)
                for (item in data) {
                    var meetsConditions = false

                    val simpleDateFormatWeekDay = SimpleDateFormat("EEEE")
                    val simpleDateFormatDay = SimpleDateFormat("dd")
                    val simpleDateFormatMonth = SimpleDateFormat("MMM")

                    var dateCondition = ""
                    try {
                        // If the date fails to parse, dateCondition stays empty, and an empty
                        // string contains no non-empty query, so the date cannot match.
                        val dateFromString = Utils.getDateFromSerializedString(item.reservation_date ?: "")

                        // Uses the abbreviated month, e.g. "Monday 05 Mar", so "mar" matches while
                        // "march" finds nothing in this field.
                        dateCondition = simpleDateFormatWeekDay.format(dateFromString) + " " + simpleDateFormatDay.format(dateFromString) + " " + simpleDateFormatMonth.format(dateFromString)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    // Joins the hours as, for example, "10:00-11:00", so a query like "10:00-11"
                    // matches; a null hour appears as null.
                    val hoursCondition = "" + item.reservation_from_hour + "-" + item.reservation_to_hour

                    // Builds the same text the row speaks, so users can search by the attendance
                    // wording shown in getView.
                    val attendanceCondition = if (item.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_ATTENDANCE.toInt()) {
                        context.resources.getString(R.string.cronos__reservation_attendance)
                    } else if (item.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_EXCUSED_ABSENCE.toInt()) {
                        context.resources.getString(R.string.cronos__reservation_absence) + " " + context.resources.getString(R.string.cronos__reservation_excused_absence)
                    } else if (item.reservation_attendance?.toInt() == RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE.toInt()) {
                        context.resources.getString(R.string.cronos__reservation_absence) + " " + context.resources.getString(R.string.cronos__reservation_unexcused_absence)
                    } else {
                        ""
                    }

                    // Follows the same cancelled-first order as getView; a non-cancelled item that
                    // is neither pending nor error contributes an empty string.
                    var confirmationStatusCondition = ""
                    if (item.cancelled == false) {
                        if (item.confirmation_status?.toInt() == CART_ITEM_CONFIRMATION_STATUS_PENDING.toInt()) {
                            confirmationStatusCondition = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                        } else if (item.confirmation_status?.toInt() == CART_ITEM_CONFIRMATION_STATUS_ERROR.toInt()) {
                            confirmationStatusCondition = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                        }
                    } else {
                        confirmationStatusCondition = context.resources.getString(R.string.cronos__cart_item_cancelled)
                    }

                    val finalAmountCondition = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, item.final_amount)

                    // An item is kept if the query is a substring of any field; name-like fields
                    // are skipped when null.
                    if (dateCondition.lowercase(Locale.ROOT).contains(lowerCaseConstraint) ||
                        item.facility_name != null && item.facility_name!!.lowercase(Locale.ROOT)
                            .contains(lowerCaseConstraint) ||
                        item.person_firstname != null && item.person_firstname!!.lowercase(Locale.ROOT)
                            .contains(lowerCaseConstraint) ||
                        item.person_lastname != null && item.person_lastname!!.lowercase(Locale.ROOT)
                            .contains(lowerCaseConstraint) ||
                        item.reservation_type_name != null && item.reservation_type_name!!.lowercase(Locale.ROOT)
                            .contains(lowerCaseConstraint) ||
                        attendanceCondition.lowercase(Locale.ROOT).contains(lowerCaseConstraint) ||
                        hoursCondition.lowercase(Locale.ROOT).contains(lowerCaseConstraint) ||
                        item.reservation_resource_name != null && item.reservation_resource_name!!.lowercase(Locale.ROOT)
                            .contains(lowerCaseConstraint) ||
                        confirmationStatusCondition.lowercase(Locale.ROOT).contains(lowerCaseConstraint) ||
                        finalAmountCondition.lowercase(Locale.ROOT).contains(lowerCaseConstraint)
                    ) {
                        meetsConditions = true
                    }
                    if (meetsConditions) {
                        newFilteredDataList.add(item)
                    }
                }
            }
            // The new list is handed to publishResults through FilterResults.values.
            results.values = newFilteredDataList
            results.count = newFilteredDataList.size
            return results
        }

        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // Replaces the shown list, then notifyDataSetChanged makes the ListView call getCount
            // and getView again.
            filteredData = results.values as List<CartItem>
            notifyDataSetChanged()
        }
    }

    /**
     * Restores the full list directly on the calling thread without going through the Filter.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }
}
