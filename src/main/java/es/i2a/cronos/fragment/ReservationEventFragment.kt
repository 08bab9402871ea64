/*
 * Shows one facility's header and, for a chosen day, the enclosures, events and sessions on offer,
 * and hands a tapped session on to the zones screen. onCreateView reads the arguments, wires the
 * header buttons and the optional activity banner, attaches the LiveData observer and then calls
 * load. load fills the header, builds the profile strip and sends the first request, unless the
 * facility is marked unavailable. Every later day change goes through onDateSelected,
 * getEnclosures, the view model, the observer and loadEnclosures. The date, the selected profile
 * and the progress dialog are fields shared by these steps.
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
import es.i2a.cronos.model.Enclosure
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.Session
import es.i2a.cronos.modules.DateWeekPickerView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EnclosuresViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.util.Date
import java.util.Locale

/**
 * Events of a facility and menu (menu type 9) for one day: the enclosures, the events held in
 * each and the sessions of each event on that day. The day is the one received and can be changed
 * on the week strip. Tapping a session opens ReservationEventZonesFragment for the selected
 * profile.
 */
class ReservationEventFragment : BaseFragment(), DateWeekPickerView.OnDateSelectedListener {
    /**
     * Comes from the arguments and is reused unchanged in the normative URL, every enclosures
     * request and the bundle for the zones screen. A null value is sent as an empty string.
     */
    private var menu_code: String? = null

    /**
     * load dereferences it with !!, so the fragment needs a "facility" argument before its view is
     * created.
     */
    private var facility: Facility? = null

    /**
     * A non-null value both shows the activity banner and switches getEnclosures to the variants
     * that take an activity code.
     */
    private var activity: Activity? = null

    /**
     * The day currently requested. It starts from the "date" argument or today, and is then
     * replaced by each day picked on the strip.
     */
    private var date: Date? = null

    // Only FacilitiesFragment passes it, from its "available" switch: when set, only sessions
    // with free places are asked for.
    private var available: Boolean = false

    /**
     * Read only by the back button, where anything but true means a normal back step.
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
     * All lateinit views are assigned in onCreateView before load runs, and the observer and date
     * callbacks touch them only after that.
     */
    private lateinit var dateWeekPickerView: DateWeekPickerView
    private lateinit var enclosuresLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment through ViewModelProvider(this), so the same view model and its
     * LiveData survive the view being destroyed and recreated.
     */
    private val enclosuresViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[EnclosuresViewModel::class.java]
    }

    /**
     * Written only through the loadAuthorizedProfiles callback, and read when a session row is
     * tapped.
     */
    private var selectedProfile: Profile? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_reservation_event, container, false) as ViewGroup

        // Common UI components - facility.
        facilityImageView = controlView.findViewById(R.id.cronos__facility_image_view)
        // Kept local because only its listener, set below, uses it.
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
        // These banner views stay local and are filled only when an activity argument exists.
        val activityLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_linear_layout)
        val activityBackgroundImageLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_background_image_linear_layout)
        val activityImageView = controlView.findViewById<ImageView>(R.id.cronos__activity_image_view)
        val activityTextView = controlView.findViewById<TextView>(R.id.cronos__activity_text_view)

        dateWeekPickerView = controlView.findViewById(R.id.cronos__date_week_picker_view)
        enclosuresLinearLayout = controlView.findViewById(R.id.cronos__enclosures_linear_layout)
        emptyElementRelativeLayout = controlView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Parameters.
        arguments?.let {
            // Missing keys leave the fields null, and the later calls fall back to empty strings.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")
            // Only FacilitiesFragment passes an activity, when the list was filtered by one.
            activity = it.getParcelable<Activity>("activity")
            // If the date cannot be parsed it stays null and falls back to today below.
            try {
                date = Utils.getDateFromParcelableString(it.getString("date"))
            } catch (e: ParseException) {
                // The failure is only logged, so the screen still opens on today.
                e.printStackTrace()
            }
            // Absent key gives false, so the full list with full sessions is requested.
            available = it.getBoolean("available")

            // getBoolean yields false when the key is absent, so backToHome is never null once
            // arguments exist.
            backToHome = it.getBoolean("backToHome")
        }

        // Covers both a missing arguments bundle and a missing or unparseable date.
        if (date == null) {
            date = Date()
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
            // The button only becomes visible in load when web is non-empty, so a tap always has a
            // facility with a web address.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // The listener can only run after load has made the row visible, which requires a non-null
        // location.
        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            // add rather than replace keeps this fragment and its view underneath, and the back
            // stack entry lets back remove the location screen and return here.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }

        // The page address is built from the request server, the menu and facility codes and the
        // session token, with empty strings for missing codes.
        normativeLinearLayout.setOnClickListener {
            val normativeBundle = Bundle()
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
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

            // Opened on top with add, like the other detail screens, so returning keeps the
            // current day and rows.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, normativeFragment, normativeFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (activity != null) {
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            // The rounded shape is set as background so that clipToOutline can trim the icon to 4
            // dp corners.
            val backgroundShape = GradientDrawable()
            // Without a color the shape has no fill, and only the rounded clipping applies.
            if (!Utils.stringIsNullOrEmpty(activity?.color)) {
                // Color.parseColor throws on a text it cannot read, and here that would abort
                // onCreateView.
                backgroundShape.setColor(Color.parseColor(activity?.color))
            }
            backgroundShape.cornerRadius = Utils.dpToPx(4).toFloat()
            activityBackgroundImageLinearLayout.background = backgroundShape
            activityBackgroundImageLinearLayout.clipToOutline = true
            if (activity?.icon != null) {
                // Image loading errors are ignored, so a bad icon leaves the image view empty.
                try {
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + activity?.icon, activityImageView, options)
                } catch (e: Exception) {
                }
                // Clipping the image view to its outline keeps the icon inside its own bounds.
                activityImageView.clipToOutline = true
            }
            // A null activity name leaves the banner label empty while the banner is still shown.
            activityTextView.text = activity?.activity_name
            activityLinearLayout.visibility = View.VISIBLE
        }

        // The strip keeps its own bounds, today to a year ahead. The listener is set after init
        // so this first placement does not load twice.
        dateWeekPickerView.init(date, false)
        // From here on, every day picked on the strip goes through onDateSelected.
        dateWeekPickerView.setOnDateSelectedListener(this)

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are attached before load() so the first result is not missed.
        setupViewModel()

        // Runs on every view creation, so returning from back-stack replacement rebuilds the
        // header and sends a fresh request.
        load()

        return controlView
    }

    /**
     * Observing with viewLifecycleOwner removes the observer when the view is destroyed, and the
     * next onCreateView adds a new one. A result already held by the LiveData is delivered again
     * to the new observer.
     */
    private fun setupViewModel() {
        enclosuresViewModel.getEnclosuresLiveData.observe(viewLifecycleOwner) {
            try {
                // LOADING only shows the dialog. Every other status is handled once and then ends
                // the loading state.
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        // Returning here skips the finally below, so the dialog stays up until a
                        // non-loading status arrives.
                        return@observe
                    }
                    else -> try {
                        when (it.status) {
                            // Unknown errors use a plain long Toast, while network and backend
                            // errors go through the app's Utils.toast helper with an empty
                            // callback.
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            // A backend error shows the server's own message, which may be null.
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            // Only a successful result redraws the rows. Errors leave the rows
                            // that getEnclosures already cleared, so the list stays empty.
                            Status.SUCCESS -> loadEnclosures(it.data)
                            else -> { }
                        }
                    } finally {
                        // Re-enables the strip that onDateSelected disabled, whatever the result.
                        dateWeekPickerView.isEnabled = true
                        // Runs before the outer catch, so even when loadEnclosures throws, the
                        // strip is re-enabled and the dialog closed before the generic error
                        // toast.
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                // Catches failures from any branch, including building the rows, and reports them
                // all with the same generic message.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The strip stays disabled until the request's result is handled, so a second day cannot be
     * chosen while one is still loading.
     */
    override fun onDateSelected(date: Date?) {
        // A null date is accepted here, and getEnclosures then asks for today.
        this.date = date
        dateWeekPickerView.isEnabled = false
        // The answer arrives asynchronously through the observer set up in setupViewModel.
        getEnclosures()
    }

    /**
     * Rebuilds the enclosure, event and session rows from scratch. Enclosures and events arrive
     * only with something on that day, but a null or empty list at any level is skipped, and with
     * no session at all the empty placeholder is shown instead.
     */
    private fun loadEnclosures(enclosures: List<Enclosure>?) {
        // Clearing first means a repeated success result never duplicates rows.
        enclosuresLinearLayout.removeAllViews()

        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        // Counts only the sessions that became rows, and decides between the list and the empty
        // placeholder. For example, one enclosure with an event of three sessions and another
        // whose only event has none gives 3, and only the first enclosure is shown.
        var sessionsCount = 0

        // A null list is treated as empty, which ends with the placeholder.
        for (enclosure in enclosures ?: listOf()) {
            @SuppressLint("InflateParams")
            val enclosureView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_enclosure, null)
            val enclosureNameTextView = enclosureView.findViewById<TextView>(R.id.cronos__enclosure_name_text_view)
            val addressTextView = enclosureView.findViewById<TextView>(R.id.cronos__address_text_view)
            val eventsLinearLayout = enclosureView.findViewById<LinearLayout>(R.id.cronos__events_linear_layout)

            enclosureNameTextView.text = enclosure.enclosure_name
            addressTextView.text = enclosure.address

            for (event in enclosure.events ?: listOf()) {
                val sessions = event.sessions ?: listOf()
                // Skipping here means an event row never appears without sessions under it.
                if (sessions.isEmpty()) {
                    continue
                }

                @SuppressLint("InflateParams")
                val eventView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_event, null)
                val eventImageView = eventView.findViewById<ImageView>(R.id.cronos__event_image_view)
                val eventNameTextView = eventView.findViewById<TextView>(R.id.cronos__event_name_text_view)
                val sessionsLinearLayout = eventView.findViewById<LinearLayout>(R.id.cronos__sessions_linear_layout)

                // Images arrive as base64 JPEG text; a missing one hides the image area.
                if (event.image != null) {
                    try {
                        // A loading failure is dropped and leaves the image view visible but
                        // empty.
                        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + event.image, eventImageView, options)
                    } catch (e: Exception) {
                    }
                } else {
                    // Hiding it removes the image area from the row, so the event name takes the
                    // space.
                    eventImageView.visibility = View.GONE
                }
                eventNameTextView.text = event.event_name

                for (session in sessions) {
                    // Each session gets its own inflated row and its own click listener.
                    sessionsLinearLayout.addView(sessionView(enclosure, session))
                    sessionsCount++
                }

                // An event view is added to its enclosure only after all its sessions are in
                // place.
                eventsLinearLayout.addView(eventView)
            }

            // An enclosure whose events bring no session for the day is left out.
            if (eventsLinearLayout.childCount > 0) {
                enclosuresLinearLayout.addView(enclosureView)
            }
        }

        // Exactly one of the placeholder and the list is visible after each successful load.
        if (sessionsCount == 0) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            enclosuresLinearLayout.visibility = View.GONE
        } else {
            emptyElementRelativeLayout.visibility = View.GONE
            enclosuresLinearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * One session row: its hours, its room when the enclosure has more than one, and its free
     * places, in the danger colour when there are none left.
     */
    private fun sessionView(enclosure: Enclosure, session: Session): View {
        // Built fresh for every session on every load; no row is reused.
        @SuppressLint("InflateParams")
        val sessionView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_session, null)
        val fromHourSessionTextView = sessionView.findViewById<TextView>(R.id.cronos__from_hour_session_text_view)
        val eventRoomNameTextView = sessionView.findViewById<TextView>(R.id.cronos__event_room_name_text_view)
        val availabilityTextView = sessionView.findViewById<TextView>(R.id.cronos__availability_text_view)

        // For example "20:00 - 22:00".
        fromHourSessionTextView.text = String.format("%1\$s - %2\$s", session.from_hour, session.to_hour)

        // Otherwise the room label keeps the visibility it has in the layout.
        if (enclosure.multiple_rooms && session.room != null) {
            eventRoomNameTextView.text = session.room.room_name
            eventRoomNameTextView.visibility = View.VISIBLE
        }

        // Shown as a plain number. For example, 0 or a negative count is drawn in the danger
        // colour, while 5 keeps the layout's colour.
        availabilityTextView.text = session.availability.toString()
        if (session.availability <= 0) {
            availabilityTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
        }

        // For example, a session from 20:00 to 22:00 with 5 places is read as "20:00 - 22:00",
        // then the availability label, then 5.
        sessionView.contentDescription = String.format(
            "%1\$s, %2\$s %3\$d",
            fromHourSessionTextView.text,
            getString(R.string.cronos__accessibility_event_session_availability),
            session.availability
        )

        // The tap is not blocked for sessions with no places, so the zones screen also opens for
        // full sessions.
        sessionView.setOnClickListener {
            val reservationEventZonesBundle = Bundle()
            reservationEventZonesBundle.putString("menu_code", menu_code)
            reservationEventZonesBundle.putParcelable("facility", facility)
            // selectedProfile is null when the account has no authorized profiles, because the
            // profile strip is never built then; the zones screen then books for the account.
            reservationEventZonesBundle.putParcelable("profile", selectedProfile)
            // The session code alone identifies the session, and the rest of the bundle is context
            // for the next screen.
            reservationEventZonesBundle.putString("session_code", session.session_code)

            val reservationEventZonesFragment = ReservationEventZonesFragment()
            reservationEventZonesFragment.arguments = reservationEventZonesBundle

            // Added on top of this fragment with a back stack entry, so back returns to the same
            // day.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, reservationEventZonesFragment, reservationEventZonesFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        return sessionView
    }

    /**
     * Asks for the enclosures of the day shown on the strip. With an activity, its code narrows
     * the request; "available" picks the variant that leaves out full sessions.
     */
    private fun getEnclosures() {
        // Clears the old day's rows and placeholder at once, so nothing stale shows while the
        // request runs.
        enclosuresLinearLayout.removeAllViews()
        emptyElementRelativeLayout.visibility = View.GONE

        // The strip's date is formatted by Utils into the text the request expects.
        val serializedDate = Utils.getSerializedStringFromDate(date ?: Date())

        // Four request variants, chosen by activity present or not and available true or false.
        // For example, an activity with available true calls getEnclosuresAvailable with the
        // activity code.
        if (activity != null) {
            if (available) {
                // Missing facility, menu or activity codes are sent as empty strings, not left
                // out.
                enclosuresViewModel.getEnclosuresAvailable(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    activity?.activity_code ?: "",
                    serializedDate,
                    AppData.getSessionToken(requireContext())
                )
            } else {
                enclosuresViewModel.getEnclosures(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    activity?.activity_code ?: "",
                    serializedDate,
                    AppData.getSessionToken(requireContext())
                )
            }
        } else {
            if (available) {
                enclosuresViewModel.getEnclosuresAvailable(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    serializedDate,
                    AppData.getSessionToken(requireContext())
                )
            } else {
                enclosuresViewModel.getEnclosures(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    serializedDate,
                    AppData.getSessionToken(requireContext())
                )
            }
        }
    }

    /**
     * Fills the header and the profile strip, then asks for the day's enclosures unless the
     * facility is closed.
     */
    private fun load() {
        // Cleared because the profile strip may not be built below, and a choice from an earlier
        // view must not carry over.
        selectedProfile = null

        // Clears rows from an earlier view before the new request's result arrives.
        enclosuresLinearLayout.removeAllViews()

        // Same decoding options as the other images on this screen.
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

        // Null name or address fields leave the labels empty.
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Requires facility to have been passed in the arguments; without it this throws.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // Together with the check above, this makes the web and location controls show only when
        // the facility provides them.
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false hides the content; a null available is treated as open.
        if (facility?.available == false) {
            // The facility's own availability text explains the closure in the alert.
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            normativeLinearLayout.visibility = View.GONE

            profilesHorizontalScrollView.visibility = View.GONE

            // With the strip and lists hidden, no enclosures request is sent for a closed
            // facility.
            dateWeekPickerView.visibility = View.GONE
            enclosuresLinearLayout.visibility = View.GONE
            emptyElementRelativeLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            // A missing stored account hides the strip, and selectedProfile then stays null.
            val account = AppData.getAccount(context)

            // The profile strip is shown only when there is at least one authorized profile
            // besides the account's own.
            if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.isNotEmpty()) {
                // Position 0 selects the account's own profile on every load, and the callback
                // keeps the chosen profile in selectedProfile for the session rows.
                loadAuthorizedProfiles(profilesLinearLayout, account, 0) { selectedProfile = it }

                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
            else {
                profilesHorizontalScrollView.visibility = View.GONE
            }

            // The list is made visible here, and loadEnclosures may swap it for the placeholder
            // once the result arrives.
            dateWeekPickerView.visibility = View.VISIBLE
            enclosuresLinearLayout.visibility = View.VISIBLE

            // The result arrives through the observer set up in setupViewModel, which must be
            // registered before this call.
            getEnclosures()
        }
    }
}
