/*
 * Shows the conditions for buying one season ticket at a facility and sends them to the server as
 * a one-item cart lock request. onCreateView reads the menu code, facility, profile and ticket
 * type from the arguments and fills the header, profile block and ticket name. It also derives the
 * first start and ending dates from the ticket type's start_date, ending_date, validity and
 * validity_months. The two date containers send clicks to onClick, which opens
 * CalendarPickerActivity at the current date; one of two result launchers then writes the picked
 * date back into startDate or endingDate. The continue button builds a Cart from this shared state
 * and calls LockViewModel, and setupViewModel's observer shows progress, reports errors or, on
 * success, updates the stored cart, opens the cart summary and finishes the hosting activity.
 */
package es.i2a.cronos.fragment

import android.app.Application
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CalendarPickerActivity
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.SeasonTicketType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.AppData.getAccount
import es.i2a.cronos.service.AppData.getSessionToken
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.Utils.getDateFromSerializedString
import es.i2a.cronos.service.Utils.getEndingDateByAddingMonths
import es.i2a.cronos.service.Utils.getFullDate
import es.i2a.cronos.service.Utils.getSerializedStringFromDate
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.util.Date
import java.util.Locale

class SeasonTicketConditionsFragment : BaseFragment() {

    /**
     * Read from the arguments and sent with the lock request; when it is absent an empty string is
     * sent instead.
     */
    private var menu_code: String? = null
    /**
     * facility, profile and seasonTicketType are set only in onCreateView from the arguments
     * bundle, and stay null when the bundle or its key is missing.
     */
    private var facility: Facility? = null
    private var profile: Profile? = null
    private var seasonTicketType: SeasonTicketType? = null

    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var seeLocationLinearLayout: LinearLayout

    private lateinit var startDateTextView: TextView
    /**
     * Shared by onCreateView, the start date launcher, onClick and the continue button. If parsing
     * the ticket type's start_date fails it keeps its old value, null on first creation; the text
     * then shows today while the cart item gets no start date.
     */
    private var startDate: Date? = null

    private lateinit var endingDateTextView: TextView
    /**
     * Stays null when validity is neither 1 nor 2 until the user picks a date; the cart item then
     * carries a null ending date.
     */
    private var endingDate: Date? = null

    lateinit var continueButton: Button

    /**
     * Built once per fragment instance, so it is reused if the view is created again.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment through ViewModelProvider(this, ...), so it survives view
     * recreation; it is first touched in setupViewModel, after the activity is attached, which
     * requireActivity needs.
     */
    private val lockViewModel: LockViewModel by lazy {

        val application: Application = requireActivity().application

        ViewModelProvider(this, ViewModelFactory(application)).get(LockViewModel::class.java)
    }

    // Picking a start date also recalculates the ending date from the validity months, unless the
    // ticket type fixes it
    private val calendarPickerActivityLauncherForStartDate = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == CalendarPickerFragment.RESULT_CODE_OK) {
            // A result without a "date" extra sets startDate to null; the text then shows today
            // and the ending date is computed from today.
            val extras = result.data?.extras
            try {
                startDate = if (extras != null && extras.getString("date") != null) {
                    getDateFromSerializedString(extras.getString("date")!!)
                } else {
                    null
                }
            } catch (e: ParseException) {
                // On a parse failure startDate keeps its previous value, and the text and ending
                // date below are still refreshed from it.
                e.printStackTrace()
            }
            // If the fragment is no longer attached, context is null and the text is set to null.
            startDateTextView.text = context?.let { getFullDate(it, startDate ?: Date()) }
            // This overwrites any ending date picked by hand, but not one fixed by the ticket type.
            // If validity_months is missing, 0 months are added to the start date.
            if (seasonTicketType?.ending_date == null) {
                // For example, with validity_months 3 and no fixed ending_date, each new start
                // date moves the ending date to about three months after it, by way of
                // getEndingDateByAddingMonths.
                endingDate = getEndingDateByAddingMonths(startDate ?: Date(), seasonTicketType?.validity_months ?: 0)
                endingDateTextView.text = context?.let { getFullDate(it, endingDate ?: Date()) }
            }
        }
    }

    /**
     * Only changes the ending date and never the start date; it can only be reached while the
     * ending container is still clickable, which onCreateView turns off for fixed ending dates and
     * for validity 2.
     */
    private val calendarPickerActivityLauncherForEndingDate = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == CalendarPickerFragment.RESULT_CODE_OK) {
            val extras = result.data?.extras
            try {
                // A result without a "date" extra clears endingDate, so the cart item gets no
                // ending date although the text shows today.
                endingDate = if (extras != null && extras.getString("date") != null) {
                    getDateFromSerializedString(extras.getString("date")!!)
                } else {
                    null
                }
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            endingDateTextView.text = context?.let { getFullDate(it, endingDate ?: Date()) }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView: ViewGroup = inflater.inflate(
            R.layout.cronos__fragment_season_ticket_conditions,
            container,
            false
        ) as ViewGroup

        val facilityImageView = rootView.findViewById<ImageView>(R.id.cronos__facility_image_view)
        val backImageButton = rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = rootView.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView = rootView.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView = rootView.findViewById<TextView>(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = rootView.findViewById(R.id.cronos__see_location_linear_layout)
        val profileLinearLayout = rootView.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = rootView.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = rootView.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = rootView.findViewById<TextView>(R.id.cronos__full_name_text_view)
        val seasonTicketTypeNameTextView = rootView.findViewById<TextView>(R.id.cronos__season_ticket_type_name_text_view)
        val startDateContainerRelativeLayout = rootView.findViewById<RelativeLayout>(R.id.cronos__start_date_container_relative_layout)
        startDateTextView = rootView.findViewById(R.id.cronos__start_date_text_view)
        val endingDateTitleTextView = rootView.findViewById<TextView>(R.id.cronos__ending_date_title_text_view)
        val endingDateContainerRelativeLayout = rootView.findViewById<RelativeLayout>(R.id.cronos__ending_date_container_relative_layout)
        endingDateTextView = rootView.findViewById(R.id.cronos__ending_date_text_view)
        continueButton = rootView.findViewById<Button>(R.id.cronos__continue_button)

        // All four values come from the arguments; a missing bundle leaves them null and the
        // screen shows empty texts.
        val bundle = arguments
        if (bundle != null) {
            menu_code = bundle.getString("menu_code")
            facility = bundle.getParcelable("facility")
            profile = bundle.getParcelable("profile")
            seasonTicketType = bundle.getParcelable("season_ticket_type")
        }

        // Not cancelable, so the user cannot dismiss it by pressing back while the lock request
        // runs; only the observer in setupViewModel closes it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Back navigation is handed to the hosting BaseActivity's back(); nothing happens if the
        // context is null.
        backImageButton.setOnClickListener { v: View? ->
            val activity = context as BaseActivity?
            activity?.back()
        }

        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        // Opens the facility's web address with ACTION_VIEW, so the system picks an app that can
        // show the URI.
        moreInformationImageButton.setOnClickListener { v: View? ->
            requireContext().startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(facility!!.web)
                )
            )
        }

        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        // The location screen is added on top of the content frame, not swapped in, and put on the
        // back stack, so pressing back removes it and shows this fragment with its view and dates
        // intact.
        seeLocationLinearLayout.setOnClickListener {

            val locationFragmentBundle = Bundle()
            locationFragmentBundle.putString(
                "name",
                facility!!.name
            )
            locationFragmentBundle.putString(
                "address",
                facility!!.address
            )
            locationFragmentBundle.putParcelable(
                "location",
                facility!!.location
            )

            val locationFragment = LocationFragment()
            locationFragment.setArguments(locationFragmentBundle)
            requireActivity().getSupportFragmentManager()
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    locationFragment,
                    "LocationFragment"
                )
                .addToBackStack(null)
                .commit()
        }

        // Both containers use this fragment's onClick; setOnClickListener makes a view clickable,
        // so the isClickable = false calls further down must come after these lines to keep fixed
        // dates from being edited.
        startDateContainerRelativeLayout.setOnClickListener(this)
        endingDateContainerRelativeLayout.setOnClickListener(this)

        // RGB_565 uses two bytes per pixel instead of four and drops alpha; images are cached in
        // memory and on disk.
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            ImageLoader.getInstance().displayImage(
                "base64://data:image/jpeg;base64," + facility?.logo,
                facilityImageView,
                options
            )
        } catch (e: Exception) {
        }
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // The profile block is only shown for a logged-in account with a selected profile
        if (getAccount(context) != null && profile != null) {
            // A stored avatar picture wins; without one a coloured circle with initials is shown
            // instead.
            if (profile?.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + profile?.avatar,
                        avatarShapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (e: Exception) {
                }
                avatarShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Takes the first letter of each name, upper-cased with Locale.ROOT so the device
                // locale cannot change the casing; for example "ana" and "lopez" give "AL", and a
                // missing last name gives just "A".
                initialsTextView.text = String.format(
                    "%1\$s%2\$s",
                    profile?.person_firstname?.take(1)?.uppercase(Locale.ROOT) ?: "",
                    profile?.person_lastname?.take(1)?.uppercase(Locale.ROOT) ?: ""
                )
                (initialsTextView.background as GradientDrawable)
                    .setColor(Color.parseColor(profile?.avatar_color))
                avatarShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }
            fullNameTextView.text = String.format(
                "%1\$s %2\$s",
                profile?.person_firstname,
                profile?.person_lastname
            )
            profileLinearLayout.visibility = View.VISIBLE
        }
        seasonTicketTypeNameTextView.text = seasonTicketType?.season_ticket_type_name
        // A start date set by the ticket type is fixed: the container is dimmed to half opacity
        // and made unclickable. Without one, the start defaults to now.
        if (seasonTicketType?.start_date != null) {
            try {
                startDate = getDateFromSerializedString(seasonTicketType?.start_date!!)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            startDateContainerRelativeLayout.setAlpha(0.5f)
            startDateContainerRelativeLayout.isClickable = false
        } else {
            startDate = Date()
        }
        startDateTextView.text = context?.let { getFullDate(it, startDate ?: Date()) }
        // validity 1 means the ending date is either fixed by the ticket type or, if none is
        // given, starts as today and can be picked by the user. Any other validity, or null,
        // leaves endingDate null and the ending text as the layout set it.
        if (seasonTicketType?.validity != null && seasonTicketType?.validity == 1.toByte()) {
            if (seasonTicketType?.ending_date != null) {
                try {
                    endingDate = getDateFromSerializedString(seasonTicketType?.ending_date!!)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
                endingDateContainerRelativeLayout.setAlpha(0.5f)
                endingDateContainerRelativeLayout.isClickable = false
            } else {
                endingDate = Date()
            }
            endingDateTextView.text = context?.let { getFullDate(it, endingDate ?: Date()) }
        } else if (seasonTicketType?.validity != null && seasonTicketType?.validity == 2.toByte()) {
            if (seasonTicketType?.ending_date != null) {
                try {
                    endingDate = getDateFromSerializedString(seasonTicketType?.ending_date!!)
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            } else {
                endingDate = getEndingDateByAddingMonths(startDate ?: Date(), seasonTicketType?.validity_months ?: 0)
            }
            endingDateContainerRelativeLayout.setAlpha(0.5f)
            endingDateContainerRelativeLayout.isClickable = false
            endingDateTextView.text = context?.let { getFullDate(it, endingDate ?: Date()) }
        }

        continueButton.setOnClickListener {

            // The current global cart code is sent, so the server can add this item to a cart that
            // already exists.
            val cart = Cart()

            cart.facility_code = facility?.code
            cart.cart_code = AppData.cart_code
            // The item's token is the chosen profile's when one was passed, otherwise the
            // account's own profile's, and null for a guest without an account. It is separate
            // from the request's session token below.
            val sessionToken: String? = if (getAccount(context) != null) {
                if (profile != null) {
                    profile?.session_token
                } else {
                    AppData.getAccount(context)?.profile?.session_token
                }
            } else {
                null
            }
            val item = CartItem()
            item.session_token = sessionToken
            item.season_ticket_type_code = seasonTicketType?.season_ticket_type_code
            // Dates are serialized in the same string format the picker and the ticket type use; a
            // null date stays null.
            item.season_ticket_start_date = startDate?.let { getSerializedStringFromDate(it) }
            item.season_ticket_ending_date = if (endingDate != null) getSerializedStringFromDate(endingDate!!) else null
            cart.items?.add(item)

            // The call returns at once; the outcome arrives through
            // postCartLockSeasonTicketLiveData, which setupViewModel observes. Missing facility or
            // menu codes are sent as empty strings.
            lockViewModel.postCartLockSeasonTicket(
                url = AppData.requestServer,
                facility_code = facility?.code ?: "",
                menu_code = menu_code ?: "",
                session_token = getSessionToken(requireContext()),
                cart = cart
            )
        }

        // Called on every onCreateView; observing with viewLifecycleOwner removes the observer
        // when the view is destroyed, so a recreated view does not collect a second one.
        setupViewModel()

        return rootView
    }

    /**
     * Maps each status of the lock request to UI feedback. LOADING only shows the dialog; every
     * other status ends in the finally block that dismisses it.
     */
    private fun setupViewModel() {

        lockViewModel.postCartLockSeasonTicketLiveData.observe(
            viewLifecycleOwner
        ) { resultWrapper: ResultWrapper<Cart?> ->
            try {
                when (resultWrapper.status) {

                    Status.LOADING -> {
                        progressDialog?.show()
                        // Returning here skips the inner finally, so the dialog stays open until a
                        // later non-loading result arrives.
                        return@observe
                    }

                    else -> {
                        // Every non-loading result closes the progress dialog
                        try {
                            when (resultWrapper.status) {

                                Status.BACKEND_ERROR -> {
                                    // The server's own error message is shown in a non-blocking
                                    // toast from Utils, with an empty callback.
                                    Utils.toast(
                                        requireActivity(),
                                        resultWrapper.error?.message,
                                        false
                                    ) { _, _ -> }.show()
                                }

                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ -> }.show()
                                }

                                // The stored cart is updated with the facility code, the returned
                                // cart code and the returned number of items, falling back to
                                // empty strings and 0 when the response lacks them.
                                Status.SUCCESS -> {
                                    AppData.setCartInfoOrIncrementCartItems(
                                        facility?.code ?: "",
                                        resultWrapper.data?.cart_code ?: "",
                                        resultWrapper.data?.items?.size ?: 0,
                                        requireActivity().applicationContext
                                    )
                                    val summaryActivityIntent = Intent(
                                        context,
                                        CartSummaryActivity::class.java
                                    )
                                    startActivity(summaryActivityIntent)

                                    // Finishing the hosting activity means going back from the
                                    // cart summary does not return to these conditions.
                                    val activity = context as BaseActivity?
                                    activity?.finish()
                                }

                                // Statuses not matched here, besides LOADING, only dismiss the
                                // dialog.
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, R.string.cronos__error_027, Toast.LENGTH_LONG)
                                        .show()
                                }

                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            }
            catch (_: Exception) {
                // Any exception from the handling above, for example requireActivity on a detached
                // fragment, ends in the generic error toast; the dialog has already been dismissed
                // by the inner finally.
                Toast.makeText(context, R.string.cronos__error_027, Toast.LENGTH_LONG)
                    .show()
            }

        }

    }

    /**
     * Opens the calendar at the current start or ending date, or at today when that date is null;
     * the result comes back through the matching launcher, and clicks on any other view go to
     * BaseFragment.
     */
    override fun onClick(v: View) {

        val id = v.id

        if (id == R.id.cronos__start_date_container_relative_layout) {
            val calendarPickerActivityIntent =
                Intent(context, CalendarPickerActivity::class.java)
            val bundle = Bundle()
            bundle.putString("date", getSerializedStringFromDate(startDate ?: Date()))
            calendarPickerActivityIntent.putExtras(bundle)
            calendarPickerActivityLauncherForStartDate.launch(calendarPickerActivityIntent)
        } else if (id == R.id.cronos__ending_date_container_relative_layout) {
            val calendarPickerActivityIntent =
                Intent(context, CalendarPickerActivity::class.java)
            val bundle = Bundle()
            bundle.putString("date", getSerializedStringFromDate(endingDate ?: Date()))
            calendarPickerActivityIntent.putExtras(bundle)
            calendarPickerActivityLauncherForEndingDate.launch(calendarPickerActivityIntent)
        } else {
            super.onClick(v)
        }
    }

}
