/*
 * A compound view that collects the date conditions for one ticket type and quantity, then turns
 * them into cart items. `init` shows the name and quantity and picks the date titles from the
 * validity code. It also decides whether the ending date row appears, and loads both dates from
 * the ticket type or defaults them to now. Dates fixed by the ticket type are dimmed and made
 * unclickable; tapping an open date opens `CalendarPickerFragment` in the hosting `BaseActivity`.
 * Each chosen date is stored and triggers `validateEntryTicketType`, which reports to the listener
 * either an invalidation or a list of cart items, one per unit.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.fragment.CalendarPickerFragment
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.EntryTicketType
import es.i2a.cronos.service.Utils
import java.text.ParseException
import java.util.Date

class EntryTicketTypeConditionsView(private val c: Context, attrs: AttributeSet?) :
    LinearLayout(c, attrs), View.OnClickListener {

    // Listeners
    private var onEntryTicketTypeConditionsListener: OnEntryTicketTypeConditionsListener? = null

    // Data
    private var entryTicketType: EntryTicketType? = null
    /**
     * Number of units. `validateEntryTicketType` builds exactly this many cart items, so 0
     * produces an empty list.
     */
    private var quantity: Int = 0
    /**
     * `init` always assigns both dates, and the calendar picker later replaces them. `onClick` and
     * validation dereference them with `!!`, so `init` must run first.
     */
    private var startDate: Date? = null
    private var endingDate: Date? = null

    // Widgets
    private var entryTicketTypeNameTextView: TextView? = null
    private var entryTicketTypeQuantityTextView: TextView? = null
    private var startDateTitleTextView: TextView? = null
    private var startDateContainerRelativeLayout: RelativeLayout? = null
    private var startDateTextView: TextView? = null
    private var startDateValidateTextView: TextView? = null
    /**
     * Row for the ending date. It is hidden for validity codes 1 and 2, where only the start date
     * is shown.
     */
    private var endingDateLinearLayout: LinearLayout? = null
    private var endingDateContainerRelativeLayout: RelativeLayout? = null
    private var endingDateTextView: TextView? = null
    private var endingDateValidateTextView: TextView? = null

    init {
        orientation = VERTICAL

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__entry_ticket_type_conditions_view, this, true)

        entryTicketTypeNameTextView = findViewById(R.id.cronos__entry_ticket_type_name_text_view)
        entryTicketTypeQuantityTextView = findViewById(R.id.cronos__entry_ticket_type_quantity_text_view)
        startDateTitleTextView = findViewById(R.id.cronos__start_date_title_text_view)
        startDateContainerRelativeLayout = findViewById(R.id.cronos__start_date_container_relative_layout)
        startDateTextView = findViewById(R.id.cronos__start_date_text_view)
        startDateValidateTextView = findViewById(R.id.cronos__start_date_validate_text_view)
        endingDateLinearLayout = findViewById(R.id.cronos__ending_date_linear_layout)
        val endingDateTitleTextView: TextView = findViewById(R.id.cronos__ending_date_title_text_view)
        endingDateContainerRelativeLayout = findViewById(R.id.cronos__ending_date_container_relative_layout)
        endingDateTextView = findViewById(R.id.cronos__ending_date_text_view)
        endingDateValidateTextView = findViewById(R.id.cronos__ending_date_validate_text_view)

        // Initialize
        startDateContainerRelativeLayout!!.setOnClickListener(this)
        endingDateTitleTextView.text =
            context.resources.getString(R.string.cronos__datatype_datetime_ending_included)
        endingDateContainerRelativeLayout!!.setOnClickListener(this)
    }

    fun setOnEntryTicketTypeConditionsListener(listener: OnEntryTicketTypeConditionsListener?) {
        this.onEntryTicketTypeConditionsListener = listener
    }

    /**
     * Binds the ticket type and quantity and sets up both dates. The quantity is stored as given,
     * without a range check. This must be called before any date container is tapped.
     */
    fun init(
        entryTicketType: EntryTicketType,
        quantity: Int,
        invokeListener: Boolean
    ) {
        this.entryTicketType = entryTicketType
        this.quantity = quantity

        // Initialize entry ticket type info
        entryTicketTypeNameTextView!!.text = entryTicketType.entry_ticket_type_name
        entryTicketTypeQuantityTextView!!.text = this.quantity.toString()

        // Codes 1 and 2 use a single date, and code 3 uses a start/ending range. Any other value
        // keeps the layout's default title and leaves the ending row visible.
        if (entryTicketType.validity == 1.toByte() ||
            entryTicketType.validity == 2.toByte()
        ) {

            startDateTitleTextView!!.text =
                context.resources.getString(R.string.cronos__datatype_datetime_valid_for)
            endingDateLinearLayout!!.visibility = View.GONE

        } else if (entryTicketType.validity == 3.toByte()) {

            startDateTitleTextView!!.text =
                context.resources.getString(R.string.cronos__datatype_datetime_start)

        }

        // A start date supplied by the ticket type is fixed: its container is dimmed and made
        // unclickable, so the picker cannot be opened for it.
        if (entryTicketType.start_date != null) {
            try {
                // If parsing fails, startDate keeps its previous value. On the first call that is
                // null, so it then defaults to the current moment.
                startDate = Utils.getDateFromSerializedString(entryTicketType.start_date)
            } catch (e: ParseException) {
                e.printStackTrace()
                startDate = startDate ?: Date()
            }

            startDateContainerRelativeLayout!!.alpha = 0.5f
            startDateContainerRelativeLayout!!.isClickable = false

        } else {
            // Without a ticket date, the editable start date defaults to the current moment.
            startDate = Date()
        }
        startDateTextView!!.text = Utils.getFullDate(context, startDate!!)

        // The ending date follows the same rules as the start date. If parsing fails, it keeps its
        // earlier value or falls back to now.
        if (entryTicketType.ending_date != null) {
            try {
                endingDate = Utils.getDateFromSerializedString(entryTicketType.ending_date)
            } catch (e: ParseException) {
                e.printStackTrace()
                endingDate = endingDate ?: Date()
            }

            endingDateContainerRelativeLayout!!.alpha = 0.5f
            endingDateContainerRelativeLayout!!.isClickable = false

        } else {
            // The ending date defaults to now even when its row is hidden, because every cart item
            // serializes `endingDate`.
            endingDate = Date()
        }
        endingDateTextView!!.text = Utils.getFullDate(context, endingDate!!)

        // With `invokeListener` true, the listener learns at once whether the initial dates pass.
        // If they do, it also receives the cart items.
        if (invokeListener) {
            validateEntryTicketType()
        }
    }

    /**
     * Each tap adds a new `CalendarPickerFragment`, seeded with the current date serialized under
     * the "date" key. Any other view id is ignored.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.cronos__start_date_container_relative_layout) {

            // Open calendar picker dialog
            val bundle = Bundle()
            bundle.putString("date", Utils.getSerializedStringFromDate(startDate!!))
            val calendarPickerDialogFragment = CalendarPickerFragment()
            calendarPickerDialogFragment.arguments = bundle
            calendarPickerDialogFragment.setOnDateSelectedListener(object : CalendarPickerFragment.OnDateSelectedListener {
                override fun onDateSelected(date: Date?) {
                    // The date is stored before validation runs, so the checks and the cart items
                    // use the newly chosen value.
                    startDate = date
                    startDateTextView!!.text = Utils.getFullDate(context, startDate!!)
                    validateEntryTicketType()
                }
            })
            (c as BaseActivity).supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    calendarPickerDialogFragment,
                    "CalendarPickerFragment"
                )
                .addToBackStack(null)
                .commit()

        } else if (v.id == R.id.cronos__ending_date_container_relative_layout) {

            // Open calendar picker dialog
            val bundle = Bundle()
            bundle.putString("date", Utils.getSerializedStringFromDate(endingDate!!))
            val calendarPickerDialogFragment = CalendarPickerFragment()
            calendarPickerDialogFragment.arguments = bundle
            calendarPickerDialogFragment.setOnDateSelectedListener(object : CalendarPickerFragment.OnDateSelectedListener {
                override fun onDateSelected(date: Date?) {
                    endingDate = date
                    endingDateTextView!!.text = Utils.getFullDate(context, endingDate!!)
                    validateEntryTicketType()
                }
            })
            (context as BaseActivity).supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    calendarPickerDialogFragment,
                    "CalendarPickerFragment"
                )
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Resets both error labels, then applies the rules for the validity code. On the first failure
     * it shows that message, calls `onConditionsInvalidated` and returns without building cart
     * items. If every check passes, it calls `onConditionsValidated` with the items.
     */
    private fun validateEntryTicketType() {
        // Always hide validate text views by default
        startDateValidateTextView!!.visibility = View.GONE
        endingDateValidateTextView!!.visibility = View.GONE

        // Check valid dates
        if (entryTicketType?.validity == 2.toByte()) {

            // For this validity, the start date should be the same day than today or later
            if (Utils.getZeroTimeDate(startDate!!).before(Utils.getZeroTimeDate(Date()))) {
                startDateValidateTextView!!.visibility = View.VISIBLE
                startDateValidateTextView!!.text =
                    context.getString(R.string.cronos__entry_ticket_type_invalid_validity)

                // If there is a listener, its corresponding method will be
                // called to notify the invalidation of the conditions
                // for the target entry ticket type
                if (onEntryTicketTypeConditionsListener != null) onEntryTicketTypeConditionsListener!!.onConditionsInvalidated(
                    entryTicketType!!.entry_ticket_type_code
                )

                return
            }
        } else if (entryTicketType?.validity == 3.toByte()) {

            // For this validity, the start date should not be later than the ending date,
            // and the ending date should be the same day than today or later
            if (Utils.getZeroTimeDate(startDate!!).after(Utils.getZeroTimeDate(endingDate!!))) {
                startDateValidateTextView!!.visibility = View.VISIBLE
                startDateValidateTextView!!.text =
                    context.getString(R.string.cronos__entry_ticket_type_start_date_greater_ending_date)

                // If there is a listener, its corresponding method will be
                // called to notify the invalidation of the conditions
                // for the target entry ticket type
                if (onEntryTicketTypeConditionsListener != null) onEntryTicketTypeConditionsListener!!.onConditionsInvalidated(
                    entryTicketType!!.entry_ticket_type_code
                )

                return
            } else if (Utils.getZeroTimeDate(endingDate!!).before(Utils.getZeroTimeDate(Date()))) {
                endingDateValidateTextView!!.visibility = View.VISIBLE
                endingDateValidateTextView!!.text =
                    context.getString(R.string.cronos__entry_ticket_type_invalid_validity)

                // If there is a listener, its corresponding method will be
                // called to notify the invalidation of the conditions
                // for the target entry ticket type
                if (onEntryTicketTypeConditionsListener != null) onEntryTicketTypeConditionsListener!!.onConditionsInvalidated(
                    entryTicketType!!.entry_ticket_type_code
                )

                return
            }
        }

        // A list of cart items is created, a single line is added for each quantity
        val cartItems: MutableList<CartItem> = ArrayList()
        // Every item gets the same code and the same serialized start and ending dates. For
        // example, quantity 3 gives three identical items, while quantity 0 gives an empty list
        // that is still reported as validated.
        for (i in 0 until quantity) {
            val cartItem = CartItem()
            cartItem.entry_ticket_type_code = entryTicketType?.entry_ticket_type_code
            cartItem.entry_ticket_start_date = Utils.getSerializedStringFromDate(startDate!!)
            cartItem.entry_ticket_ending_date = Utils.getSerializedStringFromDate(endingDate!!)
            cartItems.add(cartItem)
        }

        // If there is a listener, its corresponding method will be
        // called to notify the previous list of cart items
        if (onEntryTicketTypeConditionsListener != null) onEntryTicketTypeConditionsListener!!.onConditionsValidated(
            entryTicketType?.entry_ticket_type_code,
            cartItems
        )
    }

    /**
     * Each validation run calls exactly one of these two methods, and only when a listener is set.
     */
    interface OnEntryTicketTypeConditionsListener {
        fun onConditionsValidated(entryTicketTypeCode: String?, cartItems: List<CartItem>?)
        fun onConditionsInvalidated(entryTicketTypeCode: String?)
    }
}
