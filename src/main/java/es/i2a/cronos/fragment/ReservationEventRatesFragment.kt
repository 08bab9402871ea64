/*
 * Shows a facility header and, for a signed-in user with a profile, a profile badge, then loads
 * one event zone and lets the user choose how many tickets to take of each of the zone's rates.
 * onCreateView reads the arguments, binds the views and wires the listeners, registers the
 * LiveData observers and only then requests the zone. A successful zone response fills the event
 * card and builds one picker per rate; each picker reports back through onQuantityChanged, which
 * fills ratesQuantityHashMap and enables the continue button. On continue, the chosen quantities
 * become one CartItem per unit. An unnumbered zone is locked on the server and the app then moves
 * to the cart summary; a numbered zone hands the cart to ReservationEventResourcesFragment.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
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
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.Rate
import es.i2a.cronos.model.Zone
import es.i2a.cronos.model.ZoneSlot
import es.i2a.cronos.modules.RateAmountPickerView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EnclosuresViewModel
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.text.DateFormat
import java.text.ParseException
import java.util.Date
import java.util.Hashtable
import java.util.Locale

/**
 * Acts as the listener for every RateAmountPickerView it creates, so each picker's quantity
 * changes arrive in onQuantityChanged.
 */
class ReservationEventRatesFragment : BaseFragment(), RateAmountPickerView.OnRateAmountPickerListener {
    private lateinit var facilityImageView: ImageView
    private lateinit var backImageButton: ImageButton
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var eventLinearLayout: LinearLayout
    private lateinit var eventImageView: ImageView
    private lateinit var eventNameTextView: TextView
    private lateinit var eventDateTextView: TextView
    private lateinit var eventRoomTextView: TextView
    private lateinit var eventZoneRelativeLayout: RelativeLayout
    private lateinit var eventZoneBackgroundColorView: View
    private lateinit var eventZoneNameTextView: TextView
    private lateinit var availabilityTextView: TextView
    private lateinit var capacityTextView: TextView
    private lateinit var eventFromHourTextView: TextView
    private lateinit var eventToHourTextView: TextView
    private lateinit var reservationsLimitRelativeLayout: RelativeLayout
    private lateinit var reservationsLimitTextView: TextView
    private lateinit var ratesLinearLayout: LinearLayout
    private lateinit var continueButton: Button

    /**
     * Read from the arguments and force-unwrapped at load time and on several clicks, so a
     * "facility" argument is required; without it onCreateView throws at the location check below.
     */
    private var facility: Facility? = null
    private var profile: Profile? = null
    /**
     * Maps rate_code to the chosen quantity, with null standing for zero. It stays null until the
     * first successful zone load creates it, and both onQuantityChanged and the continue click
     * force-unwrap it.
     */
    private var ratesQuantityHashMap: HashMap<String, Int?>? = null
    private var session_code: String? = null
    private var zone_code: String? = null
    private var zone: Zone? = null
    private var menu_code: String? = null
    /**
     * Bundle.getBoolean yields false for a missing key, so this is non-null once arguments exist;
     * it stays null only when the fragment has no arguments, and the later !! would then throw.
     */
    private var multiple_zones: Boolean? = null
    /**
     * Shared by both observers: shown on LOADING and dismissed in their finally blocks.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment through ViewModelProvider, so it is created on first access and
     * survives configuration changes along with the fragment.
     */
    private val enclosuresViewModel: EnclosuresViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application))[EnclosuresViewModel::class.java]
    }

    private val lockViewModel: LockViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application))[LockViewModel::class.java]
    }

    /**
     * Binds views, applies the arguments and renders everything known before the network call;
     * event data arrives later through the observers set up in setupViewModel.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.cronos__fragment_reservation_event_rates, container, false) as ViewGroup

        facilityImageView = v.findViewById(R.id.cronos__facility_image_view)
        backImageButton = v.findViewById(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = v.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = v.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = v.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = v.findViewById(R.id.cronos__see_location_linear_layout)
        val profileLinearLayout = v.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = v.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = v.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = v.findViewById<TextView>(R.id.cronos__full_name_text_view)
        eventLinearLayout = v.findViewById(R.id.cronos__event_linear_layout)
        eventImageView = v.findViewById(R.id.cronos__event_image_view)
        eventNameTextView = v.findViewById(R.id.cronos__event_name_text_view)
        eventDateTextView = v.findViewById(R.id.cronos__event_date_text_view)
        eventRoomTextView = v.findViewById(R.id.cronos__event_room_text_view)
        eventZoneRelativeLayout = v.findViewById(R.id.cronos__event_zone_relative_layout)
        eventZoneBackgroundColorView = v.findViewById(R.id.cronos__event_zone_background_color_view)
        eventZoneNameTextView = v.findViewById(R.id.cronos__event_zone_name_text_view)
        availabilityTextView = v.findViewById(R.id.cronos__availability_text_view)
        capacityTextView = v.findViewById(R.id.cronos__capacity_text_view)
        eventFromHourTextView = v.findViewById(R.id.cronos__event_from_hour_text_view)
        eventToHourTextView = v.findViewById(R.id.cronos__event_to_hour_text_view)
        reservationsLimitRelativeLayout = v.findViewById(R.id.cronos__reservations_limit_relative_layout)
        reservationsLimitTextView = v.findViewById(R.id.cronos__reservations_limit_text_view)
        ratesLinearLayout = v.findViewById(R.id.cronos__rates_linear_layout)
        continueButton = v.findViewById(R.id.cronos__continue_button)
        // The continue button starts dimmed, disabled and invisible; the zone load makes it
        // visible and onQuantityChanged enables it once some rate has a positive quantity.
        continueButton.alpha = 0.5f
        continueButton.isEnabled = false
        continueButton.visibility = View.INVISIBLE

        arguments?.let {
            menu_code = it.getString("menu_code")
            facility = it.getParcelable("facility")
            profile = it.getParcelable("profile")
            session_code = it.getString("session_code")
            zone_code = it.getString("zone_code")
            multiple_zones = it.getBoolean("multiple_zones")
        }
        // Created once per fragment instance and made non-cancellable, so the user cannot dismiss
        // it while a request is running.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }

        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // This button is only made visible when facility.web is non-empty, so the unwrap has a
            // value whenever the button can be tapped.
            val webpage = Uri.parse(facility!!.web)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            startActivity(intent)
        }

        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        // The location screen is added on top of this one, not put in its place, and goes on the
        // back stack, so pressing back returns to this fragment with its state intact.
        seeLocationLinearLayout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString("name", facility!!.name)
            bundle.putString("address", facility!!.address)
            bundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = bundle

            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null).commit()
        }

        continueButton.setOnClickListener {
            // Sums the quantities of all rates in the zone and aborts if they exceed the session
            // limit. Example: with a limit of 4, choosing 3 of one rate and 2 of another gives 5 >
            // 4, so a toast appears and no cart is built; a total of exactly 4 passes.
            if (zone!!.room?.session!!.enable_reservations_limit) {
                var totalQuantity = 0
                for (rate in zone!!.rates ?: listOf()) {
                    val quantity = ratesQuantityHashMap!![rate.rate_code]
                    if (quantity != null) {
                        totalQuantity += quantity
                    }
                }

                if (totalQuantity > (zone!!.room?.session!!.reservations_limit)
                ) {
                    Utils.toast(requireContext(), String.format(getString(R.string.cronos__reservation_limit_alert_message), (zone!!.room?.session!!.reservations_limit))).show()
                    return@setOnClickListener
                }
            }

            val cart = Cart()
            cart.facility_code = facility!!.code
            cart.cart_code = AppData.cart_code
            cart.items = ArrayList()

            // Uses the token of the profile passed in when there is one, otherwise the account
            // profile's token; with no stored account the token stays null.
            var sessionToken: String? = null
            val account = AppData.getAccount(context)
            if (account != null) {
                sessionToken = if (profile != null) profile!!.session_token
                else account.profile?.session_token
            }

            // Expands quantities into one CartItem per unit: 2 of rate A and 1 of rate B give
            // three items, each carrying the session, zone and rate details. Row and column are
            // set to 0 here.
            for (rate in zone!!.rates ?: listOf()) {
                val quantity = ratesQuantityHashMap!![rate.rate_code]
                if (quantity != null) {
                    for (i in 0 until quantity) {
                        val cartItem = CartItem()
                        cartItem.session_token = sessionToken
                        cartItem.rate_code = rate.rate_code
                        cartItem.rate_name = rate.rate_name
                        cartItem.event_session_code = zone!!.room?.session!!.session_code
                        cartItem.event_session_date = zone!!.room?.session!!.date
                        cartItem.event_session_from_hour = zone!!.room?.session!!.from_hour
                        cartItem.event_session_to_hour = zone!!.room?.session!!.to_hour
                        cartItem.event_zone_code = zone!!.zone_code
                        cartItem.event_zone_numbered = zone!!.numbered
                        cartItem.event_zone_row = 0
                        cartItem.event_zone_column = 0
                        (cart.items as ArrayList<CartItem>).add(cartItem)
                    }
                }
            }

            // Unnumbered zone: the button is dimmed and disabled before the lock request so repeat
            // taps cannot post it again. The lock observer does not enable it again; only a later
            // quantity change does.
            if (!zone!!.numbered) {
                continueButton.alpha = 0.5f
                continueButton.isEnabled = false

                lockViewModel.postCartLockEvent(AppData.getRequestServer(), facility!!.code ?: "", (menu_code ?: ""), AppData.getSessionToken(requireContext()), cart)
            } else {
                // Numbered zone: the current state is written back into this fragment's own
                // arguments Bundle, and that same Bundle becomes the next fragment's arguments, so
                // both fragments share one instance. zone_code is taken from the loaded zone
                // rather than from the original argument.
                requireArguments().putString("menu_code", menu_code)
                requireArguments().putParcelable("facility", facility)
                requireArguments().putParcelable("profile", profile)
                requireArguments().putString("session_code", session_code)
                requireArguments().putString("zone_code", zone!!.zone_code)
                requireArguments().putBoolean("multiple_zones", multiple_zones!!)
                requireArguments().putParcelable("cart", cart)

                val reservationEventResourcesFragment = ReservationEventResourcesFragment()
                reservationEventResourcesFragment.arguments = requireArguments()

                // Here the next screen takes this fragment's place, but the transaction is on the
                // back stack, so back restores this fragment.
                requireActivity().supportFragmentManager.beginTransaction()
                    .replace(R.id.cronos__content_frame_layout, reservationEventResourcesFragment, "ReservationEventResourcesFragment")
                    .addToBackStack(null).commit()
            }
        }

        // Caches in memory and on disk and decodes to RGB_565, which uses two bytes per pixel
        // instead of four and so roughly halves bitmap memory.
        val options = DisplayImageOptions.Builder().cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
            .build()
        // The logo string is prefixed with a base64 JPEG data URI. Any exception from the loader
        // is swallowed, leaving the image view empty.
        try {
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + facility?.logo, facilityImageView, options)
        } catch (e: Exception) {}

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // The profile badge appears only when an account is stored and a profile was passed in;
        // otherwise profileLinearLayout keeps its layout visibility.
        if (AppData.getAccount(requireActivity().applicationContext) != null && profile != null) {
            if (profile!!.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + profile!!.avatar, avatarShapeableImageView, options)
                } catch (e: Exception) {}

                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Initials are the first letter of the first name and of the last name,
                // upper-cased, e.g. "ana" and "ruiz" give "AR".
                initialsTextView.text = StringBuilder()
                    .append(profile?.person_firstname?.substring(0, 1)?.uppercase(Locale.ROOT))
                    .append(profile?.person_lastname?.substring(0, 1)?.uppercase(Locale.ROOT)).toString()
                (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile!!.avatar_color))

                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }

            fullNameTextView.text = String.format("%1\$s %2\$s", profile!!.person_firstname, profile!!.person_lastname)
            profileLinearLayout.visibility = View.VISIBLE
        }

        // The observers are registered before the zone request, so the LOADING and result states
        // it posts reach them.
        setupViewModel()
        getZone()

        return v
    }

    /**
     * Both observers follow one pattern: LOADING shows the dialog, and every other status is
     * handled inside a try/finally that always dismisses it. An outer catch turns any exception
     * thrown while handling a result into a generic error toast. They are bound to
     * viewLifecycleOwner, so they stop when the view is destroyed.
     */
    private fun setupViewModel() {
        enclosuresViewModel.getZoneLiveData.observe(viewLifecycleOwner) { resource ->
            try {
                when (resource.status) {
                    Status.LOADING ->
                        progressDialog?.show()
                    else -> {
                        try {
                            when (resource.status) {
                                Status.UNKNOWN_ERROR ->
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                Status.NETWORK_ERROR ->
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _: DialogInterface?, _: Int -> }.show()
                                Status.BACKEND_ERROR ->
                                    Utils.toast(requireActivity(), resource.error?.message, false) { _: DialogInterface?, _: Int -> }.show()
                                Status.SUCCESS -> {
                                    // Kept for the continue click, which reads the rates, the
                                    // session limit and the numbered flag from it.
                                    zone = resource.data
                                    eventLinearLayout.visibility = View.VISIBLE

                                    try {
                                        val options = DisplayImageOptions.Builder().cacheInMemory(true)
                                            .resetViewBeforeLoading(true)
                                            .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                                            .build()
                                        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + zone?.room?.session?.event?.image, eventImageView, options)
                                    } catch (e: Exception) {}

                                    eventNameTextView.text = zone?.room?.session?.event?.event_name
                                    try {
                                        // A null date becomes an empty string. A ParseException is
                                        // only logged, and the date text then keeps its layout
                                        // value.
                                        val date: Date = Utils.getDateFromSerializedString(zone?.room?.session?.date ?: "")
                                        eventDateTextView.text = Utils.getFullStringFromDate(date)
                                        // The short-format date is only written to standard
                                        // output; it does not change what is displayed.
                                        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
                                        val dateString: String = dateFormat.format(date)
                                        println(dateString)
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }

                                    eventRoomTextView.text = zone?.room?.room_name
                                    (eventZoneBackgroundColorView.background as GradientDrawable).setColor(Color.parseColor(zone?.color))
                                    eventZoneNameTextView.text = zone?.zone_name
                                    // The zone row is shown only when the event has more than one
                                    // zone to choose from.
                                    if (!multiple_zones!!) {
                                        eventZoneRelativeLayout.visibility = View.GONE
                                    }
                                    availabilityTextView.text = zone?.availability.toString()
                                    capacityTextView.text = zone?.capacity.toString()
                                    // Zero or negative availability is shown in the danger colour;
                                    // availability must be non-null or the unwrap throws into the
                                    // outer catch.
                                    if (zone?.availability!! <= 0) {
                                        availabilityTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__danger))
                                    }
                                    eventFromHourTextView.text = zone?.room?.session?.from_hour
                                    eventToHourTextView.text = zone?.room?.session?.to_hour
                                    // Shows the limit text only when the session enforces a limit;
                                    // this is the same flag the continue click checks before
                                    // building the cart.
                                    if (zone!!.room?.session!!.enable_reservations_limit) {
                                        reservationsLimitRelativeLayout.visibility = View.VISIBLE
                                        reservationsLimitTextView.text = String.format(getString(R.string.cronos__reservation_limit_message), (zone!!.room?.session!!.reservations_limit))
                                    } else {
                                        reservationsLimitRelativeLayout.visibility = View.GONE
                                    }

                                    // A new map and a cleared container on each successful load
                                    // discard quantities and pickers from any earlier result, so
                                    // only the current zone's rates can reach the cart.
                                    ratesQuantityHashMap = HashMap<String, Int?>()
                                    ratesLinearLayout.removeAllViews()
                                    if (zone?.rates != null) {
                                        for (rate in zone?.rates ?: listOf()) {
                                            val rateAmountPickerView = RateAmountPickerView(requireContext(), null)
                                            rateAmountPickerView.setOnRateListener(this)
                                            rateAmountPickerView.init(rate, true)
                                            ratesLinearLayout.addView(rateAmountPickerView)
                                        }
                                    }
                                    if (zone != null) {
                                        // Unnumbered zones go straight to a lock request, so the
                                        // button reads as reserve; numbered zones keep the
                                        // layout's label and move on to the resource screen.
                                        if (!zone!!.numbered) {
                                            continueButton.text = getString(R.string.cronos__action_reserve)
                                        }
                                    }
                                    continueButton.visibility = View.VISIBLE
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }

        lockViewModel.postCartLockEventLiveData.observe(viewLifecycleOwner) { resource ->
            try {
                when (resource.status) {
                    Status.LOADING ->
                        progressDialog?.show()
                    else -> {
                        try {
                            when (resource.status) {
                                Status.UNKNOWN_ERROR ->
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                Status.NETWORK_ERROR ->
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _: DialogInterface?, _: Int -> }.show()
                                Status.BACKEND_ERROR ->
                                    Utils.toast(requireActivity(), resource.error?.message, false) { _: DialogInterface?, _: Int -> }.show()
                                Status.SUCCESS -> {
                                    // On a successful lock, stores the returned cart code and item
                                    // count for this facility, opens the cart summary and finishes
                                    // the host activity, so back does not return to this flow.
                                    AppData.setCartInfoOrIncrementCartItems(facility?.code ?: "", resource.data?.cart_code ?: "", resource.data?.items?.size ?: 0, requireActivity().applicationContext)
                                    val shoppingCartIntent = Intent(context, CartSummaryActivity::class.java)
                                    startActivity(shoppingCartIntent)
                                    (context as BaseActivity?)?.finish()
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Missing codes are sent as empty strings, but facility must be non-null. The result arrives
     * asynchronously in getZoneLiveData.
     */
    private fun getZone() {
        enclosuresViewModel.getZone(AppData.getRequestServer(), zone_code ?: "", session_code ?: "", facility!!.code ?: "", (menu_code ?: ""), AppData.getSessionToken(requireContext()))
    }

    /**
     * A zero quantity is stored as null rather than removed. The scan then enables the button at
     * the first positive entry and returns; each entry without a positive value disables it.
     * Example: with {A: null, B: 2} the button ends enabled whatever the order, and with {A: null}
     * it ends disabled. If the map is empty the loop does not run and the button keeps its state.
     */
    override fun onQuantityChanged(rate: Rate?, quantity: Int) {
        if (quantity == 0) {
            ratesQuantityHashMap!![rate!!.rate_code] = null
        } else {
            ratesQuantityHashMap!![rate!!.rate_code] = quantity
        }

        for (key in ratesQuantityHashMap!!.keys) {
            if (ratesQuantityHashMap!![key] != null) {
                if (ratesQuantityHashMap!![key]!! > 0) {
                    continueButton.alpha = 1f
                    continueButton.isEnabled = true
                    return
                }
            }
            continueButton.alpha = 0.5f
            continueButton.isEnabled = false
        }
    }

    companion object {
        var cartItemsHashTable: Hashtable<String, CartItem>? = null
        var zoneSlotsHashTable: Hashtable<String, ZoneSlot>? = null
    }
}
