/*
 * Lists the bonus tickets passed in the arguments as tappable rows, and tapping a row asks
 * CartsViewModel to apply that ticket's discount to the cart item named by "cart_item_code". The
 * request's outcome arrives through the LiveData observed in setupViewModel. Errors are reported
 * to the user, while success notifies the registered listener and pops this fragment off the back
 * stack. A single ProgressDialog is shared by the click handler and the observer: it is shown
 * while a request is pending and dismissed when any non-loading status arrives. setupViewModel
 * runs after the view is built, even when building it failed.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.BonusTicket
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

class CartDiscountBonusTicketsFragment : BaseFragment() {
    private var onCartDiscountBonusTicketSelectedListener: OnCartDiscountBonusTicketSelectedListener? = null
    /**
     * Created once per fragment instance in onCreateView and then reused if the view is recreated.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Scoped to this fragment rather than the activity, and created on first access, which is
     * setupViewModel at the end of onCreateView.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        val cartsViewModelFactory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(
            this,
            cartsViewModelFactory
        ).get(CartsViewModel::class.java)
    }

    fun setOnCartDiscountBonusTicketSelectedListener(onCartDiscountBonusTicketSelectedListener: OnCartDiscountBonusTicketSelectedListener?) {
        this.onCartDiscountBonusTicketSelectedListener = onCartDiscountBonusTicketSelectedListener
    }

    //OnCreateView
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Stays null if inflation throws; the catch then shows an error and onCreateView returns
        // null.
        var view: ViewGroup? = null
        try {
            view = inflater.inflate(
                R.layout.cronos__fragment_cart_discount_bonus_tickets,
                container,
                false
            ) as ViewGroup

            //Binding
            val cartDiscountBonusTicketsCloseImageButton =
                view.findViewById<ImageButton>(R.id.cronos__toolbar_close_image_button)
            val cartDiscountBonusTicketsTitleTextView =
                view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
            val cartDiscountBonusTicketsLinearLayout =
                view.findViewById<LinearLayout>(R.id.cronos__cart_discount_bonus_tickets_linear_layout)

            //Arguments
            val arguments = this.arguments
            // A missing bundle or key throws here, and the catch shows error 027 with the toolbar
            // bound but no ticket rows added.
            val cart_item_code = arguments?.getString("cart_item_code")!!
            val bonusTickets = arguments?.getParcelableArrayList<BonusTicket>("bonus_tickets")!!

            //Progress dialog
            if (progressDialog == null) {
                // setCancelable(false) keeps the user from dismissing the dialog while a discount
                // request is in flight, which also blocks further taps on rows.
                progressDialog = ProgressDialog(this.context)
                progressDialog!!.setMessage(this.getString(R.string.cronos__wait))
                progressDialog!!.setCancelable(false)
            }

            //Top bar
            cartDiscountBonusTicketsCloseImageButton.setOnClickListener { v: View? ->
                requireActivity().supportFragmentManager.popBackStack()
            }

            //Title
            cartDiscountBonusTicketsTitleTextView.text =
                resources.getString(R.string.cronos__cart_discount_bonus_tickets_title_choose_bonus_ticket)

            //Bonus tickets
            for (bonusTicket in bonusTickets) {
                // Each row is inflated detached and added to the list container at the end of this
                // loop iteration.
                val bonusTicketLayout = requireActivity().layoutInflater.inflate(
                    R.layout.cronos__cart_discount_bonus_ticket,
                    null
                )
                val bonusTicketImageView =
                    bonusTicketLayout.findViewById<ImageView>(R.id.cronos__cart_discount_bonus_ticket_image_view)
                val bonusTicketNameTextView =
                    bonusTicketLayout.findViewById<TextView>(R.id.cronos__cart_discount_bonus_ticket_name_text_view)
                val bonusTicketStartBalanceTitleTextView =
                    bonusTicketLayout.findViewById<TextView>(R.id.cronos__cart_discount_bonus_ticket_start_balance_title_text_view)
                val bonusTicketStartBalanceTextView =
                    bonusTicketLayout.findViewById<TextView>(R.id.cronos__cart_discount_bonus_ticket_start_balance_text_view)

                //Visibility values
                bonusTicketStartBalanceTitleTextView.visibility = View.GONE
                bonusTicketStartBalanceTextView.visibility = View.GONE

                //Name and icon
                bonusTicketNameTextView.text = bonusTicket.bonus_ticket_type_name
                // The accessibility description is built piece by piece: for a ticket named A with
                // start balance 5 it becomes " A, " followed by the balance label and ", 5".
                var contentDescription = " " + bonusTicket.bonus_ticket_type_name
                bonusTicketImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_confirmation_number_black_24
                    )
                )

                //Start balance
                bonusTicketStartBalanceTitleTextView.text =
                    resources.getString(R.string.cronos__bonus_ticket_balance)
                contentDescription =
                    "$contentDescription, " + resources.getString(R.string.cronos__bonus_ticket_balance)
                bonusTicketStartBalanceTitleTextView.visibility = View.VISIBLE
                bonusTicketStartBalanceTextView.text =
                    bonusTicket.bonus_ticket_start_balance?.toString()
                contentDescription = contentDescription + ", " + bonusTicket.bonus_ticket_start_balance?.toString()
                bonusTicketStartBalanceTextView.visibility = View.VISIBLE
                // Each tap shows the shared dialog and posts the apply request; the result is
                // handled only by the observer in setupViewModel.
                bonusTicketLayout.setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            progressDialog!!.show()
                            cartsViewModel.postApplyBonusTicketDiscountCartItem(
                                AppData.getRequestServer(),
                                cart_item_code ?: "",
                                bonusTicket.bonus_ticket_code ?: ""
                            )
                        }
                    })

                //Separators
                if (bonusTicket === bonusTickets[0]) {
                    bonusTicketLayout.findViewById<View>(R.id.cronos__first_separator_cart_discount_bonus_ticket_view).visibility =
                        View.VISIBLE
                }

                //Done
                bonusTicketLayout.contentDescription = contentDescription
                cartDiscountBonusTicketsLinearLayout.addView(bonusTicketLayout)
            }
        } catch (e: Exception) {
            Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }

        //Viewmodel
        setupViewModel()

        return view
    }

    //Setup viewmodel
    private fun setupViewModel() {
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed. A
        // newly attached observer also receives the value the LiveData already holds, so the last
        // result is handled again after the view is recreated.
        cartsViewModel.postApplyBonusDiscountTicketCartItemLiveData
            .observe(viewLifecycleOwner) { result ->
                try {
                    when (result.status) {
                        // LOADING only shows the dialog; every other status goes to the inner
                        // when, whose finally dismisses the dialog.
                        Status.LOADING -> progressDialog?.show()
                        else -> {
                            try {
                                // The finally dismisses the dialog even if showing a message or
                                // calling the listener throws; such an exception then reaches the
                                // outer catch.
                                when (result.status) {
                                    // Backend errors display the server-supplied message, and the
                                    // click handler passed in does nothing beyond closing.
                                    Status.BACKEND_ERROR -> Utils.toast(
                                        requireActivity(),
                                        result.error?.message,
                                        false,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                dialog: DialogInterface,
                                                id: Int
                                            ) {

                                            }
                                        }
                                    ).show()
                                    Status.NETWORK_ERROR -> Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false,
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                dialog: DialogInterface,
                                                id: Int
                                            ) {

                                            }
                                        }
                                    ).show()
                                    Status.UNKNOWN_ERROR -> Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // The listener is called before popping, so the caller hears
                                    // of success while this fragment is still on the back stack.
                                    Status.SUCCESS -> {
                                        if (onCartDiscountBonusTicketSelectedListener != null)
                                            onCartDiscountBonusTicketSelectedListener!!.onCartBonusTicketSelected()
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }
                                    else -> {}
                                }
                            } finally {
                                if (progressDialog != null) progressDialog!!.dismiss()
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Covers failures while handling a result, such as requireActivity throwing
                    // when the fragment is no longer attached.
                    Toast.makeText(this.context, this.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            }
    }

    //Listeners
    interface OnCartDiscountBonusTicketSelectedListener {
        /**
         * Carries no data; the listener learns only that applying the discount succeeded.
         */
        fun onCartBonusTicketSelected()
    }
}
