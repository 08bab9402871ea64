package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.widget.Toast
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils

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
