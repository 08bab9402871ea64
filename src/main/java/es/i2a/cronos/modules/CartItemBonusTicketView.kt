/*
 * Builds a cart row for a bonus ticket. The constructor inflates the layout and looks up its child
 * views once, and each init() call fills them from cartItem after the base class has had its turn.
 * The number and balance lines collapse when they have no value. The validity dates go through
 * showDates, with a fixed text standing in for a missing ending date.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import es.i2a.cronos.R

/**
 * Cart row for a bonus ticket, inflated from cronos__cart_item_bonus_ticket. The shared parts of
 * the row are shown by CartItemBaseView.init().
 */
class CartItemBonusTicketView(private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {

    var bonusTicketImageView: ImageView? = null
    var bonusTicketTypeNameTextView: TextView? = null
    var bonusTicketNumberTextView: TextView? = null
    var bonusTicketBalanceTextView: TextView? = null
    var bonusTicketStartDateWeekDayTextView: TextView? = null
    var bonusTicketStartDateDayMonthYearTextView: TextView? = null
    var bonusTicketEndingDateWeekDayTextView: TextView? = null
    var bonusTicketEndingDateDayMonthYearTextView: TextView? = null
    var separatorBonusTicketView: View? = null

    /**
     * Inflating with attachToRoot true puts the layout's views under this row, so the lookups that
     * follow can find them; an id the layout lacks leaves its field null, which the ?. calls in
     * init() pass over.
     */
    init {
        orientation = VERTICAL
        (c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.cronos__cart_item_bonus_ticket, this, true)
        bonusTicketImageView = findViewById(R.id.cronos__bonus_ticket_image_view)
        bonusTicketTypeNameTextView = findViewById(R.id.cronos__bonus_ticket_type_name_text_view)
        bonusTicketNumberTextView = findViewById(R.id.cronos__bonus_ticket_number_text_view)
        bonusTicketBalanceTextView = findViewById(R.id.cronos__bonus_ticket_balance_text_view)
        bonusTicketStartDateWeekDayTextView = findViewById(R.id.cronos__bonus_ticket_start_date_week_day_text_view)
        bonusTicketStartDateDayMonthYearTextView = findViewById(R.id.cronos__bonus_ticket_start_date_day_month_year_text_view)
        bonusTicketEndingDateWeekDayTextView = findViewById(R.id.cronos__bonus_ticket_ending_date_week_day_text_view)
        bonusTicketEndingDateDayMonthYearTextView = findViewById(R.id.cronos__bonus_ticket_ending_date_day_month_year_text_view)
        separatorBonusTicketView = findViewById(R.id.cronos__separator_bonus_ticket_view)
    }

    override fun init() {
        super.init()
        // With no cart item only the base class's part is drawn, and the ticket views keep what
        // they last showed.
        val item = cartItem ?: return
        bonusTicketImageView?.setImageDrawable(resources.getDrawable(R.drawable.outline_confirmation_number_black_24))
        bonusTicketTypeNameTextView?.text = item.bonus_ticket_type_name
        // A null number gives null text here, and the view is hidden just after; number 42 shows
        // the label string followed by " 42".
        bonusTicketNumberTextView?.text = item.bonus_ticket_number?.let {
            resources.getString(R.string.cronos__cart_item_bonus_ticket_number) + " " + it
        }
        bonusTicketNumberTextView?.visibility = if (item.bonus_ticket_number == null) View.GONE else View.VISIBLE
        // The balance left once bought, or the units it starts with
        val balance = item.bonus_ticket_balance ?: item.bonus_ticket_start_balance
        // A null current balance with a start balance of 10 shows the balance label then " 10";
        // with both null the line is hidden.
        bonusTicketBalanceTextView?.text = balance?.let { resources.getString(R.string.cronos__bonus_ticket_balance) + " " + it }
        bonusTicketBalanceTextView?.visibility = if (balance == null) View.GONE else View.VISIBLE
        showDates(
            item.bonus_ticket_start_date, item.bonus_ticket_ending_date,
            bonusTicketStartDateWeekDayTextView, bonusTicketStartDateDayMonthYearTextView,
            bonusTicketEndingDateWeekDayTextView, bonusTicketEndingDateDayMonthYearTextView
        )
        // Comes after showDates, so this text overwrites whatever was put in the day-month-year
        // view for a null ending date; the week-day view keeps its value.
        if (item.bonus_ticket_ending_date == null) {
            bonusTicketEndingDateDayMonthYearTextView?.text = resources.getString(R.string.cronos__cart_item_bonus_ticket_ending_date_undefined)
        }
    }
}
