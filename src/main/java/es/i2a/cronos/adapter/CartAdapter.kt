/*
 * Shows carts as list rows with their date, facility, code, item count, status and total, and
 * narrows that list by a text search. The adapter keeps two lists: data, the full list given at
 * construction, and filteredData, the list on screen. getCount, getItem and getView all read
 * filteredData. TextFilter builds, for each cart in data, the same status and total texts that
 * getView displays and matches the lowercased search against them. publishResults then swaps in
 * the matches and refreshes the list, while resetFilter points filteredData back at data.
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
import es.i2a.cronos.model.CART_STATUS_CANCELLED
import es.i2a.cronos.model.CART_STATUS_CONFIRMED
import es.i2a.cronos.model.CART_STATUS_EXPIRED
import es.i2a.cronos.model.CART_STATUS_PENDING
import es.i2a.cronos.model.CART_STATUS_RESERVED
import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.Utils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CartAdapter : ArrayAdapter<Cart>, ListAdapter, Filterable {

    /**
     * Row layout inflated by getView; it is the same id handed to the ArrayAdapter constructor.
     */
    private val layoutResourceId: Int
    /**
     * Full list. The filter always scans this and never filteredData, so a wider search after a
     * narrower one brings carts back.
     */
    private val data: List<Cart>
    /**
     * Starts as the very same list object as data and is only ever replaced as a whole, by
     * publishResults or resetFilter, never changed in place.
     */
    private var filteredData: List<Cart>
    /**
     * Single filter instance, so getFilter hands out the same object on every call.
     */
    private val mFilter = TextFilter()

    constructor(context: Context, data: List<Cart>) : super(context, R.layout.cronos__row_cart, data) {
        this.layoutResourceId = R.layout.cronos__row_cart
        this.data = data
        this.filteredData = this.data
    }

    /**
     * Indexes filteredData, so after a search position 0 is the first matching cart, not the first
     * cart in data.
     */
    override fun getItem(position: Int): Cart {
        return this.filteredData[position]
    }

    /**
     * Reporting the filtered size keeps the list view from asking getItem or getView for positions
     * beyond filteredData.
     */
    override fun getCount(): Int {
        return filteredData.size
    }

    /**
     * Every field is rewritten on each call because a recycled row still holds the previous cart's
     * values. The accessibility text is built in the same order as the visible fields, as "
     * <weekday> <dd> <full month>, <facility>, <code>, <items>, <status>, <total>".
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView
        var facilityHolder: CartHolder

        // A new row inflates the layout and caches its child views in a CartHolder stored as the
        // tag, so later reuses skip findViewById.
        if (convertView == null) {
            var inflater: LayoutInflater
            // When the context is not an Activity, the cast throws ClassCastException and the
            // generic LayoutInflater.from is used instead.
            try {
                inflater = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                inflater = LayoutInflater.from(context)
            }

            // attachToRoot is false: parent only supplies layout params, and the list view
            // attaches the row itself.
            convertView = inflater!!.inflate(layoutResourceId, parent, false)
            facilityHolder = CartHolder()
            facilityHolder.cartRelativeLayout = convertView.findViewById(R.id.cronos__cart_relative_layout)
            facilityHolder.weekDayTextView = convertView.findViewById(R.id.cronos__week_day_text_view)
            facilityHolder.dayTextView = convertView.findViewById(R.id.cronos__day_text_view)
            facilityHolder.monthTextView = convertView.findViewById(R.id.cronos__month_text_view)
            facilityHolder.facilityNameTextView = convertView.findViewById(R.id.cronos__facility_name_text_view)
            facilityHolder.cartCodeTextView = convertView.findViewById(R.id.cronos__cart_code_text_view)
            facilityHolder.cartItemsTextView = convertView.findViewById(R.id.cronos__cart_items_text_view)
            facilityHolder.cartStatusTextView = convertView.findViewById(R.id.cronos__cart_status_text_view)
            facilityHolder.totalTextView = convertView.findViewById(R.id.cronos__total_text_view)
            convertView.setTag(facilityHolder)
        } else {
            // Reused rows come from this adapter, so their tag is the CartHolder set in the branch
            // above.
            facilityHolder = convertView.tag as CartHolder
        }

        val cart = filteredData[position]

        var contentDescription: String = ""
        // These formats use the device's default locale, so day and month names follow the user's
        // language. The full month name only goes into the spoken text, while the row shows the
        // short form.
        val dateFormatWeekDay = SimpleDateFormat("EEEE")
        val dateFormatDay = SimpleDateFormat("dd")
        val dateFormatMonth = SimpleDateFormat("MMM")
        val dateFormatLongMonth = SimpleDateFormat("MMMM")

        // If parsing throws ParseException, the three date views keep their current text and the
        // description gets no date part, so it starts with ", ".
        try {
            val date = Utils.getDateFromSerializedString(cart.date ?: "")

            facilityHolder.weekDayTextView!!.text = dateFormatWeekDay.format(date)
            facilityHolder.dayTextView!!.text = dateFormatDay.format(date)
            facilityHolder.monthTextView!!.text = dateFormatMonth.format(date)

            contentDescription = " " + dateFormatWeekDay.format(date) + " " + dateFormatDay.format(date) + " " + dateFormatLongMonth.format(date)

            val stringDate = DateFormat.getDateInstance(DateFormat.SHORT).format(date)
            println(stringDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Long facility names are cut at the end with an ellipsis within the layout's line limit.
        facilityHolder.facilityNameTextView!!.setEllipsize(TextUtils.TruncateAt.END)
        facilityHolder.facilityNameTextView?.text = cart.facility_name
        contentDescription += ", " + cart.facility_name

        facilityHolder.cartCodeTextView?.text = cart.cart_code
        contentDescription += ", " + cart.cart_code

        // The item count is formatted into a resource string, and cart.items?.size is null when
        // items is null.
        facilityHolder.cartItemsTextView!!.text = context.resources.getString(R.string.cronos__cart_list_items, cart.items?.size)
        contentDescription += ", " + context.resources.getString(R.string.cronos__cart_list_items, cart.items?.size)

        // Hidden first, so a cart whose status matches none of the five constants shows no label,
        // even on a row reused from a cart that had one.
        facilityHolder.cartStatusTextView!!.visibility = View.GONE
        val status = cart.status

        // Each branch makes the label visible and sets its text and colour, then appends the same
        // text to the description. Warning colour marks pending or incomplete carts, danger marks
        // cancelled, expired or refunded ones, and blue and success mark completed reservations
        // and confirmations.
        if (status == CART_STATUS_PENDING) {
            facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
            facilityHolder.cartStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_status_pending)
            contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_pending)
            facilityHolder.cartStatusTextView!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.cronos__warning
                )
            )
        } else if (status == CART_STATUS_RESERVED) {
            // Comparing a nullable with false means only an explicit false counts as not
            // cancelled; null or true falls to the refunded branch.
            if (cart.cancelled == false) {
                facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
                // Only an explicit true counts as completed; null shows the not-completed text.
                if (cart.confirmation_completed == true) {
                    facilityHolder.cartStatusTextView!!.text =
                        context.resources.getString(R.string.cronos__cart_status_reserved)
                    contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_reserved)
                    facilityHolder.cartStatusTextView!!.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.cronos__blue_button
                        )
                    )
                } else {
                    facilityHolder.cartStatusTextView!!.text =
                        context.resources.getString(R.string.cronos__cart_status_reserved_process_not_completed)
                    contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_reserved_process_not_completed)
                    facilityHolder.cartStatusTextView!!.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.cronos__warning
                        )
                    )
                }
            } else {
                //Cart refunded
                facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
                facilityHolder.cartStatusTextView!!.text =
                    context.resources.getString(R.string.cronos__cart_status_refunded)
                contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_refunded)
                facilityHolder.cartStatusTextView!!.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.cronos__danger
                    )
                )
            }
        } else if (status == CART_STATUS_CONFIRMED) {
            // Same rules as the reserved branch: cancelled must be exactly false and
            // confirmation_completed exactly true.
            if (cart.cancelled == false) {
                facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
                if (cart.confirmation_completed == true) {
                    facilityHolder.cartStatusTextView!!.text =
                        context.resources.getString(R.string.cronos__cart_status_confirmed)
                    contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_confirmed)
                    facilityHolder.cartStatusTextView!!.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.cronos__success
                        )
                    )
                } else {
                    facilityHolder.cartStatusTextView!!.text =
                        context.resources.getString(R.string.cronos__cart_status_confirmed_process_not_completed)
                    contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_confirmed_process_not_completed)
                    facilityHolder.cartStatusTextView!!.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.cronos__warning
                        )
                    )
                }
            } else {
                //Cart refunded
                facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
                facilityHolder.cartStatusTextView!!.text =
                    context.resources.getString(R.string.cronos__cart_status_refunded)
                contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_refunded)
                facilityHolder.cartStatusTextView!!.setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.cronos__danger
                    )
                )
            }
        } else if (status == CART_STATUS_CANCELLED) {
            // The cancelled status shows the cancelled label whatever the cancelled flag holds.
            facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
            facilityHolder.cartStatusTextView!!.text =
                context.resources.getString(R.string.cronos__cart_status_canceled)
            contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_canceled)
            facilityHolder.cartStatusTextView!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.cronos__danger
                )
            )
        } else if (status == CART_STATUS_EXPIRED) {
            facilityHolder.cartStatusTextView!!.visibility = View.VISIBLE
            facilityHolder.cartStatusTextView!!.text =
                context.resources.getString(R.string.cronos__cart_status_expired)
            contentDescription += ", " + context.resources.getString(R.string.cronos__cart_status_expired)
            facilityHolder.cartStatusTextView!!.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.cronos__danger
                )
            )
        }

        // The total is passed as the argument of the currency resource string, and the same text
        // is reused for the description.
        facilityHolder.totalTextView!!.text = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cart.total)
        contentDescription += ", " + context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cart.total)

        // Set on the row container so a screen reader reads the whole row as one phrase; skipped
        // when the layout has no view with this id.
        if (facilityHolder.cartRelativeLayout != null) facilityHolder.cartRelativeLayout!!.contentDescription = contentDescription

        return convertView
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Holds the row's child views for reuse. Every field is nullable because findViewById returns
     * null when the layout lacks the id.
     */
    class CartHolder {
        var cartRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var facilityNameTextView: TextView? = null
        var cartCodeTextView: TextView? = null
        var cartItemsTextView: TextView? = null
        var cartStatusTextView: TextView? = null
        var totalTextView: TextView? = null
    }

    /**
     * An inner class, so it can read data and context and replace filteredData on the adapter.
     */
    private inner class TextFilter : Filter() {
        /**
         * Android's Filter runs this off the main thread and builds the match list fresh from data
         * each time. An empty constraint skips the loop and returns an empty list, which hides
         * every row until resetFilter is called.
         */
        protected override fun performFiltering(constraint: CharSequence): FilterResults {
            val results = FilterResults()
            val filteredArray: MutableList<Cart> = ArrayList()
            if (constraint.toString().length > 0) {
                //constraints are always converted to lower case.
                val filterString = constraint.toString().lowercase(Locale.ROOT)
                for (cart in data) {
                    var date: Date
                    var contentDescription: String = ""
                    // The searchable date is weekday, day and short month, without the leading
                    // space or the full month used in getView.
                    val dateFormatWeekDay = SimpleDateFormat("EEEE")
                    val dateFormatDay = SimpleDateFormat("dd")
                    val dateFormatMonth = SimpleDateFormat("MMM")
                    try {
                        // On a parse failure contentDescription stays empty, so the date adds no
                        // match.
                        date = Utils.getDateFromSerializedString(cart.date ?: "")
                        contentDescription =
                            dateFormatWeekDay.format(date) + " " + dateFormatDay.format(date) + " " + dateFormatMonth.format(
                                date
                            )
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                    val cartItemsDescription =
                        context.resources.getString(R.string.cronos__cart_list_items, cart.items?.size)
                    // Status texts follow getView branch by branch, with the same null rules, so
                    // users can search for the label they see. An unknown status gives "", which
                    // never contains the non-empty search text.
                    val cartStatusDescription: String
                    val status = cart.status

                    if (status == CART_STATUS_PENDING) {
                        cartStatusDescription =
                            context.resources.getString(R.string.cronos__cart_status_pending)
                    } else if (status == CART_STATUS_RESERVED) {
                        if (cart.cancelled == false) {
                            cartStatusDescription = if (cart.confirmation_completed == true) {
                                context.resources.getString(R.string.cronos__cart_status_reserved)
                            } else {
                                context.resources.getString(R.string.cronos__cart_status_reserved_process_not_completed)
                            }
                        } else {
                            cartStatusDescription =
                                context.resources.getString(R.string.cronos__cart_status_refunded)
                        }
                    } else if (status == CART_STATUS_CONFIRMED) {
                        if (cart.cancelled == false) {
                            cartStatusDescription = if (cart.confirmation_completed == true) {
                                context.resources.getString(R.string.cronos__cart_status_confirmed)
                            } else {
                                context.resources.getString(R.string.cronos__cart_status_confirmed_process_not_completed)
                            }
                        } else {
                            cartStatusDescription =
                                context.resources.getString(R.string.cronos__cart_status_refunded)
                        }
                    } else if (status == CART_STATUS_CANCELLED) {
                        cartStatusDescription =
                            context.resources.getString(R.string.cronos__cart_status_canceled)
                    } else if (status == CART_STATUS_EXPIRED) {
                        cartStatusDescription =
                            context.resources.getString(R.string.cronos__cart_status_expired)
                    } else {
                        cartStatusDescription = ""
                    }

                    // The total is formatted as on screen, so a search can hit the currency text.
                    val totalDescription =
                        context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cart.total)

                    // A cart is kept when any of its texts contains the search, e.g. "abc" keeps a
                    // cart coded "XABC1". A null name or code falls back to
                    // "".contains(filterString), which is false here because filterString is
                    // non-empty.
                    if (contentDescription.lowercase(Locale.ROOT).contains(filterString)
                        || cart.facility_name?.lowercase(Locale.ROOT)?.contains(filterString) ?: "".contains(filterString)
                        || cart.cart_code?.lowercase(Locale.ROOT)?.contains(filterString) ?: "".contains(filterString)
                        || cartItemsDescription.lowercase(Locale.ROOT).contains(filterString)
                        || cartStatusDescription.lowercase(Locale.ROOT).contains(filterString)
                        || totalDescription.lowercase(Locale.ROOT).contains(filterString)
                    ) {
                        filteredArray.add(cart)
                    }

                }
            }
            // FilterResults carries the list and its size to publishResults.
            results.values = filteredArray
            results.count = filteredArray.size
            return results
        }

        /**
         * Android's Filter calls this on the main thread, so replacing filteredData and notifying
         * here keeps getCount and getView consistent for the list view.
         */
        protected override fun publishResults(constraint: CharSequence, results: FilterResults) {
            // values always holds the MutableList<Cart> built in performFiltering.
            filteredData = results.values as List<Cart>
            notifyDataSetChanged()
        }
    }

    /**
     * Restores the full list at once on the calling thread, without going through the filter.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }
}
