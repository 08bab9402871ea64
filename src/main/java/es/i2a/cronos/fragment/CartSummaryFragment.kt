/*
 * Displays the cart whose code, session token and request server are held in AppData, and drives
 * every change to it through CartsViewModel. onCreateView binds the views and attaches one
 * observer per request before loadCart starts the first read. Each observer passes its result
 * through onResult, which shows the wait dialog and the error messages, and runs the success step.
 * A success either reads the cart again or leaves the screen. Between reads the fragment keeps the
 * cart it shows, the payment method and that method's availability, and showCart and the payment
 * method callback keep them in step with the views. The AppData cart info is cleared whenever the
 * cart turns out unreadable, empty, closed or cancelled, or has been confirmed without a payment
 * page.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.CartPaymentActivity
import es.i2a.cronos.activity.CartPaymentMethodsActivity
import es.i2a.cronos.activity.CartResultActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.CART_STATUS_PENDING
import es.i2a.cronos.model.CART_STATUS_RESERVED
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartConfirmation
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.PaymentMethod
import es.i2a.cronos.modules.CartItemBaseView
import es.i2a.cronos.modules.PaymentMethodView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * The cart in progress (AppData.cart_code, read with the token and server kept when it was
 * created): its items, where each can be removed and a bonus ticket discount applied or undone,
 * the buyer's data for a guest, the payment method and the confirmation. A confirmation that
 * returns a payment_url goes on to CartPaymentActivity, any other to CartResultActivity. A missing,
 * empty or closed cart shows the empty state.
 */
class CartSummaryFragment : BaseFragment(), CartItemBaseView.OnCartItemListener,
    CartDiscountBonusTicketsFragment.OnCartDiscountBonusTicketSelectedListener,
    PaymentMethodView.OnPaymentMethodListener {

    /**
     * These views are bound in onCreateView; any method that touches them before then throws
     * because they are lateinit.
     */
    private lateinit var cartSummaryRelativeLayout: RelativeLayout
    private lateinit var cartSummaryEmptyRelativeLayout: RelativeLayout
    private lateinit var cancelCartImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var cartCodeTextView: TextView
    private lateinit var cartLinearLayout: LinearLayout
    private lateinit var totalTextView: TextView
    private lateinit var supportingDataLinearLayout: LinearLayout
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var emailEditText: EditText
    private lateinit var repeatEmailEditText: EditText
    private lateinit var choosePaymentMethodTextView: TextView
    private lateinit var paymentMethodsLinearLayout: LinearLayout
    private lateinit var confirmButton: Button

    /**
     * This is the last cart shown that can still be paid, and it is null whenever the empty state
     * is shown; confirm and openPaymentMethods do nothing while it is null.
     */
    private var cart: Cart? = null
    /**
     * This is the method the shown PaymentMethodView last reported while being set up; it is kept
     * across reloads so showCart can pick the same method again by its codes.
     */
    private var paymentMethod: PaymentMethod? = null
    /**
     * The confirm button is enabled only when this is true and paymentMethod is not null.
     */
    private var paymentMethodAvailable: Boolean = false
    // False while PaymentMethodView.init() checks the method it shows, so only a tap opens the list
    private var paymentMethodViewReady: Boolean = false
    /**
     * It is shown on LOADING and dismissed on any other status by onResult.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * The lazy delegate delays requireActivity until first use, which comes after the fragment is
     * attached; the ViewModel is scoped to this fragment.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(CartsViewModel::class.java)
    }

    // The method chosen in CartPaymentMethodsActivity replaces the one shown
    private val cartPaymentMethodsActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == CartPaymentMethodsFragment.RESULT_CODE_OK) {
            // A missing extra leaves the method already shown, and its stored state, unchanged.
            val chosenPaymentMethod = result.data?.extras?.getParcelable<PaymentMethod>("payment_method")
            if (chosenPaymentMethod != null) showPaymentMethod(chosenPaymentMethod)
        }
    }

    /**
     * Views are bound first, then listeners, dialog and observers, and loadCart comes last,
     * because the results it triggers write to those views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_cart_summary, container, false)

        val closeImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
        cancelCartImageButton = view.findViewById(R.id.cronos__toolbar_cart_image_button)
        cartSummaryRelativeLayout = view.findViewById(R.id.cronos__cart_summary_relative_layout)
        cartSummaryEmptyRelativeLayout = view.findViewById(R.id.cronos__cart_summary_empty_relative_layout)
        facilityNameTextView = view.findViewById(R.id.cronos__facility_name_text_view)
        cartCodeTextView = view.findViewById(R.id.cronos__cart_code_text_view)
        cartLinearLayout = view.findViewById(R.id.cronos__cart_linear_layout)
        totalTextView = view.findViewById(R.id.cronos__total_text_view)
        supportingDataLinearLayout = view.findViewById(R.id.cronos__supporting_data_linear_layout)
        firstNameEditText = view.findViewById(R.id.cronos__first_name_edit_text)
        lastNameEditText = view.findViewById(R.id.cronos__last_name_edit_text)
        emailEditText = view.findViewById(R.id.cronos__email_edit_text)
        repeatEmailEditText = view.findViewById(R.id.cronos__repeat_email_edit_text)
        choosePaymentMethodTextView = view.findViewById(R.id.cronos__payment_method_text_view)
        paymentMethodsLinearLayout = view.findViewById(R.id.cronos__payment_methods_linear_layout)
        confirmButton = view.findViewById(R.id.cronos__confirm_button)
        val keepBuyingButton = view.findViewById<Button>(R.id.cronos__keep_buying_button)

        // Leaving keeps the cart: the home cart button opens it again
        closeImageButton.setOnClickListener { requireActivity().finish() }
        keepBuyingButton.setOnClickListener { requireActivity().finish() }

        // On yes the whole cart is cancelled on the server, and the result arrives at the
        // postCancelCartLiveData observer; an empty code is sent when AppData has none.
        cancelCartImageButton.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.cronos__cart_summary_cancel_cart_alert))
                .setCancelable(false)
                .setPositiveButton(R.string.cronos__action_yes) { _: DialogInterface?, _: Int ->
                    cartsViewModel.postCancelCart(AppData.cart_request_server, AppData.cart_code ?: "")
                }
                .setNegativeButton(R.string.cronos__action_no) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .create()
                .show()
        }

        choosePaymentMethodTextView.setOnClickListener { openPaymentMethods() }
        confirmButton.setOnClickListener { confirm() }

        // The dialog is created only once per fragment instance, so it survives the view being
        // recreated.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        setupViewModel()
        loadCart()

        return view
    }

    /**
     * Without a cart code no request is made and the empty state is shown at once; otherwise the
     * result reaches the getCartLiveData observer.
     */
    private fun loadCart() {
        val cartCode = AppData.cart_code
        if (Utils.stringIsNullOrEmpty(cartCode)) {
            showEmpty()
            return
        }
        cartsViewModel.getCart(AppData.cart_request_server, cartCode!!, AppData.cart_session_token)
    }

    private fun setupViewModel() {
        // The cart
        cartsViewModel.getCartLiveData.observe(viewLifecycleOwner, CartSummaryObserverAdapter { value ->
            @Suppress("UNCHECKED_CAST")
            val res = value as ResultWrapper<Cart>
            // A successful read that carries no cart is treated like an empty cart.
            onResult(res) {
                val data = res.data
                if (data == null) showEmpty() else showCart(data)
            }
            // A cart that cannot be read with its own token and server cannot be paid either
            if (res.status == Status.BACKEND_ERROR) {
                AppData.resetCartInfo()
                showEmpty()
            }
        })

        // An item removed, or a bonus discount undone: the cart is read again
        cartsViewModel.postCancelCartItemLiveData.observe(viewLifecycleOwner) { res ->
            onResult(res) { loadCart() }
        }
        // Both the item removal and the undo end in loadCart, so showCart filters the items again
        // and may fall back to the empty state if the last active item is gone.
        cartsViewModel.postUndoApplyBonusTicketDiscountCartItemLiveData.observe(viewLifecycleOwner) { res ->
            onResult(res) { loadCart() }
        }

        // The whole cart cancelled
        cartsViewModel.postCancelCartLiveData.observe(viewLifecycleOwner) { res ->
            onResult(res) {
                // Once the cart has been cancelled, nothing is left in AppData that points to it.
                AppData.resetCartInfo()
                showEmpty()
            }
        }

        // The cart confirmed: a card payment goes on to its page, any other payment is done
        cartsViewModel.postConfirmCartLiveData.observe(viewLifecycleOwner) { res ->
            onResult(res) {
                // A null or empty payment_url leads to the result screen; any other value opens
                // the payment page with the cart code.
                val paymentUrl = res.data?.payment_url
                if (!Utils.stringIsNullOrEmpty(paymentUrl)) {
                    // On this path AppData keeps the cart info, so the cart code stays stored
                    // while the payment page is open.
                    val intent = Intent(context, CartPaymentActivity::class.java)
                    intent.putExtra("cart_code", cart?.cart_code)
                    intent.putExtra("payment_url", paymentUrl)
                    startActivity(intent)
                } else {
                    val intent = Intent(context, CartResultActivity::class.java)
                    intent.putExtra("cart_code", cart?.cart_code)
                    intent.putExtra("cart_session_token", AppData.cart_session_token)
                    intent.putExtra("cart_request_server", AppData.cart_request_server)
                    startActivity(intent)
                    // Reset only once the token and server are in the extras
                    AppData.resetCartInfo()
                }
                // Both paths finish the hosting activity, so going back never returns to an
                // already confirmed cart.
                requireActivity().finish()
            }
        }
    }

    /**
     * Common handling of a request: the wait dialog while loading, onSuccess on success and a
     * message for each error.
     */
    private fun <T> onResult(res: ResultWrapper<T>, onSuccess: () -> Unit) {
        // The outer try also catches exceptions thrown by onSuccess or by the toasts, and shows
        // the generic error; the inner finally has already dismissed the dialog by then.
        try {
            when (res.status) {
                // The dialog stays up until a later result with any other status arrives.
                Status.LOADING -> progressDialog?.show()
                else -> try {
                    when (res.status) {
                        Status.SUCCESS -> onSuccess()
                        // A backend error shows the message sent by the server, while a network
                        // error or an unknown error shows a fixed text.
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
    }

    /**
     * AppData is not touched here, so callers that must forget the cart reset it themselves first.
     */
    private fun showEmpty() {
        cart = null
        cartSummaryRelativeLayout.visibility = View.GONE
        cartSummaryEmptyRelativeLayout.visibility = View.VISIBLE
        cancelCartImageButton.visibility = View.GONE
    }

    private fun showCart(cart: Cart) {
        // An item counts as active unless cancelled is exactly true, so a null flag keeps it; for
        // example, three items with one cancelled leaves two, and two is the count stored below.
        val items = cart.items?.filter { it.cancelled != true } ?: emptyList()
        // Only a pending or reserved cart can still be paid
        if (items.isEmpty() || (cart.status != CART_STATUS_PENDING && cart.status != CART_STATUS_RESERVED)) {
            AppData.resetCartInfo()
            showEmpty()
            return
        }
        this.cart = cart
        AppData.setCartInfoItems(items.size)

        facilityNameTextView.text = cart.facility_name
        cartCodeTextView.text = cart.cart_code
        // The rows are rebuilt on every read, and an item for which newInstance returns null is
        // skipped but still counts in the stored item count.
        cartLinearLayout.removeAllViews()
        for (item in items) {
            val cartItemView = CartItemBaseView.newInstance(requireContext(), item) ?: continue
            cartItemView.cancellable = true
            cartItemView.discountable = true
            cartItemView.onCartItemListener = this
            cartItemView.init()
            cartLinearLayout.addView(cartItemView)
        }
        // A null total leaves the total text empty.
        totalTextView.text = cart.total?.let {
            resources.getString(R.string.cronos__datatype_currency_euro_symbol_with_value, it)
        }

        // A guest names the buyer
        supportingDataLinearLayout.visibility = if (isGuest()) View.VISIBLE else View.GONE

        // The method chosen before if it is still offered, else the default one, else the first
        val paymentMethods = cart.payment_methods ?: emptyList()
        // A match needs both the payment method code and the bonus ticket code to be equal, so the
        // same method paired with a different bonus ticket is not matched.
        val shownPaymentMethod = paymentMethods.firstOrNull {
            it.payment_method_code == paymentMethod?.payment_method_code && it.bonus_ticket_code == paymentMethod?.bonus_ticket_code
        } ?: paymentMethods.firstOrNull { it.is_default } ?: paymentMethods.firstOrNull()
        // The link to the list is shown only when there is more than one method to choose from.
        choosePaymentMethodTextView.visibility = if (paymentMethods.size > 1) View.VISIBLE else View.GONE
        if (shownPaymentMethod != null) {
            showPaymentMethod(shownPaymentMethod)
        } else {
            // With no methods at all, the stored method is cleared so that confirmation stays
            // disabled.
            paymentMethodsLinearLayout.removeAllViews()
            paymentMethod = null
            paymentMethodAvailable = false
            updateConfirmButton()
        }

        cartSummaryEmptyRelativeLayout.visibility = View.GONE
        cartSummaryRelativeLayout.visibility = View.VISIBLE
        cancelCartImageButton.visibility = View.VISIBLE
    }

    /**
     * The stored method and its availability are not taken from the argument here; they come from
     * the check that init reports back through onPaymentMethodChecked.
     */
    private fun showPaymentMethod(paymentMethod: PaymentMethod) {
        paymentMethodsLinearLayout.removeAllViews()
        val paymentMethodView = PaymentMethodView(requireContext(), null)
        paymentMethodView.setOnPaymentMethodListener(this)
        paymentMethodViewReady = false
        paymentMethodView.init(paymentMethod, true)
        paymentMethodViewReady = true
        paymentMethodsLinearLayout.addView(paymentMethodView)
    }

    /**
     * The full list of methods goes to the chooser, and the choice comes back through
     * cartPaymentMethodsActivityLauncher.
     */
    private fun openPaymentMethods() {
        val paymentMethods = cart?.payment_methods ?: return
        val intent = Intent(context, CartPaymentMethodsActivity::class.java)
        intent.putParcelableArrayListExtra("payment_methods", ArrayList(paymentMethods))
        cartPaymentMethodsActivityLauncher.launch(intent)
    }

    /**
     * While the view is being set up, this stores what it reports, and a null available counts as
     * not available.
     */
    override fun onPaymentMethodChecked(paymentMethod: PaymentMethod?, available: Boolean?) {
        // Tapping the method shown opens the list of methods
        if (paymentMethodViewReady) {
            openPaymentMethods()
            return
        }
        this.paymentMethod = paymentMethod
        this.paymentMethodAvailable = available == true
        updateConfirmButton()
    }

    /**
     * The single shown method is never unchecked in a way that matters here, so this callback is
     * ignored.
     */
    override fun onPaymentMethodUnchecked(paymentMethod: PaymentMethod?, available: Boolean?) {}

    /**
     * For example, a method reported with available false gives a disabled button at half opacity.
     */
    private fun updateConfirmButton() {
        val enabled = paymentMethod != null && paymentMethodAvailable
        confirmButton.isEnabled = enabled
        confirmButton.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * A missing or empty session token means a guest, who must enter the buyer's data.
     */
    private fun isGuest(): Boolean = Utils.stringIsNullOrEmpty(AppData.cart_session_token)

    /**
     * Without a cart or a method, this returns silently; the button is disabled in the second case
     * anyway.
     */
    private fun confirm() {
        val cart = this.cart ?: return
        val paymentMethod = this.paymentMethod ?: return

        val cartConfirmation = CartConfirmation()
        cartConfirmation.cart_code = cart.cart_code
        cartConfirmation.payment_method_code = paymentMethod.payment_method_code
        cartConfirmation.bonus_ticket_code = paymentMethod.bonus_ticket_code
        // A guest's token is null or empty here, and the buyer's data below identifies the buyer
        // instead.
        cartConfirmation.session_token = AppData.cart_session_token

        if (isGuest()) {
            val firstName = firstNameEditText.text.toString().trim()
            val lastName = lastNameEditText.text.toString().trim()
            val email = emailEditText.text.toString().trim()
            val repeatEmail = repeatEmailEditText.text.toString().trim()
            // Only the first failing rule is reported: for example, filled names and a valid email
            // with a different repeat give only the repeat mismatch message.
            val message = when {
                firstName.isEmpty() -> getString(R.string.cronos__cart_person_first_name_required)
                lastName.isEmpty() -> getString(R.string.cronos__cart_person_last_name_required)
                email.isEmpty() -> getString(R.string.cronos__cart_person_email_required)
                !Utils.isMailAddress(email) -> getString(R.string.cronos__cart_person_email_invalid)
                repeatEmail.isEmpty() -> getString(R.string.cronos__cart_person_email_repeat_email_required)
                repeatEmail != email -> getString(R.string.cronos__cart_person_email_repeat_email_invalid)
                else -> null
            }
            if (message != null) {
                Utils.toast(requireActivity(), message, false) { _, _ -> }.show()
                return
            }
            cartConfirmation.person_firstname = firstName
            cartConfirmation.person_lastname = lastName
            cartConfirmation.identifier = email
        }

        // The result is handled by the postConfirmCartLiveData observer.
        Utils.hideKeyboard(this)
        cartsViewModel.postConfirmCart(AppData.cart_request_server, AppData.cart_session_token, cartConfirmation)
    }

    /* Cart rows */

    override fun onCartItemCancel(cartItem: CartItem) {
        // On yes the item is removed on the server, and a success reloads the cart; empty strings
        // are sent for missing codes.
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.cronos__cart_summary_cancel_cart_item_question))
            .setCancelable(false)
            .setPositiveButton(R.string.cronos__action_yes) { _: DialogInterface?, _: Int ->
                cartsViewModel.postCancelCartItem(AppData.cart_request_server, cart?.cart_code ?: "", cartItem.cart_item_code ?: "")
            }
            .setNegativeButton(R.string.cronos__action_no) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
            .create()
            .show()
    }

    /**
     * An index out of range, or a discount without bonus tickets, opens nothing. The picker is
     * added over this screen with a back stack entry, and onCartBonusTicketSelected reloads the
     * cart after a choice.
     */
    override fun onCartItemApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int) {
        val bonusTickets = cartItem.discounts?.getOrNull(discountIndex)?.discount_control_bonus_ticket?.bonus_tickets ?: return
        val args = Bundle()
        args.putString("cart_item_code", cartItem.cart_item_code)
        args.putParcelableArrayList("bonus_tickets", ArrayList(bonusTickets))
        val cartDiscountBonusTicketsFragment = CartDiscountBonusTicketsFragment()
        cartDiscountBonusTicketsFragment.arguments = args
        cartDiscountBonusTicketsFragment.setOnCartDiscountBonusTicketSelectedListener(this)
        requireActivity().supportFragmentManager
            .beginTransaction()
            .add(R.id.cronos__content_frame_layout, cartDiscountBonusTicketsFragment, "CartDiscountBonusTicketsFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * A success reaches the undo observer, which reads the cart again.
     */
    override fun onCartItemUndoApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int) {
        cartsViewModel.postUndoApplyBonusDiscountCartItem(AppData.cart_request_server, cartItem.cart_item_code ?: "")
    }

    /**
     * The applied bonus changes the cart on the server, so it is read again to show the new
     * prices.
     */
    override fun onCartBonusTicketSelected() {
        loadCart()
    }
}
