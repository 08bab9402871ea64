/*
 * Renders one cart entry for a health care appointment as a vertical layout inflated from a fixed
 * XML resource. Construction inflates the layout and looks up each child view into a nullable
 * field. Later, once the base class holds a cart item, init() sets the image and the rate name and
 * hides the professional name. The fields are public, so other code can read or restyle any child
 * view after construction. Every update uses a safe call, so a view the layout lacks is skipped
 * instead of throwing.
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
 * Takes the context and XML attributes of the standard two-argument view constructor, so the view
 * can be declared in a layout or created in code; both go straight to CartItemBaseView.
 */
class CartItemHealthCareAppointmentView
    (private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {

    // Shows the item once cartItem is set; the views are found in the init block when the view
    // is constructed. The model carries only the rate of an appointment, so the professional,
    // date and hour stay hidden.
    override fun init() {
        // The base work runs first, so anything the parent sets up is in place before this
        // subclass writes to its own views.
        super.init()
        // With no cart item the method stops after the base call, leaving the inflated views as
        // the layout defines them.
        val item = cartItem ?: return
        // The icon is the same receipt drawable for every item; nothing in the item changes it.
        healthCareAppointmentImageView?.setImageDrawable(resources.getDrawable(R.drawable.round_receipt_long_black_24))
        // rate_name is shown as it is, with no formatting or fallback here.
        rateNameTextView?.text = item.rate_name
        // GONE, unlike INVISIBLE, also removes the view's space from the layout, so the
        // surrounding rows close up.
        healthCareAppointmentProfessionalNameTextView?.visibility = View.GONE
    }

    // Each of these fields starts as null and gets its view in the init block below. Kotlin runs
    // property initializers and init blocks in declaration order, so this list must stay above
    // that block; otherwise these null assignments would overwrite the lookups.
    var cancelRelativeLayout : RelativeLayout ?= null
    var cancelImageButton : ImageButton ?= null
    var personLinearLayout : LinearLayout ?= null
    var avatarShapeableImageView : ShapeableImageView ?= null
    var initialsTextView : TextView ?= null
    var fullNameTextView : TextView ?= null
    var originLinearLayout : LinearLayout ?= null
    var bankReceiptLinearLayout : LinearLayout ?= null
    var bankReceiptNumberTextView : TextView ?= null
    var bankReceiptExpirationDateTextView : TextView ?= null
    var cashboxEntryLinearLayout : LinearLayout ?= null
    var cashboxEntryNumberTextView : TextView ?= null
    var cashboxEntryDateTextView : TextView ?= null
    var cashboxEntryHourTextView : TextView ?= null
    var bookedServiceLinearLayout : LinearLayout ?= null
    var bookedServiceNumberTextView : TextView ?= null
    var bookedServiceDateTextView : TextView ?= null
    var bookedServiceHourTextView : TextView ?= null
    var healthCareAppointmentImageView : ImageView ?= null
    var rateNameTextView : TextView ?= null
    var healthCareAppointmentProfessionalNameTextView : TextView ?= null
    var healthCareAppointmentDateWeekDayTextView : TextView ?= null
    var healthCareAppointmentDateDayMonthYearTextView : TextView ?= null
    var healthCareAppointmentHourWeekDayTextView : TextView ?= null
    var healthCareAppointmentHourTextView : TextView ?= null
    var cartItemInitialAmountTextView : TextView ?= null
    var cartItemDiscountsLinearLayout : LinearLayout ?= null
    var cartItemBonusTicketDiscountLinearLayout : LinearLayout ?= null
    var cartItemBonusTicketDiscountRelativeLayout : RelativeLayout ?= null
    var cartItemBonusTicketDiscountTitleTextView : TextView ?= null
    var cartItemApplyBonusTicketDiscountRelativeLayout : RelativeLayout ?= null
    var cartItemApplyBonusTicketDiscountTitleTextView : TextView ?= null
    var cartItemFinalAmountTextView : TextView ?= null
    var separatorHealthCareAppointmentView : View ?= null

    init {
        // The orientation is set before inflating, so the children that inflate adds to this
        // layout are stacked from top to bottom.
        orientation = LinearLayout.VERTICAL
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.cronos__cart_item_health_care_appointment, this, true)
        // findViewById searches the tree just inflated into this view. An id absent from that
        // layout yields null, which the nullable types and the safe calls in init() tolerate.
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
        healthCareAppointmentImageView = findViewById(R.id.cronos__health_care_appointment_image_view)
        rateNameTextView = findViewById(R.id.cronos__rate_name_text_view)
        healthCareAppointmentProfessionalNameTextView = findViewById(R.id.cronos__health_care_appointment_professional_name_text_view)
        healthCareAppointmentDateWeekDayTextView = findViewById(R.id.cronos__health_care_appointment_date_week_day_text_view)
        healthCareAppointmentDateDayMonthYearTextView = findViewById(R.id.cronos__health_care_appointment_date_day_month_year_text_view)
        healthCareAppointmentHourWeekDayTextView = findViewById(R.id.cronos__health_care_appointment_hour_week_day_text_view)
        healthCareAppointmentHourTextView = findViewById(R.id.cronos__health_care_appointment_hour_text_view)
        cartItemInitialAmountTextView = findViewById(R.id.cronos__cart_item_initial_amount_text_view)
        cartItemDiscountsLinearLayout = findViewById(R.id.cronos__cart_item_discounts_linear_layout)
        cartItemBonusTicketDiscountLinearLayout = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_linear_layout)
        cartItemBonusTicketDiscountRelativeLayout = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)
        cartItemBonusTicketDiscountTitleTextView = findViewById(R.id.cronos__cart_item_bonus_ticket_discount_title_text_view)
        cartItemApplyBonusTicketDiscountRelativeLayout = findViewById(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)
        cartItemApplyBonusTicketDiscountTitleTextView = findViewById(R.id.cronos__cart_item_apply_bonus_ticket_discount_title_text_view)
        cartItemFinalAmountTextView = findViewById(R.id.cronos__cart_item_final_amount_text_view)
        // This is the last lookup. After this block, each field whose id the layout contains holds
        // its view, which is the state init() relies on when a cart item arrives.
        separatorHealthCareAppointmentView = findViewById(R.id.cronos__separator_health_care_appointment_view)
    }

}
