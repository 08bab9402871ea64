/*
 * Turns each Notification into a list row showing date, type, subject, person, time and contact.
 * getView builds these texts in a recycled row and joins them into one spoken content description.
 * getItem and getCount read filteredData rather than the list handed to ArrayAdapter, so whichever
 * list filteredData holds decides what the list shows. The TextFilter from getFilter rebuilds the
 * same texts for every notification in data, keeps case-insensitive substring matches and swaps
 * filteredData in publishResults. resetFilter swaps the full list back, and both paths call
 * notifyDataSetChanged so the list redraws.
 */
package es.i2a.cronos.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.Notification
import es.i2a.cronos.service.Utils
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * data is kept as the unfiltered source, and the filter always searches it rather than the rows
 * currently shown, so successive searches do not narrow each other.
 */
class NotificationAdapter(context: Context, private val data: List<Notification>) : ArrayAdapter<Notification>(context, R.layout.cronos__row_notification, data), Filterable {
    private val layoutResourceId = R.layout.cronos__row_notification
    private val mFilter = TextFilter()
    /**
     * Starts as the same list as data and is replaced by filter results and by resetFilter.
     * getItem, getCount and getView all index into this list, so positions always refer to it.
     */
    private var filteredData = data
    /**
     * Positions refer to the filtered list, so after a search position 0 is the first match rather
     * than the first notification in data.
     */
    override fun getItem(position: Int): Notification {
        return filteredData[position]
    }

    /**
     * Returning the filtered size keeps the list from asking for positions past the end of
     * filteredData.
     */
    override fun getCount(): Int {
        return filteredData.size
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: NotificationHolder
        // A new row is inflated only when no recycled view is offered. Its child views are looked
        // up once and cached in a holder stored as the view's tag.
        if (convertView == null) {
            val inflater: LayoutInflater
            // The context may be any Context, not only an Activity. When the cast fails, the
            // inflater is taken from the context instead.
            inflater = try {
                (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                LayoutInflater.from(context)
            }
            // attachToRoot is false because the list attaches the row itself. The parent is still
            // passed so the row's layout parameters are resolved against it.
            view = inflater.inflate(layoutResourceId, parent, false)
            holder = NotificationHolder()
            holder.notificationRelativeLayout = view.findViewById(R.id.cronos__notification_relative_layout)
            holder.weekDayTextView = view.findViewById(R.id.cronos__week_day_text_view)
            holder.dayTextView = view.findViewById(R.id.cronos__day_text_view)
            holder.monthTextView = view.findViewById(R.id.cronos__month_text_view)
            holder.notificationTypeTextView = view.findViewById(R.id.cronos__notification_type_text_view)
            holder.subjectTextView = view.findViewById(R.id.cronos__subject_text_view)
            holder.personFullNameTextView = view.findViewById(R.id.cronos__person_full_name_text_view)
            holder.notificationDateTimeTextView = view.findViewById(R.id.cronos__notification_date_time_text_view)
            holder.notificationMethodTextView = view.findViewById(R.id.cronos__notification_method_text_view)
            view.tag = holder
        } else {
            view = convertView
            // A recycled view must carry the holder set above, so it has to come from this
            // adapter's own layout.
            holder = view.tag as NotificationHolder
        }
        val notification = filteredData[position]
        // Accumulates the row's visible texts for the accessibility content description
        var contentDescription = ""
        // The formatters use the default locale. The short month goes on screen, while the full
        // month name from monthFormat goes into the description.
        val weekDayFormat = SimpleDateFormat("EEEE")
        val dayFormat = SimpleDateFormat("dd")
        val monthFormatShort = SimpleDateFormat("MMM")
        val monthFormat = SimpleDateFormat("MMMM")
        try {
            val notificationDateTime = notification.notification_date_time
            // A notification with a null date leaves the date fields empty.
            if (notificationDateTime == null) {
                holder.weekDayTextView!!.text = ""
                holder.dayTextView!!.text = ""
                holder.monthTextView!!.text = ""
            } else {
                holder.weekDayTextView!!.text = weekDayFormat.format(notificationDateTime)
                holder.dayTextView!!.text = dayFormat.format(notificationDateTime)
                holder.monthTextView!!.text = monthFormatShort.format(notificationDateTime)
                // Starts the description with a leading space followed by weekday, day and full
                // month. Every later part is appended after a comma.
                contentDescription = " " + weekDayFormat.format(notificationDateTime) + " " + dayFormat.format(notificationDateTime) + " " + monthFormat.format(notificationDateTime)
                val formatted = DateFormat.getDateInstance(DateFormat.SHORT).format(notificationDateTime)
                println(formatted)
            }
        } catch (e: ParseException) {
            e.printStackTrace()
        }
        // Codes 1 through 13 each select one string resource, which is shown in the type view and
        // appended to the description. A null or any other code sets no type text here and adds
        // nothing to the description.
        if (notification.notification_type != null && notification.notification_type == 1.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_cart)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_cart)
        } else if (notification.notification_type != null && notification.notification_type == 2.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_cart_cancellation)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_cart_cancellation)
        } else if (notification.notification_type != null && notification.notification_type == 3.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_cancellation_sale)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_cancellation_sale)
        } else if (notification.notification_type != null && notification.notification_type == 4.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_penalty)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_penalty)
        } else if (notification.notification_type != null && notification.notification_type == 5.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_cancellation_penalty)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_cancellation_penalty)
        } else if (notification.notification_type != null && notification.notification_type == 6.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_wallet_movement)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_wallet_movement)
        } else if (notification.notification_type != null && notification.notification_type == 7.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_verification)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_verification)
        } else if (notification.notification_type != null && notification.notification_type == 8.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_empty_document)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_empty_document)
        } else if (notification.notification_type != null && notification.notification_type == 9.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_document_pending_review)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_document_pending_review)
        } else if (notification.notification_type != null && notification.notification_type == 10.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_rejected_document)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_rejected_document)
        } else if (notification.notification_type != null && notification.notification_type == 11.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_accepted_document)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_accepted_document)
        } else if (notification.notification_type != null && notification.notification_type == 12.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_document_notice_expired)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_document_notice_expired)
        } else if (notification.notification_type != null && notification.notification_type == 13.toByte()) {
            holder.notificationTypeTextView!!.text = context.resources.getString(R.string.cronos__notification_type_expired_document)
            contentDescription += ", " + context.resources.getString(R.string.cronos__notification_type_expired_document)
        }
        // The subject is always appended, so the description carries it even when the date and
        // type are missing.
        holder.subjectTextView!!.text = notification.subject
        contentDescription += ", " + notification.subject
        holder.personFullNameTextView!!.ellipsize = TextUtils.TruncateAt.END
        val person = notification.person
        // The positional format joins first and last name with one space. With a null person or
        // null name parts, String.format writes null in their place.
        val personName = String.format("%1\$s %2\$s", person?.firstname, person?.lastname)
        holder.personFullNameTextView!!.text = personName
        contentDescription = "$contentDescription, $personName"
        // A null date leaves the time text empty.
        val timeString = notification.notification_date_time?.let { Utils.getTimeStringFromDate(it) } ?: ""
        holder.notificationDateTimeTextView!!.text = timeString
        contentDescription += ", " + timeString
        // Method 1 shows the email and method 2 the mobile number, each appended to the
        // description. Any other method leaves the description without a contact part.
        if (notification.notification_method != null && notification.notification_method == 1.toByte()) {
            holder.notificationMethodTextView!!.text = notification.email!!
            contentDescription += ", " + notification.email
        } else if (notification.notification_method != null && notification.notification_method == 2.toByte()) {
            holder.notificationMethodTextView!!.text = notification.mobile_phone_number!!
            contentDescription += ", " + notification.mobile_phone_number
        }
        // Both branches set the same sizes and differ only in weight. All five views are restyled
        // on each bind because a recycled row may still carry the bold style from an unread
        // notification it showed before.
        if (notification.unread == true) {
            holder.notificationTypeTextView!!.textSize = 15f
            holder.notificationTypeTextView!!.typeface = Typeface.create("sans", Typeface.BOLD)
            holder.subjectTextView!!.textSize = 15f
            holder.subjectTextView!!.typeface = Typeface.create("sans", Typeface.BOLD)
            holder.personFullNameTextView!!.textSize = 13f
            holder.personFullNameTextView!!.typeface = Typeface.create("sans", Typeface.BOLD)
            holder.notificationDateTimeTextView!!.textSize = 13f
            holder.notificationDateTimeTextView!!.typeface = Typeface.create("sans", Typeface.BOLD)
            holder.notificationMethodTextView!!.textSize = 13f
            holder.notificationMethodTextView!!.typeface = Typeface.create("sans", Typeface.BOLD)
        } else {
            holder.notificationTypeTextView!!.textSize = 15f
            holder.notificationTypeTextView!!.typeface = Typeface.create("sans", Typeface.NORMAL)
            holder.subjectTextView!!.textSize = 15f
            holder.subjectTextView!!.typeface = Typeface.create("sans", Typeface.NORMAL)
            holder.personFullNameTextView!!.textSize = 13f
            holder.personFullNameTextView!!.typeface = Typeface.create("sans", Typeface.NORMAL)
            holder.notificationDateTimeTextView!!.textSize = 13f
            holder.notificationDateTimeTextView!!.typeface = Typeface.create("sans", Typeface.NORMAL)
            holder.notificationMethodTextView!!.textSize = 13f
            holder.notificationMethodTextView!!.typeface = Typeface.create("sans", Typeface.NORMAL)
        }
        // The whole accumulated text goes on the row's layout. For example, a read notification of
        // type 1 with no method reads as: space, weekday, day, full month, then type 1 text,
        // subject, first and last name, and time, each after a comma.
        holder.notificationRelativeLayout?.contentDescription = contentDescription
        return view
    }

    /**
     * The same TextFilter instance is returned each time, so every call to filter shares one
     * filter.
     */
    override fun getFilter(): Filter {
        return mFilter
    }

    /**
     * Restores the full list without running the filter. This is the only way back to all rows,
     * because filtering with an empty constraint yields no rows.
     */
    fun resetFilter() {
        filteredData = data
        notifyDataSetChanged()
    }

    /**
     * Holds the row's child views found at inflation time so later binds skip findViewById. Its
     * fields stay null until getView fills them.
     */
    class NotificationHolder {
        var notificationRelativeLayout: RelativeLayout? = null
        var weekDayTextView: TextView? = null
        var dayTextView: TextView? = null
        var monthTextView: TextView? = null
        var notificationTypeTextView: TextView? = null
        var subjectTextView: TextView? = null
        var personFullNameTextView: TextView? = null
        var notificationDateTimeTextView: TextView? = null
        var notificationMethodTextView: TextView? = null
    }

    /**
     * Declared inner so it can read data, context and filteredData of the adapter.
     */
    private inner class TextFilter : Filter() {
        /**
         * Runs on Filter's worker thread. For each notification in data it rebuilds the texts
         * getView displays and keeps the notification if any one of them contains the constraint.
         */
        override fun performFiltering(cons: CharSequence): FilterResults {
            val results = FilterResults()
            val filtersNotification: MutableList<Notification> = ArrayList()
            // An empty constraint skips the loop, so the result list is empty and the list shows
            // no rows.
            if (cons.toString().length > 0) {
                // The constraint and every field are lowercased, so matching ignores case. For
                // example, subject Invoice ready with constraint INV becomes invoice ready, which
                // contains inv, so the notification is kept.
                val constraint = cons.toString().lowercase()
                for (notification in data) {
                    val weekDayFormat = SimpleDateFormat("EEEE")
                    val dayFormat = SimpleDateFormat("dd")
                    val monthFormatShort = SimpleDateFormat("MMM")
                    // A null date is replaced with the current time so the date text can always be
                    // built. The time string below does the same.
                    val notificationDateTime = notification.notification_date_time ?: Date()
                    // The month here is the short form shown on screen, not the full name used in
                    // the description.
                    val dateText =
                        weekDayFormat.format(notificationDateTime) + " " + dayFormat.format(notificationDateTime) + " " + monthFormatShort.format(notificationDateTime)
                    // Uses the same code-to-resource mapping as getView. Unmatched codes leave an
                    // empty string, which no non-empty constraint can match.
                    var notificationTypeText = ""
                    if (notification.notification_type != null && notification.notification_type == 1.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_cart)
                    } else if (notification.notification_type != null && notification.notification_type == 2.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_cart_cancellation)
                    } else if (notification.notification_type != null && notification.notification_type == 3.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_cancellation_sale)
                    } else if (notification.notification_type != null && notification.notification_type == 4.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_penalty)
                    } else if (notification.notification_type != null && notification.notification_type == 5.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_cancellation_penalty)
                    } else if (notification.notification_type != null && notification.notification_type == 6.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_wallet_movement)
                    } else if (notification.notification_type != null && notification.notification_type == 7.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_verification)
                    } else if (notification.notification_type != null && notification.notification_type == 8.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_empty_document)
                    } else if (notification.notification_type != null && notification.notification_type == 9.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_document_pending_review)
                    } else if (notification.notification_type != null && notification.notification_type == 10.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_rejected_document)
                    } else if (notification.notification_type != null && notification.notification_type == 11.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_accepted_document)
                    } else if (notification.notification_type != null && notification.notification_type == 12.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_document_notice_expired)
                    } else if (notification.notification_type != null && notification.notification_type == 13.toByte()) {
                        notificationTypeText = context.resources.getString(R.string.cronos__notification_type_expired_document)
                    }
                    val person = notification.person
                    val personName = String.format("%1\$s %2\$s", person?.firstname, person?.lastname)
                    val timeString = Utils.getTimeStringFromDate(notification.notification_date_time ?: Date())
                    // Makes the same contact choice as getView. Other methods leave an empty
                    // string.
                    var notificationMethodText = ""
                    if (notification.notification_method != null && notification.notification_method == 1.toByte()) {
                        notificationMethodText = notification.email!!
                    } else if (notification.notification_method != null && notification.notification_method == 2.toByte()) {
                        notificationMethodText = notification.mobile_phone_number!!
                    }
                    // The fields are tested in order and the first hit keeps the notification.
                    // Each notification is added at most once, in data's order.
                    if (dateText.lowercase(Locale.getDefault()).contains(constraint)
                        || notificationTypeText.lowercase(Locale.getDefault()).contains(constraint)
                        || notification.subject.lowercase(Locale.getDefault()).contains(constraint)
                        || personName.lowercase(Locale.getDefault()).contains(constraint)
                        || timeString.lowercase(Locale.getDefault()).contains(constraint)
                        || notificationMethodText.lowercase(Locale.getDefault()).contains(constraint)
                    ) {
                        filtersNotification.add(notification)
                    }
                }
            }
            // count mirrors the size of the list stored in values.
            results.values = filtersNotification
            results.count = filtersNotification.size
            return results
        }

        /**
         * Runs on the UI thread after performFiltering. The cast relies on values always being the
         * list set in performFiltering.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            // Replacing the reference rather than the contents leaves data untouched, so
            // resetFilter and later searches still see every notification.
            filteredData = filterResults.values as List<Notification>
            notifyDataSetChanged()
        }
    }
}
