/*
 * Shows a list of entry-ticket cart items, one inflated row each, and filters them by free text.
 * getView binds each row's date, facility, holder name, ticket type, number or used mark, status
 * and amount, and builds a spoken description from the same values. TextFilter searches the full
 * list and stores its matches in filteredData. getItem, getCount and getView all read
 * filteredData, so which rows are shown depends only on the last filter result or on resetFilter.
 */
package es.i2a.cronos.adapter

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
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
 * Custom adapter to display entry tickets in a list.
 * Implements the Filterable interface to allow filtering of the data.
 *
 * @constructor Creates an EntryTicketAdapter object with the given context and data.
 * @param context The context for the adapter.
 * @param data The list of cart items representing entry tickets.
 */
class EntryTicketAdapter(context: Context, private val data: List<CartItem>) : ArrayAdapter<CartItem>(context, layoutResourceId, data), ListAdapter, Filterable {

  companion object {
    /**
     * One row layout serves both the ArrayAdapter constructor and the inflation in getView.
     */
    private val layoutResourceId = R.layout.cronos__row_entry_ticket
  }

  /**
   * getFilter returns this one instance every time, so all filtering goes through the same
   * TextFilter.
   */
  private val textFilter = TextFilter()
  /**
   * Starts as the whole list. Only publishResults and resetFilter replace it, and data itself is
   * never reassigned.
   */
  private var filteredData: List<CartItem> = data

  /**
   * Gets the CartItem at the specified position in the filtered data.
   *
   * @param position The position of the item.
   * @return The CartItem at the specified position.
   */
  override fun getItem(position: Int): CartItem {
    // The position is an index into the filtered list, not into data, so it matches what getView
    // shows at that position.
    return filteredData[position]
  }

  /**
   * Gets the count of items in the filtered data.
   *
   * @return The count of items.
   */
  override fun getCount(): Int {
    return filteredData.size
  }

  /**
   * Gets the view for a specific row in the list.
   * Reuses a ViewHolder pattern to update the content of the rows dynamically.
   *
   * @param position The position of the row in the list.
   * @param convertView The view to be reused, or null if a new view needs to be created.
   * @param parent The parent view containing the list.
   * @return The view for the specified row.
   */
  override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
    // A recycled row keeps its EntryTicketHolder in its tag, so findViewById runs only when a row
    // is first inflated.
    val facilityHolder: EntryTicketHolder
    val row: View
    if (convertView == null) {
      var inflater: LayoutInflater
      try {
        // Uses the Activity's inflater when the context is an Activity. Any other context falls
        // back to LayoutInflater.from.
        inflater = (context as Activity).layoutInflater
      } catch (e: ClassCastException) {
        inflater = LayoutInflater.from(context)
      }
      // The parent is passed only so the row gets its layout params; attachToRoot is false because
      // the list attaches the row itself.
      row = inflater.inflate(layoutResourceId, parent, false)
      facilityHolder = EntryTicketAdapter.EntryTicketHolder()
      facilityHolder.entryTicketRelativeLayout = row.findViewById(R.id.cronos__entry_ticket_relative_layout)
      facilityHolder.weekDayTextView = row.findViewById(R.id.cronos__week_day_text_view)
      facilityHolder.dayTextView = row.findViewById(R.id.cronos__day_text_view)
      facilityHolder.monthTextView = row.findViewById(R.id.cronos__month_text_view)
      facilityHolder.facilityNameTextView = row.findViewById(R.id.cronos__facility_name_text_view)
      facilityHolder.personFullNameTextView = row.findViewById(R.id.cronos__person_full_name_text_view)
      facilityHolder.entryTicketTypeNameTextView = row.findViewById(R.id.cronos__entry_ticket_type_name_text_view)
      facilityHolder.entryTicketNumberTextView = row.findViewById(R.id.cronos__entry_ticket_number_text_view)
      // Saves the number view's colours at inflation, before any bind can recolour it, so a reused
      // row can go back to them later.
      facilityHolder.entryTicketNumberDefaultColors = facilityHolder.entryTicketNumberTextView?.textColors
      facilityHolder.entryTicketUsedTextView = row.findViewById(R.id.cronos__entry_ticket_used_text_view)
      facilityHolder.cartItemConfirmationStatusTextView = row.findViewById(R.id.cronos__cart_item_confirmation_status_text_view)
      facilityHolder.finalAmountTextView = row.findViewById(R.id.cronos__final_amount_text_view)
      row.tag = facilityHolder
    } else {
      row = convertView
      facilityHolder = row.tag as EntryTicketAdapter.EntryTicketHolder
    }

    val cartItem = filteredData[position]

    // The formatters are built on every bind with the default locale, so day and month names
    // follow the device language.
    val simpleDateFormatCompleteDayOfWeekFormat = SimpleDateFormat("EEEE")
    val simpleDateFormatDayOfMonth = SimpleDateFormat("dd")
    val simpleDateFormatAbbreviatedMonthOfYear = SimpleDateFormat("MMM")
    val simpleDateFormat = SimpleDateFormat("MMMM")
    // Each bound value is added to this string, and the finished string becomes the row's content
    // description.
    var accessibilityText = ""
    try {
      // A null start date is passed on as an empty string. If parsing throws ParseException, the
      // catch below blanks all three date views.
      val date = Utils.getDateFromSerializedString(cartItem.entry_ticket_start_date ?: "")

      facilityHolder.weekDayTextView!!.text = simpleDateFormatCompleteDayOfWeekFormat.format(date!!)
      facilityHolder.dayTextView!!.text = simpleDateFormatDayOfMonth.format(date)
      facilityHolder.monthTextView!!.text = simpleDateFormatAbbreviatedMonthOfYear.format(date)
      // The spoken text uses the full month name ("MMMM"), while the visible month view uses the
      // short one ("MMM").
      accessibilityText += " " + simpleDateFormatCompleteDayOfWeekFormat.format(date) + " " + simpleDateFormatDayOfMonth.format(date) + " " + simpleDateFormat.format(date)
      val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)

      val dateInString = dateFormat.format(date)
      println(dateInString)
    } catch (e: ParseException) {
        // Clearing the views keeps a recycled row from still showing the previous item's date.
        facilityHolder.weekDayTextView?.text = ""
        facilityHolder.dayTextView?.text = ""
        facilityHolder.monthTextView?.text = ""
        e.printStackTrace()
    }
    
    facilityHolder.facilityNameTextView!!.ellipsize = TextUtils.TruncateAt.END
    facilityHolder.facilityNameTextView?.text = cartItem.facility_name
    accessibilityText += ", " + cartItem.facility_name

    // The holder's name is shown only when session_token is non-null; otherwise the view is GONE
    // and the name is left out of the spoken text.
    if (cartItem.session_token != null) {
      facilityHolder.personFullNameTextView!!.ellipsize = TextUtils.TruncateAt.END
      facilityHolder.personFullNameTextView!!.text = String.format("%1\$s %2\$s", cartItem.person_firstname, cartItem.person_lastname)
      accessibilityText += ", " + String.format("%1\$s %2\$s", cartItem.person_firstname, cartItem.person_lastname)
      facilityHolder.personFullNameTextView!!.visibility = View.VISIBLE
    } else {
      facilityHolder.personFullNameTextView!!.visibility = View.GONE
    }

    facilityHolder.entryTicketTypeNameTextView!!.ellipsize = TextUtils.TruncateAt.END
    facilityHolder.entryTicketTypeNameTextView?.text = cartItem.entry_ticket_type_name
    accessibilityText += ", " + cartItem.entry_ticket_type_name

    // The number is written on every bind, so a row reused from a used ticket gets a plain number
    // back before the check below.
    facilityHolder.entryTicketNumberTextView?.text = cartItem.entry_ticket_number
    accessibilityText += ", " + context.resources.getString(R.string.cronos__cart_item_entry_ticket_number) + " " + cartItem.entry_ticket_number

    // entry_ticket_used is nullable, and only true counts. Then the number is replaced by the used
    // label in the danger colour.
    if (cartItem.entry_ticket_used == true) {
      facilityHolder.entryTicketNumberTextView!!.text = context.resources.getString(R.string.cronos__entry_ticket_used)
      accessibilityText += ", " + context.resources.getString(R.string.cronos__entry_ticket_used)
      facilityHolder.entryTicketNumberTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
    } else if (facilityHolder.entryTicketNumberDefaultColors != null) {
      facilityHolder.entryTicketNumberTextView!!.setTextColor(facilityHolder.entryTicketNumberDefaultColors)
    }

    // Hidden by default. It is shown only for pending, error or cancelled items. Because the test
    // is == false, a null cancelled value takes the cancelled branch.
    facilityHolder.cartItemConfirmationStatusTextView!!.visibility = View.GONE
    if (cartItem.cancelled == false) {
      when (cartItem.confirmation_status) {
        CART_ITEM_CONFIRMATION_STATUS_PENDING -> {
          facilityHolder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
          facilityHolder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
          accessibilityText += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
          facilityHolder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__warning))
        }
        // A confirmed item shows no status and adds nothing to the spoken text.
        CART_ITEM_CONFIRMATION_STATUS_SUCCESS -> {
        }
        CART_ITEM_CONFIRMATION_STATUS_ERROR -> {
          facilityHolder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
          facilityHolder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
          accessibilityText += ", " + context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
          facilityHolder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
        }
      }
    } else {
      facilityHolder.cartItemConfirmationStatusTextView!!.visibility = View.VISIBLE
      facilityHolder.cartItemConfirmationStatusTextView!!.text = context.resources.getString(R.string.cronos__cart_item_cancelled)
      accessibilityText += ", " + context.resources.getString(R.string.cronos__cart_item_cancelled)
      facilityHolder.cartItemConfirmationStatusTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__danger))
    }

    // The amount goes into the currency string resource, and the same string is used for display
    // and for the spoken text.
    facilityHolder.finalAmountTextView?.text = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)
    accessibilityText += ", " + context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)

    // The description is set on the row's root layout, so the whole row is read out as one item.
    facilityHolder.entryTicketRelativeLayout?.contentDescription = accessibilityText

    return row
  }

  /**
   * Gets the filter for the adapter.
   *
   * @return The filter for the adapter.
   */
  override fun getFilter(): Filter {
    return textFilter
  }

  /**
   * Resets the filtered data to the original data set.
   * Notifies the observers that the data set has changed.
   */
  fun resetFilter() {
    // Brings back the full list without running the filter and then redraws the list.
    filteredData = data
    notifyDataSetChanged()
  }

  /**
   * Private inner class to implement the Filter logic.
   * An empty constraint yields an empty result.
   */
  private inner class TextFilter : Filter() {
    /**
     * Filter runs this off the UI thread, then passes the result to publishResults on the UI
     * thread. For each item it builds text strings like those getView displays and keeps the item
     * if any string contains the query.
     */
    override fun performFiltering(cons: CharSequence): Filter.FilterResults {
      val oReturn = Filter.FilterResults()
      val results = ArrayList<CartItem>()

      if (cons.toString().isNotEmpty()) {
        // Both the query and every field are lowercased with Locale.ROOT, so matching ignores case
        // and looks for a substring. For example, the query "AB" becomes "ab" and matches a
        // facility named "Lab".
        val filterString = cons.toString().lowercase(Locale.ROOT)
        val filterableString: CharSequence = filterString

        for (cartItem in data) {
          val simpleDateFormatCompleteDayOfWeekFormat = SimpleDateFormat("EEEE")
          val simpleDateFormatDayOfMonth = SimpleDateFormat("dd")
          val simpleDateFormatAbbreviatedMonthOfYear: SimpleDateFormat = SimpleDateFormat("MMM")
          // Stays empty when the date cannot be parsed, so that item can never match on its date.
          var entry_ticket_start_date_string = ""
          try {
            val date = Utils.getDateFromSerializedString(cartItem.entry_ticket_start_date ?: "")
            // The date is matched as weekday, day and short month, the same text the row shows,
            // not the full month used in the spoken text.
            entry_ticket_start_date_string += simpleDateFormatCompleteDayOfWeekFormat.format(date!!) + " " + simpleDateFormatDayOfMonth.format(date) + " " + simpleDateFormatAbbreviatedMonthOfYear.format(date)
          } catch (e: ParseException) {
            e.printStackTrace()
          }
          // The number carries the same label as the spoken text, so a query that matches part of
          // the label matches every item.
          val entry_ticket_number_string = context.resources.getString(R.string.cronos__cart_item_entry_ticket_number) + " " + cartItem.entry_ticket_number
          var cart_item_confirmation_status_string = ""
          // Follows getView's status rules: a confirmed item adds no text, and a null cancelled
          // value counts as cancelled.
          if (cartItem.cancelled == false) {
            when (cartItem.confirmation_status) {
              CART_ITEM_CONFIRMATION_STATUS_PENDING -> cart_item_confirmation_status_string += context.resources.getString(R.string.cronos__cart_item_confirmation_status_pending)
              CART_ITEM_CONFIRMATION_STATUS_SUCCESS -> {
              }
              CART_ITEM_CONFIRMATION_STATUS_ERROR -> cart_item_confirmation_status_string += context.resources.getString(R.string.cronos__cart_item_confirmation_status_error)
            }
          } else {
            cart_item_confirmation_status_string += context.resources.getString(R.string.cronos__cart_item_cancelled)
          }
          // The amount is matched in its formatted currency form, so the query has to match that
          // text and not a bare number.
          val final_amount_string = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, cartItem.final_amount)
          // Every field is lowercased first. Null name fields are skipped rather than matched as text.
          if (entry_ticket_start_date_string.lowercase(Locale.ROOT).contains(filterableString) ||
            listOf(cartItem.facility_name, cartItem.person_firstname, cartItem.person_lastname, cartItem.entry_ticket_type_name).any { it != null && it.lowercase(Locale.ROOT).contains(filterableString) } ||
            entry_ticket_number_string.lowercase(Locale.ROOT).contains(filterableString) ||
            cart_item_confirmation_status_string.lowercase(Locale.ROOT).contains(filterableString) ||
            final_amount_string.lowercase(Locale.ROOT).contains(filterableString)
          ) {
            // Matches keep the order of data, and each item is added at most once, whichever
            // fields matched.
            results.add(cartItem)
          }
        }
      }
      oReturn.values = results
      oReturn.count = results.size
      return oReturn
    }

    override fun publishResults(charSequence: CharSequence, results: Filter.FilterResults) {
      // The values are read back as the list performFiltering stored, and the redraw makes
      // getCount and getView use it.
      filteredData = results.values as List<CartItem>
      notifyDataSetChanged()
    }
  }

  /**
   * Holds the looked-up views of one row. All fields are nullable and are filled once when the row
   * is inflated.
   */
  class EntryTicketHolder {
    var entryTicketRelativeLayout: RelativeLayout? = null
    var weekDayTextView: TextView? = null
    var dayTextView: TextView? = null
    var monthTextView: TextView? = null
    var facilityNameTextView: TextView? = null
    var personFullNameTextView: TextView? = null
    var entryTicketTypeNameTextView: TextView? = null
    var entryTicketNumberTextView: TextView? = null
    /**
     * Saved from the number view at inflation and read in getView to restore its normal colour.
     */
    var entryTicketNumberDefaultColors: ColorStateList? = null
    var entryTicketUsedTextView: TextView? = null
    var cartItemConfirmationStatusTextView: TextView? = null
    var finalAmountTextView: TextView? = null

    constructor()
  }
}
