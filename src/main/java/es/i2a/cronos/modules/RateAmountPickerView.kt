/*
 * A row for one rate with a minus/plus stepper that keeps a count from 0 to 9. The constructor
 * wires both buttons and starts at 0 with minus disabled. init attaches the Rate and either shows
 * its name or, when rate_name is null, marks it not available and hides the stepper.
 * updateQuantity styles the name and count differently for zero and non-zero and is the only place
 * the listener is called. It is reached from both buttons, and from init when invokeListener is
 * true.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.Rate

class RateAmountPickerView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {

    interface OnRateAmountPickerListener {
        fun onQuantityChanged(rate: Rate?, quantity: Int)
    }

    private var onRateAmountPickerListener: OnRateAmountPickerListener? = null

    private val rateRelativeLayout: RelativeLayout
    private val rateNameTextView: TextView
    private val rateAvailabilityTextView: TextView
    private val quantityLinearLayout: LinearLayout
    private val quantityTextView: TextView
    /**
     * Kept within 0..9 by the two click handlers, and quantityTextView always shows its current
     * value.
     */
    private var quantity = 0

    /**
     * Null until init and passed to the listener as it is, so a click before init reports a null
     * rate.
     */
    private var rate: Rate? = null

    init {
        this.orientation = VERTICAL
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.cronos__rate_amount_picker_view,
            this,
            true
        )

        rateRelativeLayout = findViewById(R.id.cronos__rate_relative_layout)
        val rateImageView = findViewById<ImageView>(R.id.cronos__rate_image_view)
        rateNameTextView = findViewById(R.id.cronos__rate_name_text_view)
        rateAvailabilityTextView = findViewById(R.id.cronos__rate_availability_text_view)
        quantityLinearLayout = findViewById(R.id.cronos__quantity_linear_layout)
        val minusQuantityButton = findViewById<Button>(R.id.cronos__minus_quantity_button)
        quantityTextView = findViewById(R.id.cronos__quantity_text_view)
        val plusQuantityButton = findViewById<Button>(R.id.cronos__plus_quantity_button)

        rateImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_receipt_black_24))

        // At the start count of 0, minus is dimmed and disabled; plus is not touched here.
        minusQuantityButton.alpha = 0.5f
        minusQuantityButton.isEnabled = false
        quantity = 0
        quantityTextView.text = 0.toString()

        // Guarded by quantity > 0 as well as by the disabled state. From 1, one tap gives 0 and
        // disables minus again. Any step down re-enables plus, since the count is then below 9.
        minusQuantityButton.setOnClickListener {
            if (quantity > 0) {
                quantity--
                quantityTextView.text = quantity.toString()

                if (quantity == 0) {
                    minusQuantityButton.alpha = 0.5f
                    minusQuantityButton.isEnabled = false
                } else {
                    minusQuantityButton.alpha = 1f
                    minusQuantityButton.isEnabled = true
                }

                plusQuantityButton.alpha = 1f
                plusQuantityButton.isEnabled = true

                updateQuantity()
            }
        }

        // The upper bound is 9: from 8, one tap gives 9 and dims plus. Minus is enabled after any
        // step up, because the count is then at least 1.
        plusQuantityButton.setOnClickListener {
            if (quantity < 9) {
                quantity++
                quantityTextView.text = quantity.toString()

                minusQuantityButton.alpha = 1f
                minusQuantityButton.isEnabled = true

                if (quantity == 9) {
                    plusQuantityButton.alpha = 0.5f
                    plusQuantityButton.isEnabled = false
                } else {
                    plusQuantityButton.alpha = 1f
                    plusQuantityButton.isEnabled = true
                }

                updateQuantity()
            }
        }
    }

    fun setOnRateListener(listener: OnRateAmountPickerListener?) {
        onRateAmountPickerListener = listener
    }

    /**
     * init does not reset quantity, so a view that already has a count keeps it. With
     * invokeListener true, the current count (0 on a fresh view) is sent at once, and the listener
     * must be set before init to receive it.
     */
    fun init(rate : Rate, invokeListener: Boolean) {
        this.rate = rate

        rateNameTextView.text = rate.rate_name

        // A null rate_name is the unavailable case. The row is dimmed and disabled, and the
        // stepper is hidden, so the count cannot change.
        if (rate.rate_name == null) {
            rateAvailabilityTextView.text = resources.getString(R.string.cronos__not_available)

            rateNameTextView.visibility = GONE
            quantityLinearLayout.visibility = GONE

            rateRelativeLayout.alpha = 0.5f
            rateRelativeLayout.isEnabled = false
        } else
            rateAvailabilityTextView.visibility = GONE

        if (invokeListener)
            updateQuantity()
    }

    /**
     * The normal style passes a null typeface, which falls back to the default family; the bold
     * style keeps the current family.
     */
    private fun updateQuantity() {
        if (quantity == 0) {
            rateNameTextView.setTypeface(null, Typeface.NORMAL)
            quantityTextView.setTextColor(Color.parseColor("#999999"))
        } else {
            rateNameTextView.setTypeface(rateNameTextView.typeface, Typeface.BOLD)
            quantityTextView.setTextColor(Color.parseColor("#555555"))
        }

        onRateAmountPickerListener?.onQuantityChanged(rate, quantity)
    }

}
