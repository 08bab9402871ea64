/*
 * Shows wallet movements as list rows and lets the list be narrowed by free text. The adapter
 * keeps the full list in data and the visible subset in filteredData, and getItem, getCount and
 * getView all read filteredData, so positions always refer to the current subset. TextFilter
 * builds a new subset from data in performFiltering, and publishResults swaps it in and notifies
 * the list. resetFilter brings back the full list. getView fills each row and also joins the same
 * fields, in display order, into one content description for the row.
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
import es.i2a.cronos.model.WalletMovement
import es.i2a.cronos.service.Utils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class WalletMovementAdapter(context: Context, private val data: List<WalletMovement>)
    : ArrayAdapter<WalletMovement>(context, R.layout.cronos__row_wallet_movement, data), ListAdapter, Filterable {

    private val layoutResourceId: Int = R.layout.cronos__row_wallet_movement
    private val mFilter: TextFilter = TextFilter()
    /**
     * Starts as the same list reference as data, so every movement shows before any filter runs;
     * publishResults and resetFilter replace the reference rather than changing the list.
     */
    private var filteredData = data

    /**
     * Position indexes filteredData, not data, so after filtering position 0 is the first match
     * rather than the first movement.
     */
    override fun getItem(position: Int): WalletMovement {
        return filteredData[position]
    }

    override fun getCount(): Int {
        return filteredData.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var movementView: View? = convertView
        val holder: WalletMovementHolder

        // A new row is inflated only when there is no recycled view to reuse; the holder caches
        // the view lookups so reused rows skip findViewById.
        if (convertView == null) {
            // Fall back to the context's inflater when it is not an Activity
            val inflater = try {
                (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                LayoutInflater.from(context)
            }

            movementView = inflater.inflate(layoutResourceId, parent, false)

            // The holder also saves the amount view's original text colors right after inflation,
            // before any setTextColor call, so a recycled row can be put back to them later.
            holder = WalletMovementHolder()
            holder.walletMovementRelativeLayout = movementView.findViewById<View>(R.id.cronos__wallet_movement_relative_layout) as RelativeLayout?
            holder.weekDayTextView = movementView.findViewById<View>(R.id.cronos__week_day_text_view) as TextView?
            holder.dayTextView = movementView.findViewById<View>(R.id.cronos__day_text_view) as TextView?
            holder.monthTextView = movementView.findViewById<View>(R.id.cronos__month_text_view) as TextView?
            holder.personFullNameTextView = movementView.findViewById<View>(R.id.cronos__person_full_name_text_view) as TextView?
            holder.conceptTextView = movementView.findViewById<View>(R.id.cronos__concept_text_view) as TextView?
            holder.amountTextView = movementView.findViewById<View>(R.id.cronos__amount_text_view) as TextView?
            holder.amountDefaultColors = holder.amountTextView?.textColors
            holder.dateTimeTextView = movementView.findViewById<View>(R.id.cronos__date_time_text_view) as TextView?
            holder.endBalanceTextView = movementView.findViewById<View>(R.id.cronos__end_balance_text_view) as TextView?

            movementView.tag = holder
        } else {
            // A recycled view keeps its holder in the tag, and its views still show the previous
            // movement's values and colors until they are overwritten below.
            holder = movementView!!.tag as WalletMovementHolder
        }

        val movement = filteredData[position]


        var dateStringForContentDescription = ""

        // These formatters use the default locale, so the weekday and month names follow the
        // device language.
        val weekDayFormat = SimpleDateFormat("EEEE")
        val dayFormat = SimpleDateFormat("dd")
        val monthFormat = SimpleDateFormat("MMM")
        val monthFormatNoAbrev = SimpleDateFormat("MMMM")


        try {
            val date1: Date?


            date1 = movement.date_time

            // date_time must be non-null here; the !! throws NullPointerException, which the
            // ParseException catch below does not handle.
            val weekDay = weekDayFormat.format(date1!!)
            val day = dayFormat.format(date1!!)
            val month = monthFormat.format(date1!!)


            holder.weekDayTextView!!.text = weekDay
            holder.dayTextView!!.text = day
            holder.monthTextView!!.text = month
            // The spoken date uses the full month name while the visible text uses the short one,
            // e.g. " Monday 05 March" against "Mar"; it starts with a space.
            dateStringForContentDescription = ' '.toString() + weekDayFormat.format(date1!!) + ' ' + dayFormat.format(date1!!) + ' ' + monthFormatNoAbrev.format(date1!!)
            val theFormat = DateFormat.getDateInstance(DateFormat.SHORT)
            val theCurrentDate = theFormat.format(date1)
            System.out.println(theCurrentDate)

        } catch (e: ParseException) {
            e.printStackTrace()

        }

        holder.personFullNameTextView!!.ellipsize = TextUtils.TruncateAt.END
        val fullNameText = String.format("%1\$s %2\$s", movement.person.firstname, movement.person.lastname)
        holder.personFullNameTextView!!.text = fullNameText


        val fullNameTextNb = String.format("%1\$s %2\$s", movement.person.firstname, movement.person.lastname)

        // The description grows one field at a time, each step appending ", " and the next field,
        // ending as " weekday dd month, name, concept, amount, time, end balance".
        val dateInput = dateStringForContentDescription + ", " + fullNameTextNb


        val conceptText = movement.concept
        holder.conceptTextView!!.text = conceptText
        val conceptTextDescriptionFull = dateInput + ", " + conceptText




        // The amount is passed as the format argument of the currency string resource; the same
        // resource formats the end balance and the filter's match text.
        holder.amountTextView!!.text = context.resources
                .getString(R.string.cronos__datatype_currency_euro_symbol_with_value, movement.amount)
        val amountTextNb = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, movement.amount)
        val amountTextDescriptionFull = conceptTextDescriptionFull + ", " + amountTextNb

        /* Incoming amounts are shown in the success color. */
        if (movement.amount > 0) {
            holder.amountTextView!!.setTextColor(ContextCompat.getColor(context, R.color.cronos__success))
        } else if (holder.amountDefaultColors != null) {
            // Zero and negative amounts go back to the saved colors; without this, a row reused
            // from a positive movement would keep the success color.
            holder.amountTextView!!.setTextColor(holder.amountDefaultColors)
        }

        holder.dateTimeTextView!!.setText(Utils.getTimeStringFromDate(movement.date_time))
        val dateTimeText = Utils.getTimeStringFromDate(movement.date_time)
        val dateTimeTextDescriptionFull = amountTextDescriptionFull + ", " + dateTimeText


        holder.endBalanceTextView!!.text = context.resources
                .getString(R.string.cronos__datatype_currency_euro_symbol_with_value, movement.end_balance)
        val endBalanceTextNb = context.resources
                .getString(R.string.cronos__datatype_currency_euro_symbol_with_value, movement.end_balance)
        val endBalanceTextDescriptionFull = dateTimeTextDescriptionFull + ", " + endBalanceTextNb



        // Screen readers read the whole row as this one phrase instead of the separate text views.
        holder.walletMovementRelativeLayout?.setContentDescription(endBalanceTextDescriptionFull)

        return movementView!!
    }

    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Shows the full list again without running the filter; this is how to show every movement,
     * because filtering with empty text gives no rows.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }

    private inner class TextFilter : Filter() {

        /**
         * An empty constraint skips the loop and returns an empty list, not the full list.
         */
        override fun performFiltering(cons: CharSequence): Filter.FilterResults {
            val results = Filter.FilterResults()
            val filterData = ArrayList<WalletMovement>()
            if (cons.toString().length > 0) {
                val constraint = cons.toString().lowercase()
                for (m in data) {
                    val weekDayFormat = SimpleDateFormat("EEEE")
                    val dayFormat = SimpleDateFormat("dd")
                    val monthFormat = SimpleDateFormat("MMM")
                    val date = m.date_time
                    // The match text mirrors the visible date with the short month, e.g. "Monday
                    // 05 Mar", so "05 mar" matches that movement but "march" does not.
                    val dateToFilter = weekDayFormat.format(date!!) + ' ' + dayFormat.format(date) + ' ' + monthFormat.format(date)
                    val personFullName = String.format("%1\$s %2\$s", m.person.firstname, m.person.lastname)
                    val amountWithCurrencySymbol = context.resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, m.amount)
                    val movementDate = Utils.getTimeStringFromDate(m.date_time)
                    val movementEndBalance = context.resources.getString(
                            R.string.cronos__datatype_currency_euro_symbol_with_value, m.end_balance)

                    // A movement is kept if any one of the six texts contains the constraint as a
                    // substring; e.g. "ana" matches the person "Ana Ruiz" and also the concept
                    // "banana".
                    if (dateToFilter.lowercase(Locale.getDefault()).contains(constraint)
                            || personFullName.lowercase(Locale.getDefault()).contains(constraint)
                            || m.concept.lowercase(Locale.getDefault()).contains(constraint)
                            || amountWithCurrencySymbol.lowercase(Locale.getDefault()).contains(constraint)
                            || movementDate!!.lowercase(Locale.getDefault()).contains(constraint)
                            || movementEndBalance.lowercase(Locale.getDefault()).contains(constraint)) {
                        filterData.add(m)
                    }

                }
            }
            results.values = filterData
            results.count = filterData.size
            return results

        }


        override fun publishResults(charSequence: CharSequence, filterResults: Filter.FilterResults) {
            // Replaces the visible list with the list built in performFiltering, then notifies so
            // the list view asks again for count and rows.
            filteredData = filterResults.values as List<WalletMovement>
            notifyDataSetChanged()
        }
    }

    /**
     * Filled once for each inflated row. The fields are nullable, but getView dereferences all but
     * the row layout with !!, so the row layout file must contain those ids; only
     * walletMovementRelativeLayout is used with ?. and may be absent.
     */
    class WalletMovementHolder {
        var walletMovementRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var personFullNameTextView: TextView? = null
        var conceptTextView: TextView? = null
        var amountTextView: TextView? = null
        var amountDefaultColors: ColorStateList? = null
        var dateTimeTextView: TextView? = null
        var endBalanceTextView: TextView? = null
    }
}
