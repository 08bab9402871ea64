/*
 * Shows the conditions step for a set of entry ticket types at one facility, then locks the
 * resulting items into a cart. onCreateView reads the facility, profile, ticket types and a
 * parallel quantity list from the arguments, fills the header and profile views, and adds one
 * EntryTicketTypeConditionsView per type with this fragment as its listener. Those views report
 * back through onConditionsValidated and onConditionsInvalidated, which keep a map from type code
 * to cart items. The continue button turns on only when no value in that map is null. Continue
 * gathers the items into a Cart and posts it through LockViewModel, whose result the observer from
 * setupViewModel turns into a progress dialog, the cart summary screen or an error message.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.EntryTicketType
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.modules.EntryTicketTypeConditionsView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.HashMap
import java.util.Locale

class EntryTicketConditionsFragment : BaseFragment(), EntryTicketTypeConditionsView.OnEntryTicketTypeConditionsListener {

    /********************
     * Attributes
     ********************/

    private var menu_code: String? = null
    private var facility: Facility? = null
    private var profile: Profile? = null
    private var entryTicketTypes: List<EntryTicketType>? = null
    /**
     * Read by the same index as entryTicketTypes, so it must hold at least as many entries as that
     * list.
     */
    private var entryTicketTypesQuantity: List<Int>? = null
    /**
     * Keyed by entry_ticket_type_code; a null value means that type's conditions are not validated
     * yet, and containsValue(null) is what gates the continue button. Types sharing a code share
     * one entry.
     */
    private var entryTicketTypesConditionsHashMap: HashMap<String,List<CartItem>?>? = null

    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var continueButton: Button

    /**
     * Kept on the fragment, so a recreated view reuses the existing dialog instead of building a
     * new one.
     */
    private var progressDialog: ProgressDialog? = null


    /********************
     * ViewModel
     ********************/

    private val lockViewModel: LockViewModel by lazy {
        // Created on first access, which happens in setupViewModel, so the fragment must already
        // be attached for requireActivity to succeed.
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory)[LockViewModel::class.java]
    }


    /********************
     * Override Functions
     ********************/

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.cronos__fragment_entry_ticket_conditions, container, false) as ViewGroup


        /********************
         * Objects
         ********************/

        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val facilityImageView = view.findViewById<ImageView>(R.id.cronos__facility_image_view)
        moreInformationImageButton = view.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView = view.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView = view.findViewById<TextView>(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__see_location_linear_layout)
        val profileLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = view.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = view.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = view.findViewById<TextView>(R.id.cronos__full_name_text_view)
        val entryTicketTypesLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__entry_ticket_types_linear_layout)
        continueButton = view.findViewById(R.id.cronos__continue_button)
        // Starts dimmed and disabled; only onConditionsValidated turns it on. With an empty type
        // list no view calls back, so it stays disabled.
        continueButton.alpha = 0.5f
        continueButton.isEnabled = false


        /********************
         * Arguments
         ********************/

        arguments?.let {

            menu_code = it.getString("menu_code")
            // facility, entryTicketTypes and entryTicketTypesQuantity are later dereferenced with
            // !!, so a missing argument under these keys throws while the view is built.
            facility = it.getParcelable("facility")
            profile = it.getParcelable("profile")
            entryTicketTypes = it.getParcelableArrayList("entry_ticket_types")
            entryTicketTypesQuantity = it.getIntegerArrayList("entry_ticket_types_quantity")
        }


        /********************
         * Loader
         ********************/

        if(progressDialog==null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }


        /********************
         * Listeners
         ********************/

        // Back listener
        backImageButton.setOnClickListener { (context as BaseActivity?)?.back()}

        // More information listener
        moreInformationImageButton.visibility = View.GONE
        if(moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        // Opens the facility web value with ACTION_VIEW; the button only becomes visible below
        // when that value is not empty.
        moreInformationImageButton.setOnClickListener {
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)));
        }

        // See location listener
        seeLocationLinearLayout.visibility = View.GONE
        if(seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener {
            val args = Bundle()
            args.putString("name", facility!!.name)
            args.putString("address", facility!!.address)
            args.putParcelable("location", facility!!.location)

            // Added over the content frame and pushed on the back stack, so pressing back returns
            // to this fragment instead of leaving it.
            val locationFragment = LocationFragment()
            locationFragment.arguments = args
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null)
                .commit()
        }


        /********************
         * Initialization
         ********************/

        // Fills other contents
        val optionsImages = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()
        try {
            // The logo is passed to the image loader as an inline base64 JPEG; any exception is
            // swallowed, leaving the image view empty.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + facility?.logo, facilityImageView, optionsImages)
        } catch (e: Exception) { }
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Location
        if(this.facility!!.location!=null){
            // Hidden by default above and shown only when a location exists, so the click handler
            // can rely on facility having one.
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // Web
        if (!Utils.stringIsNullOrEmpty(this.facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Entry ticket types
        entryTicketTypesLinearLayout.removeAllViews()

        // Rebuilt on every onCreateView with each code mapped to null, so continue stays off until
        // every new view validates again. With types A and B the map starts as {A:null, B:null}.
        entryTicketTypesConditionsHashMap = HashMap<String,List<CartItem>?>()
        for(i in entryTicketTypes!!.indices) {
            val entryTicketType = entryTicketTypes!![i]
            entryTicketTypesConditionsHashMap!![entryTicketType.entry_ticket_type_code!!] = null

            val entryTicketTypeConditionsView = EntryTicketTypeConditionsView(requireActivity() as BaseActivity, null)
            entryTicketTypeConditionsView.setOnEntryTicketTypeConditionsListener(this)
            // Each view gets the quantity at the same index as its type.
            entryTicketTypeConditionsView.init(entryTicketType, entryTicketTypesQuantity!![i], true)
            entryTicketTypesLinearLayout.addView(entryTicketTypeConditionsView)
        }

        // User information
        if(AppData.getAccount(context)!=null && profile!=null) {

            // Avatar
            if(profile!!.avatar!=null) {

                try {
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + profile!!.avatar, avatarShapeableImageView, DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .build())
                   } catch (e: Exception) { }

                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE

            // Initials
            } else {

                // An empty or missing name contributes no initial.
                val initialFirstname = profile!!.person_firstname?.take(1)?.uppercase(
                    Locale.ROOT) ?: ""
                val initialLastname = profile!!.person_lastname?.take(1)?.uppercase(
                    Locale.ROOT) ?: ""
                // Joins both initials, e.g. "ana" and "lopez" give "AL"; a null last name gives
                // just "A".
                initialsTextView.text = "$initialFirstname$initialLastname"
                (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile!!.avatar_color))

                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            // Positional format places first name, a space, then last name.
            fullNameTextView.text = String.format("%1${'$'}s %2${'$'}s", profile!!.person_firstname, profile!!.person_lastname)
            profileLinearLayout.visibility = View.VISIBLE
        }

        // Continue listener
        continueButton.setOnClickListener {

            val cart = Cart()
            cart.facility_code = facility?.code
            cart.cart_code = AppData.cart_code

            var session_token: String? = null
            val account = AppData.getAccount(context)
            if (account!=null) {

                // Prefers the profile passed in the arguments, then the account's own profile;
                // with no stored account the token stays null.
                session_token = when {
                    profile!=null -> profile!!.session_token
                    account.profile!=null -> account.profile!!.session_token
                    else -> null
                }
            }

            // By the time the button is enabled every value is non-null, which is what the !!
            // below depends on.
            for (entryTicketTypeCode in entryTicketTypesConditionsHashMap!!.keys) {
                val cartItems = entryTicketTypesConditionsHashMap!![entryTicketTypeCode]

                cartItems!!.forEach {
                    it.session_token = session_token
                    // Each item is stamped with the chosen session token before being added; if
                    // the cart's items list is null, nothing is added.
                    cart.items?.add(it)
                }
            }

            // A missing facility or menu code is sent as an empty string. The request-level
            // session token comes from AppData, separate from the per-item token set above.
            lockViewModel.postCartLockEntryTicket(AppData.getRequestServer(), facility?.code ?: "", menu_code ?: "", AppData.getSessionToken(requireContext()), cart)
        }


        /********************
         * ViewModel
         ********************/

        setupViewModel()


        return view
    }


    /********************
     * Methods
     ********************/

    private fun setupViewModel() {

        // Lock cart (Entry Ticket)
        lockViewModel.postCartLockEntryTicketLiveData.observe(viewLifecycleOwner) { result ->

            try {
                when(result.status) {
                    // LOADING only shows the dialog; every other status reaches the finally block
                    // below, which dismisses it even if handling the status throws.
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (result.status) {
                                Status.SUCCESS -> {

                                    // Set cart information
                                    var facilityCode: String? = null
                                    if(facility!=null) {
                                        facilityCode = facility!!.code
                                    }

                                    // Stores the facility code, the returned cart code or "", and
                                    // the number of returned items or 0.
                                    AppData.setCartInfoOrIncrementCartItems(
                                        facilityCode,
                                        result.data?.cart_code ?: "",
                                        result.data?.items?.size ?: 0,
                                        requireActivity().applicationContext
                                    )

                                    // Show Cart
                                    startActivity(
                                        Intent(
                                            context,
                                            CartSummaryActivity::class.java
                                        )
                                    )

                                    // Finish activity
                                    (context as BaseActivity?)?.finish()
                                }
                                // Network errors show a fixed message, while backend errors show
                                // the server-provided message.
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity()!!, getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(requireActivity()!!, result.error?.message, false) { _, _ -> }.show()
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the handling above ends up as the generic error toast.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onConditionsValidated(entryTicketTypeCode: String?, cartItems: List<CartItem>?) {
        // A null code is stored under the "" key, which is not one of the codes seeded in
        // onCreateView, so it cannot clear any of their nulls.
        entryTicketTypesConditionsHashMap!![entryTicketTypeCode ?: ""] = cartItems

        /**
         * Check all conditions are validated
         */

        if(!entryTicketTypesConditionsHashMap!!.containsValue(null)) {
            continueButton.alpha = 1.0f
            continueButton.isEnabled = true
        }
    }

    override fun onConditionsInvalidated(entryTicketTypeCode: String?) {
        // Any single invalidation disables the button at once, whatever state the other types are
        // in.
        entryTicketTypesConditionsHashMap!![entryTicketTypeCode ?: ""] = null

        continueButton.alpha = 0.5f
        continueButton.isEnabled = false
    }
}
