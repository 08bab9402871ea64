/*
 * A compound view that shows one entry ticket type and lets the user pick a quantity from 0 to 9
 * with minus and plus buttons. Construction inflates the layout, caches the child widgets and
 * wires both buttons. `init` then binds a ticket type and, for identification-required types,
 * hides the stepper and dims the row. Each button press changes `quantity`, updates the enabled
 * and dimmed state of both buttons, and calls `updateQuantity`. `updateQuantity` restyles the name
 * and count, then reports the ticket type and new count to the registered listener.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.EntryTicketType

class EntryTicketTypeAmountPickerView(private val c: Context, attrs: AttributeSet?) :
    LinearLayout(c, attrs) {

    // Listeners
    private var onEntryTicketTypeAmountPickerListener: OnEntryTicketTypeAmountPickerListener? = null

    // Data
    private var entryTicketType: EntryTicketType? = null
    /**
     * Current count shown in `quantityTextView`. The button handlers keep it within 0..9, and
     * every new view starts at 0.
     */
    private var quantity: Int = 0

    // Widgets
    private var entryTicketTypeRelativeLayout: RelativeLayout? = null
    private var entryTicketTypeNameTextView: TextView? = null
    private var entryTicketTypeIdentificationRequiredTextView: TextView? = null
    /**
     * Holds the minus/plus stepper. `init` hides it for identification-required ticket types.
     */
    private var quantityLinearLayout: LinearLayout? = null
    private var quantityTextView: TextView? = null

    init {
        orientation = VERTICAL

        // Inflating with attachToRoot true puts the layout's children directly under this
        // LinearLayout, so the `findViewById` calls below search them.
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__entry_ticket_type_amount_picker_view, this, true)

        entryTicketTypeRelativeLayout = findViewById(R.id.cronos__entry_ticket_type_relative_layout)
        val entryTicketTypeLogoImageView: ImageView = findViewById(R.id.cronos__entry_ticket_type_image_view)
        entryTicketTypeNameTextView = findViewById(R.id.cronos__entry_ticket_type_name_text_view)
        entryTicketTypeIdentificationRequiredTextView = findViewById(R.id.cronos__entry_ticket_type_identification_required_text_view)
        quantityLinearLayout = findViewById(R.id.cronos__quantity_linear_layout)
        val minusButton: Button = findViewById(R.id.cronos__minus_quantity_button)
        quantityTextView = findViewById(R.id.cronos__quantity_text_view)
        val plusButton: Button = findViewById(R.id.cronos__plus_quantity_button)

        // Initialize
        entryTicketTypeLogoImageView.setImageDrawable(
            resources.getDrawable(
                R.drawable.outline_receipt_black_24
            )
        )
        // At the starting quantity of 0 the minus button is dimmed and disabled. The plus button
        // keeps whatever state the layout gives it.
        minusButton.alpha = 0.5f
        minusButton.isEnabled = false
        quantity = 0
        quantityTextView?.text = quantity.toString()

        minusButton.setOnClickListener {
            // This guard backs up the disabled state, so the count never goes below 0.
            if (quantity > 0) {
                quantity--
                quantityTextView?.text = quantity.toString()
                // Example: from 1, a press gives 0 and disables minus; from 5 it gives 4 and minus
                // stays enabled.
                if (quantity == 0) {
                    minusButton.alpha = 0.5f
                    minusButton.isEnabled = false
                } else {
                    minusButton.alpha = 1.0f
                    minusButton.isEnabled = true
                }
                // After any decrement the count is below 9, so plus is re-enabled even if it was
                // disabled at the cap.
                plusButton.alpha = 1.0f
                plusButton.isEnabled = true
                updateQuantity()
            }
        }

        plusButton.setOnClickListener {
            // Upper cap of 9. From 8, a press reaches 9 and the branch below disables plus.
            if (quantity < 9) {
                quantity++
                quantityTextView?.text = quantity.toString()
                minusButton.alpha = 1.0f
                minusButton.isEnabled = true
                if (quantity == 9) {
                    plusButton.alpha = 0.5f
                    plusButton.isEnabled = false
                } else {
                    plusButton.alpha = 1.0f
                    plusButton.isEnabled = true
                }
                // The listener is notified only after the new count and both button states are in
                // place.
                updateQuantity()
            }
        }
    }

    /**
     * Only one listener is held; a later call replaces it, and passing null stops notifications.
     */
    fun setOnEntryTicketTypeListener(listener: OnEntryTicketTypeAmountPickerListener?) {
        this.onEntryTicketTypeAmountPickerListener = listener
    }

    /**
     * Binds a ticket type to the view. It must run after construction, because it dereferences the
     * cached widgets with `!!`. It does not reset `quantity` or the buttons, so calling it again
     * keeps the current count.
     */
    fun init(
        entryTicketType: EntryTicketType,
        invokeListener: Boolean
    ) {
        this.entryTicketType = entryTicketType

        // Initialize entry ticket type info
        entryTicketTypeNameTextView!!.text = entryTicketType.entry_ticket_type_name
        if (entryTicketType.identification_required) {

            // If this entry ticket type is identification required, then the identification required
            // message text view will be shown. The quantity linear layout will be hidden and the
            // relative layout comprising this view will be disabled
            entryTicketTypeIdentificationRequiredTextView!!.text =
                resources.getString(R.string.cronos__entry_ticket_type_identification_required)

            quantityLinearLayout!!.visibility = View.GONE
            entryTicketTypeRelativeLayout!!.alpha = 0.5f
            entryTicketTypeRelativeLayout!!.isEnabled = false

        } else {

            // Otherwise the identification required message text view will be hidden
            entryTicketTypeIdentificationRequiredTextView!!.visibility = View.GONE

        }

        // With `invokeListener` true, the listener receives the current quantity (0 on a fresh
        // view) right away, together with the matching styling.
        if (invokeListener) updateQuantity()
    }

    /**
     * Applies the zero or non-zero style, then notifies the listener. It is called by both buttons
     * and, optionally, by `init`.
     */
    private fun updateQuantity() {
        if (quantity == 0) {

            // Set different styles to the entry ticket type name text view (not bold) and
            // to the quantity text view (light grey)
            entryTicketTypeNameTextView!!.setTypeface(null, Typeface.NORMAL)
            quantityTextView!!.setTextColor(Color.parseColor("#999999"))

        } else {

            // Set different styles to the entry ticket type name text view (bold) and
            // to the quantity text view (dark grey)
            entryTicketTypeNameTextView!!.setTypeface(
                entryTicketTypeNameTextView!!.typeface,
                Typeface.BOLD
            )
            quantityTextView!!.setTextColor(Color.parseColor("#555555"))

        }

        // If a button is pressed before `init`, `entryTicketType` is still null and the listener
        // receives null.
        onEntryTicketTypeAmountPickerListener?.onQuantityChanged(entryTicketType, quantity)
    }

    /**
     * Callback that receives the ticket type and the new count after each change.
     */
    interface OnEntryTicketTypeAmountPickerListener {
        fun onQuantityChanged(entryTicketType: EntryTicketType?, quantity: Int)
    }
}
