package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import es.i2a.cronos.R
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_ERROR
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_SUCCESS
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_ATTENDANCE
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_EXCUSED_ABSENCE
import es.i2a.cronos.model.RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE
import es.i2a.cronos.model.SERVICE_TYPE_BONUS_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_ENTRY_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_EVENT
import es.i2a.cronos.model.SERVICE_TYPE_HEALTH_CARE_APPOINTMENT
import es.i2a.cronos.model.SERVICE_TYPE_RESERVATION
import es.i2a.cronos.model.SERVICE_TYPE_SEASON_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_WALLET_RECHARGE
import es.i2a.cronos.service.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the cart item and discount index for subclasses; both stay null until assigned.
 *
 * Set cartItem (and cancellable, discountable and the listener) and then call init(), which shows
 * the parts every cart row shares: person, confirmation status, initial amount, discount rows,
 * the bonus ticket discount block, final amount and the cancel button. Each subclass adds its own
 * block. The shared views are looked up by id, so a row whose layout lacks one simply skips it.
 */
open class CartItemBaseView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {
    var cartItem: CartItem? = null
    var discountIndex: Int? = null

    /**
     * Shows the cancel button of an item that is not cancelled yet.
     */
    var cancellable: Boolean = false

    /**
     * Offers applying or undoing a bonus ticket discount where the item has one.
     */
    var discountable: Boolean = false

    var onCartItemListener: OnCartItemListener? = null

    /**
     * Listen for the actions of a cart row
     */
    interface OnCartItemListener {
        fun onCartItemCancel(cartItem: CartItem)
        fun onCartItemApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int)
        fun onCartItemUndoApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int)
    }

    companion object {
        /**
         * The row for the item's service type with the item set, or null for a type that no row
         * shows. init() is left to the caller.
         */
        fun newInstance(context: Context, cartItem: CartItem): CartItemBaseView? {
            val view: CartItemBaseView? = when (cartItem.service_type) {
                SERVICE_TYPE_WALLET_RECHARGE -> CartItemWalletRechargeView(context, null)
                SERVICE_TYPE_ENTRY_TICKET -> CartItemEntryTicketView(context, null)
                SERVICE_TYPE_BONUS_TICKET -> CartItemBonusTicketView(context, null)
                SERVICE_TYPE_SEASON_TICKET -> CartItemSeasonTicketView(context, null)
                SERVICE_TYPE_HEALTH_CARE_APPOINTMENT -> CartItemHealthCareAppointmentView(context, null)
                SERVICE_TYPE_RESERVATION -> CartItemReservationView(context, null)
                SERVICE_TYPE_EVENT -> CartItemReservationEventView(context, null)
                else -> null
            }
            view?.cartItem = cartItem
            return view
        }
    }

    open fun init() {
        val item = cartItem ?: return

        // Person
        val fullName = listOfNotNull(item.person_firstname, item.person_lastname).joinToString(" ").trim()
        findViewById<View>(R.id.cronos__person_linear_layout)?.visibility = if (fullName.isEmpty()) GONE else VISIBLE
        findViewById<TextView>(R.id.cronos__full_name_text_view)?.text = fullName
        findViewById<TextView>(R.id.cronos__initials_text_view)?.text =
            listOfNotNull(item.person_firstname, item.person_lastname)
                .filter { it.isNotEmpty() }
                .joinToString("") { it.substring(0, 1).uppercase(Locale.getDefault()) }

        // The model carries no bank receipt, cashbox entry or booked service data
        findViewById<View>(R.id.cronos__origin_linear_layout)?.visibility = GONE

        // Confirmation status: shown once the item is cancelled, confirmed or failed
        findViewById<TextView>(R.id.cronos__cart_item_confirmation_status_text_view)?.let { statusTextView ->
            statusTextView.visibility = VISIBLE
            if (item.cancelled == true) {
                statusTextView.text = resources.getString(R.string.cronos__cart_item_cancelled)
                statusTextView.setTextColor(ContextCompat.getColor(c, R.color.cronos__danger))
            } else if (item.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_SUCCESS) {
                statusTextView.text = resources.getString(R.string.cronos__cart_item_confirmation_status_success)
                statusTextView.setTextColor(ContextCompat.getColor(c, R.color.cronos__success))
            } else if (item.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_ERROR) {
                statusTextView.text = resources.getString(R.string.cronos__cart_item_confirmation_status_error)
                statusTextView.setTextColor(ContextCompat.getColor(c, R.color.cronos__danger))
            } else {
                statusTextView.visibility = GONE
            }
        }

        // Amounts and discounts
        findViewById<TextView>(R.id.cronos__cart_item_initial_amount_text_view)?.text =
            amount(item.initial_amount ?: item.final_amount)
        findViewById<LinearLayout>(R.id.cronos__cart_item_discounts_linear_layout)?.let { discountsLinearLayout ->
            discountsLinearLayout.removeAllViews()
            for (discount in item.discounts ?: emptyList()) {
                if (discount.discount_amount == 0.0) continue
                val discountView = LayoutInflater.from(c).inflate(R.layout.cronos__cart_item_discount, discountsLinearLayout, false)
                discountView.findViewById<TextView>(R.id.cronos__cart_item_discount_title_text_view).text = discount.discount_name
                discountView.findViewById<TextView>(R.id.cronos__cart_item_discount_text_view).text = amount(-discount.discount_amount)
                discountsLinearLayout.addView(discountView)
            }
        }
        findViewById<TextView>(R.id.cronos__cart_item_final_amount_text_view)?.text = amount(item.final_amount)

        // Bonus ticket discount: undo the one applied, or apply one of those offered
        if (discountIndex == null) {
            val index = item.discounts?.indexOfFirst { it.discount_control_bonus_ticket != null } ?: -1
            if (index >= 0) discountIndex = index
        }
        val control = discountIndex?.let { item.discounts?.getOrNull(it)?.discount_control_bonus_ticket }
        val applied = control?.bonus_ticket
        val canApply = applied == null && !control?.bonus_tickets.isNullOrEmpty()
        findViewById<View>(R.id.cronos__cart_item_bonus_ticket_discount_linear_layout)?.visibility =
            if (discountable && item.cancelled != true && (applied != null || canApply)) VISIBLE else GONE
        findViewById<View>(R.id.cronos__cart_item_bonus_ticket_discount_relative_layout)?.let { undoView ->
            undoView.visibility = if (applied != null) VISIBLE else GONE
            undoView.setOnClickListener { onCartItemListener?.onCartItemUndoApplyBonusTicketDiscount(item, discountIndex!!) }
        }
        if (applied != null) {
            findViewById<TextView>(R.id.cronos__cart_item_bonus_ticket_discount_title_text_view)?.text =
                resources.getString(R.string.cronos__cart_summary_title_undoapply_bonus_discount) + " (" + applied.bonus_ticket_type_name + ")"
        }
        findViewById<View>(R.id.cronos__cart_item_apply_bonus_ticket_discount_relative_layout)?.let { applyView ->
            applyView.visibility = if (canApply) VISIBLE else GONE
            applyView.setOnClickListener { onCartItemListener?.onCartItemApplyBonusTicketDiscount(item, discountIndex!!) }
        }

        // Cancel
        findViewById<View>(R.id.cronos__cancel_relative_layout)?.visibility =
            if (cancellable && item.cancelled != true) VISIBLE else GONE
        findViewById<ImageButton>(R.id.cronos__cancel_image_button)?.setOnClickListener {
            onCartItemListener?.onCartItemCancel(item)
        }
    }

    /**
     * Attendance of a reservation or an event reservation, or nothing when it is not recorded.
     */
    protected fun showAttendance(attendance: Byte?, attendanceLinearLayout: View?, attendanceTextView: TextView?, absenceTextView: TextView?) {
        attendanceLinearLayout?.visibility = if (attendance == null) GONE else VISIBLE
        attendanceTextView?.visibility = GONE
        absenceTextView?.visibility = GONE
        when (attendance) {
            RESERVATION_ATTENDANCE_ATTENDANCE -> {
                attendanceTextView?.text = resources.getString(R.string.cronos__reservation_attendance)
                attendanceTextView?.visibility = VISIBLE
            }
            RESERVATION_ATTENDANCE_UNEXCUSED_ABSENCE -> {
                absenceTextView?.text = resources.getString(R.string.cronos__reservation_absence) + " " +
                        resources.getString(R.string.cronos__reservation_unexcused_absence)
                absenceTextView?.visibility = VISIBLE
            }
            RESERVATION_ATTENDANCE_EXCUSED_ABSENCE -> {
                absenceTextView?.text = resources.getString(R.string.cronos__reservation_absence) + " " +
                        resources.getString(R.string.cronos__reservation_excused_absence)
                absenceTextView?.visibility = VISIBLE
            }
        }
    }

    /**
     * A start and an ending date as weekday plus day, month and year; the ending date may be
     * missing, then its views stay empty.
     */
    protected fun showDates(
        startDate: String?, endingDate: String?,
        startWeekDayTextView: TextView?, startDayMonthYearTextView: TextView?,
        endingWeekDayTextView: TextView?, endingDayMonthYearTextView: TextView?
    ) {
        startWeekDayTextView?.text = weekDay(startDate)
        startDayMonthYearTextView?.text = startDate?.let { Utils.getLongStringFromDateString(it) }
        endingWeekDayTextView?.text = weekDay(endingDate)
        endingDayMonthYearTextView?.text = endingDate?.let { Utils.getLongStringFromDateString(it) }
    }

    protected fun amount(value: Double?): String? =
        value?.let { resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, it) }

    protected fun fullDate(date: String?): String? = date?.let { Utils.getFullStringFromDateString(it) }

    protected fun weekDay(date: String?): String? {
        if (date == null) return null
        return try {
            val parsed: Date = Utils.getDateFromSerializedString(date)
            SimpleDateFormat("EEEE").format(parsed)
        } catch (e: ParseException) {
            null
        }
    }
}
