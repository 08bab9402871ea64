/*
 * Shows a facility's header and the reservation types of one of its menus, and opens the resource
 * screen for the type tapped. onCreateView reads the arguments into fields, wires the header
 * links, draws the activity chip when an activity was passed, attaches the observer in
 * setupViewModel and then calls load. load fills the header and, unless the facility is closed,
 * builds the profile strip and asks ReservationsViewModel for the types. The answer comes back
 * through the observer, which hands a successful list to loadReservationTypes. The profile picked
 * in the strip is kept in selectedProfile, and openReservationResources forwards it together with
 * the menu, the facility code and the date.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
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
import android.widget.GridLayout
import android.widget.HorizontalScrollView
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
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.ReservationType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.ReservationsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Date
import java.util.Locale

/**
 * Reservation types of a facility and menu (menu types 7 and 16). Tapping a type opens
 * ReservationResourcesFragment on the date received, for the selected profile. Menu type 16 is
 * the consultation variant: the same list, but the next screen only shows availability, so no
 * profile is offered here.
 */
class ReservationFragment : BaseFragment() {
    /**
     * Sent with the normative URL and the types request, where null becomes an empty string, and
     * forwarded as it is, null included, to ReservationResourcesFragment.
     */
    private var menu_code: String? = null

    /**
     * Compared with 16 in load to decide whether the profile strip is built, and forwarded
     * unchanged as a byte to the next screen.
     */
    private var menu_type: Byte = 0

    /**
     * Must be present by the time load runs, since load dereferences it with !!; the link
     * listeners also use !!, but their views only become visible after load found a web address or
     * a location.
     */
    private var facility: Facility? = null

    /**
     * Inside this class the name activity means this model object, not the hosting Android
     * activity, which the code reaches through requireActivity() or context instead.
     */
    private var activity: Activity? = null

    /**
     * The serialized day to open; when it is null, openReservationResources falls back to today.
     */
    private var date: String? = null

    /**
     * Read only by the back button: true finishes the host activity, anything else steps back.
     */
    private var backToHome: Boolean? = null

    // Common UI components - facility.
    private lateinit var facilityImageView: ImageView
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var alertDangerContainerLinearLayout: LinearLayout
    private lateinit var alertDangerTextView: TextView
    private lateinit var normativeLinearLayout: LinearLayout
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout

    /**
     * The type list and the empty placeholder work as a pair: loadReservationTypes makes exactly
     * one of them visible, while a closed facility hides both.
     */
    private lateinit var reservationTypesLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Built on first use, which is the observe call in setupViewModel; requireActivity throws if
     * the fragment is not attached then. Scoping it to this fragment keeps it, and its last
     * result, across view recreation for as long as the fragment lives.
     */
    private val reservationsViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[ReservationsViewModel::class.java]
    }

    /**
     * Cleared at the start of every load, then set through the callback handed to
     * loadAuthorizedProfiles, and read when a type is tapped.
     */
    private var selectedProfile: Profile? = null

    /**
     * The steps run in a fixed order: views are looked up before anything touches them, arguments
     * are read before the listeners and load use them, and the observer is attached before load
     * sends the request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_reservation, container, false) as ViewGroup

        // Common UI components - facility.
        facilityImageView = controlView.findViewById(R.id.cronos__facility_image_view)
        val backImageButton = controlView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = controlView.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = controlView.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = controlView.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = controlView.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = controlView.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = controlView.findViewById(R.id.cronos__alert_danger_text_view)
        normativeLinearLayout = controlView.findViewById(R.id.cronos__normative_linear_layout)
        profilesHorizontalScrollView = controlView.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = controlView.findViewById(R.id.cronos__profiles_linear_layout)
        val activityLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_linear_layout)
        val activityBackgroundImageLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_background_image_linear_layout)
        val activityImageView = controlView.findViewById<ImageView>(R.id.cronos__activity_image_view)
        val activityTextView = controlView.findViewById<TextView>(R.id.cronos__activity_text_view)

        reservationTypesLinearLayout = controlView.findViewById(R.id.cronos__reservation_view)
        emptyElementRelativeLayout = controlView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Parameters.
        arguments?.let {
            menu_code = it.getString("menu_code")
            // Bundle.getByte returns 0 when the key is missing; both callers put it.
            menu_type = it.getByte("menu_type")
            facility = it.getParcelable<Facility>("facility")
            // Only FacilitiesFragment passes an activity (when the list was filtered by one) and a
            // date (the day searched for); from a facility's menus both are absent.
            activity = it.getParcelable<Activity>("activity")
            date = it.getString("date")

            // getBoolean yields false when the key is absent, so backToHome is never null once
            // arguments exist.
            backToHome = it.getBoolean("backToHome")
        }

        // Attach listeners.
        backImageButton.setOnClickListener {
            // Going back to home finishes the whole activity; otherwise the activity's own back
            // step is used.
            if (backToHome == true) {
                (context as BaseActivity?)?.finish()
            } else {
                (context as BaseActivity?)?.back()
            }
        }

        // Hidden until load() finds a web address for the facility.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }

        moreInformationImageButton.setOnClickListener {
            // ACTION_VIEW lets the system pick an app for the facility's web address; the tap is
            // only possible after load made the button visible for a non-empty address.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // LocationFragment receives the facility's name, address and location under the keys
        // below.
        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            // add keeps this fragment and its view under the new one, so popping the back stack
            // shows this screen again as it was, without a new load.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }

        normativeLinearLayout.setOnClickListener {
            val normativeBundle = Bundle()
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
            // I2AAPI.getNormativeUrl builds the address from the request server, the menu code,
            // the facility code and the session token; missing codes are sent as empty strings.
            normativeBundle.putString(
                "url",
                I2AAPI.getNormativeUrl(
                    AppData.getRequestServer(),
                    menu_code ?: "",
                    facility?.code ?: "",
                    AppData.getSessionToken(requireContext()),
                ),
            )

            val normativeFragment = NormativeFragment()
            normativeFragment.arguments = normativeBundle

            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, normativeFragment, normativeFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        // The activity chip is drawn only when the list was opened for a specific activity;
        // otherwise activityLinearLayout keeps the visibility the layout gives it.
        if (activity != null) {
            // Memory and disk caching avoid decoding the same icon twice, RGB_565 uses two bytes
            // per pixel instead of the four of ARGB_8888, and IN_SAMPLE_INT lets the loader
            // subsample by an integer factor to fit the view.
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            val backgroundShape = GradientDrawable()
            // Without a color the shape has no fill, and only the rounded clipping applies.
            if (!Utils.stringIsNullOrEmpty(activity?.color)) {
                // The color string must be in a form Color.parseColor accepts, such as "#RRGGBB"
                // or "#AARRGGBB".
                backgroundShape.setColor(Color.parseColor(activity?.color))
            }
            // The radius is in pixels, converted from 4 dp by Utils.dpToPx.
            backgroundShape.cornerRadius = Utils.dpToPx(4).toFloat()
            activityBackgroundImageLinearLayout.background = backgroundShape
            // Clipping to the outline trims the icon inside to the rounded background, so its
            // corners follow the shape.
            activityBackgroundImageLinearLayout.clipToOutline = true
            if (activity?.icon != null) {
                // Image loading errors are ignored, so a bad icon leaves the image view empty.
                try {
                    // The icon's base64 text is appended to a fixed prefix and handed to
                    // ImageLoader, which loads it into activityImageView asynchronously.
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + activity?.icon, activityImageView, options)
                } catch (e: Exception) {
                }
                activityImageView.clipToOutline = true
            }
            // A null activity_name leaves the chip's text empty.
            activityTextView.text = activity?.activity_name
            activityLinearLayout.visibility = View.VISIBLE
        }

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are attached before load() so the first result is not missed.
        setupViewModel()

        load()

        return controlView
    }

    /**
     * The observer is tied to viewLifecycleOwner, so it is dropped when the view is destroyed and
     * attached again with the next view; LiveData gives each new active observer its latest value,
     * so a recreated view also receives the last result the ViewModel held.
     */
    private fun setupViewModel() {
        reservationsViewModel.getReservationTypesLiveData.observe(viewLifecycleOwner) {
            try {
                // Every status except LOADING ends in the inner finally, which dismisses the
                // dialog whether that status was handled or not.
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        // Returning here skips the finally below, so the dialog stays up until a
                        // non-loading status arrives.
                        return@observe
                    }
                    else -> try {
                        when (it.status) {
                            // Unknown errors use a plain long Toast; network and backend errors go
                            // through Utils.toast, the backend case showing the server's own
                            // message.
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            // Only a success redraws the list; an error leaves whatever rows the
                            // container already holds.
                            Status.SUCCESS -> loadReservationTypes(it.data)
                            else -> { }
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                // Catches anything thrown while a result is handled, including from
                // loadReservationTypes, and reports it with the generic error text; by then the
                // inner finally has already dismissed the dialog.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * One row per reservation type, with the names of its resources underneath when the list
     * brings them. Rows are rebuilt from scratch; a null or empty list shows the empty
     * placeholder instead.
     */
    private fun loadReservationTypes(reservationTypes: List<ReservationType>?) {
        // Cleared first so a repeated success does not add a second copy of every row.
        reservationTypesLinearLayout.removeAllViews()

        // For example, an empty list shows the placeholder, hides the container and returns before
        // any row is built.
        if (reservationTypes.isNullOrEmpty()) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            reservationTypesLinearLayout.visibility = View.GONE
            return
        }

        // Built once and shared by the icons of every row.
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        for (reservationType in reservationTypes) {
            // Inflated with no parent, so the root's layout attributes from the XML are not
            // applied and the row takes the container's default layout parameters when it is
            // added.
            @SuppressLint("InflateParams")
            val reservationTypeView = requireActivity().layoutInflater.inflate(R.layout.cronos__reservation_type_view, null)
            val reservationTypeImageView = reservationTypeView.findViewById<ImageView>(R.id.cronos__reservation_type_image_view)
            val reservationTypeNameTextView = reservationTypeView.findViewById<TextView>(R.id.cronos__reservation_type_name_text_view)
            val resourcesGridLayout = reservationTypeView.findViewById<GridLayout>(R.id.cronos__resources_grid_layout)

            // The type's own icon when it has one, the generic reservation icon otherwise.
            if (reservationType.icon != null) {
                try {
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + reservationType.icon, reservationTypeImageView, options)
                } catch (e: Exception) {
                }
            } else {
                reservationTypeImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.round_sports_tennis_black_24))
            }
            reservationTypeNameTextView.text = reservationType.reservation_type_name
            reservationTypeView.contentDescription = reservationType.reservation_type_name

            // Each resource adds one short row with its name to the type's grid; a type with three
            // resources gets three rows, and one with none gets a hidden grid.
            for (resource in reservationType.resources) {
                @SuppressLint("InflateParams")
                val resourceView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_resource_short, null)
                resourceView.findViewById<TextView>(R.id.cronos__resource_name_text_view).text = resource.name
                resourcesGridLayout.addView(resourceView)
            }
            resourcesGridLayout.visibility = if (reservationType.resources.isEmpty()) View.GONE else View.VISIBLE

            // The listener captures this iteration's reservationType, so each row opens its own
            // type.
            reservationTypeView.setOnClickListener {
                openReservationResources(reservationType)
            }

            reservationTypesLinearLayout.addView(reservationTypeView)
        }

        // Reached only after at least one row was added.
        emptyElementRelativeLayout.visibility = View.GONE
        reservationTypesLinearLayout.visibility = View.VISIBLE
    }

    /**
     * Hands the type on with the argument names ReservationResourcesFragment reads. Without a
     * date from the caller the slots open on today.
     */
    private fun openReservationResources(reservationType: ReservationType) {
        // Only the facility's code is passed, not the whole Facility, and menu_type goes on as
        // received, so the consultation variant also reaches the next screen.
        val reservationResourcesBundle = Bundle()
        reservationResourcesBundle.putParcelable("reservationType", reservationType)
        reservationResourcesBundle.putString("facility_code", facility?.code)
        reservationResourcesBundle.putString("menu_code", menu_code)
        reservationResourcesBundle.putByte("menu_type", menu_type)
        // For example, a list opened from a facility's menu has no date, so the current Date is
        // serialized by Utils.getSerializedStringFromDate and sent instead.
        reservationResourcesBundle.putString("date", date ?: Utils.getSerializedStringFromDate(Date()))
        // selectedProfile is null when the account has no authorized profiles, because the
        // profile strip is never built then; the next screen then books for the account itself.
        reservationResourcesBundle.putParcelable("profile", selectedProfile)

        val reservationResourcesFragment = ReservationResourcesFragment()
        reservationResourcesFragment.arguments = reservationResourcesBundle

        // add keeps this screen beneath the new one, so coming back shows the list as drawn, with
        // the same profile still selected.
        this.requireActivity().supportFragmentManager
            .beginTransaction()
            .add(R.id.cronos__content_frame_layout, reservationResourcesFragment, reservationResourcesFragment.javaClass.simpleName)
            .addToBackStack(null)
            .commit()
    }

    /**
     * Fills the header, decides from facility.available whether the facility is closed, and, when
     * it is open, builds the profile strip and sends the types request.
     */
    private fun load() {
        // Reset so that a rebuilt strip starts with no choice until its callback reports one.
        selectedProfile = null

        reservationTypesLinearLayout.removeAllViews()

        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            // A null logo still builds a URI ending in "null"; any loader error is swallowed so
            // the header still renders without an image.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${facility?.logo}", facilityImageView, options)
        }
        catch (exception: Exception) {
            /* Nothing! */
        }

        // A null name or address leaves the text empty.
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Requires facility to have been passed in the arguments; without it this throws.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // The button appears only for a non-empty address, which is what its tap listener relies
        // on.
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false hides the content; a null available is treated as open.
        if (facility?.available == false) {
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            // The facility's availability text explains why it is closed.
            alertDangerTextView.text = facility?.availability

            normativeLinearLayout.visibility = View.GONE

            profilesHorizontalScrollView.visibility = View.GONE

            reservationTypesLinearLayout.visibility = View.GONE
            emptyElementRelativeLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            // The null check below treats a missing account the same as one without authorized
            // profiles.
            val account = AppData.getAccount(context)

            // The profile strip is shown only when there is at least one authorized profile
            // besides the account's own, and never in the consultation variant, where nothing is
            // booked for anyone.
            if (menu_type != 16.toByte() && account != null && account.authorized_profiles != null && account.authorized_profiles!!.isNotEmpty()) {
                // The callback stores whichever profile the strip reports, and
                // openReservationResources forwards that value later.
                loadAuthorizedProfiles(profilesLinearLayout, account, 0) { selectedProfile = it }

                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
            else {
                profilesHorizontalScrollView.visibility = View.GONE
            }

            reservationTypesLinearLayout.visibility = View.VISIBLE

            // With an activity, its code narrows the request; without one, the overload that
            // takes no activity code is used. Either way the result arrives through the observer
            // set up in setupViewModel.
            if (activity != null) {
                // The choice depends on activity itself, not on its code: an activity with a null
                // code still takes this overload and sends an empty string, unlike
                // TicketTypesFragment, which drops an empty code.
                reservationsViewModel.getReservationTypes(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    activity?.activity_code ?: "",
                    AppData.getSessionToken(requireContext())
                )
            } else {
                reservationsViewModel.getReservationTypes(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    AppData.getSessionToken(requireContext())
                )
            }
        }
    }
}
