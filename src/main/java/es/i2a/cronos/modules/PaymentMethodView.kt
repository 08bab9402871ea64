/*
 * Shows one selectable payment-method row. init fills in the name and picks an icon by
 * payment_method_type; for types 11 and 5 it also shows a start balance and, when flagged, an
 * insufficient-balance warning; it then checks or unchecks the row. A click on the row goes
 * through onClick to check(). check and uncheck swap the radio icon and report to the listener,
 * along with the result of isAvailable(). Because init ends in check or uncheck, the listener
 * hears of the initial state only if setOnPaymentMethodListener is called before init.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.model.PaymentMethod

class PaymentMethodView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs),
    View.OnClickListener {

    /**
     * Both callbacks receive the method this view holds, which is null if check or uncheck runs
     * before init, together with the result of isAvailable() at that moment.
     */
    interface OnPaymentMethodListener {
        fun onPaymentMethodChecked(paymentMethod: PaymentMethod?, available: Boolean?)
        fun onPaymentMethodUnchecked(paymentMethod: PaymentMethod?, available: Boolean?)
    }

    /**
     * Readable from outside so a parent can tell which method a row stands for, but it is only set
     * by init.
     */
    var paymentMethod: PaymentMethod? = null
        private set

    private val paymentMethodRelativeLayout: RelativeLayout
    private val paymentMethodStateImageView: ImageView
    private val paymentMethodImageView: ImageView
    private val paymentMethodNameTextView: TextView
    private val paymentMethodStartBalanceTitleTextView: TextView
    private val paymentMethodStartBalanceTextView: TextView
    private val paymentMethodInsufficientBalanceTitleTextView: TextView

    private var onPaymentMethodListener: OnPaymentMethodListener? = null
    /**
     * Written by check and uncheck, and null until one of them runs.
     */
    private var checked: Boolean? = null

    init {
        this.orientation = VERTICAL
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            R.layout.cronos__payment_method_view,
            this,
            true
        )

        paymentMethodRelativeLayout = findViewById(R.id.cronos__payment_method_relative_layout)
        paymentMethodStateImageView = findViewById(R.id.cronos__payment_method_state_image_view)
        paymentMethodImageView = findViewById(R.id.cronos__payment_method_image_view)
        paymentMethodNameTextView = findViewById(R.id.cronos__payment_method_name_text_view)
        paymentMethodStartBalanceTitleTextView = findViewById(R.id.cronos__payment_method_start_balance_title_text_view)
        paymentMethodStartBalanceTextView = findViewById(R.id.cronos__payment_method_start_balance_text_view)
        paymentMethodInsufficientBalanceTitleTextView = findViewById(R.id.cronos__payment_method_insufficient_balance_title_text_view)

        paymentMethodRelativeLayout.setOnClickListener(this)
    }

    fun setOnPaymentMethodListener(listener: OnPaymentMethodListener?) {
        onPaymentMethodListener = listener
    }

    /**
     * A click always checks and never unchecks, so tapping a row that is already checked fires
     * onPaymentMethodChecked again; other rows change only through their own uncheck calls.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.cronos__payment_method_relative_layout)
            check()
    }

    fun init(paymentMethod: PaymentMethod, checked: Boolean) {
        this.paymentMethod = paymentMethod

        // All three balance views start hidden, and only the type 11 and type 5 branches show them
        // again, so reusing the row for another method leaves no stale balance visible.
        paymentMethodStartBalanceTitleTextView.visibility = GONE
        paymentMethodStartBalanceTextView.visibility = GONE
        paymentMethodInsufficientBalanceTitleTextView.visibility = GONE

        paymentMethodNameTextView.text = paymentMethod.payment_method_name
        when (paymentMethod.payment_method_type.toInt()) {
            // Types 1, 3 and 13 share the account-balance icon and show no balance, so the
            // accessibility description is just the name.
            1, 3, 13 -> {
                paymentMethodImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.round_account_balance_black_24)
                )
                // Clearing the text as well as hiding the view means no value from an earlier init
                // stays inside the hidden views.
                paymentMethodStartBalanceTitleTextView.setText("")
                paymentMethodStartBalanceTextView.setText("")
                paymentMethodInsufficientBalanceTitleTextView.setText("")

                paymentMethodRelativeLayout.contentDescription = paymentMethod.payment_method_name
            }

            // Type 11 shows bonus_ticket_start_balance as plain text, and adds the warning when
            // the insufficient flag is set.
            11 -> {
                paymentMethodImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.outline_confirmation_number_black_24)
                )

                paymentMethodStartBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_start_balance)
                paymentMethodStartBalanceTitleTextView.visibility = VISIBLE
                paymentMethodStartBalanceTextView.text = paymentMethod.bonus_ticket_start_balance?.toString()
                paymentMethodStartBalanceTextView.visibility = VISIBLE

                // Comparing with == true treats null like false, so a missing flag shows no
                // warning here. isAvailable, by contrast, needs the flag to be exactly false, so a
                // null flag counts as unavailable there.
                if (paymentMethod.bonus_ticket_insufficient_balance == true) {
                    paymentMethodInsufficientBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_insufficient_balance)
                    paymentMethodInsufficientBalanceTitleTextView.visibility = VISIBLE

                    // The description joins name, start-balance title, balance and warning with
                    // spaces, so name N, title T, balance 5 and warning W give "N T 5 W"; %3$d
                    // expects an integer balance.
                    paymentMethodRelativeLayout.contentDescription = String.format(
                        "%1\$s %2\$s %3\$d %4\$s",
                        paymentMethod.payment_method_name,
                        resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_start_balance),
                        paymentMethod.bonus_ticket_start_balance,
                        resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_insufficient_balance)
                    )
                } else {
                    paymentMethodInsufficientBalanceTitleTextView.setText("")

                    paymentMethodRelativeLayout.contentDescription = String.format(
                        "%1\$s %2\$s %3\$d",
                        paymentMethod.payment_method_name,
                        resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_start_balance),
                        paymentMethod.bonus_ticket_start_balance
                    )
                }
            }

            // Type 2 shows only the money icon and the name.
            2 -> {
                paymentMethodImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.outline_money_black_24)
                )
                paymentMethodStartBalanceTitleTextView.setText("")
                paymentMethodStartBalanceTextView.setText("")
                paymentMethodInsufficientBalanceTitleTextView.setText("")

                paymentMethodRelativeLayout.contentDescription = paymentMethod.payment_method_name
            }

            // Type 5 works like type 11, but the balance is formatted as a currency amount rather
            // than shown as a raw number.
            5 -> {
                paymentMethodImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.outline_account_balance_wallet_black_24)
                )

                paymentMethodStartBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_wallet_start_balance)
                paymentMethodStartBalanceTitleTextView.visibility = VISIBLE
                // The balance is passed as the format argument of the currency string resource, so
                // that resource decides where the symbol goes. The same call is repeated below for
                // the description.
                paymentMethodStartBalanceTextView.text = context.resources.getString(
                    R.string.cronos__datatype_currency_euro_symbol_with_value,
                    paymentMethod.wallet_start_balance
                )
                paymentMethodStartBalanceTextView.visibility = VISIBLE

                if (paymentMethod.wallet_insufficient_balance == true) {
                    paymentMethodInsufficientBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_wallet_insufficient_balance)
                    paymentMethodInsufficientBalanceTitleTextView.visibility = VISIBLE

                    // Every placeholder is %s here because the balance is already a formatted
                    // string.
                    paymentMethodRelativeLayout.contentDescription = String.format(
                        "%1\$s %2\$s %3\$s %4\$s",
                        paymentMethod.payment_method_name,
                        resources.getString(R.string.cronos__cart_payment_method_wallet_start_balance),
                        context.resources.getString(
                            R.string.cronos__datatype_currency_euro_symbol_with_value,
                            paymentMethod.wallet_start_balance
                        ),
                        resources.getString(R.string.cronos__cart_payment_method_wallet_insufficient_balance)
                    )
                } else {
                    paymentMethodInsufficientBalanceTitleTextView.setText("")

                    paymentMethodRelativeLayout.contentDescription = String.format(
                        "%1\$s %2\$s %3\$s",
                        paymentMethod.payment_method_name,
                        resources.getString(R.string.cronos__cart_payment_method_wallet_start_balance),
                        context.resources.getString(
                            R.string.cronos__datatype_currency_euro_symbol_with_value,
                            paymentMethod.wallet_start_balance
                        )
                    )
                }
            }

            // Types 4, 10, 20 and 8 share the card icon and, like 1, 3, 13 and 2, show only the
            // name.
            4, 10, 20, 8 -> {
                paymentMethodImageView.setImageDrawable(
                    resources.getDrawable(R.drawable.outline_payment_black_24)
                )
                paymentMethodStartBalanceTitleTextView.setText("")
                paymentMethodStartBalanceTextView.setText("")
                paymentMethodInsufficientBalanceTitleTextView.setText("")

                paymentMethodRelativeLayout.contentDescription = paymentMethod.payment_method_name
            }

            else -> {
                // Unknown types get no icon; passing null also clears any icon left from an
                // earlier init.
                paymentMethodImageView.setImageDrawable(null)
                paymentMethodStartBalanceTitleTextView.setText("")
                paymentMethodStartBalanceTextView.setText("")
                paymentMethodInsufficientBalanceTitleTextView.setText("")

                paymentMethodRelativeLayout.contentDescription = paymentMethod.payment_method_name
            }
        }

        // This runs after the content is filled in, so the listener receives the new paymentMethod
        // and its availability.
        if (checked)
            check()
        else
            uncheck()
    }

    /**
     * Listed types return true at once. Type 11 is available only when
     * bonus_ticket_insufficient_balance is exactly false, and type 5 only when
     * wallet_insufficient_balance is exactly false. For example, type 5 with a null flag gives
     * false, while type 7 gives true through the final else. With no method set, type is null, is
     * not in the list, and also ends in true.
     */
    private fun isAvailable(): Boolean {
        val type = paymentMethod?.payment_method_type?.toInt()

        return if ( // Tipos de método de pago siempre disponibles
            type in listOf(1, 3, 13, 2, 4, 10, 20, 8)
        )
            true
        else if (type == 11) { // Vale
            paymentMethod?.bonus_ticket_insufficient_balance == false
         } else if (type == 5) // Monedero
            paymentMethod?.wallet_insufficient_balance == false
        else
            true
    }

    /**
     * Marks the row as selected so state-dependent drawables can react, shows the checked radio
     * icon, then notifies the listener. It is reached from onClick, from init, or by a direct call
     * from a parent.
     */
    fun check() {
        this.checked = true
        paymentMethodRelativeLayout.setSelected(true)

        paymentMethodStateImageView.setImageDrawable(
            resources.getDrawable(R.drawable.baseline_radio_button_checked_black_24)
        )

        onPaymentMethodListener?.onPaymentMethodChecked(paymentMethod, isAvailable())
    }

    /**
     * Also fires the listener, so a parent that unchecks the other rows when it gets
     * onPaymentMethodChecked receives one onPaymentMethodUnchecked per row it unchecks.
     */
    fun uncheck() {
        this.checked = false
        paymentMethodRelativeLayout.setSelected(false)

        paymentMethodStateImageView.setImageDrawable(
            resources.getDrawable(R.drawable.baseline_radio_button_unchecked_black_24)
        )

        onPaymentMethodListener?.onPaymentMethodUnchecked(paymentMethod, isAvailable())
    }

}
