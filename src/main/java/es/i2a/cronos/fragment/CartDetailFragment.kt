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

/**
 * Shows one cart, identified by the "cart_code" argument, and listens for cart item cancellation
 * results.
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

    private var cartData: Cart? = null
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment rather than the activity, so cart data is not shared with other
     * fragments; lazy because requireActivity() is only valid once the fragment is attached.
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
        // Refund controls start hidden on every view creation and stay hidden until something
        // makes them visible.
        refundLinearLayout.visibility = View.GONE

        //views behaviour
        backImageButton.setOnClickListener {
            (requireActivity() as BaseActivity?)?.back()
        }

        //give info to views

        cartCodeTextView.text = cartCode


        //create a progress dialog
        if (progressDialog == null) {
            // Created only once per fragment instance; a recreated view keeps the existing dialog
            // rather than building a second one.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            // Not cancelable, so the user cannot dismiss the wait message with back or an outside
            // tap while the cart request runs.
            progressDialog?.setCancelable(false)
        }

        //setup ViewModel
        setupViewModel()

        //view model call
        cartsViewModel.getCart(AppData.getRequestServer(), cartCode ?: "", AppData.getSessionToken(requireContext()))

        // setupViewModel() runs before getCart(), so observers are registered before the request
        // is issued. A missing "cart_code" argument is sent as an empty code, while the code view
        // then shows nothing.
        return rootView
    }
    
    override fun onResume() {
        super.onResume()
        // Compares the simple class name instead of using an is-check; the cast to MainActivity
        // only runs once the name matches, so any other host activity leaves the bottom navigation
        // untouched.
        if ((requireContext() as BaseActivity?)?.javaClass?.simpleName == "MainActivity") (requireContext() as MainActivity).hideBottomNavigationView()
    }

    override fun onStop() {
        super.onStop()
        // Mirrors onResume: the bottom navigation hidden while this screen is visible is shown
        // again once the fragment stops, so other screens get it back.
        if ((requireContext() as BaseActivity?)?.javaClass?.simpleName == "MainActivity") (requireContext() as MainActivity).showBottomNavigationView()
    }

}
