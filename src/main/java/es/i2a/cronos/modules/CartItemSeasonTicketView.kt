/*
 * Builds a cart row for a season ticket. The constructor inflates the layout and keeps its child
 * views, and init() then fills the icon, type name and validity dates from cartItem after the base
 * class has had its turn. Both dates are handed to showDates together with their week-day and
 * day-month-year views.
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
 * Cart row for a season ticket, inflated from cronos__cart_item_season_ticket. The shared parts of
 * the row are shown by CartItemBaseView.init().
 */
class CartItemSeasonTicketView(private val c: Context, attrs: AttributeSet?) : CartItemBaseView(c, attrs) {

    var seasonTicketImageView: ImageView? = null
    var seasonTicketTypeNameTextView: TextView? = null
    var seasonTicketStartDateWeekDayTextView: TextView? = null
    var seasonTicketStartDateDayMonthYearTextView: TextView? = null
    var seasonTicketEndingDateWeekDayTextView: TextView? = null
    var seasonTicketEndingDateDayMonthYearTextView: TextView? = null
    var separatorSeasonTicketView: View? = null

    /**
     * attachToRoot true makes the inflated views children of this row, so findViewById here finds
     * them; a missing id leaves a null field that init() passes over through ?.
     */
    init {
        orientation = VERTICAL
        (c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
            .inflate(R.layout.cronos__cart_item_season_ticket, this, true)
        seasonTicketImageView = findViewById(R.id.cronos__season_ticket_image_view)
        seasonTicketTypeNameTextView = findViewById(R.id.cronos__season_ticket_type_name_text_view)
        seasonTicketStartDateWeekDayTextView = findViewById(R.id.cronos__season_ticket_start_date_week_day_text_view)
        seasonTicketStartDateDayMonthYearTextView = findViewById(R.id.cronos__season_ticket_start_date_day_month_year_text_view)
        seasonTicketEndingDateWeekDayTextView = findViewById(R.id.cronos__season_ticket_ending_date_week_day_text_view)
        seasonTicketEndingDateDayMonthYearTextView = findViewById(R.id.cronos__season_ticket_ending_date_day_month_year_text_view)
        separatorSeasonTicketView = findViewById(R.id.cronos__separator_season_ticket_view)
    }

    override fun init() {
        super.init()
        // With no cart item only the base class's part is drawn.
        val item = cartItem ?: return
        seasonTicketImageView?.setImageDrawable(resources.getDrawable(R.drawable.outline_local_activity_black_24))
        seasonTicketTypeNameTextView?.text = item.season_ticket_type_name
        // Unlike the bonus ticket row, a null ending date gets no placeholder text here.
        showDates(
            item.season_ticket_start_date, item.season_ticket_ending_date,
            seasonTicketStartDateWeekDayTextView, seasonTicketStartDateDayMonthYearTextView,
            seasonTicketEndingDateWeekDayTextView, seasonTicketEndingDateDayMonthYearTextView
        )
    }
}
