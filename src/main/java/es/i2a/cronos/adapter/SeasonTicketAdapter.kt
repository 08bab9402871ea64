/*
 * Shows season ticket cart items as list rows and narrows them by a typed search text. getView
 * inflates or reuses a row, keeps its child views in a SeasonTicketHolder stored as the row's tag,
 * and fills them from the item at that position in filteredData, building a spoken content
 * description from the same values. TextFilter rebuilds the displayed strings for every item,
 * keeps the items where any of them contains the search text, then swaps filteredData and
 * refreshes the list. resetFilter restores the full list. getItem, getCount and getView all read
 * filteredData, so positions always refer to the list currently shown.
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
import java.util.Locale

/**
 * Season Ticket Adapter.
 */
class SeasonTicketAdapter(context: Context, private val data: List<CartItem>) : ArrayAdapter<CartItem>(context, R.layout.cronos__row_season_ticket, data), ListAdapter, Filterable {

	private val layoutResourceId = R.layout.cronos__row_season_ticket
	private val mFilter: TextFilter = TextFilter()
	/**
	 * Starts as the full constructor list and is only ever replaced as a whole, by publishResults
	 * or resetFilter, so data itself keeps every item for later searches.
	 */
	private var filteredData: List<CartItem> = data

	/**
	 * Indexes filteredData rather than the adapter's own backing list, so the item matches the row
	 * getView draws at that position.
	 */
	override fun getItem(position: Int): CartItem? {
		return filteredData[position]
	}

	override fun getCount(): Int {
		return filteredData.size
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var row = convertView
		val holder: SeasonTicketHolder
		var contentDescription = ""

		// A null convertView means there is no recycled row to reuse. Inflating with the parent
		// and false takes the parent's layout params without attaching the row, which the list
		// does itself.
		if (row == null) {
			var inflater: LayoutInflater
			try {
				// Uses the Activity's inflater when the context is an Activity; any other context
				// throws ClassCastException and falls back to LayoutInflater.from.
				inflater = (context as Activity).layoutInflater
			} catch (e: ClassCastException) {
				inflater = LayoutInflater.from(context)
			}

			row = inflater.inflate(layoutResourceId, parent, false)

			holder = SeasonTicketHolder()
			holder.seasonTicketRelativeLayout = row.findViewById(R.id.cronos__season_ticket_relative_layout)
			holder.weekDayTextView = row.findViewById(R.id.cronos__week_day_text_view)
			holder.dayTextView = row.findViewById(R.id.cronos__day_text_view)
			holder.monthTextView = row.findViewById(R.id.cronos__month_text_view)
			holder.facilityNameTextView = row.findViewById(R.id.cronos__facility_name_text_view)
			holder.personFullNameTextView = row.findViewById(R.id.cronos__person_full_name_text_view)
			holder.seasonTicketTypeNameTextView = row.findViewById(R.id.cronos__season_ticket_type_name_text_view)
			holder.cartItemConfirmationStatusTextView = row.findViewById(R.id.cronos__cart_item_confirmation_status_text_view)
			holder.finalAmountTextView = row.findViewById(R.id.cronos__final_amount_text_view)
			// Caching the holder on the row lets a recycled row skip every findViewById call.
			row.tag = holder
		} else {
			holder = row.tag as SeasonTicketHolder
		}

		val cartItem = filteredData[position]

		val formatDayOfWeek = SimpleDateFormat("EEEE")
		val formatDayOfMonth = SimpleDateFormat("dd")
		val formatMonthShort = SimpleDateFormat("MMM")
		val formatMonthLong = SimpleDateFormat("MMMM")

		try {
			// A null start date is passed as an empty string. If parsing throws ParseException,
			// the three date views and the date part of the description are skipped.
			val date = Utils.getDateFromSerializedString(cartItem.season_ticket_start_date ?: "")

			// Week day
			holder.weekDayTextView!!.text = formatDayOfWeek.format(date)

			// Day
			holder.dayTextView!!.text = formatDayOfMonth.format(date)

			// Month
			holder.monthTextView!!.text = formatMonthShort.format(date)

			// The description uses the full month name (MMMM), while the visible label uses the
			// short one. In an English locale a screen reader hears "March" where the row shows
			// "Mar".
			contentDescription += " " + formatDayOfWeek.format(date) +
					" " + formatDayOfMonth.format(date) +
					" " + formatMonthLong.format(date)

			val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
			val strDate = dateFormat.format(date)
			println(strDate)

		} catch (e: ParseException) {
			e.printStackTrace()
		}

		// Facility name
		holder.facilityNameTextView!!.ellipsize = TextUtils.TruncateAt.END
		holder.facilityNameTextView?.text = cartItem.facility_name
		contentDescription += ", " + cartItem.facility_name

		// Person full name
		if (cartItem.session_token != null) {
			holder.personFullNameTextView!!.text = String.format("%1\$s %2\$s", cartItem.person_firstname, cartItem.person_lastname)
			contentDescription += ", " + String.format("%1\$s %2\$s", cartItem.person_firstname, cartItem.person_lastname)

			holder.personFullNameTextView!!.visibility = View.VISIBLE
		} else {
			// Hiding the view explicitly is needed because a recycled row may still show the name
			// from an item that had a session token.
			holder.personFullNameTextView!!.visibility = View.GONE
		}

		// Season ticket type name
		holder.seasonTicketTypeNameTextView?.text = cartItem.season_ticket_type_name
		contentDescription += ", " + cartItem.season_ticket_type_name

		// Confirmation status
		holder.cartItemConfirmationStatusTextView!!.visibility = View.GONE

		// Only a non-null false counts as not cancelled. A null or true value takes the else
		// branch and shows the cancelled label in the danger color.
		if (cartItem.cancelled == false) {
			if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_PENDING) {
				// Pending

				holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
				holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
				contentDescription += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)

				holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))

			} else if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_SUCCESS) {
				// Do nothing

			} else if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_ERROR) {
				// Error

				holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
				holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
				contentDescription += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)

				holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
			}
		} else {
			// Cancelled

			holder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
			holder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_cancelled)
			contentDescription += ", " + context.resources.getString(R.string.cronos__cart_item_cancelled)

			holder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
		}

		// Final amount
		holder.finalAmountTextView!!.text = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)
		contentDescription += ", " + context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)

		// The description starts with a space when the date parsed, then joins the parts with
		// commas, e.g. " Monday 05 March, <facility>, <type>, <amount>" when no name or status is
		// shown.
		holder.seasonTicketRelativeLayout?.contentDescription = contentDescription

		return row
	}

	override fun getFilter(): Filter {
		return mFilter
	}

	/**
	 * Restores the full list directly without running the filter, then redraws.
	 */
	fun resetFilter() {
		filteredData = data
		notifyDataSetChanged()
	}


	// Filter
	private inner class TextFilter : Filter() {
		/**
		 * Each candidate string is rebuilt exactly as the row displays it: the date as "EEEE dd
		 * MMM", the status label and the currency text. A user can therefore match what they see.
		 * Both sides are lowercased with Locale.ROOT and matched as substrings, so "pend" matches
		 * any item whose status label contains "pend".
		 */
		override fun performFiltering(constraint: CharSequence): FilterResults {
			val results = FilterResults()

			val list = ArrayList<CartItem>()
			// An empty constraint yields no items
			if (constraint.toString().isNotEmpty()) {
				val filterString = constraint.toString().lowercase(Locale.ROOT)
				val filterableString: CharSequence = filterString

				for (cartItem in data) {
					val formatDayOfWeek = SimpleDateFormat("EEEE")
					val formatDayOfMonth = SimpleDateFormat("dd")
					val formatMonthShort = SimpleDateFormat("MMM")
					// Stays empty if the date fails to parse. Since the search text is never empty
					// here, an empty string cannot match, and only the other fields can select the
					// item.
					var startDate = ""
					try {
						val date = Utils.getDateFromSerializedString(cartItem.season_ticket_start_date ?: "")

						// Season ticket start date
						startDate = formatDayOfWeek.format(date) +
								" " + formatDayOfMonth.format(date) +
								" " + formatMonthShort.format(date)

					} catch (e: ParseException) {
						e.printStackTrace()
					}

					// Success leaves this empty, so success items can only match through their
					// other fields.
					var confirmationStatus = ""
					if (cartItem.cancelled == false) {
						if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_PENDING) {
							// Pending
							confirmationStatus = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)

						} else if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_SUCCESS) {
							// Do nothing

						} else if (cartItem.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_ERROR) {
							// Error
							confirmationStatus = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
						}
					} else {
						// Cancelled
						confirmationStatus = context.resources.getString(R.string.cronos__cart_item_cancelled)
					}

					val finalAmount = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)

					// Null name, facility or type fields are skipped, not treated as matches. Any
					// single field containing the text keeps the item, and items keep their
					// original order.
					if (startDate.lowercase(Locale.ROOT).contains(filterableString) ||
							(cartItem.facility_name != null && cartItem.facility_name!!.lowercase(Locale.ROOT).contains(filterableString)) ||
							(cartItem.person_firstname != null && cartItem.person_firstname!!.lowercase(Locale.ROOT).contains(filterableString)) ||
							(cartItem.person_lastname != null && cartItem.person_lastname!!.lowercase(Locale.ROOT).contains(filterableString)) ||
							(cartItem.season_ticket_type_name != null && cartItem.season_ticket_type_name!!.lowercase(Locale.ROOT).contains(filterableString)) ||
							confirmationStatus.lowercase(Locale.ROOT).contains(filterableString) ||
							finalAmount.lowercase(Locale.ROOT).contains(filterableString)) {

						list.add(cartItem)

					}
				}
			}

			// With an empty constraint the list stays empty, so the published result hides every
			// row until resetFilter is called.
			results.values = list
			results.count = list.size

			return results
		}

		@Suppress("UNCHECKED_CAST")
		override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
			// The cast is sound because performFiltering always puts an ArrayList<CartItem> into
			// values.
			filteredData = filterResults.values as List<CartItem>
			notifyDataSetChanged()
		}
	}


	/**
	 * Fields stay null until getView fills them right after inflating a row, and are never
	 * reassigned afterwards.
	 */
	class SeasonTicketHolder {
		var seasonTicketRelativeLayout: RelativeLayout? = null
		var weekDayTextView: TextView? = null
		var dayTextView: TextView? = null
		var monthTextView: TextView? = null
		var facilityNameTextView: TextView? = null
		var personFullNameTextView: TextView? = null
		var seasonTicketTypeNameTextView: TextView? = null
		var cartItemConfirmationStatusTextView: TextView? = null
		var finalAmountTextView: TextView? = null
	}

}
