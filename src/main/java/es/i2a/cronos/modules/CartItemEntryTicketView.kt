/*
 * Shows one entry-ticket item in the cart as a vertical LinearLayout. Constructing it inflates the
 * entry-ticket layout into the view itself and stores each child view in a nullable field. Calling
 * init() later fills the views from the inherited cartItem. That call sets the ticket icon, type
 * name, number, used label, and either a single date or a start/end range. The person, origin,
 * receipt, amount and discount views are looked up here, but no code in this file writes to them.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.material.imageview.ShapeableImageView
import es.i2a.cronos.R

/**
 * Entry ticket
 */
class CartItemEntryTicketView(
    private val c: Context,
    attrs: AttributeSet?
) : CartItemBaseView(
    c,
    attrs
)
{
    /**
     * Every view field is nullable and is assigned once in the init block. init() reaches each one
     * through ?., so a view that is missing from the layout is skipped instead of failing.
     */
    var cancelRelativeLayout: RelativeLayout? = null
    var cancelImageButton: ImageButton? = null
    var personLinearLayout: LinearLayout? = null
    var avatarShapeableImageView: ShapeableImageView? = null
    var initialsTextView: TextView? = null
    var fullNameTextView: TextView? = null
    var originLinearLayout: LinearLayout? = null
    var bankReceiptLinearLayout: LinearLayout? = null
    var bankReceiptNumberTextView: TextView? = null
    var bankReceiptExpirationDateTextView: TextView? = null
    var cashboxEntryLinearLayout: LinearLayout? = null
    var cashboxEntryNumberTextView: TextView? = null
    var cashboxEntryDateTextView: TextView? = null
    var cashboxEntryHourTextView: TextView? = null
    var bookedServiceLinearLayout: LinearLayout? = null
    var bookedServiceNumberTextView: TextView? = null
    var bookedServiceDateTextView: TextView? = null
    var bookedServiceHourTextView: TextView? = null
    var entryTicketImageView: ImageView? = null
    var entryTicketTypeNameTextView: TextView? = null
    var entryTicketTypeNumberTextView: TextView? = null
    var entryTicketUsedTextView: TextView? = null
    var entryTicketStartDateTextView: TextView? = null
    var entryTicketStartDateWeekDayTextView: TextView? = null
    var entryTicketStartDateDayMonthYearTextView: TextView? = null
    var entryTicketEndingDateWeekDayTextView: TextView? = null
    var entryTicketEndingDateDayMonthYearTextView: TextView? = null
    var entryTicketDurationLinearLayout: LinearLayout? = null
    var entryTicketDiscountsLinearLayout: LinearLayout? = null
    var cartItemInitialAmountTextView: TextView? = null
    var cartItemDiscountsLinearLayout: LinearLayout? = null
    var cartItemBonusTicketDiscountLinearLayout: LinearLayout? = null
    var cartItemBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemBonusTicketDiscountTitleTextView: TextView? = null
    var cartItemApplyBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemApplyBonusTicketDiscountTitleTextView: TextView? = null
    var cartItemFinalAmountTextView: TextView? = null
    /**
     * Typed as plain View, so its lookup below needs no type argument.
     */
    var separatorEntryTicketView: View? = null
    init
    {
        // Set before inflating, so the inflated children stack top to bottom inside this view.
        orientation = LinearLayout.VERTICAL
        // Inflating with attachToRoot true adds the layout's contents as children of this view.
        // The findViewById calls below search this view's children, so they only find the views
        // because they run after this step.
        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE).let {
            (it as LayoutInflater).inflate(
                R.layout.cronos__cart_item_entry_ticket,
                this,
                true
            )
        }
        // Each lookup pairs a field with its id in the inflated layout. An id that is not found
        // leaves that field null.
        cancelRelativeLayout = findViewById<RelativeLayout>(R.id.cronos__cancel_relative_layout)
        cancelImageButton = findViewById<ImageButton>(R.id.cronos__cancel_image_button)
        personLinearLayout = findViewById<LinearLayout>(R.id.cronos__person_linear_layout)
        avatarShapeableImageView = findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = findViewById<TextView>(R.id.cronos__initials_text_view)
        fullNameTextView = findViewById<TextView>(R.id.cronos__full_name_text_view)
        originLinearLayout = findViewById<LinearLayout>(R.id.cronos__origin_linear_layout)
        bankReceiptLinearLayout = findViewById<LinearLayout>(R.id.bank_receipt_linear_layout)
        bankReceiptNumberTextView = findViewById<TextView>(R.id.cronos__bank_receipt_number_text_view)
        bankReceiptExpirationDateTextView = findViewById<TextView>(R.id.cronos__bank_receipt_expiration_date_text_view)
        cashboxEntryLinearLayout = findViewById<LinearLayout>(R.id.cashbox_entry_linear_layout)
        cashboxEntryNumberTextView = findViewById<TextView>(R.id.cronos__cashbox_entry_number_text_view)
        cashboxEntryDateTextView = findViewById<TextView>(R.id.cronos__cashbox_entry_date_text_view)
        cashboxEntryHourTextView = findViewById<TextView>(R.id.cronos__cashbox_entry_hour_text_view)
        bookedServiceLinearLayout = findViewById<LinearLayout>(R.id.booked_service_linear_layout)
        bookedServiceNumberTextView = findViewById<TextView>(R.id.cronos__booked_service_number_text_view)
        bookedServiceDateTextView = findViewById<TextView>(R.id.cronos__booked_service_date_text_view)
        bookedServiceHourTextView = findViewById<TextView>(R.id.cronos__booked_service_hour_text_view)
        entryTicketImageView = findViewById<ImageView>(R.id.cronos__entry_ticket_image_view)
        entryTicketTypeNameTextView = findViewById<TextView>(R.id.cronos__entry_ticket_type_name_text_view)
        entryTicketTypeNumberTextView = findViewById<TextView>(R.id.cronos__entry_ticket_number_text_view)
        entryTicketUsedTextView = findViewById<TextView>(R.id.cronos__entry_ticket_used_text_view)
        entryTicketStartDateTextView = findViewById<TextView>(R.id.cronos__entry_ticket_start_date_text_view)
        entryTicketStartDateWeekDayTextView = findViewById<TextView>(R.id.cronos__entry_ticket_start_date_week_day_text_view)
        entryTicketStartDateDayMonthYearTextView = findViewById<TextView>(R.id.cronos__entry_ticket_start_date_day_month_year_text_view)
        entryTicketEndingDateWeekDayTextView = findViewById<TextView>(R.id.cronos__entry_ticket_ending_date_week_day_text_view)
        entryTicketEndingDateDayMonthYearTextView = findViewById<TextView>(R.id.cronos__entry_ticket_ending_date_day_month_year_text_view)
        entryTicketDurationLinearLayout = findViewById<LinearLayout>(R.id.cronos__entry_ticket_duration_linear_layout)
        entryTicketDiscountsLinearLayout = findViewById<LinearLayout>(R.id.cronos__entry_ticket_discounts_linear_layout)
        cartItemInitialAmountTextView = findViewById<TextView>(R.id.cronos__cart_item_initial_amount_text_view)
        cartItemDiscountsLinearLayout = findViewById<LinearLayout>(R.id.cronos__cart_item_discounts_linear_layout)
        cartItemBonusTicketDiscountLinearLayout = findViewById<LinearLayout>(R.id.cronos__cart_item_bonus_ticket_discount_linear_layout)
        cartItemBonusTicketDiscountRelativeLayout = findViewById<RelativeLayout>(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)
        cartItemBonusTicketDiscountTitleTextView = findViewById<TextView>(R.id.cronos__cart_item_bonus_ticket_discount_title_text_view)
        cartItemApplyBonusTicketDiscountRelativeLayout = findViewById<RelativeLayout>(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)
        cartItemApplyBonusTicketDiscountTitleTextView = findViewById<TextView>(R.id.cronos__cart_item_apply_bonus_ticket_discount_title_text_view)
        cartItemFinalAmountTextView = findViewById<TextView>(R.id.cronos__cart_item_final_amount_text_view)
        // The type argument is inferred from the View? type of the field.
        separatorEntryTicketView = findViewById(R.id.cronos__separator_entry_ticket_view)
    }

    /**
     * Shows the item once cartItem is set; the views themselves are found in the init block
     * above, which runs when the object is constructed.
     */
    override fun init() {
        // The base class's init() runs first, whether or not cartItem is set.
        super.init()
        // With no cartItem the method stops here and leaves every view as inflated.
        val item = cartItem ?: return
        // Every entry ticket gets the same receipt icon, whatever its type.
        entryTicketImageView?.setImageDrawable(resources.getDrawable(R.drawable.outline_receipt_black_24))
        entryTicketTypeNameTextView?.text = item.entry_ticket_type_name
        // A number such as 42 becomes the localized label followed by a space and 42. With no
        // number the text becomes null, and the next line hides the view.
        entryTicketTypeNumberTextView?.text = item.entry_ticket_number?.let {
            resources.getString(R.string.cronos__cart_item_entry_ticket_number) + " " + it
        }
        // Both branches set visibility explicitly. Calling init() again for an item with or
        // without a number therefore always updates the view.
        entryTicketTypeNumberTextView?.visibility = if (item.entry_ticket_number == null) View.GONE else View.VISIBLE
        // The label text is fixed. Only the visibility on the next line depends on the item.
        entryTicketUsedTextView?.text = resources.getString(R.string.cronos__entry_ticket_used)
        // entry_ticket_used is a nullable Boolean. Only true shows the label, and both false and
        // null hide it.
        entryTicketUsedTextView?.visibility = if (item.entry_ticket_used == true) View.VISIBLE else View.GONE
        // One day shows its full date; a range shows both ends
        if (item.entry_ticket_ending_date == null || item.entry_ticket_ending_date == item.entry_ticket_start_date) {
            // fullDate formats only the start date here. That covers a missing end date as well as
            // an end date equal to the start.
            entryTicketStartDateTextView?.text = fullDate(item.entry_ticket_start_date)
            // Both the single-date view and the duration row are toggled on each call. After
            // init() runs, only one of the two is visible.
            entryTicketStartDateTextView?.visibility = View.VISIBLE
            entryTicketDurationLinearLayout?.visibility = View.GONE
        } else {
            // This branch runs when an end date exists and differs from the start. For example, a
            // two-day ticket hides the single date and shows the duration row.
            entryTicketStartDateTextView?.visibility = View.GONE
            entryTicketDurationLinearLayout?.visibility = View.VISIBLE
            // Passes the start and end dates, then the four text views of the duration row. Each
            // date has a weekday view and a day-month-year view, and the start views come first.
            showDates(
                item.entry_ticket_start_date, item.entry_ticket_ending_date,
                entryTicketStartDateWeekDayTextView, entryTicketStartDateDayMonthYearTextView,
                entryTicketEndingDateWeekDayTextView, entryTicketEndingDateDayMonthYearTextView
            )
        }
    }
}
