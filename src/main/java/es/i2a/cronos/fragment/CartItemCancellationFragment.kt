package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.CART_ITEM_CONFIRMATION_STATUS_SUCCESS
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.modules.CartItemBaseView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Screen for cancelling or refunding a cart item. It leaves itself by popping the back stack once
 * either request succeeds.
 */
class CartItemCancellationFragment: BaseFragment() {

    /**
     * Listen for when a cart item cancellation is performed
     */
    interface OnCartItemCancellationListener {

        /**
         * Triggered when a cart item is cancelled successfully
         */
        fun onCartItemCancelled()

    }

    /**
     * Instance data
     */
    private var onCartItemCancellationListener: OnCartItemCancellationListener? = null
    /**
     * The dialog may be null, and every use is a safe call. While it is unset, loading shows no
     * dialog and dismissing does nothing.
     */
    private var progressDialog: ProgressDialog? = null
    private var cartCode: String? = null
    private var cartItem: CartItem? = null

    fun setOnCartItemCancellationListener(onCartItemCancellationListener: OnCartItemCancellationListener?) {
        this.onCartItemCancellationListener = onCartItemCancellationListener
    }

    /**
     * Scoped to this fragment, so its results never reach the cart detail below it
     */
    private fun getCartsViewModel(): CartsViewModel =
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(CartsViewModel::class.java)

    /**
     * Shows the item ("cart_item" of the cart "cart_code") and asks to remove it from a pending
     * cart or, once it is confirmed, to refund it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_cart_item_cancellation, container, false)
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val questionTextView = view.findViewById<TextView>(R.id.cronos__text)
        val cartItemLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__cart_item_linear_layout)
        val cancelButton = view.findViewById<Button>(R.id.cronos__cancel_button)
        val confirmButton = view.findViewById<Button>(R.id.cronos__confirm_button)

        this.cartCode = arguments?.getString("cart_code")
        this.cartItem = arguments?.getParcelable("cart_item")
        val refund = this.cartItem?.confirmation_status == CART_ITEM_CONFIRMATION_STATUS_SUCCESS

        titleTextView.text = this.getString(if (refund) R.string.cronos__action_refund else R.string.cronos__action_remove)
        confirmButton.text = titleTextView.text
        questionTextView.text = this.getString(
            if (refund) R.string.cronos__cart_summary_refund_cart_item_question
            else R.string.cronos__cart_summary_cancel_cart_item_question
        )
        this.cartItem?.let { item ->
            CartItemBaseView.newInstance(this.requireContext(), item)?.let { cartItemView ->
                cartItemView.init()
                cartItemLinearLayout.addView(cartItemView)
            }
        }

        backImageButton.setOnClickListener { this.requireActivity().supportFragmentManager.popBackStack() }
        cancelButton.setOnClickListener { this.requireActivity().supportFragmentManager.popBackStack() }
        confirmButton.setOnClickListener {
            val cartItemCode = this.cartItem?.cart_item_code ?: ""
            if (refund)
                this.getCartsViewModel().postRefundCartItem(AppData.getRequestServer(), this.cartCode ?: "", cartItemCode)
            else
                this.getCartsViewModel().postCancelCartItem(AppData.getRequestServer(), this.cartCode ?: "", cartItemCode)
        }

        if (this.progressDialog == null) {
            this.progressDialog = ProgressDialog(this.context)
            this.progressDialog?.setMessage(this.getString(R.string.cronos__wait))
            this.progressDialog?.setCancelable(false)
        }

        this.setupViewModel()

        return view
    }

    /**
     * Setup the view model and all the needed subscribers
     */
    private fun setupViewModel() {

        // Subscribe to the post-cancellation request
        this.getCartsViewModel().postCancelCartItemLiveData.observe(this.viewLifecycleOwner) { res: ResultWrapper<String> ->
            try {
                // Cancellation and refund results are handled the same way. SUCCESS notifies the
                // listener before popping the back stack, so the listener runs while this fragment
                // is still on the stack. Errors only show a toast, and the fragment stays open so
                // the user can retry. Any exception thrown while handling a result falls back to
                // the generic error toast.
                when (res.status) {

                    // On loading..
                    Status.LOADING -> {

                        // Show loading progress dialog
                        this.progressDialog?.show()

                    }

                    // On success...
                    Status.SUCCESS -> {

                        // Trigger that cart item cancellation has already been performed
                        this.onCartItemCancellationListener?.onCartItemCancelled()

                        // Pop backstack
                        this.requireActivity().supportFragmentManager.popBackStack()

                    }

                    // On network error...
                    Status.NETWORK_ERROR -> {

                        // Display common error toast
                        Utils.toast(this.requireActivity(), this.getString(R.string.cronos__error_020), false) { _, _ ->

                        }.show()

                    }

                    // On backend error...
                    Status.BACKEND_ERROR -> {

                        // Display common error toast
                        Utils.toast(this.requireActivity(), res.error?.message, false) { _, _ ->

                        }.show()

                    }

                    // Unknown...
                    Status.UNKNOWN_ERROR -> {

                        // Display common error toast
                        Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

                    }

                    else -> {}

                }
            } catch (ex: Exception) {

                // Display common error toast
                Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

            } finally {

                // Dismiss loading progress dialog, keeping it visible while loading
                if (res.status != Status.LOADING) {
                    // LOADING is the only status that keeps the dialog up. SUCCESS, every error
                    // status, and any status handled by the else branch all close it here. That
                    // includes the case where a handler above throws. A later LOADING emission
                    // shows the same dialog instance again.
                    this.progressDialog?.dismiss()
                }

            }
        }

        // Subscribe to the post-refund request
        this.getCartsViewModel().postRefundCartItemLiveData.observe(this.viewLifecycleOwner) { res: ResultWrapper<String> ->
            try {
                when (res.status) {

                    // On loading..
                    Status.LOADING -> {

                        // Show loading progress dialog
                        this.progressDialog?.show()

                    }

                    // On success...
                    Status.SUCCESS -> {

                        // Trigger that cart item cancellation has already been performed
                        this.onCartItemCancellationListener?.onCartItemCancelled()

                        // Pop backstack
                        this.requireActivity().supportFragmentManager.popBackStack()
                        // This dismiss happens before the finally block, which dismisses again for
                        // any non-LOADING status. So on success the dialog is dismissed twice, and
                        // dismissing an already hidden dialog has no further effect. The
                        // cancellation observer relies on the finally block alone.
                        this.progressDialog?.dismiss()

                    }

                    // On network error...
                    Status.NETWORK_ERROR -> {

                        // Display common error toast
                        Utils.toast(this.requireActivity(), this.getString(R.string.cronos__error_020), false) { _, _ ->

                        }.show()

                    }

                    // On backend error...
                    Status.BACKEND_ERROR -> {

                        // Display common error toast
                        Utils.toast(this.requireActivity(), res.error?.message, false) { _, _ ->

                        }.show()

                    }

                    // Unknown...
                    Status.UNKNOWN_ERROR -> {

                        // Display common error toast
                        Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

                    }

                    else -> {}

                }
            } catch (ex: Exception) {

                // Display common error toast
                Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

            } finally {

                // Dismiss loading progress dialog, keeping it visible while loading
                if (res.status != Status.LOADING) {
                    // The cancellation and refund observers share one progressDialog. A terminal
                    // result from either request closes the dialog, even if the other request is
                    // still loading.
                    this.progressDialog?.dismiss()
                }

            }
        }

    }

}
