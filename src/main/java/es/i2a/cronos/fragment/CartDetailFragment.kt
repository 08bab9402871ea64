/*
 * Shows one cart, identified by the "cart_code" argument, and lets the user remove pending items,
 * refund confirmed ones, share the cart or open an item's access cards. onCreateView binds the
 * views and asks CartsViewModel for the cart; setupViewModel's observers react to the load and
 * refund results, and showCart rebuilds the item list from each loaded Cart. Cancelling one item
 * opens CartItemCancellationFragment, which reports back through onCartItemCancelled, the same
 * reload path a successful whole-cart refund takes. One shared ProgressDialog is shown while
 * either request is loading and dismissed when it settles.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Cart
import es.i2a.cronos.service.AppData
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import androidx.lifecycle.ViewModelProvider
import android.content.Intent
import android.os.Parcelable
import androidx.fragment.app.FragmentTransaction
import es.i2a.cronos.activity.AccessControlCardListActivity
import es.i2a.cronos.model.CartItem
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import android.widget.Toast
import es.i2a.cronos.model.CART_STATUS_CONFIRMED
import es.i2a.cronos.model.CART_STATUS_PENDING
import es.i2a.cronos.modules.CartItemBaseView
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils

/**
 * Registers itself as the cancellation listener of each CartItemCancellationFragment it opens, so
 * a finished cancellation reloads this cart.
 */
class CartDetailFragment : BaseFragment(), CartItemCancellationFragment.OnCartItemCancellationListener {

    private lateinit var cartDetailScrollView: ScrollView
    private lateinit var facilityImageView: ImageView
    private lateinit var shareImageButton: ImageButton
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var cartLinearLayout: LinearLayout
    private lateinit var cartStatusTextView: TextView
    private lateinit var cartDateTextView: TextView
    private lateinit var refundLinearLayout: LinearLayout
    private lateinit var refundButton: Button

    /**
     * Null until the first successful load; share, refund, item cancellation and reload all read
     * the cart code and items from here.
     */
    private var cartData: Cart? = null
    /**
     * Kept across view recreation: onCreateView builds it only while null, so both observers drive
     * the same dialog.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first use and scoped to this fragment, so its LiveData outlive a recreated view;
     * the observers in setupViewModel use viewLifecycleOwner, so each new view registers fresh
     * ones.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(
                requireActivity().application
            )
        ).get(
            CartsViewModel::class.java
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView =
            inflater.inflate(R.layout.cronos__fragment_cart_detail, container, false) as ViewGroup

        //ui elements
        cartDetailScrollView =
            rootView.findViewById(R.id.cronos__cart_detail_scroll_view) as ScrollView
        facilityImageView =
            rootView.findViewById(R.id.cronos__facility_image_view) as ImageView
        val backImageButton =
            rootView.findViewById(R.id.cronos__toolbar_back_image_button) as ImageButton
        shareImageButton =
            rootView.findViewById(R.id.cronos__share_image_button) as ImageButton
        moreInformationImageButton =
            rootView.findViewById(R.id.cronos__more_information_image_button) as ImageButton
        facilityNameTextView =
            rootView.findViewById(R.id.cronos__facility_name_text_view) as TextView
        facilityAddressTextView =
            rootView.findViewById(R.id.cronos__facility_address_text_view) as TextView
        seeLocationLinearLayout =
            rootView.findViewById(R.id.cronos__see_location_linear_layout) as LinearLayout
        val cartCodeTextView =
            rootView.findViewById(R.id.cronos__cart_code_text_view) as TextView
        cartLinearLayout =
            rootView.findViewById(R.id.cronos__cart_linear_layout) as LinearLayout
        cartStatusTextView =
            rootView.findViewById(R.id.cronos__cart_status_text_view) as TextView
        cartDateTextView =
            rootView.findViewById(R.id.cronos__cart_date_text_view) as TextView
        refundLinearLayout =
            rootView.findViewById(R.id.cronos__refund_linear_layout) as LinearLayout
        refundButton =
            rootView.findViewById(R.id.cronos__refund_button) as Button

        //get args
        val cartCode = arguments?.getString("cart_code")

        //show or hide header views according to fragment
        backImageButton.visibility = View.VISIBLE
        shareImageButton.visibility = View.VISIBLE
        // Hidden until showCart decides from the loaded cart whether a refund is possible.
        refundLinearLayout.visibility = View.GONE

        //views behaviour
        backImageButton.setOnClickListener {
            (requireActivity() as BaseActivity?)?.back()
        }
        // Does nothing until the cart has loaded, since cartData is still null.
        shareImageButton.setOnClickListener {
            cartData?.let { shareCart(requireActivity() as BaseActivity, it) }
        }
        // A refund of the whole cart, once the user agrees
        refundButton.setOnClickListener {
            // Non-cancellable, so only Yes or No closes it; Yes posts the refund with an empty
            // code if no cart has loaded.
            AlertDialog.Builder(requireContext())
                .setMessage(getString(R.string.cronos__cart_detail_alert_message))
                .setCancelable(false)
                .setPositiveButton(R.string.cronos__action_yes) { _: DialogInterface?, _: Int ->
                    cartsViewModel.postRefundCart(AppData.getRequestServer(), cartData?.cart_code ?: "")
                }
                .setNegativeButton(R.string.cronos__action_no) { dialog: DialogInterface, _: Int -> dialog.dismiss() }
                .create()
                .show()
        }

        //give info to views

        cartCodeTextView.text = cartCode


        //create a progress dialog
        if (progressDialog == null) {
            // Bound to the context available at first creation.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        //setup ViewModel
        setupViewModel()

        //view model call
        cartsViewModel.getCart(AppData.getRequestServer(), cartCode ?: "", AppData.getSessionToken(requireContext()))

        // The cart code is shown from the argument right away; the rest fills in when
        // getCartLiveData delivers SUCCESS.
        return rootView
    }
    
    /**
     * Fills the detail from getCartLiveData and reloads it once the whole cart is refunded.
     */
    private fun setupViewModel() {
        // The inner finally dismisses the dialog for every non-loading status, even when showCart
        // throws; the outer catch then turns that failure into the generic error toast.
        cartsViewModel.getCartLiveData.observe(viewLifecycleOwner) { res: ResultWrapper<Cart> ->
            try {
                when (res.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (res.status) {
                            Status.SUCCESS -> res.data?.let { showCart(it) }
                            // A backend or network error leaves the screen once the user answers
                            // the message, by popping the fragment back stack.
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), res.error?.message, false) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()
                            // Unlike the other errors, this one keeps the screen open.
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

        // Same structure as the load observer, but errors keep the screen open and success reuses
        // onCartItemCancelled to reload the cart.
        cartsViewModel.postRefundCartLiveData.observe(viewLifecycleOwner) { res: ResultWrapper<String> ->
            try {
                when (res.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (res.status) {
                            Status.SUCCESS -> onCartItemCancelled()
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
    }

    /**
     * Rebuilds the whole item list on each call, so repeated loads after a cancellation or refund
     * never duplicate rows.
     */
    private fun showCart(cart: Cart) {
        cartData = cart
        // The open cart's badge counts the items it still holds
        if (cart.cart_code == AppData.cart_code) AppData.setCartInfoItems(cart.items?.count { it.cancelled != true } ?: 0)

        // The cart carries the facility's name only: no image, address, location or web page
        facilityNameTextView.text = cart.facility_name
        facilityImageView.visibility = View.GONE
        facilityAddressTextView.visibility = View.GONE
        seeLocationLinearLayout.visibility = View.GONE
        moreInformationImageButton.visibility = View.GONE

        // The false argument to cartStatusString is passed unchanged; color and text are both
        // taken from the same cart.
        cartStatusTextView.text = getString(cartStatusString(cart, false))
        cartStatusTextView.setTextColor(ContextCompat.getColor(requireContext(), cartStatusColor(cart)))
        cartDateTextView.text = cart.date?.let { Utils.getLongStringFromDateString(it) }

        // A pending item can be removed and a confirmed one refunded, one at a time
        val open = (cart.status == CART_STATUS_PENDING || cart.status == CART_STATUS_CONFIRMED) && cart.cancelled != true
        // Clearing first drops the rows of any earlier load.
        cartLinearLayout.removeAllViews()
        cart.items?.forEachIndexed { index, cartItem ->
            val cartItemView = CartItemBaseView.newInstance(requireContext(), cartItem) ?: return@forEachIndexed
            cartItemView.cancellable = open
            cartItemView.onCartItemListener = object : CartItemBaseView.OnCartItemListener {
                override fun onCartItemCancel(cartItem: CartItem) = onCancelCartItemButton(index)
                override fun onCartItemApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int) {}
                override fun onCartItemUndoApplyBonusTicketDiscount(cartItem: CartItem, discountIndex: Int) {}
            }
            cartItemView.init()
            // The QR of a confirmed item that has one opens its access cards
            val hasNumber = cartItem.entry_ticket_number != null || cartItem.reservation_code != null || cartItem.event_reservation_number != null
            // Needs at least one of the three identifiers onQrSelected passes on, plus an
            // uncancelled item in a confirmed cart.
            if (hasNumber && cartItem.cancelled != true && cart.status == CART_STATUS_CONFIRMED) {
                val qrImageButton = ImageButton(requireContext())
                qrImageButton.setImageDrawable(resources.getDrawable(R.drawable.outline_qr_code_2_black_24))
                qrImageButton.background = null
                qrImageButton.contentDescription = getString(R.string.cronos__cart_detail_qr)
                qrImageButton.setOnClickListener { onQrSelected(cartItem) }
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                layoutParams.gravity = android.view.Gravity.END
                // Inserted as the item view's first child, aligned to the end.
                cartItemView.addView(qrImageButton, 0, layoutParams)
            }
            cartLinearLayout.addView(cartItemView)
        }

        // Example: a confirmed cart whose two items are both cancelled hides the refund, since
        // nothing is left to refund.
        refundLinearLayout.visibility =
            if (cart.status == CART_STATUS_CONFIRMED && cart.cancelled != true && cart.items?.any { it.cancelled != true } == true) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        // The host is recognised by its class's simple name before the cast; under any other
        // activity the bottom navigation is left as it is.
        if ((requireContext() as BaseActivity?)?.javaClass?.simpleName == "MainActivity") (requireContext() as MainActivity).hideBottomNavigationView()
    }

    override fun onStop() {
        super.onStop()
        // Restores the bottom navigation hidden in onResume once the fragment is no longer
        // visible.
        if ((requireContext() as BaseActivity?)?.javaClass?.simpleName == "MainActivity") (requireContext() as MainActivity).showBottomNavigationView()
    }

    /**
     * The index is a position in cartData.items as laid out by the last showCart.
     */
    private fun onCancelCartItemButton(cartItemIndex: Int) {
        val cartItem: CartItem? = this.cartData?.items?.get(cartItemIndex)

        val args = Bundle()
        args.putString("cart_code", this.cartData?.cart_code)
        args.putParcelable("cart_item", cartItem)
        // The cast requires the cart's images to be a non-null ArrayList; otherwise it throws.
        args.putParcelableArrayList("images", this.cartData?.images as ArrayList<out Parcelable>)
        val cartItemCancellationFragment = CartItemCancellationFragment()
        cartItemCancellationFragment.setOnCartItemCancellationListener(this)
        cartItemCancellationFragment.arguments = args

        val transaction: FragmentTransaction = this.requireActivity().supportFragmentManager.beginTransaction()
        // Added over this fragment rather than replacing it, so popping the back stack returns
        // here with this view intact.
        transaction.add(R.id.cronos__content_frame_layout, cartItemCancellationFragment, "CartItemCancellationFragment")
        transaction.addToBackStack(null)
        transaction.commit()
    }

    /**
     * Reached both from the cancellation fragment and from a successful refund; the refund panel
     * is hidden until the reloaded cart shows it again, and the list scrolls back to the top.
     */
    override fun onCartItemCancelled() {
        this.cartDetailScrollView?.scrollTo(0, 0)
        this.refundLinearLayout.visibility = View.GONE
        this.cartsViewModel.getCart(AppData.requestServer, this.cartData?.cart_code ?: "", AppData.getSessionToken(this.requireContext()))
    }

    /**
     * Any of the three identifiers may be null; all three are passed under their keys for the
     * access card list.
     */
    private fun onQrSelected(cartItem: CartItem) {
        val intent = Intent(context, AccessControlCardListActivity::class.java)
        val bundle = Bundle()
        bundle.putString("entryTicketNumber", cartItem.entry_ticket_number)
        bundle.putString("reservationCode", cartItem.reservation_code)
        bundle.putString("eventReservationNumber", cartItem.event_reservation_number)
        intent.putExtras(bundle)
        startActivity(intent)
    }

}
