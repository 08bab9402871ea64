/*
 * Shows one event reservation as a cart item. Construction sets a vertical orientation, inflates
 * the event item layout into this view and keeps a reference to each child found by id. The
 * overriding init() later reads cartItem and fills only the event section: image, name, date,
 * room, zone, rate, hours and attendance. The person, origin, receipt, cashbox, booked service,
 * discount and amount views are bound here but not written by this class, so anything else that
 * fills them relies on these fields being set at construction.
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
 * The context is kept as c, and both context and attrs go to CartItemBaseView, which supplies
 * cartItem, fullDate and showAttendance used below.
 */
internal class CartItemReservationEventView(private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {
    /**
     * Every view field starts null and stays null if the inflated layout has no matching id,
     * because findViewById then returns null. All writes in init() go through ?., so a missing
     * view is skipped without an error.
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
    var eventImageView: ImageView? = null
    var eventNameTextView: TextView? = null
    var eventDateTextView: TextView? = null
    var eventRoomNameTextView: TextView? = null
    var eventZoneRelativeLayout: RelativeLayout? = null
    var eventZoneBackgroundColorView: View? = null
    var eventZoneNameTextView: TextView? = null
    var serviceNameTextView: TextView? = null
    var eventRateNameTextView: TextView? = null
    var eventFromHourTextView: TextView? = null
    var eventToHourTextView: TextView? = null
    /**
     * The attendance container and its two text views are passed together to showAttendance rather
     * than set directly.
     */
    var reservationAttendanceLinearLayout: LinearLayout? = null
    var reservationAttendanceTextView: TextView? = null
    var reservationAbsenceTextView: TextView? = null
    var reservationEventDiscountsLinearLayout: LinearLayout? = null
    /**
     * The amount and bonus ticket discount views are only bound here, and nothing in this class
     * writes their text or visibility.
     */
    var cartItemInitialAmountTextView: TextView? = null
    var cartItemDiscountsLinearLayout: LinearLayout? = null
    var cartItemBonusTicketDiscountLinearLayout: LinearLayout? = null
    var cartItemBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemBonusTicketDiscountTitleTextView: TextView? = null
    var cartItemApplyBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemApplyBonusTicketDiscountTitleTextView: TextView? = null
    var cartItemFinalAmountTextView: TextView? = null
    var separatorEventView: View? = null

    init {
        // Set before inflating, so the children inflated from the layout stack top to bottom.
        orientation = VERTICAL

        // Layout inflater.
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Inflate.
        layoutInflater.inflate(R.layout.cronos__cart_item_event, this, true)

        // Bind views.
        this.cancelRelativeLayout = findViewById<RelativeLayout?>(R.id.cronos__cancel_relative_layout)
        this.cancelImageButton = findViewById<ImageButton?>(R.id.cronos__cancel_image_button)
        this.personLinearLayout = findViewById<LinearLayout?>(R.id.cronos__person_linear_layout)
        this.avatarShapeableImageView =
            findViewById<ShapeableImageView?>(R.id.cronos__avatar_shapeable_image_view)
        this.initialsTextView = findViewById<TextView?>(R.id.cronos__initials_text_view)
        this.fullNameTextView = findViewById<TextView?>(R.id.cronos__full_name_text_view)
        this.originLinearLayout = findViewById<LinearLayout?>(R.id.cronos__origin_linear_layout)
        // The bank receipt, cashbox entry and booked service containers use ids without the
        // cronos__ prefix, so the layout must keep those exact names for these lookups to succeed.
        this.bankReceiptLinearLayout =
            findViewById<LinearLayout?>(R.id.bank_receipt_linear_layout)
        this.bankReceiptNumberTextView =
            findViewById<TextView?>(R.id.cronos__bank_receipt_number_text_view)
        this.bankReceiptExpirationDateTextView =
            findViewById<TextView?>(R.id.cronos__bank_receipt_expiration_date_text_view)
        this.cashboxEntryLinearLayout =
            findViewById<LinearLayout?>(R.id.cashbox_entry_linear_layout)
        this.cashboxEntryNumberTextView =
            findViewById<TextView?>(R.id.cronos__cashbox_entry_number_text_view)
        this.cashboxEntryDateTextView =
            findViewById<TextView?>(R.id.cronos__cashbox_entry_date_text_view)
        this.cashboxEntryHourTextView =
            findViewById<TextView?>(R.id.cronos__cashbox_entry_hour_text_view)
        this.bookedServiceLinearLayout =
            findViewById<LinearLayout?>(R.id.booked_service_linear_layout)
        this.bookedServiceNumberTextView =
            findViewById<TextView?>(R.id.cronos__booked_service_number_text_view)
        this.bookedServiceDateTextView =
            findViewById<TextView?>(R.id.cronos__booked_service_date_text_view)
        this.bookedServiceHourTextView =
            findViewById<TextView?>(R.id.cronos__booked_service_hour_text_view)
        // These event views are the ones that init() fills from cartItem.
        this.eventImageView = findViewById<ImageView?>(R.id.cronos__event_image_view)
        this.eventNameTextView = findViewById<TextView?>(R.id.cronos__event_name_text_view)
        this.eventDateTextView = findViewById<TextView?>(R.id.cronos__event_date_text_view)
        this.eventRoomNameTextView = findViewById<TextView?>(R.id.cronos__event_room_name_text_view)
        this.eventZoneRelativeLayout =
            findViewById<RelativeLayout?>(R.id.cronos__event_zone_relative_layout)
        this.eventZoneBackgroundColorView =
            findViewById<View?>(R.id.cronos__event_zone_background_color_view)
        this.eventZoneNameTextView = findViewById<TextView?>(R.id.cronos__event_zone_name_text_view)
        this.serviceNameTextView = findViewById<TextView?>(R.id.cronos__service_name_text_view)
        this.eventRateNameTextView = findViewById<TextView?>(R.id.cronos__event_rate_name_text_view)
        this.eventFromHourTextView = findViewById<TextView?>(R.id.cronos__event_from_hour_text_view)
        this.eventToHourTextView = findViewById<TextView?>(R.id.cronos__event_to_hour_text_view)
        this.reservationAttendanceLinearLayout =
            findViewById<LinearLayout?>(R.id.cronos__reservation_attendance_linear_layout)
        this.reservationAttendanceTextView =
            findViewById<TextView?>(R.id.cronos__reservation_attendance_text_view)
        this.reservationAbsenceTextView =
            findViewById<TextView?>(R.id.cronos__reservation_absence_text_view)
        this.reservationEventDiscountsLinearLayout =
            findViewById<LinearLayout?>(R.id.cronos__reservation_event_discounts_linear_layout)
        this.cartItemInitialAmountTextView =
            findViewById<TextView?>(R.id.cronos__cart_item_initial_amount_text_view)
        this.cartItemDiscountsLinearLayout =
            findViewById<LinearLayout?>(R.id.cronos__cart_item_discounts_linear_layout)
        this.cartItemBonusTicketDiscountLinearLayout =
            findViewById<LinearLayout?>(R.id.cronos__cart_item_bonus_ticket_discount_linear_layout)
        this.cartItemBonusTicketDiscountRelativeLayout =
            findViewById<RelativeLayout?>(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)
        this.cartItemBonusTicketDiscountTitleTextView =
            findViewById<TextView?>(R.id.cronos__cart_item_bonus_ticket_discount_title_text_view)
        this.cartItemApplyBonusTicketDiscountRelativeLayout =
            findViewById<RelativeLayout?>(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)
        this.cartItemApplyBonusTicketDiscountTitleTextView =
            findViewById<TextView?>(R.id.cronos__cart_item_apply_bonus_ticket_discount_title_text_view)
        this.cartItemFinalAmountTextView =
            findViewById<TextView?>(R.id.cronos__cart_item_final_amount_text_view)
        this.separatorEventView = findViewById<View?>(R.id.cronos__separator_event_view)
    }

    /**
     * Shows the item once cartItem is set. It has nothing to do with the Kotlin init block above,
     * which only finds the views at construction.
     */
    override fun init() {
        // The base setup runs before the null check, so it happens even when no cartItem is set.
        super.init()
        // With no item, the event views keep whatever the layout or an earlier init() call left in
        // them.
        val item = cartItem ?: return
        // The same icon is used for every event item, whatever the item holds.
        eventImageView?.setImageDrawable(resources.getDrawable(R.drawable.round_event_black_24))
        eventNameTextView?.text = item.event_name
        // The raw session date goes through the base class's fullDate before being shown.
        eventDateTextView?.text = fullDate(item.event_session_date)
        eventRoomNameTextView?.text = item.event_room_name
        // Comparing with true turns a null flag into false, so the room name is shown only when
        // the enclosure is explicitly marked as having multiple rooms.
        eventRoomNameTextView?.visibility = if (item.event_enclosure_multiple_rooms == true) View.VISIBLE else View.GONE
        // A numbered zone also names the seat, as row and column
        eventZoneNameTextView?.text = if (item.event_zone_numbered == true && item.event_zone_row != null && item.event_zone_column != null)
            "${item.event_zone_name ?: ""} ${item.event_zone_row}-${item.event_zone_column}".trim()
        else item.event_zone_name
        // Visibility depends only on the zone name, not on the seat. For example, a numbered zone
        // "Stalls" with row 3 and column 12 shows "Stalls 3-12". With a null name, the text trims
        // to "3-12", but this line then hides the whole zone block, so the seat is not shown.
        eventZoneRelativeLayout?.visibility = if (item.event_zone_name == null) View.GONE else View.VISIBLE
        // The service name is always hidden for an event item, whatever the item contains.
        serviceNameTextView?.visibility = View.GONE
        // Rate name and hours are copied as plain strings with no formatting, so a null value
        // leaves the text empty.
        eventRateNameTextView?.text = item.rate_name
        eventFromHourTextView?.text = item.event_session_from_hour
        eventToHourTextView?.text = item.event_session_to_hour
        // The attendance value and the three attendance views go to the base class's
        // showAttendance, which decides what the container and its two text views display.
        showAttendance(item.event_reservation_attendance, reservationAttendanceLinearLayout, reservationAttendanceTextView, reservationAbsenceTextView)
    }
}
