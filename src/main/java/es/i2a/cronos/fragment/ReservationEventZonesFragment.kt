/*
 * Shows one event session's room map and lets the user pick a zone to book. onCreateView reads the
 * menu code, facility, profile and session code from the arguments. It fills the facility and
 * profile headers, registers two LiveData observers and asks EnclosuresViewModel for the session.
 * On success, the room is drawn as a 3×3 grid of quadrants around a stage, and each zone is placed
 * in its quadrant and listed in a legend. Choosing a zone runs selectZone, which either posts a
 * cart lock through LockViewModel (handled by the second observer) or opens the resources or rates
 * fragment.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Context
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
import es.i2a.cronos.model.Session
import es.i2a.cronos.model.Zone
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EnclosuresViewModel
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.util.Locale

/**
 * Fragment: Reservation event zones
 *
 * @constructor Create empty Reservation event zones fragment
 */
class ReservationEventZonesFragment : BaseFragment(),
    ReservationEventZoneSelectionFragment.OnReservationEventZoneSelectionListener {
    //region Properties
    private var menu_code: String? = null
    /**
     * Facility from the arguments. onCreateView and selectZone both dereference it with !!, so the
     * fragment must be created with a "facility" parcelable.
     */
    private var facility: Facility? = null
    /**
     * Optional profile from the arguments. When it is set, it fills the profile header and its
     * token is preferred over the stored account's token for cart items. It is forwarded unchanged
     * to the next fragment.
     */
    private var profile: Profile? = null
    /**
     * Code of the session to load. getSession sends an empty string when it is absent.
     */
    private var session_code: String? = null
    /**
     * Session from the last successful getSession result. selectZone reads it with !!, which holds
     * because the map and legend views that lead there are only created after this field is set.
     */
    private var session: Session? = null
    /**
     * Blocking, non-cancelable dialog shared by both observers. It is shown on LOADING and
     * dismissed in the finally block of every other status.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Hidden until the facility turns out to have a non-empty web address.
     */
    private lateinit var moreInformationImageButton: ImageButton
    /**
     * Hidden until the facility turns out to have a location.
     */
    private lateinit var seeLocationLinearLayout: LinearLayout
    /**
     * Event card, made visible only once the session has loaded.
     */
    private lateinit var eventLinearLayout: LinearLayout
    private lateinit var eventImageView: ImageView
    private lateinit var eventNameTextView: TextView
    private lateinit var eventDateTextView: TextView
    private lateinit var eventRoomTextView: TextView
    /**
     * Shows session-wide availability. Inside the legend loop, locals with the same name refer to
     * each zone row instead.
     */
    private lateinit var availabilityTextView: TextView
    private lateinit var capacityTextView: TextView
    private lateinit var eventFromHourTextView: TextView
    private lateinit var eventToHourTextView: TextView
    /**
     * The nine cells of the room map in a GridLayout: row 0 is north, row 1 is west/stage/east and
     * row 2 is south; columns 0, 1 and 2 are west, centre and east. Zone views are added only to
     * the eight outer cells.
     */
    private lateinit var northwestQuadrantRelativeLayout: RelativeLayout
    private lateinit var northQuadrantRelativeLayout: RelativeLayout
    private lateinit var northeastQuadrantRelativeLayout: RelativeLayout
    private lateinit var westQuadrantRelativeLayout: RelativeLayout
    private lateinit var stageRelativeLayout: RelativeLayout
    private lateinit var eastQuadrantRelativeLayout: RelativeLayout
    private lateinit var southwestQuadrantRelativeLayout: RelativeLayout
    private lateinit var southQuadrantRelativeLayout: RelativeLayout
    private lateinit var southeastQuadrantRelativeLayout: RelativeLayout
    /**
     * Receives one inflated legend row per zone, in the order of the room's zones list.
     */
    private lateinit var legendLinearLayout: LinearLayout
    //endregion

    //region Lazy members
    /**
     * Enclosures view model
     */
    private val enclosuresViewModel: EnclosuresViewModel by lazy {
        // Created on first access and scoped to this fragment through ViewModelFactory. Because it
        // calls requireActivity(), it must not be touched before the fragment is attached.
        ViewModelProvider(
            this,
            ViewModelFactory(
                requireActivity().application
            )
        ).get(
            EnclosuresViewModel::class.java
        )
    }

    /**
     * Lock view model
     */
    private val lockViewModel: LockViewModel by lazy {
        // Scoped the same way as enclosuresViewModel. It carries the cart-lock request that
        // selectZone starts for unnumbered zones.
        ViewModelProvider(
            this,
            ViewModelFactory(
                requireActivity().application
            )
        ).get(
            LockViewModel::class.java
        )
    }
    //endregion

    //region Lifecycle methods
    /**
     * Fragment onCreateView method
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // inflate the layout for this fragment
        val layout = inflater.inflate(
            R.layout.cronos__fragment_reservation_event_zones,
            container,
            false
        ) as ViewGroup
        // Kept so the back button's lambda can reach this fragment's context.
        val fragment = this

        //facility files
        val facilityImageView =
            layout.findViewById(R.id.cronos__facility_image_view) as ImageView
        val backImageButton =
            layout.findViewById(R.id.cronos__toolbar_back_image_button) as ImageButton
        moreInformationImageButton =
            layout.findViewById(R.id.cronos__more_information_image_button) as ImageButton
        val facilityNameTextView =
            layout.findViewById(R.id.cronos__facility_name_text_view) as TextView
        val facilityAddressTextView =
            layout.findViewById(R.id.cronos__facility_address_text_view) as TextView
        seeLocationLinearLayout =
            layout.findViewById(R.id.cronos__see_location_linear_layout) as LinearLayout

        //profile files
        val profileLinearLayout =
            layout.findViewById(R.id.cronos__profile_linear_layout) as LinearLayout
        val avatarShapeableImageView =
            layout.findViewById(R.id.cronos__avatar_shapeable_image_view) as ShapeableImageView
        val initialsTextView =
            layout.findViewById(R.id.cronos__initials_text_view) as TextView
        val fullNameTextView =
            layout.findViewById(R.id.cronos__full_name_text_view) as TextView
        // The event, map and legend views are stored as properties because the session observer
        // fills them later, after this method has returned.
        eventLinearLayout =
            layout.findViewById(R.id.cronos__event_linear_layout) as LinearLayout
        eventImageView =
            layout.findViewById(R.id.cronos__event_image_view) as ImageView
        eventNameTextView =
            layout.findViewById(R.id.cronos__event_name_text_view) as TextView
        eventDateTextView =
            layout.findViewById(R.id.cronos__event_date_text_view) as TextView
        eventRoomTextView =
            layout.findViewById(R.id.cronos__event_room_text_view) as TextView
        availabilityTextView =
            layout.findViewById(R.id.cronos__availability_text_view) as TextView
        capacityTextView =
            layout.findViewById(R.id.cronos__capacity_text_view) as TextView
        eventFromHourTextView =
            layout.findViewById(R.id.cronos__event_from_hour_text_view) as TextView
        eventToHourTextView =
            layout.findViewById(R.id.cronos__event_to_hour_text_view) as TextView

        //zones files
        northwestQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__northwest_quadrant_relative_layout) as RelativeLayout
        northQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__north_quadrant_relative_layout) as RelativeLayout
        northeastQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__northeast_quadrant_relative_layout) as RelativeLayout
        westQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__west_quadrant_relative_layout) as RelativeLayout
        stageRelativeLayout =
            layout.findViewById(R.id.cronos__stage_relative_layout) as RelativeLayout
        eastQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__east_quadrant_relative_layout) as RelativeLayout
        southwestQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__southwest_quadrant_relative_layout) as RelativeLayout
        southQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__south_quadrant_relative_layout) as RelativeLayout
        southeastQuadrantRelativeLayout =
            layout.findViewById(R.id.cronos__southeast_quadrant_relative_layout) as RelativeLayout
        legendLinearLayout =
            layout.findViewById(R.id.cronos__legend_linear_layout) as LinearLayout
        // Arguments are copied into properties. A missing key leaves that property null, and a
        // missing bundle leaves all four null.
        val arguments = getArguments()

        if (arguments != null) {
            menu_code = arguments.getString("menu_code")
            facility = arguments.getParcelable<Facility>("facility")
            profile = arguments.getParcelable<Profile>("profile")
            session_code = arguments.getString("session_code")
        }

        //Progress dialog
        if (progressDialog == null) {
            // Created only when none exists yet, so a recreated view reuses the fragment's dialog.
            // Being non-cancelable, it stays up until an observer dismisses it.
            progressDialog =
                ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        //Back button
        backImageButton.setOnClickListener {
            // The host is expected to be a BaseActivity, whose back() handles navigation. A null
            // context skips the call.
            val baseActivity = fragment.context as BaseActivity?
            baseActivity?.back()
        }

        //More information
        moreInformationImageButton.setVisibility(View.GONE)

        if(moreInformationImageButton.hasOnClickListeners())
            moreInformationImageButton.setOnClickListener(null)

        moreInformationImageButton.setOnClickListener {
            // Parses the facility web address into a URI and hands it to the system with
            // ACTION_VIEW. The button only becomes visible when the address is non-empty.
            val uri = Uri.parse(facility!!.web)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        //See location
        seeLocationLinearLayout.setVisibility(View.GONE)

        if(seeLocationLinearLayout.hasOnClickListeners())
            seeLocationLinearLayout.setOnClickListener(null)

        // Opens LocationFragment over this one in the shared content frame, passing the facility
        // name, address and location. addToBackStack lets back return here.
        seeLocationLinearLayout.setOnClickListener {
            val bundle = Bundle()

            bundle.putString(
                "name",
                facility!!.name
            )

            bundle.putString(
                "address",
                facility!!.address
            )

            bundle.putParcelable(
                "location",
                facility!!.location
            )

            val locationFragment = LocationFragment()

            locationFragment.setArguments(bundle)

            requireActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null).commit()
        }

        //Facility image and name
        val options: DisplayImageOptions = DisplayImageOptions.Builder().cacheInMemory(true)
            .resetViewBeforeLoading(true).cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true).build()

        // The logo string is appended to a base64 JPEG prefix and given to the shared ImageLoader.
        // The options above enable memory and disk caching, RGB_565 and in-sample scaling. Any
        // exception is swallowed, so the header still renders without the image.
        try {
            val imageLoader: ImageLoader = ImageLoader.getInstance()
            imageLoader.displayImage(
                "base64://data:image/jpeg;base64," + facility?.logo,
                facilityImageView,
                options
            )
        } catch (e: Exception) {
        }

        // A null name or address just leaves the text empty.
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // These reads use !!, so view creation throws here when no facility argument was given.
        if (facility!!.location != null)
            seeLocationLinearLayout.visibility = View.VISIBLE

        if (!Utils.stringIsNullOrEmpty(facility!!.web))
            moreInformationImageButton.visibility = View.VISIBLE

        //Profile
        if (AppData.getAccount(context)?.let { account ->
                profile
            } != null)
            // The header only appears when a stored account exists and a profile argument was
            // given. The let above returns the profile, so its result is non-null in exactly that
            // case.
            profile?.let {
                // With an avatar, the base64 image is shown and the initials are hidden. Without
                // one, initials on a coloured circle stand in for it.
                if (profile!!.avatar != null) {
                    try {
                        val imageLoader: ImageLoader = ImageLoader.getInstance()
                        imageLoader.displayImage(
                            "base64://data:image/jpeg;base64," + profile?.avatar,
                            avatarShapeableImageView,
                            DisplayImageOptions.Builder().cacheInMemory(true)
                                .resetViewBeforeLoading(true).cacheOnDisk(true)
                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                                .build()
                        )
                    } catch (e: Exception) {
                    }

                    avatarShapeableImageView.visibility = View.VISIBLE
                    initialsTextView.visibility = View.GONE
                } else {
                    // Initials are the first letter of the first name followed by the first letter
                    // of the last name, upper-cased with Locale.ROOT so the device language cannot
                    // change them; for example, names starting with m and s give "MS". The
                    // background must be a GradientDrawable, filled with avatar_color parsed as a
                    // colour string.
                    initialsTextView.setText(
                        profile?.person_firstname?.substring(
                            0,
                            1
                        )?.uppercase(Locale.ROOT)
                            .toString() + profile?.person_lastname?.substring(
                            0,
                            1
                        )?.uppercase(Locale.ROOT)
                            .toString()
                    )

                    (initialsTextView.getBackground() as GradientDrawable)
                        .setColor(Color.parseColor(profile?.avatar_color))

                    avatarShapeableImageView.visibility = View.GONE
                    initialsTextView.visibility = View.VISIBLE
                }

                // Full name is the first and last names joined by one space, using positional
                // format arguments.
                fullNameTextView.text = String.format(
                    "%1\$s %2\$s",
                    profile?.person_firstname,
                    profile?.person_lastname
                )

                profileLinearLayout.visibility = View.VISIBLE
            }

        // Observers are registered before the session request starts. Both are bound to the view
        // lifecycle, so they stop when this view is destroyed.
        setupViewModel()
        getSession()
        return layout
    }
    //endregion

    //region Reservation event zone selection fragment interface implementation
    /**
     * Implementation of ReservationEventZoneSelectionFragment.OnReservationEventZoneSelectionListener onZoneSelected method
     *
     * @param zone
     */
    override fun onZoneSelected(zone: Zone) {
        // Callback from ReservationEventZoneSelectionFragment. It runs the same selectZone path
        // the legend uses for zones with seats left.
        selectZone(zone)
    }
    //endregion

    //region Setup view model
    /**
     * Setup view model
     */
    private fun setupViewModel() {
        //Get session methods
        enclosuresViewModel.getSessionLiveData.observe(viewLifecycleOwner, { resultWrapper ->
            try {
                // Results are handled on two levels. LOADING shows the dialog, and every other
                // status runs inside try/finally so the dialog is dismissed whatever the branch
                // does or throws.
                when (resultWrapper.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (resultWrapper.status) {
                                // UNKNOWN_ERROR shows a fixed generic message. NETWORK_ERROR shows
                                // a connectivity message via Utils.toast with an empty callback,
                                // and BACKEND_ERROR shows the server's message, which may be null.
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity() as Context,
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->
                                    }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity() as Context,
                                        resultWrapper.error?.message,
                                        false
                                    ) { _, _ ->
                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    // The loaded session is kept for selectZone, and the event
                                    // card, map and legend are then built from it in that order.
                                    session = resultWrapper.data

                                    eventLinearLayout.visibility = View.VISIBLE

                                    try {
                                        val imageLoader: ImageLoader =
                                            ImageLoader.getInstance()

                                        // The event image uses the same base64 prefix and cache
                                        // options as the logo. Failures are swallowed, leaving the
                                        // view reset.
                                        imageLoader.displayImage(
                                            "base64://data:image/jpeg;base64," + session?.event?.image,
                                            eventImageView,
                                            DisplayImageOptions.Builder().cacheInMemory(true)
                                                .resetViewBeforeLoading(true)
                                                .cacheOnDisk(true)
                                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                .considerExifParams(true).build()
                                        )
                                    } catch (e: Exception) {
                                    }

                                    eventNameTextView.text = session?.event?.event_name

                                    // session.date is parsed, with an empty string when it is
                                    // null. A ParseException leaves the date text unchanged and is
                                    // only printed.
                                    try {
                                        var date =
                                            Utils.getDateFromSerializedString(
                                                session?.date ?: ""
                                            )

                                        eventDateTextView.text =
                                            Utils.getFullStringFromDate(date)

                                        // A short-style date string is built and written to
                                        // standard output only; it never reaches the UI.
                                        var dateString =
                                            java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT)
                                                .format(date)

                                        println(dateString)
                                    } catch (e: ParseException) {
                                        e.printStackTrace()
                                    }

                                    eventRoomTextView.text = session?.room?.room_name
                                    availabilityTextView.text =
                                        session?.availability.toString()
                                    capacityTextView.text = session?.capacity.toString()

                                    // A null availability counts as 0, so the text turns to the
                                    // danger colour whenever nothing is left, for example at 0 or
                                    // -1.
                                    if ((session?.availability ?: 0) <= 0)
                                        availabilityTextView.setTextColor(
                                            ContextCompat.getColor(
                                                requireActivity().applicationContext,
                                                R.color.cronos__danger
                                            )
                                        )

                                    // Hours are shown as the session's strings, without any
                                    // parsing.
                                    eventFromHourTextView.text = session?.from_hour
                                    eventToHourTextView.text = session?.to_hour

                                    // Each outer quadrant is painted grey only when the room flags
                                    // it; otherwise it keeps the background from the layout.
                                    if (session?.room?.northwest_quadrant == true) {
                                        northwestQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    // Cells are sized from room dimensions multiplied by 5 before
                                    // Utils.dpToPx. The north row uses north_quadrant_height and
                                    // the west column uses west_quadrant_width. For example, north
                                    // height 20 and west width 30 give a 100 by 150 dp corner. A
                                    // missing room gives 0.
                                    val northwestQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    northwestQuadrantLayoutParameters.height =
                                        Utils.dpToPx((session?.room?.north_quadrant_height ?: 0) * 5)

                                    northwestQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.west_quadrant_width ?: 0) * 5)

                                    // GridLayout.spec fixes the column and row. Every cell gets
                                    // its own fresh LayoutParams, so no two cells share one.
                                    northwestQuadrantLayoutParameters.columnSpec =
                                        GridLayout.spec(0)
                                    northwestQuadrantLayoutParameters.rowSpec = GridLayout.spec(0)

                                    northwestQuadrantRelativeLayout.layoutParams =
                                        northwestQuadrantLayoutParameters

                                    if (session?.room?.north_quadrant == true) {
                                        northQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    // The north cell takes the stage width, which keeps the centre
                                    // column aligned with the stage in every row.
                                    val northQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    northQuadrantLayoutParameters.height =
                                        Utils.dpToPx((session?.room?.north_quadrant_height ?: 0) * 5)

                                    northQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.stage_width ?: 0) * 5)

                                    northQuadrantLayoutParameters.columnSpec =
                                        GridLayout.spec(1)
                                    northQuadrantLayoutParameters.rowSpec = GridLayout.spec(0)

                                    northQuadrantRelativeLayout.layoutParams =
                                        northQuadrantLayoutParameters

                                    if (session?.room?.northeast_quadrant == true) {
                                        northeastQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    // The east column uses east_quadrant_width in all three rows:
                                    // north-east, east and south-east.
                                    val northeastQuadrantLayoutParameters =
                                        GridLayout.LayoutParams()

                                    northeastQuadrantLayoutParameters.height =
                                        Utils.dpToPx(
                                            (session?.room?.north_quadrant_height ?: 0) * 5
                                        )

                                    northeastQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.east_quadrant_width ?: 0) * 5)

                                    northeastQuadrantLayoutParameters.columnSpec =
                                        GridLayout.spec(2)
                                    northeastQuadrantLayoutParameters.rowSpec = GridLayout.spec(0)

                                    northeastQuadrantRelativeLayout.layoutParams =
                                        northeastQuadrantLayoutParameters

                                    if (session?.room?.west_quadrant == true) {
                                        westQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    // The middle row uses stage_height for west, stage and east
                                    // alike, so the row stays uniform.
                                    val westQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    westQuadrantLayoutParameters.height =
                                        Utils.dpToPx((session?.room?.stage_height ?: 0) * 5)

                                    westQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.west_quadrant_width ?: 0) * 5)

                                    westQuadrantLayoutParameters.columnSpec = GridLayout.spec(0)
                                    westQuadrantLayoutParameters.rowSpec = GridLayout.spec(1)

                                    westQuadrantRelativeLayout.layoutParams =
                                        westQuadrantLayoutParameters

                                    // The stage is always painted white and has no flag. No
                                    // quadrant value places zone views inside it.
                                    stageRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"))

                                    val stageLayoutParameters = GridLayout.LayoutParams()

                                    stageLayoutParameters.height =
                                        Utils.dpToPx((session?.room?.stage_height ?: 0) * 5)

                                    stageLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.stage_width ?: 0) * 5)

                                    stageLayoutParameters.columnSpec = GridLayout.spec(1)
                                    stageLayoutParameters.rowSpec = GridLayout.spec(1)

                                    stageRelativeLayout.layoutParams = stageLayoutParameters

                                    if (session?.room?.east_quadrant == true) {
                                        eastQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    val eastQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    eastQuadrantLayoutParameters.height =
                                        Utils.dpToPx((session?.room?.stage_height ?: 0) * 5)

                                    eastQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.east_quadrant_width ?: 0) * 5)

                                    eastQuadrantLayoutParameters.columnSpec = GridLayout.spec(2)
                                    eastQuadrantLayoutParameters.rowSpec = GridLayout.spec(1)

                                    eastQuadrantRelativeLayout.layoutParams =
                                        eastQuadrantLayoutParameters

                                    if (session?.room?.southwest_quadrant == true) {
                                        southwestQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    // The south row uses south_quadrant_height for all three of
                                    // its cells.
                                    val southwestQuadrantLayoutParameters =
                                        GridLayout.LayoutParams()

                                    southwestQuadrantLayoutParameters.height =
                                        Utils.dpToPx(
                                            (session?.room?.south_quadrant_height ?: 0) * 5
                                        )

                                    southwestQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.west_quadrant_width ?: 0) * 5)

                                    southwestQuadrantLayoutParameters.columnSpec =
                                        GridLayout.spec(0)
                                    southwestQuadrantLayoutParameters.rowSpec = GridLayout.spec(2)

                                    southwestQuadrantRelativeLayout.layoutParams =
                                        southwestQuadrantLayoutParameters

                                    if (session?.room?.south_quadrant == true) {
                                        southQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    val southQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    southQuadrantLayoutParameters.height =
                                        Utils.dpToPx(
                                            (session?.room?.south_quadrant_height ?: 0) * 5
                                        )

                                    southQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.stage_width ?: 0) * 5)

                                    southQuadrantLayoutParameters.columnSpec = GridLayout.spec(1)
                                    southQuadrantLayoutParameters.rowSpec = GridLayout.spec(2)

                                    southQuadrantRelativeLayout.layoutParams =
                                        southQuadrantLayoutParameters

                                    if (session?.room?.southeast_quadrant == true) {
                                        southeastQuadrantRelativeLayout.setBackgroundColor(Color.parseColor("#e0e0e0"))
                                    }

                                    val southeastQuadrantLayoutParameters = GridLayout.LayoutParams()

                                    southeastQuadrantLayoutParameters.height =
                                        Utils.dpToPx(
                                            (session?.room?.south_quadrant_height ?: 0) * 5
                                        )

                                    southeastQuadrantLayoutParameters.width =
                                        Utils.dpToPx((session?.room?.east_quadrant_width ?: 0) * 5)

                                    southeastQuadrantLayoutParameters.columnSpec =
                                        GridLayout.spec(2)
                                    southeastQuadrantLayoutParameters.rowSpec = GridLayout.spec(2)

                                    southeastQuadrantRelativeLayout.layoutParams =
                                        southeastQuadrantLayoutParameters

                                    // A null room or zone list gives an empty loop, which leaves
                                    // the map cells and the legend empty.
                                    val zones = session?.room?.zones ?: listOf()

                                    for (zone in zones) {
                                        val linearLayout =
                                            LinearLayout(
                                                context
                                            )
                                        // zone.color must be a string that Color.parseColor
                                        // accepts. Otherwise the exception runs the inner finally,
                                        // skips the remaining zones and ends in the outer generic
                                        // error toast.
                                        val backgroundColor = Color.parseColor(zone.color)

                                        linearLayout.setBackgroundColor(backgroundColor)

                                        // Tapping a zone on the map opens
                                        // ReservationEventZoneSelectionFragment above this one,
                                        // with the zone as its argument. Here this is the
                                        // fragment, since the lambda has no receiver, so the
                                        // choice returns through onZoneSelected.
                                        linearLayout.setOnClickListener {
                                            val fragment = this

                                            val bundle = Bundle()

                                            bundle.putParcelable("zone", zone)

                                            val reservationEventZoneSelectionFragment =
                                                ReservationEventZoneSelectionFragment()

                                            reservationEventZoneSelectionFragment.setOnReservationEventZoneSelectionListener(
                                                fragment
                                            )

                                            reservationEventZoneSelectionFragment.setArguments(
                                                bundle
                                            )

                                            requireActivity().supportFragmentManager.beginTransaction()
                                                .add(
                                                    R.id.cronos__content_frame_layout,
                                                    reservationEventZoneSelectionFragment,
                                                    "ReservationEventZoneSelectionFragment"
                                                ).addToBackStack(null).commit()
                                        }

                                        // Zone size comes from its corner coordinates in room
                                        // units; for example, x1 5 and x2 15 give width 10, drawn
                                        // as 50 dp.
                                        val height = zone.y2 - zone.y1
                                        val width = zone.x2 - zone.x1

                                        // quadrant picks the cell clockwise from north: 1 north, 2
                                        // north-east, 3 east, 4 south-east, 5 south, 6 south-west,
                                        // 7 west, 8 north-west. Any other value adds nothing to
                                        // the map, though the legend row is still created.
                                        when (zone.quadrant.toInt()) {
                                            1 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // Northern cells flip y so that offsets are measured
                                                // up from the stage: the top margin is north height
                                                // minus y1 minus zone height. For example, north
                                                // height 20 with y from 2 to 6 gives (20 - 2 - 4) *
                                                // 5 = 70 dp, so the zone ends 2 units above the
                                                // stage.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(zone.x1 * 5),
                                                    Utils.dpToPx(((session?.room?.north_quadrant_height
                                                        ?: 0) - zone.y1 - height) * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                northQuadrantRelativeLayout.addView(linearLayout)
                                            }
                                            2 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // North-east flips y like north, but keeps x as
                                                // given, counted from the cell's edge next to the
                                                // stage.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(zone.x1 * 5),
                                                    Utils.dpToPx(((session?.room?.north_quadrant_height
                                                        ?: 0) - zone.y1 - height) * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                northeastQuadrantRelativeLayout.addView(
                                                    linearLayout
                                                )
                                            }
                                            3 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // East, south-east and south use x1 and y1 directly
                                                // as the left and top margins, both multiplied by 5.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(zone.x1 * 5),
                                                    Utils.dpToPx(zone.y1 * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                eastQuadrantRelativeLayout.addView(linearLayout)
                                            }
                                            4 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(zone.x1 * 5),
                                                    Utils.dpToPx(zone.y1 * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                southeastQuadrantRelativeLayout.addView(
                                                    linearLayout
                                                )
                                            }
                                            5 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(zone.x1 * 5),
                                                    Utils.dpToPx(zone.y1 * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                southQuadrantRelativeLayout.addView(linearLayout)
                                            }
                                            6 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // Western quadrants flip x the same way, measured
                                                // from the stage against the west width.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(((session?.room?.west_quadrant_width
                                                        ?: 0) - zone.x1 - width) * 5),
                                                    Utils.dpToPx(zone.y1 * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                southwestQuadrantRelativeLayout.addView(
                                                    linearLayout
                                                )
                                            }
                                            7 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // West flips x and keeps y as given.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(((session?.room?.west_quadrant_width
                                                        ?: 0) - zone.x1 - width) * 5),
                                                    Utils.dpToPx(zone.y1 * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                westQuadrantRelativeLayout.addView(linearLayout)
                                            }
                                            8 -> {
                                                val layoutParameters =
                                                    LinearLayout.LayoutParams(
                                                        Utils.dpToPx(width * 5),
                                                        Utils.dpToPx(height * 5)
                                                    )

                                                // North-west flips both axes. For example, west
                                                // width 30, north height 20, x from 5 to 15 and y
                                                // from 2 to 6 give margins of (30 - 5 - 10) * 5 = 75
                                                // dp left and (20 - 2 - 4) * 5 = 70 dp top.
                                                layoutParameters.setMargins(
                                                    Utils.dpToPx(((session?.room?.west_quadrant_width
                                                        ?: 0) - zone.x1 - width) * 5),
                                                    Utils.dpToPx(((session?.room?.north_quadrant_height
                                                        ?: 0) - zone.y1 - height) * 5),
                                                    0,
                                                    0
                                                )

                                                linearLayout.layoutParams = layoutParameters

                                                northwestQuadrantRelativeLayout.addView(
                                                    linearLayout
                                                )
                                            }
                                        }

                                        // The legend row is inflated without a parent and gets its
                                        // layout params when it is added to legendLinearLayout.
                                        val zoneLayout =
                                            requireActivity().layoutInflater.inflate(
                                                R.layout.cronos__zones_legend,
                                                null
                                            )

                                        val zoneBackgroundColorView =
                                            zoneLayout.findViewById(R.id.cronos__zone_background_color_view) as View

                                        val zoneNameTextView =
                                            zoneLayout.findViewById(R.id.cronos__zone_name_text_view) as TextView

                                        // These locals shadow the fragment's session-level fields
                                        // of the same names, so inside the loop they mean the
                                        // legend row's views.
                                        val availabilityTextView =
                                            zoneLayout.findViewById(R.id.cronos__availability_text_view) as TextView

                                        val capacityTextView =
                                            zoneLayout.findViewById(R.id.cronos__capacity_text_view) as TextView

                                        (zoneBackgroundColorView.background as GradientDrawable).setColor(
                                            Color.parseColor(
                                                zone.color
                                            )
                                        )

                                        zoneNameTextView.text = zone.zone_name

                                        // Accessibility text for the whole row: the zone name, the
                                        // availability label and availability/capacity, for
                                        // example 3/10.
                                        var content =
                                            " " + zone.zone_name + ", " + resources.getString(R.string.cronos__zone_availability) + " " + zone.availability + "/" + zone.capacity

                                        availabilityTextView.text = zone.availability.toString()
                                        capacityTextView.text = zone.capacity.toString()

                                        // As with the session total, a zone with availability 0 or
                                        // below shows its count in the danger colour.
                                        if (zone.availability <= 0)
                                            availabilityTextView.setTextColor(
                                                ContextCompat.getColor(
                                                    requireContext(),
                                                    R.color.cronos__danger
                                                )
                                            )

                                        zoneLayout.setOnClickListener {
                                            // A legend tap branches on availability. At 0 or
                                            // below, it opens
                                            // ReservationEventZoneSelectionFragment for the zone
                                            // just as a map tap does; with seats left, it calls
                                            // selectZone directly.
                                            if (zone.availability <= 0) {
                                                val bundle = Bundle()

                                                bundle.putParcelable("zone", zone)

                                                val reservationEventZoneSelectionFragment =
                                                    ReservationEventZoneSelectionFragment()

                                                reservationEventZoneSelectionFragment.setOnReservationEventZoneSelectionListener(
                                                    this
                                                )

                                                reservationEventZoneSelectionFragment.setArguments(
                                                    bundle
                                                )

                                                requireActivity().supportFragmentManager.beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        reservationEventZoneSelectionFragment,
                                                        "ReservationEventZoneSelectionFragment"
                                                    ).addToBackStack(null).commit()
                                            } else
                                                selectZone(zone)
                                        }

                                        // The separator view is shown only on the row whose zone
                                        // equals the first list entry, compared with equals().
                                        if (session?.room?.zones?.get(0) != null && zone == session?.room?.zones?.get(
                                                0
                                            )
                                        )
                                            zoneLayout.findViewById<View>(R.id.cronos__first_separator_zone_legend_view).visibility =
                                                View.VISIBLE

                                        zoneLayout.contentDescription = content

                                        // Rows are appended, so the legend order follows the zones
                                        // list.
                                        legendLinearLayout.addView(zoneLayout)
                                    }
                                }
                                else -> {
                                }
                            }
                        } finally {
                            // Dismissed in finally so that SUCCESS, the error statuses and
                            // unhandled statuses all close the dialog, even when building the map
                            // throws.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception that escapes the inner block ends in a generic error toast instead
                // of a crash.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
        )

        //postCartLockEvent
        lockViewModel.postCartLockEventLiveData.observe(viewLifecycleOwner, { resultWrapper ->
            try {
                // Uses the same LOADING and finally pattern as the session observer; only the
                // SUCCESS branch differs.
                when (resultWrapper.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    } else -> {
                        try {
                            when (resultWrapper.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity() as Context,
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->
                                    }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity() as Context,
                                        resultWrapper.error?.message,
                                        false
                                    ) { _, _ ->
                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    // Item count of the returned cart, or 0 when the data or its
                                    // items are null.
                                    val cartItemsNumber: Int = resultWrapper.data?.items?.size ?: 0

                                    // Facility code, returned cart code and item count are stored
                                    // through AppData. Nulls become empty strings so the call
                                    // never receives null.
                                    AppData.setCartInfoOrIncrementCartItems(
                                        facility?.code ?: "",
                                        resultWrapper.data?.cart_code ?: "",
                                        cartItemsNumber,
                                        requireActivity().applicationContext
                                    )

                                    // Builds an Intent for CartSummaryActivity. After starting it,
                                    // the host activity is finished, so back does not return to
                                    // this flow.
                                    val cartSummaryFragment =
                                        Intent(
                                            context,
                                            CartSummaryActivity::class.java
                                        )

                                    startActivity(cartSummaryFragment)

                                    val baseActivity = context as BaseActivity?

                                    baseActivity?.finish()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
        )
    }
    //endregion

    //region Get Session
    /**
     * Get session
     */
    private fun getSession() {
        // Starts the session request; the result arrives in getSessionLiveData. Missing codes are
        // sent as empty strings, and the token comes from AppData for the current context.
        enclosuresViewModel.getSession(
            AppData.requestServer,
            session_code ?: "",
            facility?.code ?: "",
            menu_code ?: "",
            AppData.getSessionToken(requireContext())
        )
    }
    //endregion

    //region Select zone
    /**
     * Select zone
     */
    fun selectZone(zone: Zone) {
        // Chooses the next step for a zone. It needs the session loaded, since it reads it with
        // !!, and is called from the legend and from onZoneSelected.
        val rates = zone.rates

        // Fast path only when the zone has exactly one rate and the session limits reservations to
        // 1. In that case a one-item cart is built without further choices. For example, two rates
        // or a limit of 3 go to the rates screen instead.
        if (rates != null && rates.size == 1 && session!!.enable_reservations_limit && session!!.reservations_limit == 1) {
            //Crear carrito con la única tarifa de la zona
            val cart = Cart()

            //Setup cart
            cart.facility_code = facility!!.code

            // Carries over the cart code held in AppData.
            cart.cart_code = AppData.cart_code

            // On the JVM, mutableListOf returns an ArrayList, and the cast used when adding items
            // relies on that.
            cart.items = mutableListOf()

            //Setup session token
            val sessionToken = AppData.getAccount(context)?.let { account ->
                if (profile != null)
                    // A token is only set when a stored account exists. The profile argument's
                    // token then wins over the account profile's; without an account, the token
                    // stays null.
                    profile!!.session_token
                else
                    account.profile?.session_token
            }

            // This loop runs once, because the fast path requires exactly one rate. rate_code
            // takes the rate's first component.
            for (reservation in rates) {
                //Create items
                val cartItem = CartItem()

                cartItem.session_token = sessionToken

                cartItem.rate_code = reservation.component1()

                cartItem.event_session_code = session!!.session_code
                cartItem.event_session_date = session!!.date
                cartItem.event_session_from_hour = session!!.from_hour
                cartItem.event_session_to_hour = session!!.to_hour

                cartItem.event_zone_code = zone.zone_code
                cartItem.event_zone_numbered = zone.numbered
                // Row and column are set to 0 for every item here.
                cartItem.event_zone_row = 0
                cartItem.event_zone_column = 0

                (cart.items as ArrayList<CartItem>).add(cartItem)
            }
            // Unnumbered zones are locked straight away, and the result is handled by the
            // postCartLockEvent observer. Numbered zones hand the prepared cart to
            // ReservationEventResourcesFragment instead.
            if (!zone.numbered) {
                lockViewModel.postCartLockEvent(
                    AppData.requestServer,
                    facility?.code ?: "",
                    menu_code ?: "",
                    AppData.getSessionToken(requireContext()),
                    cart
                )
            } else {
                val bundle = Bundle()

                bundle.putString("menu_code", menu_code)
                bundle.putParcelable("facility", facility)
                bundle.putParcelable("profile", profile)
                bundle.putString("session_code", session!!.session_code)
                bundle.putString("zone_code", zone.zone_code)
                // multiple_zones is true when the room has more than one zone, and the trailing ||
                // false leaves the value unchanged. A null room or zones list throws here.
                bundle.putBoolean(
                    "multiple_zones",
                    session!!.room!!.zones!!.size > 1 || false
                )
                bundle.putParcelable("cart", cart)

                val reservationEventResourcesFragment =
                    ReservationEventResourcesFragment()

                reservationEventResourcesFragment.setArguments(bundle)

                requireActivity().supportFragmentManager.beginTransaction()
                    .add(
                        R.id.cronos__content_frame_layout,
                        reservationEventResourcesFragment,
                        "ReservationEventResourcesFragment"
                    )
                    .addToBackStack(null).commit()
            }
        } else {
            // Otherwise the rates fragment is opened with the same identifying arguments but
            // without a cart.
            val bundle = Bundle()

            bundle.putString("menu_code", menu_code)
            bundle.putParcelable("facility", facility)
            bundle.putParcelable("profile", profile)
            bundle.putString("session_code", session!!.session_code)
            bundle.putString("zone_code", zone.zone_code)
            bundle.putBoolean(
                "multiple_zones",
                session!!.room!!.zones!!.size > 1 || false
            )

            val reservationEventRatesFragment =
                ReservationEventRatesFragment()

            reservationEventRatesFragment.setArguments(bundle)

            // Each next screen is added rather than replaced on the shared content frame, with a
            // back-stack entry, so this fragment stays underneath and back returns to it.
            requireActivity().supportFragmentManager.beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    reservationEventRatesFragment,
                    "ReservationEventRatesFragment"
                )
                .addToBackStack(null).commit()
        }
    }
    //endregion
}
