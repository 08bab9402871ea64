/*
 * Shows the outcome of a purchase. It fetches the cart named by the arguments' code, session token
 * and server, then draws the outcome, items, transactions and total, and offers sharing.
 * onCreateView binds the views, reads the three arguments, registers the observer and then
 * requests the cart. The observer maps each status to the progress dialog, an error message or a
 * call to showCart, which keeps the cart for the share button and fills the layouts. The top-level
 * functions map a cart's status to a string and a colour, build the share text from those strings
 * and hand it to a chooser. They need only a cart and a context.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Context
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
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_ERROR
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_PENDING
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_SUCCESS
import es.i2a.cronos.model.CART_STATUS_CANCELLED
import es.i2a.cronos.model.CART_STATUS_CONFIRMED
import es.i2a.cronos.model.CART_STATUS_EXPIRED
import es.i2a.cronos.model.CART_STATUS_PENDING
import es.i2a.cronos.model.CART_STATUS_RESERVED
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.SERVICE_TYPE_BONUS_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_ENTRY_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_EVENT
import es.i2a.cronos.model.SERVICE_TYPE_RESERVATION
import es.i2a.cronos.model.SERVICE_TYPE_SEASON_TICKET
import es.i2a.cronos.model.SERVICE_TYPE_WALLET_RECHARGE
import es.i2a.cronos.model.TRANSACTION_STATUS_ERROR
import es.i2a.cronos.model.TRANSACTION_STATUS_PENDING
import es.i2a.cronos.model.TRANSACTION_STATUS_SUCCESS
import es.i2a.cronos.model.TRANSACTION_TYPE_ANNULMENT
import es.i2a.cronos.model.TRANSACTION_TYPE_LACK_OF_CHANGE
import es.i2a.cronos.model.TRANSACTION_TYPE_PAYMENT
import es.i2a.cronos.model.TRANSACTION_TYPE_REGULARIZATION
import es.i2a.cronos.model.TRANSACTION_TYPE_RETURN
import es.i2a.cronos.modules.CartItemBaseView
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * The outcome of a purchase: the cart given by "cart_code" is read again with the token and server
 * it was bought with ("cart_session_token", "cart_request_server"), and its status, items,
 * payments and total are shown. The share button sends it as text.
 */
class CartResultFragment : BaseFragment() {

    /**
     * Made visible by showCart together with the result layout, so sharing appears only after a
     * cart has been drawn.
     */
    private lateinit var shareImageButton: ImageButton
    private lateinit var resultLinearLayout: LinearLayout
    private lateinit var cartStatusImageView: ImageView
    private lateinit var resultTextView: TextView
    private lateinit var facilityNameTextView: TextView
    private lateinit var cartCodeTextView: TextView
    private lateinit var cartLinearLayout: LinearLayout
    private lateinit var totalTextView: TextView
    private lateinit var transactionsLinearLayout: LinearLayout

    /**
     * Set by showCart; the share button does nothing while it is still null.
     */
    private var cart: Cart? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Built on first use in setupViewModel and scoped to this fragment, so the same CartsViewModel
     * serves the whole screen.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(CartsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_cart_result, container, false)

        val closeImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
        shareImageButton = view.findViewById(R.id.cronos__share_image_button)
        resultLinearLayout = view.findViewById(R.id.cronos__result_linear_layout)
        cartStatusImageView = view.findViewById(R.id.cronos__cart_status_image_view)
        resultTextView = view.findViewById(R.id.cronos__result_text_view)
        facilityNameTextView = view.findViewById(R.id.cronos__facility_name_text_view)
        cartCodeTextView = view.findViewById(R.id.cronos__cart_code_text_view)
        cartLinearLayout = view.findViewById(R.id.cronos__cart_linear_layout)
        totalTextView = view.findViewById(R.id.cronos__total_text_view)
        transactionsLinearLayout = view.findViewById(R.id.cronos__transactions_linear_layout)

        // Any of the three may be null when absent. Only a null code is replaced, by an empty
        // string; a null token or server is passed on as it is.
        val cartCode = arguments?.getString("cart_code")
        val cartSessionToken = arguments?.getString("cart_session_token")
        val cartRequestServer = arguments?.getString("cart_request_server")

        // Closing finishes the whole host activity, not just this fragment.
        closeImageButton.setOnClickListener { requireActivity().finish() }
        shareImageButton.setOnClickListener {
            // The host must be a BaseActivity for the cast, since shareCart builds its intent from
            // it.
            cart?.let { shareCart(requireActivity() as BaseActivity, it) }
        }

        // Created only once per fragment instance, so a recreated view reuses the dialog.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Must run after the views above are bound, because its handler writes to them through
        // showCart.
        setupViewModel()
        cartsViewModel.getCart(cartRequestServer, cartCode ?: "", cartSessionToken)

        return view
    }

    private fun setupViewModel() {
        // The value arrives untyped and is cast to ResultWrapper<Cart>. The cast is unchecked
        // because generic types are erased at run time.
        cartsViewModel.getCartLiveData.observe(viewLifecycleOwner, CartResultObserverAdapter { value ->
            @Suppress("UNCHECKED_CAST")
            val res = value as ResultWrapper<Cart>
            // Any exception while handling the result, including a payload of the wrong type
            // reaching showCart, is caught below and shown as the generic error.
            try {
                when (res.status) {
                    // LOADING only shows the dialog. Every other status goes through the
                    // try/finally below, so the dialog is dismissed even if handling throws.
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (res.status) {
                            // A SUCCESS without data leaves the screen as it was, with the result
                            // layout not made visible.
                            Status.SUCCESS -> res.data?.let { showCart(it) }
                            // The message's callback does nothing, so the screen stays open after
                            // an error.
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), res.error?.message, false) { _, _ -> }.show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun showCart(cart: Cart) {
        this.cart = cart

        // Outcome
        val paid = (cart.status == CART_STATUS_CONFIRMED || cart.status == CART_STATUS_RESERVED) && cart.cancelled != true
        cartStatusImageView.setImageDrawable(
            resources.getDrawable(if (paid) R.drawable.round_check_circle_outline_black_48 else R.drawable.round_error_outline_black_48)
        )
        // Uses the on-screen wording. cartStatusString and cartStatusColor read the same status,
        // cancelled and confirmation_completed fields, so the text and its colour agree.
        resultTextView.text = getString(cartStatusString(cart, false))
        // cartStatusColor returns a colour resource id, which ContextCompat resolves to the actual
        // colour.
        resultTextView.setTextColor(ContextCompat.getColor(requireContext(), cartStatusColor(cart)))

        // Cart
        facilityNameTextView.text = cart.facility_name
        cartCodeTextView.text = cart.cart_code
        // Clearing first keeps one view per item if showCart runs again for a later result.
        cartLinearLayout.removeAllViews()
        for (item in cart.items ?: emptyList()) {
            // Items for which newInstance returns null are skipped, so they are not shown at all.
            val cartItemView = CartItemBaseView.newInstance(requireContext(), item) ?: continue
            // Each item view is initialised before it is added to the layout.
            cartItemView.init()
            cartLinearLayout.addView(cartItemView)
        }
        // A null total gives null text, so no amount is shown.
        totalTextView.text = cart.total?.let { getString(R.string.cronos__datatype_currency_euro_symbol_with_value, it) }

        // Payments and refunds
        transactionsLinearLayout.removeAllViews()
        for (transaction in cart.transactions ?: emptyList()) {
            val transactionView = layoutInflater.inflate(R.layout.cronos__transaction, transactionsLinearLayout, false)
            // An unrecognised type maps to null, and its label is left out below.
            val typeString = when (transaction.transaction_type) {
                TRANSACTION_TYPE_PAYMENT -> R.string.cronos__transaction_type_payment
                TRANSACTION_TYPE_ANNULMENT -> R.string.cronos__transaction_type_annulment
                TRANSACTION_TYPE_REGULARIZATION -> R.string.cronos__transaction_type_regularization
                TRANSACTION_TYPE_RETURN -> R.string.cronos__transaction_type_return
                TRANSACTION_TYPE_LACK_OF_CHANGE -> R.string.cronos__transaction_type_lack_of_change
                else -> null
            }
            // An unrecognised status maps to null, and its label is left out below.
            val statusString = when (transaction.status) {
                TRANSACTION_STATUS_PENDING -> R.string.cronos__transaction_status_pending
                TRANSACTION_STATUS_SUCCESS -> R.string.cronos__transaction_status_success
                TRANSACTION_STATUS_ERROR -> R.string.cronos__transaction_status_error
                else -> null
            }
            transactionView.findViewById<ImageView>(R.id.cronos__transaction_image_view)
                .setImageDrawable(resources.getDrawable(R.drawable.outline_payment_black_24))
            // Type and status are joined with " · ", leaving out whichever is unknown. A payment
            // with an unknown status shows only the payment label; if both are unknown the text is
            // empty.
            transactionView.findViewById<TextView>(R.id.cronos__transaction_type_text_view).text =
                listOfNotNull(typeString?.let { getString(it) }, statusString?.let { getString(it) }).joinToString(" · ")
            transactionView.findViewById<TextView>(R.id.cronos__payment_method_name_text_view).text = transaction.payment_method_name
            transactionView.findViewById<TextView>(R.id.cronos__transaction_code_text_view).text = transaction.transaction_code
            transactionView.findViewById<TextView>(R.id.cronos__total_text_view).text =
                getString(R.string.cronos__datatype_currency_euro_symbol_with_value, transaction.amount)
            transactionsLinearLayout.addView(transactionView)
        }

        // The result block appears only once a cart has been drawn.
        resultLinearLayout.visibility = View.VISIBLE
        shareImageButton.visibility = View.VISIBLE
    }
}

/**
 * The text of a cart's status, as the cart list tells it: a reserved or confirmed cart that was
 * cancelled afterwards has been refunded. share picks the strings of the shared text.
 */
internal fun cartStatusString(cart: Cart, share: Boolean): Int {
    // Only an explicit true counts as completed; a null value gives the "process not completed"
    // wording.
    val completed = cart.confirmation_completed == true
    // Example: a confirmed cart with cancelled true yields the refunded string whatever
    // confirmation_completed is, because cancellation is checked first. Any status not listed,
    // including null, falls to the cancelled string.
    return when (cart.status) {
        CART_STATUS_PENDING -> if (share) R.string.cronos__share_status_pending else R.string.cronos__cart_status_pending
        CART_STATUS_RESERVED -> when {
            cart.cancelled == true -> if (share) R.string.cronos__share_status_refunded else R.string.cronos__cart_status_refunded
            completed -> if (share) R.string.cronos__share_status_reserved else R.string.cronos__cart_status_reserved
            else -> if (share) R.string.cronos__share_status_reserved_process_not_completed else R.string.cronos__cart_status_reserved_process_not_completed
        }
        CART_STATUS_CONFIRMED -> when {
            cart.cancelled == true -> if (share) R.string.cronos__share_status_refunded else R.string.cronos__cart_status_refunded
            completed -> if (share) R.string.cronos__share_status_confirmed else R.string.cronos__cart_status_confirmed
            else -> if (share) R.string.cronos__share_status_confirmed_process_not_completed else R.string.cronos__cart_status_confirmed_process_not_completed
        }
        CART_STATUS_EXPIRED -> if (share) R.string.cronos__share_status_expired else R.string.cronos__cart_status_expired
        else -> if (share) R.string.cronos__share_status_canceled else R.string.cronos__cart_status_canceled
    }
}

/**
 * Follows cartStatusString. Pending is warning. Reserved or confirmed is danger when cancelled,
 * success when confirmation_completed is true and warning otherwise. Any other status is danger.
 * The result is a colour resource id.
 */
internal fun cartStatusColor(cart: Cart): Int = when (cart.status) {
    CART_STATUS_PENDING -> R.color.cronos__warning
    CART_STATUS_RESERVED, CART_STATUS_CONFIRMED ->
        if (cart.cancelled == true) R.color.cronos__danger
        else if (cart.confirmation_completed == true) R.color.cronos__success else R.color.cronos__warning
    else -> R.color.cronos__danger
}

/**
 * A cart as plain text: facility, code, date and status, then each item with its amounts and
 * status, then the total.
 */
internal fun cartShareText(context: Context, cart: Cart): String {
    val r = context.resources
    // Formats an amount with the currency string. A null amount becomes an empty string, so the
    // label is still written with nothing after it.
    fun amount(value: Double?) = value?.let { r.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, it) } ?: ""
    val lines = ArrayList<String>()
    // A missing facility name or code still writes its label, followed by nothing.
    lines.add(r.getString(R.string.cronos__share_facility_name) + ": " + (cart.facility_name ?: ""))
    lines.add(r.getString(R.string.cronos__share_cart_code) + ": " + (cart.cart_code ?: ""))
    // The date line is written only when the cart has a date.
    cart.date?.let { lines.add(r.getString(R.string.cronos__share_date) + ": " + Utils.getLongStringFromDateString(it)) }
    // Uses the share wording of the status, not the on-screen one.
    lines.add(r.getString(cartStatusString(cart, true)))
    for (item in cart.items ?: emptyList()) {
        // An empty line separates each item from the one before it.
        lines.add("")
        // A service type not listed adds no lines of its own, but the item still gets its amount,
        // discount, subtotal and status lines below.
        when (item.service_type) {
            SERVICE_TYPE_WALLET_RECHARGE -> {
                item.wallet_recharge_type_name?.let { lines.add(it) }
                lines.add(r.getString(R.string.cronos__share_wallet_amount_recharge) + ": " + amount(item.wallet_recharge_amount))
            }
            SERVICE_TYPE_ENTRY_TICKET -> {
                item.entry_ticket_type_name?.let { lines.add(it) }
                item.entry_ticket_number?.let { lines.add(r.getString(R.string.cronos__cart_item_entry_ticket_number) + ": " + it) }
                item.entry_ticket_start_date?.let { lines.add(r.getString(R.string.cronos__share_date) + ": " + Utils.getLongStringFromDateString(it)) }
            }
            SERVICE_TYPE_BONUS_TICKET -> {
                item.bonus_ticket_type_name?.let { lines.add(it) }
                item.bonus_ticket_number?.let { lines.add(r.getString(R.string.cronos__cart_item_bonus_ticket_number) + ": " + it) }
            }
            SERVICE_TYPE_SEASON_TICKET -> {
                item.season_ticket_type_name?.let { lines.add(it) }
                item.season_ticket_start_date?.let { lines.add(r.getString(R.string.cronos__share_date) + ": " + Utils.getLongStringFromDateString(it)) }
            }
            SERVICE_TYPE_RESERVATION -> {
                lines.add(r.getString(R.string.cronos__share_reservation_type_name) + ": " + (item.reservation_type_name ?: ""))
                item.reservation_resource_name?.let { lines.add(it) }
                item.reservation_date?.let {
                    lines.add(r.getString(R.string.cronos__share_date) + ": " + Utils.getLongStringFromDateString(it) + " " +
                            (item.reservation_from_hour ?: "") + " - " + (item.reservation_to_hour ?: ""))
                }
            }
            SERVICE_TYPE_EVENT -> {
                lines.add(r.getString(R.string.cronos__share_event_name) + ": " + (item.event_name ?: ""))
                item.event_room_name?.let { lines.add(r.getString(R.string.cronos__share_event_room_name) + ": " + it) }
                item.event_zone_name?.let { lines.add(r.getString(R.string.cronos__share_event_zone_name) + ": " + it) }
                item.event_session_date?.let { lines.add(r.getString(R.string.cronos__share_date) + ": " + Utils.getLongStringFromDateString(it)) }
                item.event_session_from_hour?.let { lines.add(r.getString(R.string.cronos__share_event_session_from_hour) + ": " + it) }
            }
            else -> {}
        }
        // The initial amount falls back to the final amount when missing. An item without
        // discounts then shows the same value on this line and on the subtotal line.
        lines.add(r.getString(R.string.cronos__share_cart_item_initial_amount) + ": " + amount(item.initial_amount ?: item.final_amount))
        for (discount in item.discounts ?: emptyList()) {
            // Zero discounts are skipped. The amount is passed negated, so a discount_amount of
            // 2.0 is formatted from -2.0.
            if (discount.discount_amount != 0.0) lines.add(r.getString(R.string.cronos__share_discount) + " " + discount.discount_name + ": " + amount(-discount.discount_amount))
        }
        lines.add(r.getString(R.string.cronos__share_subtotal) + ": " + amount(item.final_amount))
        // Cancellation is checked before confirmation status. An item with none of the three
        // statuses gets no status line.
        when {
            item.cancelled == true -> lines.add(r.getString(R.string.cronos__share_cart_item_cancelled))
            item.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_SUCCESS -> lines.add(r.getString(R.string.cronos__share_cart_item_confirmation_status_success))
            item.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_ERROR -> lines.add(r.getString(R.string.cronos__share_cart_item_confirmation_status_error))
            item.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_PENDING -> lines.add(r.getString(R.string.cronos__share_cart_item_confirmation_status_pending))
        }
    }
    // An empty line separates the last item, or the header when there are no items, from the
    // total.
    lines.add("")
    lines.add(r.getString(R.string.cronos__share_total) + ": " + amount(cart.total))
    // One text with the lines separated by newlines; empty entries become blank lines.
    return lines.joinToString("\n")
}

/**
 * Offers the cart's text to the apps that can send it.
 */
internal fun shareCart(activity: BaseActivity, cart: Cart) {
    // The subject is the cart word followed by the code. A null code leaves only the word and a
    // trailing space.
    val intent = activity.getDefaultIntent(cartShareText(activity, cart), activity.getString(R.string.cronos__cart) + " " + (cart.cart_code ?: ""))
    // The chooser lets the user pick the app that receives the text, under the share title.
    activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.cronos__cart_result_text_share)))
}
