/*
 * Shows one reservation line of the cart: construction inflates a fixed layout into this view and
 * stores each child it needs in a nullable field, and init() later copies the reservation data of
 * cartItem into some of those views. The fields are public vars, so other code can reach the same
 * views after construction. init() fills only the reservation type, date, resource, hours, light
 * icon and attendance. The person, receipt, cashbox, booked-service, discount and amount views
 * keep whatever the layout gives them unless other code sets them. Calling init() before cartItem
 * is set changes nothing here beyond what super.init() does.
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
 * The Context is kept as c because the init block below needs it to get the layout inflater; attrs
 * only passes through to the base class.
 */
class CartItemReservationView(private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {

    /**
     * Each view field starts null and gets its value from findViewById in the init block; it stays
     * null if the layout lacks that id, which the safe calls in init() tolerate.
     */
    var cancelRelativeLayout: RelativeLayout? = null
    var cancelImageButton: ImageButton? = null
    var personLinearLayout: LinearLayout? = null
    var avatarShapeableImageView: ShapeableImageView? = null
    var initialsTextView: TextView? = null
    var fullNameTextView: TextView? = null
    var originLinearLayout: LinearLayout? = null

    /**
     * Bank receipt, cashbox entry and booked service each have a container layout plus number and
     * date views, found by id but not filled by this class.
     */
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

    /**
     * The reservation views are the only group init() writes to, apart from the discounts
     * container.
     */
    var reservationTypeImageView: ImageView? = null
    var reservationTypeNameTextView: TextView? = null
    var reservationDateTextView: TextView? = null
    var reservationResourceNameTextView: TextView? = null
    var reservationFromHourTextView: TextView? = null
    var reservationToHourTextView: TextView? = null
    var reservationLightOnImageView: ImageView? = null
    var reservationAttendanceLinearLayout: LinearLayout? = null
    var reservationAttendanceTextView: TextView? = null
    var reservationAbsenceTextView: TextView? = null
    var reservationDiscountsLinearLayout: LinearLayout? = null

    /**
     * The amount and bonus-ticket discount views are only located here; this class sets neither
     * their text nor their visibility.
     */
    var cartItemInitialAmountTextView: TextView? = null
    var cartItemDiscountsLinearLayout: LinearLayout? = null

    var cartItemBonusTicketDiscountLinearLayout: LinearLayout? = null
    var cartItemBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemBonusTicketDiscountTitleTextView: TextView? = null

    var cartItemApplyBonusTicketDiscountRelativeLayout: RelativeLayout? = null
    var cartItemApplyBonusTicketDiscountTitleTextView: TextView? = null

    var cartItemFinalAmountTextView: TextView? = null

    var separatorReservationView: View? = null

    /**
     * Shows the item once cartItem is set; the views themselves are found in the init block when
     * the view is constructed.
     */
    override fun init() {
        // The base step runs first, and the early return below still lets it run when no item is
        // set.
        super.init()
        // With no cartItem, the reservation views keep whatever the inflated layout gives them.
        val item = cartItem ?: return
        // The type icon is the same drawable for every item and does not depend on
        // reservation_type_name.
        reservationTypeImageView?.setImageDrawable(resources.getDrawable(R.drawable.round_sports_tennis_black_24))
        reservationTypeNameTextView?.text = item.reservation_type_name
        reservationDateTextView?.text = fullDate(item.reservation_date)
        reservationResourceNameTextView?.text = item.reservation_resource_name
        reservationFromHourTextView?.text = item.reservation_from_hour
        reservationToHourTextView?.text = item.reservation_to_hour
        // reservation_light_on is compared with true, so both false and null hide the icon, and
        // GONE also frees its space in the layout.
        reservationLightOnImageView?.visibility = if (item.reservation_light_on == true) View.VISIBLE else View.GONE
        // The attendance container and its two text views are passed together so showAttendance
        // can set each of them from reservation_attendance.
        showAttendance(item.reservation_attendance, reservationAttendanceLinearLayout, reservationAttendanceTextView, reservationAbsenceTextView)
    }

    init {
        orientation = VERTICAL
        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot true adds the inflated tree as children of this view, which is why the
        // findViewById calls below, run on this view, can find them.
        inflater.inflate(R.layout.cronos__cart_item_reservation, this, true)

        // These lookups need the inflate call above to have finished; run earlier, each would
        // return null and init() would skip that view.
        cancelRelativeLayout = findViewById(R.id.cronos__cancel_relative_layout)
        cancelImageButton = findViewById(R.id.cronos__cancel_image_button)
        personLinearLayout = findViewById(R.id.cronos__person_linear_layout)
        avatarShapeableImageView = findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = findViewById(R.id.cronos__initials_text_view)
        fullNameTextView = findViewById(R.id.cronos__full_name_text_view)
        originLinearLayout = findViewById(R.id.cronos__origin_linear_layout)

        bankReceiptLinearLayout = findViewById(R.id.bank_receipt_linear_layout)
        bankReceiptNumberTextView = findViewById(R.id.cronos__bank_receipt_number_text_view)
        bankReceiptExpirationDateTextView = findViewById(R.id.cronos__bank_receipt_expiration_date_text_view)

        cashboxEntryLinearLayout = findViewById(R.id.cashbox_entry_linear_layout)
        cashboxEntryNumberTextView = findViewById(R.id.cronos__cashbox_entry_number_text_view)
        cashboxEntryDateTextView = findViewById(R.id.cronos__cashbox_entry_date_text_view)
        cashboxEntryHourTextView = findViewById(R.id.cronos__cashbox_entry_hour_text_view)

        bookedServiceLinearLayout = findViewById(R.id.booked_service_linear_layout)
        bookedServiceNumberTextView = findViewById(R.id.cronos__booked_service_number_text_view)
        bookedServiceDateTextView = findViewById(R.id.cronos__booked_service_date_text_view)
        bookedServiceHourTextView = findViewById(R.id.cronos__booked_service_hour_text_view)

        reservationTypeImageView = findViewById(R.id.cronos__reservation_type_image_view)
        reservationTypeNameTextView = findViewById(R.id.cronos__reservation_type_name_text_view)
        reservationDateTextView = findViewById(R.id.cronos__reservation_date_text_view)
        reservationResourceNameTextView = findViewById(R.id.cronos__reservation_recource_name_text_view)
        reservationFromHourTextView = findViewById(R.id.cronos__reservation_from_hour_text_view)
        reservationToHourTextView = findViewById(R.id.cronos__reservation_to_hour_text_view)
        reservationLightOnImageView = findViewById(R.id.cronos__reservation_light_on_image_view)
        reservationAttendanceLinearLayout = findViewById(R.id.cronos__reservation_attendance_linear_layout)
        reservationAttendanceTextView = findViewById(R.id.cronos__reservation_attendance_text_view)
        reservationAbsenceTextView = findViewById(R.id.cronos__reservation_absence_text_view)
        reservationDiscountsLinearLayout = findViewById(R.id.cronos__reservation_discounts_linear_layout)

        cartItemInitialAmountTextView = findViewById(R.id.cronos__cart_item_initial_amount_text_view)
        cartItemDiscountsLinearLayout = findViewById(R.id.cronos__cart_item_discounts_linear_layout)

        cartItemBonusTicketDiscountLinearLayout = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_linear_layout)
        cartItemBonusTicketDiscountRelativeLayout = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)
        cartItemBonusTicketDiscountTitleTextView = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_title_text_view)

        cartItemApplyBonusTicketDiscountRelativeLayout = findViewById(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)
        cartItemApplyBonusTicketDiscountTitleTextView = findViewById(R.id.cronos__cart_item_apply_bonus_ticket_discount_title_text_view)

        cartItemFinalAmountTextView = findViewById(R.id.cronos__cart_item_final_amount_text_view)

        // The separator is located like the rest but never shown or hidden by this class.
        separatorReservationView = findViewById(R.id.cronos__separator_reservation_view)
    }
}
