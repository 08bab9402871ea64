/*
 * Shows bonus-ticket cart items as list rows and lets a free-text search narrow the list. The
 * adapter keeps the full list it was given and a second list, filteredData, that every position
 * lookup reads. TextFilter builds a new filteredData off the UI thread, and publishResults swaps
 * it in; resetFilter puts the full list back. getView recycles rows through a holder of cached
 * views, clears them with reset, then fills them from the item while building a spoken description
 * from the same values. The filter rebuilds similar text labels so a search can match what the row
 * shows.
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
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_SUCCESS
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.service.Utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat

/**
 * The full list is also passed to ArrayAdapter, but getItem and getCount are overridden, so only
 * filteredData decides what the list displays.
 */
class BonusTicketAdapter (context: Context, private val data: List<CartItem>) : ArrayAdapter<CartItem>(context, R.layout.cronos__row_bonus_ticket, data), ListAdapter, Filterable {
    private val layoutResourceId = R.layout.cronos__row_bonus_ticket
    private val mFilter: TextFilter = TextFilter()
    /**
     * Starts as the same list as data, so every item is shown before any filtering. publishResults
     * and resetFilter replace it with another list rather than editing it.
     */
    private var filteredData: List<CartItem> = data

    /**
     * Positions index filteredData, not data, so position 0 after a search is the first matching
     * item.
     */
    override fun getItem(position: Int): CartItem {
        return filteredData[position]
    }

    override fun getCount(): Int {
        return filteredData.size
    }

    /**
     * Binds one row. It reuses or inflates a view, clears it, then sets date, facility, optional
     * person, ticket type, number, balances, status and amount, appending each to an accessibility
     * label in that order.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) : View {
        val holder: BonusTicketHolder?
        var row: View? = convertView

        // A null convertView means no recycled row is available. A new one is then inflated, and
        // its child views are looked up once and cached in the holder tag.
        if (row == null) {
            var layoutInflater: LayoutInflater
            // An Activity context supplies its own inflater. Any other context makes the cast
            // fail, and the code falls back to LayoutInflater.from.
            try {
                layoutInflater = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                layoutInflater = LayoutInflater.from(context)
            }
            row = layoutInflater.inflate(layoutResourceId, parent, false)

            holder = BonusTicketHolder()
            holder.bonusTicketRelativeLayout = row.findViewById<View>(R.id.cronos__bonus_ticket_relative_layout) as RelativeLayout?
            holder.weekDayTextView = row.findViewById<View>(R.id.cronos__week_day_text_view) as TextView?
            holder.dayTextView = row.findViewById<View>(R.id.cronos__day_text_view) as TextView?
            holder.monthTextView = row.findViewById<View>(R.id.cronos__month_text_view) as TextView?
            holder.facilityNameTextView = row.findViewById<View>(R.id.cronos__facility_name_text_view) as TextView?
            holder.personFullNameTextView = row.findViewById<View>(R.id.cronos__person_full_name_text_view) as TextView?
            holder.bonusTicketTypeNameTextView = row.findViewById<View>(R.id.cronos__bonus_ticket_type_name_text_view) as TextView?
            holder.bonusTicketNumberTextView = row.findViewById<View>(R.id.cronos__bonus_ticket_number_text_view) as TextView?
            holder.bonusTicketBalanceTextView = row.findViewById<View>(R.id.cronos__bonus_ticket_balance_text_view) as TextView?
            holder.bonusTicketStartBalanceTextView = row.findViewById<View>(R.id.cronos__bonus_ticket_start_balance_text_view) as TextView?
            holder.cartItemConfirmationStatusTextView = row.findViewById<View>(R.id.cronos__cart_item_confirmation_status_text_view) as TextView?
            holder.finalAmountTextView = row.findViewById<View>(R.id.cronos__final_amount_text_view) as TextView?

            row.tag = holder
        } else {
            // Only rows inflated here are recycled into this adapter, so the tag is always a
            // BonusTicketHolder.
            holder = row.tag as BonusTicketHolder
        }
        // Recycled rows still carry the previous item's text and balance colour, so they are
        // cleared before binding. reset dereferences every text view with !!, so the layout must
        // contain each of them.
        reset(holder)
        val item = filteredData[position]

        // These formatters use the device's default locale, so weekday and month names follow the
        // system language. The full-month pattern appears only in the spoken label.
        val sdfWeekDay = SimpleDateFormat("EEEE")
        val sdfDay = SimpleDateFormat("dd")
        val sdfMonth = SimpleDateFormat("MMM")
        val sdfFullMonth = SimpleDateFormat("MMMM")

        // Grows by ", value" segments. With a parsed date it starts with a space, as in "
        // <weekday> <day> <full month>, <facility>, <type>, ...". Without one it starts directly
        // at the comma before the facility.
        var itemAccessibilityLabel: String = ""

        // If the start date cannot be parsed, the ParseException is caught, the three date views
        // stay empty from reset, and the label gets no date part. The rest of the row is still
        // bound.
        try {
            val startDate = Utils.getDateFromSerializedString(item.bonus_ticket_start_date ?: "")

            holder.weekDayTextView!!.text = sdfWeekDay.format(startDate)
            holder.dayTextView!!.text = sdfDay.format(startDate)
            holder.monthTextView!!.text = sdfMonth.format(startDate)

            itemAccessibilityLabel = " ${sdfWeekDay.format(startDate)} ${sdfDay.format(startDate)} ${sdfFullMonth.format(startDate)}"

            val dateString = DateFormat.getDateInstance(DateFormat.SHORT).format(startDate)
            println(dateString)
        } catch (ex: ParseException) {
            ex.printStackTrace()
        }

        holder.facilityNameTextView?.ellipsize = TextUtils.TruncateAt.END
        holder.facilityNameTextView?.text = item.facility_name

        itemAccessibilityLabel += ", ${item.facility_name}"

        // The person line is shown only when the item has a session token. Visibility is set in
        // both branches because reset does not touch this view, and a recycled row may still have
        // it visible.
        if (item.session_token != null) {
            holder.personFullNameTextView?.ellipsize = TextUtils.TruncateAt.END
            holder.personFullNameTextView?.text = String.format("%1\$s %2\$s", item.person_firstname, item.person_lastname)
            val itemPersonFullName = String.format("%1\$s %2\$s", item.person_firstname, item.person_lastname)

            itemAccessibilityLabel += ", $itemPersonFullName"

            holder.personFullNameTextView?.visibility = View.VISIBLE
        } else {
            holder.personFullNameTextView?.visibility = View.GONE
        }

        holder.bonusTicketTypeNameTextView?.ellipsize = TextUtils.TruncateAt.END
        holder.bonusTicketTypeNameTextView?.text = item.bonus_ticket_type_name

        itemAccessibilityLabel += ", ${item.bonus_ticket_type_name}"

        holder.bonusTicketNumberTextView?.text = item.bonus_ticket_number

        itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__cart_item_bonus_ticket_number)} ${item.bonus_ticket_number}"

        holder.bonusTicketBalanceTextView?.text = item.bonus_ticket_balance.toString()

        itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__bonus_ticket_balance)} ${item.bonus_ticket_balance}"



        // Only a balance of exactly 0 is drawn in the danger colour. reset restores black first,
        // so a recycled red view does not stay red for a non-zero balance.
        if (item.bonus_ticket_balance != null && item.bonus_ticket_balance!! == 0) {
            holder.bonusTicketBalanceTextView?.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
        }

        holder.bonusTicketStartBalanceTextView?.text = item.bonus_ticket_start_balance.toString()

        itemAccessibilityLabel += ", ${item.bonus_ticket_start_balance}"

        // The status view is hidden first, and only the pending, error and cancelled cases show
        // it. A successful confirmation or any other status leaves no status text.
        holder.cartItemConfirmationStatusTextView?.visibility = View.GONE
        // Only an explicit false takes this branch; any other value of cancelled falls to the
        // cancelled label below.
        if (item.cancelled == false) {
            // Pending uses the warning colour, while error and cancelled use the danger colour.
            // Each visible case sets its own colour because reset leaves this view's colour
            // unchanged.
            if (item.confirmation_status != null && item.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_PENDING) {
                holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)}"
                holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))
            } else if (item.confirmation_status != null && item.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_SUCCESS) {
                // "Validado", todo normal, no decimos nada
            } else if (item.confirmation_status != null && item.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_ERROR) {
                holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
                holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)}"
                holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
            }
        } else {
            holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
            holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_cancelled)
            itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__cart_item_cancelled)}"
            holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
        }

        // The amount is passed as the format argument of a currency string resource. The same
        // formatted text is reused in the label, so screen readers hear what is displayed.
        holder.finalAmountTextView?.text = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, item.final_amount)

        itemAccessibilityLabel += ", ${context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, item.final_amount)}"

        // The whole label is set on the row's container rather than on each text view, so the row
        // is read as one description.
        holder.bonusTicketRelativeLayout?.contentDescription = itemAccessibilityLabel

        return row!!
    }

    /**
     * Returns the single TextFilter created with the adapter, so every search runs through the
     * same filter object.
     */
    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Points filteredData back at the full list and redraws. This is how every item is shown
     * again, since an empty search yields no items.
     */
    fun resetFilter() {
        filteredData = data

        notifyDataSetChanged()
    }

    /**
     * Empties the cached text views and restores the balance colour to black. It leaves the person
     * name view, the status colour and all visibility alone; getView sets those on every bind.
     */
    fun reset(holder: BonusTicketHolder) {
        holder.weekDayTextView!!.text = ""
        holder.dayTextView!!.text = ""
        holder.monthTextView!!.text = ""
        holder.facilityNameTextView!!.text = ""
        holder.bonusTicketTypeNameTextView!!.text = ""
        holder.bonusTicketNumberTextView!!.text = ""
        holder.bonusTicketBalanceTextView!!.text = ""
        holder.bonusTicketBalanceTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__black))
        holder.bonusTicketStartBalanceTextView!!.text = ""
        holder.cartItemConfirmationStatusTextView!!.text = ""
        holder.finalAmountTextView!!.text = ""
    }

    /**
     * Holds the cached child views of one inflated row and is stored in the row's tag, so
     * findViewById runs only when a row is inflated. Fields are nullable because the lookups use
     * as ...?, yet getView and reset treat most of them as present.
     */
    class BonusTicketHolder {
        var bonusTicketRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var facilityNameTextView: TextView? = null
        var personFullNameTextView: TextView? = null
        var bonusTicketTypeNameTextView: TextView? = null
        var bonusTicketNumberTextView: TextView? = null
        var bonusTicketBalanceTextView: TextView? = null
        var bonusTicketStartBalanceTextView: TextView? = null
        var cartItemConfirmationStatusTextView: TextView? = null
        var finalAmountTextView: TextView? = null
    }

    /**
     * An inner class, so it can read the adapter's data and context and assign its filteredData.
     */
    private inner class TextFilter : Filter() {
        /**
         * Android's Filter runs this on a worker thread. It scans data, never filteredData, so
         * each search starts from the full list rather than narrowing the previous result.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val tempResultsValues = ArrayList<CartItem>()

            // An empty constraint skips the scan and returns an empty list, which hides every row
            // until resetFilter is called.
            if (constraint.toString().isNotEmpty()) {
                // Kotlin's lowercase() uses the invariant locale. Both the search text and each
                // label are lowercased, so matching ignores case.
                val filterString = constraint.toString().lowercase()
                data?.forEach {
                    val sdfWeekDay = SimpleDateFormat("EEEE")
                    val sdfDay = SimpleDateFormat("dd")
                    val sdfMonth = SimpleDateFormat("MMM")

                    var dateLabel: String = ""

                    // Uses the short month name, unlike the spoken label. A date that fails to
                    // parse leaves dateLabel empty, so with a non-empty search the date can never
                    // match.
                    try {
                        val startDate = Utils.getDateFromSerializedString(it.bonus_ticket_start_date ?: "")

                        dateLabel = "${sdfWeekDay.format(startDate)} ${sdfDay.format(startDate)} ${sdfMonth.format(startDate)}"
                    } catch (ex: ParseException) {
                        ex.printStackTrace()
                    }

                    val ticketNumberLabel = "${context.resources.getString(R.string.cronos__cart_item_bonus_ticket_number)} ${it.bonus_ticket_number}"
                    // Balance and start balance are joined with a slash. For a balance of 3 out of
                    // 10, a search for "3/10" matches this label.
                    val balanceLabel = "${context.resources.getString(R.string.cronos__bonus_ticket_balance)} ${it.bonus_ticket_balance}/${it.bonus_ticket_start_balance}"
                    var statusLabel: String = ""
                    // Follows the same status rules as getView, so a successful confirmation adds
                    // no status text and cannot be found by status.
                    if (it.cancelled == false) {
                        if (it.confirmation_status != null && it.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_PENDING) {
                            statusLabel = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
                        } else if (it.confirmation_status != null && it.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_SUCCESS) {
                            // "Validado", todo normal, no decimos nada
                        } else if (it.confirmation_status != null && it.confirmation_status!! == CART_ITEM_CONFIRMATION_STATUS_ERROR) {
                            statusLabel = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                        }
                    } else {
                        statusLabel = context.resources.getString(R.string.cronos__cart_item_cancelled)
                    }
                    val amountLabel = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, it.final_amount)


                    // Fields are checked in order and the chain stops at the first substring
                    // match. Facility, person names and type name use safe calls, so a null field
                    // simply fails its test.
                    var filterResult: Boolean = false
                    if (dateLabel.lowercase().contains(filterString)) {
                        //Add if the date contains the substring
                        filterResult = true
                    } else if (it.facility_name?.lowercase()?.contains(filterString) == true) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (it.person_firstname?.lowercase()?.contains(filterString) == true) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (it.person_lastname?.lowercase()?.contains(filterString) == true) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (it.bonus_ticket_type_name?.lowercase()?.contains(filterString) == true) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (ticketNumberLabel.lowercase().contains(filterString)) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (balanceLabel.lowercase().contains(filterString)) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (statusLabel.lowercase().contains(filterString)) {
                        //Add if item contains in substring
                        filterResult = true
                    } else if (amountLabel.lowercase().contains(filterString)) {
                        //Add if item contains in substring
                        filterResult = true
                    }

                    if (filterResult) {
                        tempResultsValues.add(it)
                    }
                }
            }

            results.values = tempResultsValues
            results.count = tempResultsValues.size

            return results
        }

        /**
         * Android's Filter calls this on the UI thread. It replaces filteredData with the matches
         * and redraws the list.
         */
        override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // The cast holds because performFiltering always stores an ArrayList of CartItem in
            // values.
            filteredData = results.values as List<CartItem>

            notifyDataSetChanged()
        }
    }
}
