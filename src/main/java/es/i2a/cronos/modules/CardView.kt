/*
 * Shows a card's format name, with a circular progress bar used as a countdown, and reports taps
 * to a listener. The constructor inflates the row layout. init() stores the card and its index,
 * fills the text and resets the bar to full. showCountdown() then makes the bar visible, and
 * updateCountdown() moves it and rebuilds the name and spoken description from the card that
 * init() stored.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.Card
import kotlin.math.abs

class CardView : LinearLayout {

    private val c: Context
    private val cardFormatNameTextView: TextView
    private var card: Card? = null
    private var cardIndex: Int? = null
    private var cardIsSelected: Boolean = false
    private val circularProgressBar: ProgressBar

    private var onCardViewListener: OnCardViewListener? = null

    interface OnCardViewListener {

        fun onCardSelected(card: Card, cardIndex: Int)
    }

    constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
        this.c = c
        orientation = VERTICAL
        val layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(R.layout.cronos__row_card, this, true)
        cardFormatNameTextView = findViewById(R.id.cronos__card_format_name_text_view)
        circularProgressBar = findViewById(R.id.cronos__circular_progress_bar)
    }

    fun setOnCardViewListener(listener: OnCardViewListener?) {
        onCardViewListener = listener
    }

    /**
     * Each call replaces the click listener, so a tap reports the card and index from the latest
     * call.
     */
    fun init(card: Card, cardIndex: Int, cardIsSelected: Boolean, invokeListener: Boolean) {
        this.card = card
        this.cardIndex = cardIndex
        cardFormatNameTextView.text = card.card_format_name
        val contentDescription = " " + card.card_format_name
        // Starts the bar full, with both progress layers at 100 out of 100.
        circularProgressBar.progress = 100
        circularProgressBar.secondaryProgress = 100
        circularProgressBar.max = 100
        setOnClickListener({
            onCardViewListener?.onCardSelected(card, cardIndex)
        })
        // Selection sets both the text colour and the view's selected state.
        if (cardIsSelected) {
            cardFormatNameTextView.setTextColor(Color.BLACK)
            isSelected = true
        } else {
            cardFormatNameTextView.setTextColor(Color.parseColor("#555555"))
            isSelected = false
        }
        setContentDescription(contentDescription)
    }

    /**
     * Only shows the bar; this class never hides it again.
     */
    fun showCountdown() {
        circularProgressBar.visibility = ProgressBar.VISIBLE
    }

    fun updateCountdown(countdownTimeInterval: Long, percentage: Double) {
        // Turns the elapsed percentage into the share left. For example, 25.0 gives 75, and 33.6
        // gives 66.4, truncated to 66.
        circularProgressBar.progress = abs(percentage - 100).toInt()
        cardFormatNameTextView.text = card?.card_format_name
        // The seconds are truncated to a whole number, and the unit string follows them with no
        // space added. For example, 30 gives " name 30" followed by the unit.
        val contentDescription =  " " + card?.card_format_name + " " + countdownTimeInterval.toInt() + context.resources.getString(R.string.cronos__datatype_datetime_seconds)
        setContentDescription(contentDescription)
    }
}
