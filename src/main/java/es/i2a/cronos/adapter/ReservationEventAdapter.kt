/*
 * Shows reservation cart items as calendar-style list rows and narrows them with a free-text
 * search. The adapter keeps the full list it was built with and a separate filtered list. getItem,
 * getCount and getView read only the filtered list, which starts out as the full list. TextFilter
 * builds, for every item of the full list, the same labels that getView shows, keeps the items
 * whose text contains the query, then swaps the filtered list in and notifies the view;
 * resetFilter brings the full list back. Each row also gets one content description built from its
 * shown values, so a screen reader reads the row as a single sentence.
 */
package es.i2a.cronos.adapter

import android.annotation.SuppressLint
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
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_SUCCESS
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
 * The base ArrayAdapter receives the same list, but position lookup and counting are overridden
 * below, so rows come from filteredData and not from the base adapter's storage.
 */
class ReservationEventAdapter(context: Context, private val data: List<CartItem>) : ArrayAdapter<CartItem>(context, R.layout.cronos__row_reservation_event, data), ListAdapter, Filterable {

    /**
     * Positions are indices into the current filtered list, so after a search position 0 is the
     * first match and not the first reservation.
     */
    override fun getItem(position: Int): CartItem {
        return filteredData[position]
    }

    /**
     * The list view asks for this many rows; it shrinks to the match count after filtering and
     * returns to data.size after resetFilter.
     */
    override fun getCount(): Int {
        return filteredData.size
    }

    private val layoutResourceId = R.layout.cronos__row_reservation_event

    @SuppressLint("SimpleDateFormat", "SetTextI18n")
    override fun getView(position: Int, viewParam: View?, parent: ViewGroup): View {

        // The recycled row passed in by the list; it is reused when present to avoid inflating and
        // looking up children again.
        var view = viewParam
        val holder: ReservationEventHolder

        if (view == null) {

            // An Activity context supplies its own inflater; any other context, such as an
            // application context, makes the cast fail and falls back to LayoutInflater.from.
            val layoutInflater: LayoutInflater = try {
                (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                LayoutInflater.from(context)
            }

            // Passing parent with attachToRoot false lets the row take its layout params from the
            // list without being added to it twice.
            view = layoutInflater.inflate(layoutResourceId, parent, false)
            holder = ReservationEventHolder()

            holder.reservationEventRelativeLayout = view.findViewById(R.id.cronos__reservation_event_relative_layout)
            holder.weekDayTextView = view.findViewById(R.id.cronos__week_day_text_view)
            holder.dayTextView = view.findViewById(R.id.cronos__day_text_view)
            holder.monthTextView = view.findViewById(R.id.cronos__month_text_view)
            holder.facilityNameTextView = view.findViewById(R.id.cronos__facility_name_text_view)
            holder.personFullNameTextView = view.findViewById(R.id.cronos__person_full_name_text_view)
            holder.reservationAttendanceTextView = view.findViewById(R.id.cronos__reservation_attendance_text_view)
            holder.eventNameFromHourTextView = view.findViewById(R.id.cronos__event_name_from_hour_text_view)
            holder.fromHourTextView = view.findViewById(R.id.cronos__from_hour_text_view)
            holder.toHourTextView = view.findViewById(R.id.cronos__to_hour_text_view)
            holder.roomNameTextView = view.findViewById(R.id.cronos__room_name_text_view)
            holder.cartItemConfirmationStatusTextView = view.findViewById(R.id.cronos__cart_item_confirmation_status_text_view)
            holder.finalAmountTextView = view.findViewById(R.id.cronos__final_amount_text_view)

            // Storing the holder in the tag lets later calls with this recycled view skip every
            // findViewById.
            view.tag = holder

        } else {
            // Every view reaching this branch was created by the branch above, so the tag is
            // always a ReservationEventHolder.
            holder = view.tag as ReservationEventHolder
        }

        val item = filteredData[position]

        // The patterns follow the default locale, so for a date of 5 March in an English locale
        // the three labels read "Monday", "05" and "Mar", while the spoken form uses the full
        // month "March".
        val simpleDateFormatWeekDay = SimpleDateFormat("EEEE")
        val simpleDateFormatDay = SimpleDateFormat("dd")
        val simpleDateFormatMonthAbbreviation = SimpleDateFormat("MMM")
        val simpleDateFormatMonth = SimpleDateFormat("MMMM")
        // This stays empty if the date cannot be parsed, so the spoken text then starts directly
        // with the facility part.
        var accessibilityDescriptionDate = ""

        try {
            // A null session date is passed as an empty string, which reaches the ParseException
            // branch; the date labels are then not written and keep whatever a recycled row showed
            // before.
            val date = Utils.getDateFromSerializedString(item.event_session_date ?: "")
            holder.weekDayTextView!!.text = simpleDateFormatWeekDay.format(date)
            holder.dayTextView!!.text = simpleDateFormatDay.format(date)
            holder.monthTextView!!.text = simpleDateFormatMonthAbbreviation.format(date)

            //Accessibility
            accessibilityDescriptionDate = " ${simpleDateFormatWeekDay.format(date)} ${simpleDateFormatDay.format(date)} ${simpleDateFormatMonth.format(date)}"

            val df = DateFormat.getDateInstance(DateFormat.SHORT)
            val datetime = df.format(date)
            println(datetime)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        //Accessibility
        var accessibilityContentDescription = accessibilityDescriptionDate

        // Long facility names are cut with an ellipsis at the end instead of wrapping.
        holder.facilityNameTextView!!.ellipsize = TextUtils.TruncateAt.END
        holder.facilityNameTextView?.text = item.facility_name

        //Accessibility
        accessibilityContentDescription += ", ${item.facility_name}"

        // The person's name is shown and spoken only when the item has a session token; otherwise
        // the name view is hidden so it takes no space.
        if(item.session_token != null){
            holder.personFullNameTextView!!.text = String.format("%1\$s %2\$s", item.person_firstname, item.person_lastname )
            holder.personFullNameTextView!!.visibility = View.VISIBLE

            //Accessibility
            val accessibilityDescriptionPersonFullName = String.format("%1\$s %2\$s", item.person_firstname, item.person_lastname )
            accessibilityContentDescription += ", $accessibilityDescriptionPersonFullName"
        } else {
            holder.personFullNameTextView!!.visibility = View.GONE
        }

        holder.eventNameFromHourTextView?.text = item.event_name

        //Accessibility
        accessibilityContentDescription += ", ${item.event_name}"

        // The label is cleared first so a recycled row does not keep a previous item's attendance
        // text when none of the three attendance values match.
        holder.reservationAttendanceTextView?.text = ""
        when {
            item.event_reservation_attendance == RESERVATION_ATTENDANCE_ATTENDANCE -> {
                holder.reservationAttendanceTextView?.visibility = View.VISIBLE
                holder.reservationAttendanceTextView?.text = context.resources.getString(R.string.cronos__reservation_attendance)
                holder.reservationAttendanceTextView?.setTextColor(ContextCompat.getColor(context, R.color.cronos__success))

                //Accessibility
                accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__reservation_attendance)}"
            }
            // Excused and unexcused absence show the same visible word and differ only by colour
            // (warning or danger), so the spoken text appends the kind of absence to tell them
            // apart.
            item.event_reservation_attendance == RESERVATION_ATTENDANCE_EXCUSED_ABSENCE -> {
                holder.reservationAttendanceTextView?.visibility = View.VISIBLE
                holder.reservationAttendanceTextView?.text = context.resources.getString(R.string.cronos__reservation_absence)
                holder.reservationAttendanceTextView?.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))

                //Accessibility
                accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__reservation_absence)} ${context.resources.getString(R.string.cronos__reservation_excused_absence)}"
            }
            item.event_reservation_attendance == RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE -> {
                holder.reservationAttendanceTextView?.visibility = View.VISIBLE
                holder.reservationAttendanceTextView?.text = context.resources.getString(R.string.cronos__reservation_absence)
                holder.reservationAttendanceTextView?.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))

                //Accessibility
                accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__reservation_absence)} ${context.resources.getString(R.string.cronos__reservation_unexcused_absence)}"
            }
        }

        holder.fromHourTextView?.text = item.event_session_from_hour

        //Accessibility
        accessibilityContentDescription += ", ${item.event_session_from_hour}"

        holder.toHourTextView?.text = item.event_session_to_hour

        //Accessibility
        accessibilityContentDescription += ", ${item.event_session_to_hour}"

        // The room name is shown only when the enclosure has several rooms; this flag must be
        // non-null for every item.
        if(!item.event_enclosure_multiple_rooms!!)
            holder.roomNameTextView?.visibility = View.GONE
        else {
            holder.roomNameTextView?.visibility = View.VISIBLE
            holder.roomNameTextView?.text = item.event_room_name

            //Accessibility
            accessibilityContentDescription += ", ${item.event_room_name}"
        }

        // Hidden by default because a recycled row may still show a label, and the success status
        // adds none.
        holder.cartItemConfirmationStatusTextView!!.visibility = View.GONE
        // A cancelled item shows the cancelled label whatever its confirmation status; only items
        // with cancelled equal to false look at the status.
        if(item.cancelled == false){
            when (item.confirmation_status) {
                CART_ITEM_CONFIRMATION_STATUS_PENDING -> { // 1: Pending
                    holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                    holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                    holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))

                    //Accessibility
                    accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)}"
                }
                CART_ITEM_CONFIRMATION_STATUS_SUCCESS -> { // 2: Confirmed, no label shown
                }
                CART_ITEM_CONFIRMATION_STATUS_ERROR -> { // 3: Error
                    holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                    holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                    holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))

                    //Accessibility
                    accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)}"
                }
            }
        } else {
            holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
            holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_cancelled)
            holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))

            //Accessibility
            accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__cart_item_cancelled)}"
        }

        // The amount is inserted into a currency format string resource, and the same formatted
        // text is appended to the spoken description.
        holder.finalAmountTextView!!.text = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, item.final_amount)

        //Accessibility
        accessibilityContentDescription += ", ${context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, item.final_amount)}"

        // The combined description is set on the row container, so accessibility services read,
        // for example, " Monday 05 March, <facility>, <event>, <from>, <to>, <amount>" as one
        // item.
        holder.reservationEventRelativeLayout!!.contentDescription = accessibilityContentDescription

        return view!!
    }

    /**
     * The list view calls this for its search support; the same TextFilter instance is reused for
     * every query.
     */
    override fun getFilter(): Filter{
        return mFilter
    }

    /**
     * Starts as the very list given to the constructor and is replaced by filter results or by
     * resetFilter.
     */
    private var filteredData: List<CartItem> = data
    private var mFilter : Filter = TextFilter()

    /**
     * Points the adapter back at the full list and redraws every row; this is how the rows come
     * back after a search, since filtering with an empty string yields no rows.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun resetFilter(){
        filteredData = data
        this.notifyDataSetChanged()
    }

    /**
     * Inner so that it can read data, context and filteredData of the adapter.
     */
    private inner class TextFilter : Filter(){

        /**
         * Filter calls this on a worker thread; it reads only the full list and string resources
         * and leaves the adapter state alone.
         */
        @SuppressLint("DefaultLocale", "NotifyDataSetChanged", "SimpleDateFormat")
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()

            val list = ArrayList<CartItem>()

            // An empty query matches nothing, so the result list stays empty.
            if(constraint.toString().isNotEmpty()) {
                // The query and every compared field are lowercased so matching ignores case, for
                // example "POOL" finds "pool".
                val filterStringLowerCase = constraint.toString().lowercase(Locale.ROOT)
                val simpleDateFormatWeekDay = SimpleDateFormat("EEEE")
                val simpleDateFormatDay = SimpleDateFormat("dd")
                val simpleDateFormatMonthAbbreviation = SimpleDateFormat("MMM")
                // Always searches the complete list, so each new query starts over instead of
                // narrowing the previous result.
                for (d in data) {
                    // Holds the date text in the same form getView shows, such as "monday 05 mar"
                    // once lowercased, so a query like "05 mar" matches.
                    var searchValue = ""
                    try {
                        val date = Utils.getDateFromSerializedString(d.event_session_date ?: "")
                        searchValue += simpleDateFormatWeekDay.format(date)
                        searchValue += " " + simpleDateFormatDay.format(date)
                        searchValue += " " + simpleDateFormatMonthAbbreviation.format(date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }

                    // The hours are joined with a dash, so a query such as "10:00-11" matches a
                    // session from 10:00 to 11:00.
                    val fromHourToHour = "${d.event_session_from_hour}-${d.event_session_to_hour}"


                    // Built the same way as the spoken attendance text in getView, so an unexcused
                    // absence matches both the absence word and the unexcused word.
                    var reservationAttendance = ""
                    when {
                        d.event_reservation_attendance == RESERVATION_ATTENDANCE_ATTENDANCE -> {
                            reservationAttendance = context.resources.getString(R.string.cronos__reservation_attendance)
                        }
                        d.event_reservation_attendance == RESERVATION_ATTENDANCE_EXCUSED_ABSENCE -> {
                            reservationAttendance = "${context.resources.getString(R.string.cronos__reservation_absence)} ${context.resources.getString(R.string.cronos__reservation_excused_absence)}"
                        }
                        d.event_reservation_attendance == RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE -> {
                            reservationAttendance = "${context.resources.getString(R.string.cronos__reservation_absence)} ${context.resources.getString(R.string.cronos__reservation_unexcused_absence)}"
                        }
                    }

                    // Confirmed items leave this empty, so a status search never matches them;
                    // cancelled items match the cancelled label.
                    var confirmationStatus = ""
                    if(d.cancelled == false){
                        when (d.confirmation_status) {
                            CART_ITEM_CONFIRMATION_STATUS_PENDING -> { // 1: Pending
                                confirmationStatus = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                            }
                            CART_ITEM_CONFIRMATION_STATUS_SUCCESS -> { // 2: Confirmed, not searchable
                            }
                            CART_ITEM_CONFIRMATION_STATUS_ERROR -> { // 3: Error
                                confirmationStatus = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                            }
                        }
                    } else {
                        confirmationStatus = context.resources.getString(R.string.cronos__cart_item_cancelled)
                    }

                    // The amount is formatted exactly as on screen, so searching by the currency
                    // symbol or a number like "12" matches.
                    var finalAmount = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, d.final_amount)

                    searchValue = searchValue.lowercase(Locale.ROOT)
                    // An item is kept if the query appears in any one of these texts; null name,
                    // event or room fields count as no match.
                    if(searchValue.contains(filterStringLowerCase) ||
                        d.facility_name?.lowercase(Locale.ROOT)?.contains(filterStringLowerCase) == true ||
                        d.person_firstname?.lowercase(Locale.ROOT)?.contains(filterStringLowerCase) == true ||
                        d.person_lastname?.lowercase(Locale.ROOT)?.contains(filterStringLowerCase) == true ||
                        d.event_name?.lowercase(Locale.ROOT)?.contains(filterStringLowerCase) == true ||
                        reservationAttendance.lowercase().contains(filterStringLowerCase) ||
                        fromHourToHour.lowercase().contains(filterStringLowerCase) ||
                        d.event_room_name?.lowercase(Locale.ROOT)?.contains(filterStringLowerCase) == true ||
                        confirmationStatus.lowercase().contains(filterStringLowerCase) ||
                        finalAmount.lowercase().contains(filterStringLowerCase)
                    ){
                        list.add(d)
                    }
                }
            }

            // The values and count are read by publishResults on the main thread.
            results.values = list
            results.count = list.size
            return results
        }

        @Suppress("UNCHECKED_CAST")
        @SuppressLint("NotifyDataSetChanged")
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // The values are always the ArrayList built by performFiltering, so the unchecked cast
            // holds; replacing the list and then notifying makes getCount and getView use the
            // matches.
            filteredData = filterResults.values as List<CartItem>
            notifyDataSetChanged()
        }
    }

    /**
     * Caches the child views of one inflated row; getView fills it once per inflation and reads it
     * back from the view tag on reuse.
     */
    class ReservationEventHolder {
        var reservationEventRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var facilityNameTextView: TextView? = null
        var personFullNameTextView: TextView? = null
        var reservationAttendanceTextView: TextView? = null
        var eventNameFromHourTextView: TextView? = null
        var fromHourTextView: TextView? = null
        var toHourTextView: TextView? = null
        var roomNameTextView: TextView? = null
        var cartItemConfirmationStatusTextView: TextView? = null
        var finalAmountTextView: TextView? = null
    }
}
