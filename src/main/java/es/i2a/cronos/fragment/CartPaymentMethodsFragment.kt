/*
 * Builds a screen listing the payment methods passed in the arguments under "payment_methods" and
 * hands the tapped one back to the hosting activity as its result. onCreateView inflates one row
 * per method into a LinearLayout. The byte payment_method_type of each method picks the row's icon
 * and whether balance lines appear. Each row's click listener parcels its own method under
 * "payment_method", sets RESULT_CODE_OK and finishes the activity, while the toolbar close button
 * sets RESULT_CODE_CANCEL. Any exception while building stops the loop and shows a toast, and
 * whatever root was inflated so far is still returned.
 */
package es.i2a.cronos.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.PaymentMethod

class CartPaymentMethodsFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Declared outside the try so the catch path can still return it; it stays null only if
        // inflating or the cast to ViewGroup throws.
        var root: ViewGroup? = null
        try {
            root = inflater.inflate(R.layout.cronos__fragment_cart_payment_methods, container, false) as ViewGroup
            val closeImageButton = root!!.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
            val titleTextView = root.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
            val paymentMethodsLinearLayout = root.findViewById<LinearLayout>(R.id.cronos__cart_payment_methods_linear_layout)

            // The !! throws when the arguments or the list are missing. The catch below turns that
            // into a toast, and the screen then shows the inflated root with an empty list.
            val paymentMethods = arguments?.getParcelableArrayList<PaymentMethod>("payment_methods")!!
            closeImageButton.setOnClickListener {
                requireActivity().setResult(RESULT_CODE_CANCEL)
                requireActivity().finish()
            }

            titleTextView.text = resources.getString(R.string.cronos__cart_payment_methods_title_choose_payment_method)
            for (paymentMethod in paymentMethods) {
                // Inflating with a null parent means the row's own layout_* attributes are not
                // applied; addView then gives it the LinearLayout's default params.
                val paymentMethodView = requireActivity().layoutInflater.inflate(R.layout.cronos__cart_payment_method, null)
                val paymentMethodImageView = paymentMethodView.findViewById<ImageView>(R.id.cronos__cart_payment_method_image_view)
                val paymentMethodNameTextView = paymentMethodView.findViewById<TextView>(R.id.cronos__cart_payment_method_name_text_view)
                val paymentMethodStartBalanceTitleTextView = paymentMethodView.findViewById<TextView>(R.id.cronos__cart_payment_method_start_balance_title_text_view)
                val paymentMethodStartBalanceTextView = paymentMethodView.findViewById<TextView>(R.id.cronos__cart_payment_method_start_balance_text_view)
                val paymentMethodInsufficientBalanceTitleTextView = paymentMethodView.findViewById<TextView>(R.id.cronos__cart_payment_method_insufficient_balance_title_text_view)

                // All three balance views start hidden, so only the branches that set VISIBLE show
                // them.
                paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                paymentMethodStartBalanceTextView.visibility = View.GONE
                paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE

                val paymentMethodName = paymentMethod.payment_method_name
                paymentMethodNameTextView.text = paymentMethodName
                // The accessibility description starts as a space plus the name. Each balance text
                // a branch shows is appended after ", ", so a type 5 row with low balance ends up
                // as " name, title, amount, warning".
                var paymentMethodContentDescription = " " + paymentMethodName
                
                // Types 1, 3 and 13 get the same icon and no balance lines.
                if (paymentMethod.payment_method_type == 1.toByte()
                    || paymentMethod.payment_method_type == 3.toByte()
                    || paymentMethod.payment_method_type == 13.toByte()) {
                    paymentMethodImageView.setImageDrawable(resources.getDrawable(R.drawable.round_account_balance_black_24))

                    paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                    paymentMethodStartBalanceTitleTextView.text = ""

                    paymentMethodStartBalanceTextView.visibility = View.GONE
                    paymentMethodStartBalanceTextView.text = ""

                    paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE
                    paymentMethodInsufficientBalanceTitleTextView.text = ""
                } else if (paymentMethod.payment_method_type == 11.toByte()) {
                    paymentMethodImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_confirmation_number_black_24))

                    paymentMethodStartBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_start_balance)
                    paymentMethodContentDescription += ", " + resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_start_balance)
                    paymentMethodStartBalanceTitleTextView.visibility = View.VISIBLE

                    paymentMethodStartBalanceTextView.text = paymentMethod.bonus_ticket_start_balance?.toString()
                    paymentMethodContentDescription += ", " + paymentMethod.bonus_ticket_start_balance?.toString()
                    paymentMethodStartBalanceTextView.visibility = View.VISIBLE

                    // Comparing with true treats a null flag the same as false, so the warning
                    // only appears when the flag is explicitly true.
                    if (paymentMethod.bonus_ticket_insufficient_balance == true) {
                        paymentMethodInsufficientBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_insufficient_balance)
                        paymentMethodContentDescription += ", " + resources.getString(R.string.cronos__cart_payment_method_bonus_ticket_insufficient_balance)
                        paymentMethodInsufficientBalanceTitleTextView.visibility = View.VISIBLE
                    }
                } else if (paymentMethod.payment_method_type == 2.toByte()) {
                    paymentMethodImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_money_black_24))

                    paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                    paymentMethodStartBalanceTitleTextView.text = ""

                    paymentMethodStartBalanceTextView.visibility = View.GONE
                    paymentMethodStartBalanceTextView.text = ""

                    paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE
                    paymentMethodInsufficientBalanceTitleTextView.text = ""
                } else if (paymentMethod.payment_method_type == 5.toByte()) {
                    paymentMethodImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_account_balance_wallet_black_24))

                    paymentMethodStartBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_wallet_start_balance)
                    paymentMethodContentDescription += ", " + resources.getString(R.string.cronos__cart_payment_method_wallet_start_balance)
                    paymentMethodStartBalanceTitleTextView.visibility = View.VISIBLE

                    // The wallet amount is passed as the format argument of the currency string
                    // resource, and the same formatted text is added to the description.
                    paymentMethodStartBalanceTextView.text = requireActivity().resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, paymentMethod.wallet_start_balance)
                    paymentMethodContentDescription += ", " + requireActivity().resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, paymentMethod.wallet_start_balance)
                    paymentMethodStartBalanceTextView.visibility = View.VISIBLE

                    if (paymentMethod.wallet_insufficient_balance == true) {
                        paymentMethodInsufficientBalanceTitleTextView.text = resources.getString(R.string.cronos__cart_payment_method_wallet_insufficient_balance)
                        paymentMethodContentDescription += ", " + resources.getString(R.string.cronos__cart_payment_method_wallet_insufficient_balance)
                        paymentMethodInsufficientBalanceTitleTextView.visibility = View.VISIBLE
                    }
                } else if (paymentMethod.payment_method_type == 14.toByte() || paymentMethod.payment_method_type == 18.toByte()) {
                    paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                    paymentMethodStartBalanceTitleTextView.text = ""
                    paymentMethodStartBalanceTextView.visibility = View.GONE
                    paymentMethodStartBalanceTextView.text = ""
                    paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE
                    paymentMethodInsufficientBalanceTitleTextView.text = ""
                } else if (paymentMethod.payment_method_type == 4.toByte()
                    || paymentMethod.payment_method_type == 10.toByte()
                    || paymentMethod.payment_method_type == 20.toByte()
                    || paymentMethod.payment_method_type == 8.toByte()) {
                    // Types 4, 10, 20 and 8 share one icon and show no balance lines.
                    paymentMethodImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_payment_black_24))

                    paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                    paymentMethodStartBalanceTitleTextView.text = ""

                    paymentMethodStartBalanceTextView.visibility = View.GONE
                    paymentMethodStartBalanceTextView.text = ""

                    paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE
                    paymentMethodInsufficientBalanceTitleTextView.text = ""
                } else {
                    // Any type not matched above gets no icon and no balance lines.
                    paymentMethodStartBalanceTitleTextView.visibility = View.GONE
                    paymentMethodStartBalanceTitleTextView.text = ""
                    paymentMethodStartBalanceTextView.visibility = View.GONE
                    paymentMethodStartBalanceTextView.text = ""
                    paymentMethodInsufficientBalanceTitleTextView.visibility = View.GONE
                    paymentMethodInsufficientBalanceTitleTextView.text = ""
                }
                // The lambda captures this iteration's paymentMethod, so each row returns its own
                // method.
                paymentMethodView.setOnClickListener {
                    val data = Intent()
                    val bundle = Bundle()
                    bundle.putParcelable("payment_method", paymentMethod)
                    data.putExtras(bundle)
                    requireActivity().setResult(RESULT_CODE_OK, data)
                    requireActivity().finish()
                }
                // The === check compares references, so only the row built from the list's first
                // object shows the top separator. A later element that is merely equal in value to
                // the first does not.
                if (paymentMethod === paymentMethods[0]) {
                    val firstSeparator = paymentMethodView.findViewById<View>(R.id.cronos__first_separator_cart_payment_method_view)
                    firstSeparator.visibility = View.VISIBLE
                }
                // Set after the type branches so the description includes every part they
                // appended.
                paymentMethodView.contentDescription = paymentMethodContentDescription
                paymentMethodsLinearLayout.addView(paymentMethodView)
            }
        } catch (ex: Exception) {
            // Rows added before the failure stay in the layout, and later rows are never built.
            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }
        return root
    }

    /**
     * CANCEL's value 0 matches Activity.RESULT_CANCELED, but OK's value 1 is not
     * Activity.RESULT_OK (-1). Callers must therefore compare against these constants.
     */
    companion object {
        const val RESULT_CODE_OK: Int = 1
        const val RESULT_CODE_CANCEL: Int = 0
    }
}
