/*
 * Shows the facilities of one menu as a list and as map markers, lets the user narrow them by
 * activity, availability slot, favorites and search text, and opens the one that is tapped.
 * onCreateView wires the controls and requests the menu. The menu observer fills widgetMenu,
 * builds the activity and availability rows and draws the facilities, then either opens the only
 * facility or starts the location-permission flow. Every filter change goes through load(); its
 * result replaces facilities and is redrawn by filter() and onMapReady(list). A row or marker tap
 * requests that facility's detail, and the detail observer navigates according to the menu's type.
 * Location permission only adds distances and ordering, and the list loads without it.
 */
package es.i2a.cronos.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.Settings
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdate
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.activity.ActivitiesActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.FacilitiesViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.io.Serializable
import java.text.DecimalFormat
import java.text.ParseException
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Hosts the facility list and its map for one menu. It receives picked dates from
 * AvailableFragment through onDateSelected and the GoogleMap through onMapReady(GoogleMap). The
 * fields below are shared by the observers in setupViewModel, the click listeners and those two
 * callbacks.
 */
class FacilitiesFragment : BaseFragment(), AvailableFragment.OnAvailableDateSelectedListener, OnMapReadyCallback {

    /**
     * When true, load() asks the server only for favorites. The heart button toggles it, and each
     * toggle reloads from the server rather than filtering locally.
     */
    private var onlyFavorites: Boolean = false
    /**
     * Set to false on every menu load and to true when the menu has exactly one facility, which is
     * then opened straight away.
     */
    private var backToHome: Boolean? = null
    /**
     * Holds the last list received, from the menu or from getFacilities. filter() draws it or a
     * subset of it, and onMapReady(list) marks it. updateList() writes distances into its items
     * and reorders it in place.
     */
    internal var facilities: ArrayList<Facility>? = null
    /**
     * Rebuilt by every filter() call. It holds the same Facility objects as facilities, not
     * copies, so a favorite flag or distance changed through one list shows in the other.
     */
    internal var filteredArrayFacilities: ArrayList<Facility>? = null
    /**
     * True while the search box holds text, which makes filter() draw filteredArrayFacilities
     * instead of facilities. It is null until the first filter() call.
     */
    internal var isFilteredFacilities: Boolean? = null

    /**
     * Created once per fragment instance in onCreateView. Each observer shows it on LOADING and
     * dismisses it in a finally block for every other status, so it closes after errors as well as
     * after success.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Read from the fragment arguments. Every server request in this class passes it, and an empty
     * string is sent when the argument is absent.
     */
    private var menu_code: String? = null

    /**
     * Bound in onCreateView from the inflated layout. These views are only valid while that view
     * exists.
     */
    private lateinit var activitiesLinearLayout: LinearLayout
    private lateinit var availableRelativeLayout: RelativeLayout
    private lateinit var availableSwitch: Switch
    private lateinit var availableLinearLayout: LinearLayout
    private lateinit var favoriteImageButton: ImageButton
    private lateinit var facilitiesLinearLayout: LinearLayout
    private lateinit var searchBarEditText: EditText
    private lateinit var activateLocationMessageRelativeLayout: RelativeLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var facilitiesScrollView: ScrollView

    /**
     * date, hour and hourIndex remember the last availability slot offered or picked, even while
     * the switch is off, so turning the switch on again restores that slot.
     */
    private var date: Date? = null
    private var hour: Date? = null
    /**
     * selectedDate, selectedHour and selectedHourIndex form the slot that load() actually sends.
     * The switch clears them when turned off and copies date, hour and hourIndex into them when
     * turned on.
     */
    private var selectedDate: Date? = null
    private var selectedHour: Date? = null
    /**
     * The activity used as a filter in load() and passed to most destination fragments. It is set
     * from the menu when the menu has exactly one activity, or from the ActivitiesActivity result.
     * When it is null, no activity code is sent.
     */
    private var selectedActivity: Activity? = null
    /**
     * The facility whose heart was tapped last, and its row index in facilitiesLinearLayout. The
     * favorite observers update its flag and use the index to find the row whose icon must change.
     */
    private var selectedFacility: Facility? = null
    private var selectedFacilityPosition: Int? = null
    /**
     * The menu from the last successful getMenu. Its menu_type decides both how availability is
     * handled and which screen a facility opens in. Many places dereference it with !!, so they
     * assume the menu has already arrived.
     */
    private var widgetMenu: WidgetMenu? = null
    /**
     * Half-hour slots for the current day, built in the menu observer. Only hours[0] is read in
     * this class, as the default hour.
     */
    private var hours: ArrayList<Date>? = null
    /**
     * hourIndex and selectedHourIndex start at 0, matching hours[0]. loadAvailable passes
     * selectedHourIndex to AvailableFragment with !!, so a null index from onDateSelected would
     * throw there.
     */
    private var hourIndex : Int? = 0
    private var selectedHourIndex: Int? = 0

    /**
     * Null until onMapReady(GoogleMap) runs, and stays null when Play services is missing. Every
     * use goes through ?. or an early return.
     */
    internal var map: GoogleMap? = null
    /**
     * Holds the marker added last in onMapReady(list); each new marker overwrites it.
     */
    internal var markerFacility: Marker? = null

    /**
     * Created lazily on first access, which happens in onCreateView, because requireActivity()
     * needs the fragment to be attached. It is scoped to this fragment, so it and its LiveData
     * outlive a rebuild of the view.
     */
    private val navigationViewModel: NavigationViewModel by lazy {
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory).get(NavigationViewModel::class.java)
    }

    /**
     * Scoped the same way as navigationViewModel. It serves the list, a single facility and the
     * favorite changes, each through its own LiveData observed in setupViewModel.
     */
    private val facilitiesViewModel: FacilitiesViewModel by lazy {
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory).get(FacilitiesViewModel::class.java)
    }

    /**
     * Step in minutes for time slots. The menu observer rounds the start time to a multiple of it
     * and adds it to build each slot in hours.
     */
    val FROM_HOUR_MINUTES_TO_ROUND = 30

    // Rebuilds the activity filter cell with the activity picked in ActivitiesActivity
    private val activitiesActivityLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == ActivitiesFragment.RESULT_CODE_OK) {
            // The launcher is registered in a property initializer because
            // registerForActivityResult must run before the fragment is created. This callback
            // runs when ActivitiesActivity finishes, and any other result code leaves the current
            // cell and list untouched.
            val data: Intent? = result.data
            // The picked activity arrives as a Parcelable extra under "activity". The activity!!
            // below makes the cell building throw if that extra is missing.
            val activity: Activity? = data?.extras?.getParcelable("activity")
            // The old cell is removed first, so the filter area holds exactly one cell whether it
            // was built by the menu or by an earlier pick.
            activitiesLinearLayout.removeAllViews()
            val activityContainerLinearLayout = LinearLayout(context)
            val activityContainerLinearLayoutLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            activityContainerLinearLayout.layoutParams = activityContainerLinearLayoutLayoutParams
            activityContainerLinearLayout.orientation = LinearLayout.VERTICAL
            activityContainerLinearLayout.clipToOutline = true
            val rowRelativeLayout = RelativeLayout(context)
            val rowRelativeLayoutLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            rowRelativeLayoutLayoutParams.setMargins(Utils.dpToPx(16), 0, Utils.dpToPx(16), 0)
            rowRelativeLayout.layoutParams = rowRelativeLayoutLayoutParams
            // The gray background marks the cell as tappable, like the cell the menu observer
            // builds when there are several activities.
            rowRelativeLayout.background = resources.getDrawable(R.drawable.gray_button)
            rowRelativeLayout.clipToOutline = true
            // CREACIÓN DE LAYOUT DE COLOR PARA LA CELDA DE ACTIVIDADES
            val colorLinearLayout = LinearLayout(context)
            // Generated ids let the name text be placed with START_OF relative to this square,
            // because RelativeLayout rules refer to views by id.
            colorLinearLayout.id = View.generateViewId()
            val colorLinearLayoutLayoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            colorLinearLayout.layoutParams = colorLinearLayoutLayoutParams
            colorLinearLayout.orientation = LinearLayout.VERTICAL
            // The margins are changed on the params object after it was first assigned, and
            // assigning it again below makes the view request a new layout with them.
            colorLinearLayoutLayoutParams.marginStart = Utils.dpToPx(16)
            colorLinearLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            colorLinearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            colorLinearLayoutLayoutParams.marginEnd = Utils.dpToPx(10)
            colorLinearLayout.layoutParams = colorLinearLayoutLayoutParams
            // CREACIÓN DE BACKGROUND PARA LAYOUT DE COLOR
            val colorDrawable = GradientDrawable()
            colorDrawable.cornerRadius = Utils.dpToPx(4).toFloat()
            // The square is tinted with the activity's color only when a color is given.
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if (!Utils.stringIsNullOrEmpty(activity!!.color)) colorDrawable.setColor(
                Color.parseColor(
                    activity.color
                )
            )
            colorLinearLayout.background = colorDrawable
            colorLinearLayout.clipToOutline = true
            // CREACIÓN DE IMAGEN PARA LA CELDA DE ACTIVIDADES
            val iconImageView = ImageView(context)
            iconImageView.id = View.generateViewId()
            iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            iconImageView.clipToOutline = true
            val iconImageViewLayoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            iconImageView.layoutParams = iconImageViewLayoutParams
            // CREACIÓN DEL TEXTVIEW PARA LA CELDA DE ACTIVIDADES
            val activityNameTextView = TextView(context)
            activityNameTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
            activityNameTextView.setTextColor(Color.parseColor("#555555"))
            activityNameTextView.textSize = 16f
            // The filter label set here is replaced by the activity's name further down, after the
            // icon is handed to the loader.
            activityNameTextView.text = resources.getString(R.string.cronos__activities_filter)
            val activityNameTextViewLayoutParams = RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            activityNameTextViewLayoutParams.setMargins(
                0,
                Utils.dpToPx(16),
                Utils.dpToPx(16),
                Utils.dpToPx(16)
            )
            activityNameTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            activityNameTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
            activityNameTextViewLayoutParams.addRule(RelativeLayout.START_OF, colorLinearLayout.id)
            activityNameTextView.layoutParams = activityNameTextViewLayoutParams
            // Images are cached in memory and on disk, and decoded at a reduced sample size in
            // RGB_565 to limit memory. resetViewBeforeLoading clears the view before the new image
            // arrives.
            val options : DisplayImageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            // The icon text is passed to ImageLoader as a base64 data URI. A null icon leaves the
            // image empty, and any exception from displayImage is swallowed so a bad icon never
            // stops the cell from being built.
            if (activity.icon != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + activity.icon,
                        iconImageView,
                        options
                    )
                } catch (ignore: Exception) {
                }
                iconImageView.clipToOutline = true
            }
            activityNameTextView.text = activity.activity_name
            // Tapping the new cell opens the picker again with the menu's activity list, so the
            // choice can be changed any number of times.
            activityContainerLinearLayout.setOnClickListener {
                activityContainerLinearLayoutSetOnClickListener(widgetMenu?.activities)
            }
            colorLinearLayout.addView(iconImageView)
            rowRelativeLayout.addView(colorLinearLayout)
            rowRelativeLayout.addView(activityNameTextView)
            activityContainerLinearLayout.addView(rowRelativeLayout)
            activitiesLinearLayout.addView(activityContainerLinearLayout)
            // An activity without activity_code clears the filter: selectedActivity becomes null
            // and load() sends no activity code.
            selectedActivity = if (activity.activity_code != null) activity else null
            // The list is requested again at once, with the new activity and the current favorite
            // and availability settings.
            load()
        }
    }

    /**
     * Binds the views, wires every control, starts the map when Play services is available,
     * registers the observers and finally requests the menu. Nothing is drawn from data here: the
     * list, the activity cell and the availability row all come from the menu observer.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.cronos__fragment_facilities, container, false) as ViewGroup
        val backImageButton : ImageButton = view.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val mapImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_map_image_button)
        activitiesLinearLayout = view.findViewById(R.id.cronos__activities_linear_layout)
        availableRelativeLayout = view.findViewById(R.id.cronos__available_relative_layout)
        availableSwitch = view.findViewById(R.id.cronos__available_switch)
        availableLinearLayout = view.findViewById(R.id.cronos__available_linear_layout)
        searchBarEditText = view.findViewById(R.id.cronos__search_bar_edit_text)
        favoriteImageButton = view.findViewById(R.id.cronos__favorite_image_button)
        activateLocationMessageRelativeLayout = view.findViewById(R.id.cronos__activate_location_message_relative_layout)
        val facilitiesListRelativeLayout : RelativeLayout = view.findViewById(R.id.cronos__facilities_list_relative_layout)
        facilitiesScrollView = view.findViewById(R.id.cronos__facilities_scroll_view)
        facilitiesLinearLayout = view.findViewById(R.id.cronos__facilities_linear_layout)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        val mapRelativeLayout: RelativeLayout = view.findViewById(R.id.cronos__map_view_relative_layout)
        val standardButton = view.findViewById<Button>(R.id.cronos__standard_button)
        val satelliteButton = view.findViewById<Button>(R.id.cronos__satellite_button)
        val hybridButton = view.findViewById<Button>(R.id.cronos__hybrid_button)

        // Without arguments, menu_code stays null and every request sends an empty code.
        arguments?.let {
            menu_code = it.getString("menu_code")
        }

        // Going back is delegated to the hosting BaseActivity. The safe call skips it when the
        // fragment has no context.
        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        titleTextView.text = resources.getString(R.string.cronos__facilities_title)
        // The toolbar button swaps between list and map, and which way it goes depends on whether
        // the list panel is shown. After each swap, the icon and its description name the panel
        // the next tap would switch to.
        mapImageButton.setOnClickListener {
            // isShown is also false when any ancestor is hidden, not only this panel. INVISIBLE
            // rather than GONE keeps both panels sized while one of them is hidden.
            if (facilitiesListRelativeLayout.isShown) {
                mapImageButton.setImageDrawable(resources.getDrawable(R.drawable.round_list_black_24))
                mapImageButton.contentDescription = getString(R.string.cronos__accessibility_list)
                facilitiesListRelativeLayout.visibility = View.INVISIBLE
                mapRelativeLayout.visibility = View.VISIBLE
            } else {
                mapImageButton.setImageDrawable(resources.getDrawable(R.drawable.baseline_map_black_24))
                mapImageButton.contentDescription = getString(R.string.cronos__accessibility_map)
                mapRelativeLayout.visibility = View.INVISIBLE
                facilitiesListRelativeLayout.visibility = View.VISIBLE
            }
        }
        // The first description names the map, because the list panel is the one shown at first.
        mapImageButton.contentDescription = getString(R.string.cronos__accessibility_map)

        // Any change of the switch empties the availability row and reloads the list. On menu
        // types 7 and 16 it copies date, hour and index into the selected values, and on type 9 it
        // copies only the date. Turning the switch off clears all three, and for other menu types
        // only the reload happens.
        availableSwitch.setOnCheckedChangeListener { _, _ ->
            availableLinearLayout.removeAllViews()
            // widgetMenu!! throws if the switch changes before a menu has loaded.
            if (widgetMenu!!.menu_type == 7.toByte() || widgetMenu!!.menu_type == 16.toByte()) {
                availableLinearLayout.visibility = if (availableSwitch.isChecked) View.VISIBLE else View.GONE
                if (availableSwitch.isChecked) {
                    // date, hour and hourIndex were last set by the menu observer or by
                    // onDateSelected, so the first switch-on uses today and the first half-hour
                    // slot.
                    selectedDate = date
                    selectedHour = hour
                    selectedHourIndex = hourIndex
                    loadAvailable()
                } else {
                    selectedDate = null
                    selectedHour = null
                    selectedHourIndex = 0
                }
            }
            else if (widgetMenu!!.menu_type == 9.toByte()) {
                availableLinearLayout.visibility = if (availableSwitch.isChecked) View.VISIBLE else View.GONE
                if (availableSwitch.isChecked) {
                    // Type 9 offers a day without an hour, so selectedHour is left as it was.
                    // load() sends no hour while it is null.
                    selectedDate = date
                    loadAvailable()
                } else {
                    selectedDate = null
                    selectedHour = null
                    selectedHourIndex = 0
                }
            }
            // The reload runs in both directions, so switching off drops the date and hour filters
            // from the request.
            load()
        }

        // The heart filter button is shown only when an account is stored. Each row's heart
        // follows the same rule in loadFacilities.
        val accountPreferences = AccountPreferences(requireContext())
        val account = accountPreferences.account
        if (account != null) favoriteImageButton.visibility = View.VISIBLE
        else favoriteImageButton.visibility = View.GONE

        // The heart toggles onlyFavorites and its own icon, then reloads. The icon is filled while
        // the filter is on.
        favoriteImageButton.setOnClickListener {
            if (onlyFavorites) {
                onlyFavorites = false
                favoriteImageButton.setImageResource(R.drawable.outline_favorite_border_black_24)
            }
            else {
                onlyFavorites = true
                favoriteImageButton.setImageResource(R.drawable.outline_favorite_black_24)
            }
            load()
        }

        // Tapping the banner runs the location check again, which may open settings or ask for
        // permission again.
        activateLocationMessageRelativeLayout.setOnClickListener {
            verifyAuthorizationStatus()
        }

        // The map is loaded only when Play services reports SUCCESS. Otherwise map stays null, the
        // map-type buttons do nothing and onMapReady(list) builds no markers on a map.
        val mapFragment  : SupportMapFragment? = childFragmentManager.findFragmentById(R.id.cronos__map_fragment) as SupportMapFragment?

        val googleApiAvailability: GoogleApiAvailability = GoogleApiAvailability.getInstance()
        // For any status other than SUCCESS, GoogleApiAvailability's resolution dialog is shown,
        // but only if it offers one, because getErrorDialog may return null.
        val status: Int = googleApiAvailability.isGooglePlayServicesAvailable(requireContext())
        if (status == ConnectionResult.SUCCESS) {
            // mapFragment!! requires the layout to contain the map fragment under this id.
            mapFragment!!.onResume()
            try {
                // Initialization errors raised with the application context are printed and
                // ignored. The map is still requested, and it is initialized again below with the
                // activity.
                MapsInitializer.initialize(requireActivity().applicationContext);
            } catch (e: Exception) {
                e.printStackTrace();
            }
            // getMapAsync later calls onMapReady(GoogleMap) on the main thread. Until that call,
            // map is null.
            mapFragment.getMapAsync(this)
            MapsInitializer.initialize(requireActivity())
        } else {
            googleApiAvailability.getErrorDialog(requireActivity(), status, 1)?.show()
        }

        // The three map-type buttons do nothing while map is null.
        standardButton.setOnClickListener {
            map?.mapType = (GoogleMap.MAP_TYPE_NORMAL)
        }

        satelliteButton.setOnClickListener {
            map?.mapType = (GoogleMap.MAP_TYPE_SATELLITE)
        }

        hybridButton.setOnClickListener {
            map?.mapType = (GoogleMap.MAP_TYPE_HYBRID)
        }

        // The dialog cannot be cancelled, so only the observers' dismiss() calls close it. It is
        // built once and kept across view rebuilds of this fragment instance.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context);
            progressDialog?.setMessage(getString(R.string.cronos__wait));
            progressDialog?.setCancelable(false);
        }

        // The observers are tied to viewLifecycleOwner, so they stop when this view is destroyed
        // and are added afresh on the next onCreateView.
        setupViewModel()

        // Search is watched once for the life of the view; each edit filters the list again.
        searchBarEditText.addTextChangedListener(FacilitiesFragmentListWatcher(this))

        // The menu does not wait for the map: without Play services the map never comes, and the
        // list must load all the same.
        navigationViewModel.getMenu(menu_code ?: "", account?.profile?.session_token)

        return view
    }



    /**
     * Only the base class's teardown runs here. The observers end together with the view
     * lifecycle.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The menu is requested from onCreateView, so the facilities may already be loaded when the map
     * is ready: their markers and the location layer are set up here then.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // The map is stored before drawing, so that later loads, which call onMapReady(list), can
        // place markers on it.
        map = googleMap

        try {
            // Uses whatever facilities are loaded at this moment. A null or empty list only clears
            // the map.
            onMapReady(facilities)
            updateMap()
        } catch (e: Exception) {
            // Any failure while drawing markers or enabling the location layer, such as a facility
            // without a location, is shown as the generic error toast instead of escaping the
            // callback.
            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Handles only REQUEST_CODE_LOCATION_PERMISSION. The first entry of permissions must be fine
     * location and granted; the permission is then checked again against the application context
     * before the list is refreshed. Only the list is refreshed here, and the map's location layer
     * waits for updateMap.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQUEST_CODE_LOCATION_PERMISSION ->
                if (!(permissions.isEmpty()) && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (ContextCompat.checkSelfPermission(
                            requireActivity().applicationContext,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        updateList()
                        activateLocationMessageRelativeLayout.visibility = View.GONE
                    }
                    else {
                        Toast.makeText(context, "Error de permisos", Toast.LENGTH_LONG).show()
                        activateLocationMessageRelativeLayout.visibility = View.VISIBLE
                    }
                } else {
                    // A denied, dismissed or empty result keeps the banner up, so the user can tap
                    // it to try again.
                    activateLocationMessageRelativeLayout.visibility = View.VISIBLE
                }
        }
    }

    /**
     * The activity list is handed over through ActivityStorage rather than the Intent. The result
     * comes back to activitiesActivityLauncher.
     */
    private fun activityContainerLinearLayoutSetOnClickListener(activities : ArrayList<Activity>?) {
        ActivityStorage.activities = activities
        val intent = Intent(context, ActivitiesActivity::class.java)
        activitiesActivityLauncher.launch(intent)
    }

    /**
     * Registers one observer per LiveData, and all five follow one pattern. LOADING shows the
     * progress dialog, and every other status runs inside a try/finally that dismisses it. Error
     * statuses become toasts, and any exception, including one thrown from a SUCCESS branch, ends
     * in the generic error toast.
     */
    private fun setupViewModel() {
        // A menu arrival resets the screen: the activity cell, the availability slots and the
        // facility list are all rebuilt from the new widgetMenu.
        navigationViewModel.getMenuLiveData.observe(viewLifecycleOwner) {
            try {
                when(it.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                // NETWORK_ERROR and BACKEND_ERROR use Utils.toast with an empty
                                // callback. The backend case shows the server's message, which may
                                // be null.
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ -> }.show()
                                Status.SUCCESS -> {
                                    // it.data!! makes a SUCCESS without data throw, and the outer
                                    // catch turns that into the generic error toast.
                                    widgetMenu = it.data!!
                                    // Any earlier pick is dropped; the single-activity branch
                                    // below sets it again.
                                    selectedActivity = null
                                    backToHome = false
                                    activitiesLinearLayout.removeAllViews()
                                    // No cell is built when the menu has no activities, so the
                                    // filter area stays empty and no activity code is sent.
                                    if (widgetMenu?.activities != null && widgetMenu!!.activities!!.size > 0) {
                                        val activityContainerLinearLayout = LinearLayout(context)
                                        val activityContainerLinearLayoutLayoutParams =
                                            LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                            )
                                        activityContainerLinearLayout.layoutParams =
                                            activityContainerLinearLayoutLayoutParams
                                        activityContainerLinearLayout.orientation =
                                            LinearLayout.VERTICAL
                                        activityContainerLinearLayout.clipToOutline = true
                                        val rowRelativeLayout = RelativeLayout(context)
                                        val rowRelativeLayoutLayoutParams =
                                            LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT
                                            )
                                        rowRelativeLayoutLayoutParams.setMargins(
                                            Utils.dpToPx(16),
                                            0,
                                            Utils.dpToPx(16),
                                            0
                                        )
                                        rowRelativeLayout.layoutParams =
                                            rowRelativeLayoutLayoutParams
                                        rowRelativeLayout.clipToOutline = true
                                        // CREACIÓN DE LAYOUT DE COLOR PARA LA CELDA DE ACTIVIDADES
                                        val colorLinearLayout = LinearLayout(context)
                                        colorLinearLayout.id = View.generateViewId()
                                        colorLinearLayout.orientation = LinearLayout.VERTICAL
                                        val colorLinearLayoutLayoutParams = RelativeLayout.LayoutParams(
                                            Utils.dpToPx(24),
                                            Utils.dpToPx(24)
                                        )
                                        colorLinearLayout.layoutParams = colorLinearLayoutLayoutParams
                                        // CREACIÓN DE IMAGEN PARA LA CELDA DE ACTIVIDADES
                                        val iconImageView = ImageView(context)
                                        iconImageView.id = View.generateViewId()
                                        iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                        iconImageView.clipToOutline = true
                                        val iconImageViewLayoutParams = RelativeLayout.LayoutParams(
                                            Utils.dpToPx(24),
                                            Utils.dpToPx(24)
                                        )
                                        iconImageView.layoutParams = iconImageViewLayoutParams
                                        // CREACIÓN DEL TEXTVIEW PARA LA CELDA DE ACTIVIDADES
                                        val activityNameTextView = TextView(context)
                                        activityNameTextView.typeface =
                                            Typeface.create("sans", Typeface.NORMAL)
                                        activityNameTextView.setTextColor(Color.parseColor("#555555"))
                                        // With exactly one activity, it is selected automatically
                                        // and shown in a smaller cell that has no gray background
                                        // and cannot be tapped. With several activities, a
                                        // tappable cell shows the filter label and opens the
                                        // picker.
                                        if (widgetMenu?.activities!!.size == 1) {
                                            selectedActivity = widgetMenu?.activities?.get(0)

                                            colorLinearLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                                            colorLinearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                                            colorLinearLayoutLayoutParams.marginEnd = Utils.dpToPx(10)
                                            colorLinearLayout.layoutParams = colorLinearLayoutLayoutParams
                                            // CREACIÓN DE BACKGROUND PARA LAYOUT DE COLOR
                                            val colorDrawable = GradientDrawable()
                                            colorDrawable.cornerRadius = Utils.dpToPx(4).toFloat()
                                            // Tinted by the same rule as the cell built from a
                                            // picker result.
                                            if (!Utils.stringIsNullOrEmpty(selectedActivity?.color))
                                                colorDrawable.setColor(Color.parseColor(selectedActivity?.color))
                                            colorLinearLayout.background = colorDrawable
                                            colorLinearLayout.clipToOutline = true
                                            val activityNameTextViewLayoutParams =
                                                RelativeLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                                )
                                            activityNameTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                                            activityNameTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                                            activityNameTextViewLayoutParams.addRule(
                                                RelativeLayout.START_OF,
                                                colorLinearLayout.id
                                            )
                                            activityNameTextView.layoutParams =
                                                activityNameTextViewLayoutParams
                                            activityNameTextView.textSize = 13f
                                            val options : DisplayImageOptions = DisplayImageOptions.Builder()
                                                .cacheInMemory(true)
                                                .resetViewBeforeLoading(true)
                                                .cacheOnDisk(true)
                                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                .bitmapConfig(Bitmap.Config.RGB_565)
                                                .considerExifParams(true)
                                                .build()
                                            if (selectedActivity?.icon != null) {
                                                try {
                                                    ImageLoader.getInstance().displayImage(
                                                        "base64://data:image/jpeg;base64," + selectedActivity?.icon,
                                                        iconImageView,
                                                        options
                                                    )
                                                } catch (ignore: Exception) {
                                                }
                                                iconImageView.clipToOutline = true
                                            }
                                            activityNameTextView.text = selectedActivity?.activity_name
                                        } else {
                                            rowRelativeLayout.background =
                                                resources.getDrawable(R.drawable.gray_button)
                                            colorLinearLayoutLayoutParams.marginStart = Utils.dpToPx(16)
                                            colorLinearLayoutLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                                            colorLinearLayoutLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                                            colorLinearLayoutLayoutParams.marginEnd = Utils.dpToPx(10)
                                            colorLinearLayout.layoutParams = colorLinearLayoutLayoutParams
                                            // CREACIÓN DE BACKGROUND PARA LAYOUT DE COLOR
                                            val colorDrawable = GradientDrawable()
                                            colorDrawable.cornerRadius = Utils.dpToPx(4).toFloat()
                                            colorLinearLayout.background = colorDrawable
                                            colorLinearLayout.clipToOutline = true
                                            val activityNameTextViewLayoutParams =
                                                RelativeLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                                )
                                            activityNameTextViewLayoutParams.setMargins(
                                                0,
                                                Utils.dpToPx(16),
                                                Utils.dpToPx(16),
                                                Utils.dpToPx(16)
                                            )
                                            activityNameTextViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                                            activityNameTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                                            activityNameTextViewLayoutParams.addRule(
                                                RelativeLayout.START_OF,
                                                colorLinearLayout.id
                                            )
                                            activityNameTextView.layoutParams =
                                                activityNameTextViewLayoutParams
                                            activityNameTextView.textSize = 16f
                                            activityNameTextView.text =
                                                resources.getString(R.string.cronos__activities_filter)
                                            // Only the multi-activity cell gets a click listener,
                                            // so a single activity cannot be changed.
                                            activityContainerLinearLayout.setOnClickListener {
                                                activityContainerLinearLayoutSetOnClickListener(
                                                    widgetMenu?.activities
                                                )
                                            }
                                        }
                                        colorLinearLayout.addView(iconImageView)
                                        rowRelativeLayout.addView(colorLinearLayout)
                                        rowRelativeLayout.addView(activityNameTextView)
                                        activityContainerLinearLayout.addView(rowRelativeLayout)
                                        activitiesLinearLayout.addView(activityContainerLinearLayout)
                                    }
                                    // The availability switch row is shown only when the menu
                                    // allows it; a null flag counts as not allowed.
                                    if (widgetMenu!!.allow_filtering_by_availability != null && widgetMenu!!.allow_filtering_by_availability!!) {
                                        availableRelativeLayout.visibility = View.VISIBLE
                                        // On types 7 and 16 the day is split into slots. Today's
                                        // slots start from the current time, rounded by Utils to a
                                        // multiple of FROM_HOUR_MINUTES_TO_ROUND, and each further
                                        // slot adds that many minutes until the day changes.
                                        if (widgetMenu!!.menu_type == 7.toByte() || widgetMenu!!.menu_type == 16.toByte()) {
                                            // date is null on the first menu load, so the current
                                            // time is used.
                                            val selectedDateOrCurrent =
                                                if (date != null) date else Date()
                                            val timeoutDate: Date
                                            if (Utils.dateEqual(selectedDateOrCurrent!!, Date())) {
                                                timeoutDate =
                                                    Utils.getDateTimeRoundedToMultipleOfMinutes(
                                                        date ?: Date(),
                                                        FROM_HOUR_MINUTES_TO_ROUND
                                                    )
                                            } else {
                                                // On a day other than today, the slots start at the
                                                // zero time of selectedDate. selectedDate!! requires
                                                // a date to have been picked earlier.
                                                timeoutDate = Utils.getZeroTimeDate(selectedDate!!)
                                            }
                                            // Built only when an hour was already picked, by
                                            // joining the start day with that hour's time. A
                                            // ParseException from Utils is rethrown unchecked and
                                            // ends in the generic error toast.
                                            var timeoutDateWithTime: Date? = null
                                            if (selectedHour != null) {
                                                try {
                                                    timeoutDateWithTime =
                                                        Utils.getDateTimeFromSerializedString(
                                                            Utils.getSerializedStringFromDate(
                                                                timeoutDate
                                                            ),
                                                            Utils.getTimeStringFromDate(
                                                                selectedHour!!
                                                            )
                                                        )
                                                } catch (e: ParseException) {
                                                    throw RuntimeException(e)
                                                }
                                            }
                                            // hours is replaced, not appended to, on every menu
                                            // load.
                                            hours = arrayListOf()
                                            var currentHour = timeoutDate
                                            // The do-while adds the start before any check, so
                                            // hours always has at least one entry and hours[0]
                                            // below cannot fail. The loop continues while
                                            // Utils.dateEqual finds the next slot on the same day
                                            // as selectedDate, or as today when none is picked.
                                            do {
                                                hours!!.add(currentHour)
                                                currentHour = Utils.getEndingDateByAddingMinutes(
                                                    currentHour,
                                                    FROM_HOUR_MINUTES_TO_ROUND
                                                )
                                                if (timeoutDateWithTime != null) Utils.dateTimeBeforeOrEqual(
                                                    currentHour,
                                                    timeoutDateWithTime
                                                )
                                            } while (Utils.dateEqual(currentHour, selectedDate ?: Date()))
                                            // Once the slots are built, the remembered slot is
                                            // reset to now and to the first slot, and the switch
                                            // copies these values when it is turned on.
                                            date = Date()
                                            hour = hours!![0]
                                            hourIndex = 0
                                        }
                                        else if (widgetMenu!!.menu_type == 9.toByte()) {
                                            // Type 9 remembers only the day.
                                            date = Date()
                                        }
                                    }
                                    // The menu already carries its facilities, so they are drawn
                                    // without a separate getFacilities call.
                                    facilities = widgetMenu?.facilities
                                    // filter() draws the list and applies any text already in the
                                    // search box.
                                    filter()
                                    onMapReady(facilities)
                                    // A single facility is opened at once: its detail is requested
                                    // and the getFacility observer navigates to it. With any other
                                    // count, the location check runs, which may add distances and
                                    // reorder the list.
                                    if (facilities?.size == 1) {
                                        backToHome = true
                                        val facility = facilities!![0]
                                        val accountPreferences = AccountPreferences(requireContext())
                                        val account = accountPreferences.account
                                        facilitiesViewModel.getFacility(
                                            null,
                                            facility.code ?: "",
                                            menu_code ?: "",
                                            account?.profile?.session_token
                                        )
                                    }
                                    else
                                        verifyAuthorizationStatus()
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Each getFacilities result replaces the whole list; nothing is merged with the previous
        // one.
        facilitiesViewModel.getFacilitiesLiveData.observe(viewLifecycleOwner) {
            try {
                when(it.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ -> }.show()
                                Status.SUCCESS -> {
                                    // The data is cast to ArrayList<Facility>. Any other list type
                                    // throws ClassCastException, which the outer catch turns into
                                    // the generic error toast.
                                    facilities = it.data as ArrayList<Facility>
                                    filter()
                                    // Markers are redrawn for the new list.
                                    onMapReady(facilities)
                                    // Clearing the search runs the search watcher, so the list is
                                    // redrawn unfiltered.
                                    searchBarEditText.setText("")
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Turns a facility's detail into navigation. Facilities with an external system open
        // FacilityActivity, and all others open a fragment chosen by the menu type.
        facilitiesViewModel.getFacilityLiveData.observe(viewLifecycleOwner) {
            try {
                when(it.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ -> }.show()
                                Status.SUCCESS -> {
                                    val facility = it.data
                                    if (facility?.extern_system != null) {
                                        // The external identity and system are put as Parcelable
                                        // extras, so their values must be Parcelable or the casts
                                        // throw.
                                        val intent = Intent(context as BaseActivity?, FacilityActivity::class.java)
                                        intent.putExtra("facility_code", facility.code)
                                        intent.putExtra("extern_identity", facility.extern_identity as Parcelable?)
                                        intent.putExtra("extern_system", facility.extern_system as Parcelable?)
                                        intent.putExtra("menu_type", widgetMenu?.menu_type as Serializable?)
                                        startActivity(intent)
                                    } else {
                                        // Every fragment receives menu_code, the facility and
                                        // backToHome, and most also receive the selected activity.
                                        val bundle = Bundle()
                                        bundle.putString("menu_code", menu_code)
                                        bundle.putParcelable("facility", facility)
                                        // backToHome is true when the loaded list has exactly one
                                        // facility. facilities!! throws when no list was loaded,
                                        // and the outer handler catches that.
                                        bundle.putBoolean("backToHome", facilities!!.size == 1)
                                        // Each fragment is added over this one in the content
                                        // frame, not swapped in, and put on the back stack, so
                                        // going back returns here with the list still built. Menu
                                        // types without a branch do nothing.
                                        when (widgetMenu?.menu_type) {
                                            3.toByte() -> {
                                                val walletRechargeFragment = WalletRechargeFragment()
                                                walletRechargeFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        walletRechargeFragment,
                                                        "WalletRechargeFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            4.toByte() -> {
                                                bundle.putParcelable("activity", selectedActivity)
                                                val entryTicketFragment = EntryTicketFragment()
                                                entryTicketFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        entryTicketFragment,
                                                        "EntryTicketFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            5.toByte() -> {
                                                bundle.putParcelable("activity", selectedActivity)
                                                val bonusTicketFragment = BonusTicketFragment()
                                                bonusTicketFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        bonusTicketFragment,
                                                        "BonusTicketFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            6.toByte() -> {
                                                bundle.putParcelable("activity", selectedActivity)
                                                val seasonTicketFragment = SeasonTicketFragment()
                                                seasonTicketFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        seasonTicketFragment,
                                                        "SeasonTicketFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            // Types 7 and 16 also pass the menu type and the
                                            // selected date as a serialized string, using today
                                            // when no date is selected.
                                            7.toByte(), 16.toByte() -> {
                                                bundle.putByte("menu_type", widgetMenu?.menu_type!!)
                                                bundle.putParcelable("activity", selectedActivity)
                                                bundle.putString(
                                                    "date",
                                                    Utils.getSerializedStringFromDate(selectedDate ?: Date())
                                                )
                                                val reservationFragment = ReservationFragment()
                                                reservationFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        reservationFragment,
                                                        "ReservationFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            8.toByte() -> {
                                                bundle.putParcelable("activity", selectedActivity)
                                                val availableClassesConsultationFragment = AvailableClassesConsultationFragment()
                                                availableClassesConsultationFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        availableClassesConsultationFragment,
                                                        "AvailableClassesConsultationFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            // Type 9 passes whether the availability switch is on,
                                            // along with the date.
                                            9.toByte() -> {
                                                bundle.putParcelable("activity", selectedActivity)
                                                bundle.putBoolean("available", availableSwitch.isChecked)
                                                bundle.putString(
                                                    "date",
                                                    Utils.getSerializedStringFromDate(selectedDate ?: Date())
                                                )
                                                val reservationEventFragment = ReservationEventFragment()
                                                reservationEventFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        reservationEventFragment,
                                                        "ReservationEventFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            // Type 10 receives no activity.
                                            10.toByte() -> {
                                                val accessControlCapacityFragment = AccessControlCapacityFragment()
                                                accessControlCapacityFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        accessControlCapacityFragment,
                                                        "AccessControlCapacityFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            // Types 12 and 13 share CompetitionGroupsFragment and
                                            // pass the menu type to it.
                                            12.toByte(), 13.toByte() -> {
                                                bundle.putByte("menu_type", widgetMenu?.menu_type!!)
                                                bundle.putParcelable("activity", selectedActivity)
                                                val competitionGroupsFragment = CompetitionGroupsFragment()
                                                competitionGroupsFragment.arguments = bundle
                                                requireActivity().supportFragmentManager
                                                    .beginTransaction()
                                                    .add(
                                                        R.id.cronos__content_frame_layout,
                                                        competitionGroupsFragment,
                                                        "CompetitionGroupsFragment"
                                                    )
                                                    .addToBackStack(null)
                                                    .commit()
                                            }
                                            else -> {}
                                        }
                                    }
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Runs after a set-favorite request. The local flags and the row icon change only on
        // SUCCESS, so a failed request leaves the heart as it was.
        facilitiesViewModel.postSetFavoriteLiveData.observe(viewLifecycleOwner) {
            try {
                when(it.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ -> }.show()
                                Status.SUCCESS -> {
                                    // selectedFacility belongs to the list drawn when the heart
                                    // was tapped. The loops below match by code, so they also
                                    // update a newer list whose Facility objects are different
                                    // instances.
                                    selectedFacility?.favorite = true
                                    for (dataItem in filteredArrayFacilities.orEmpty()) {
                                        if (selectedFacility?.code == dataItem.code) {
                                            dataItem.favorite = true
                                            break
                                        }
                                    }
                                    for (dataItem in facilities.orEmpty()) {
                                        if (selectedFacility?.code == dataItem.code) {
                                            dataItem.favorite = true
                                            break
                                        }
                                    }
                                    // The row is found by the position stored at tap time. Rows
                                    // are added one per facility in list order, so child i is
                                    // facility i of the list drawn last. The cast assumes the row
                                    // layout's root is a LinearLayout.
                                    val row = facilitiesLinearLayout.getChildAt(selectedFacilityPosition ?: 0) as LinearLayout
                                    row.findViewById<ImageButton>(R.id.cronos__favorite_image_button)
                                        .setImageResource(R.drawable.outline_favorite_black_24)
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // Mirrors the set observer: it clears the flag and shows the empty heart.
        facilitiesViewModel.postUnsetFavoriteLiveData.observe(viewLifecycleOwner) {
            try {
                when(it.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (it.status) {
                                Status.UNKNOWN_ERROR -> Toast.makeText(
                                    context,
                                    getString(R.string.cronos__error_027),
                                    Toast.LENGTH_LONG
                                ).show()
                                Status.NETWORK_ERROR -> Utils.toast(
                                    requireActivity(),
                                    getString(R.string.cronos__error_020),
                                    false
                                ) { _, _ -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(
                                    requireActivity(),
                                    it.error?.message,
                                    false
                                ) { _, _ -> }.show()
                                Status.SUCCESS -> {
                                    selectedFacility?.favorite = false
                                    for (dataItem in filteredArrayFacilities.orEmpty()) {
                                        if (selectedFacility?.code == dataItem.code) {
                                            dataItem.favorite = false
                                            break
                                        }
                                    }
                                    for (dataItem in facilities.orEmpty()) {
                                        if (selectedFacility?.code == dataItem.code) {
                                            dataItem.favorite = false
                                            break
                                        }
                                    }
                                    val row = facilitiesLinearLayout.getChildAt(selectedFacilityPosition ?: 0) as LinearLayout
                                    row.findViewById<ImageButton>(R.id.cronos__favorite_image_button)
                                        .setImageResource(R.drawable.outline_favorite_border_black_24)
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Needs fine-location permission. Without it, or without any last known location, nothing
     * happens and the list keeps the server's order.
     */
    private fun updateList() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            val locationServices = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Only enabled providers are asked, and only for their cached location; no new
            // location is requested. A device with no cached location therefore gets no distances.
            val providers = locationServices.getProviders(true)
            var bestLocation: Location? = null
            for (provider in providers) {
                val lastKnownLocation = locationServices.getLastKnownLocation(provider) ?: continue
                // Accuracy is a radius in meters, so the smaller value is the better reading. For
                // example, of readings with accuracy 25 and 8, the one with 8 is kept.
                if (bestLocation == null || lastKnownLocation.accuracy < bestLocation.accuracy)
                    bestLocation = lastKnownLocation
            }
            if (bestLocation != null) {
                if (facilities != null) {
                    for (facilitiesData in facilities!!) {
                        val location = Location(bestLocation.provider).apply {
                            // A facility without a location is measured from 0,0, which gives it a
                            // large distance.
                            latitude = facilitiesData.location?.lat ?: 0.0
                            longitude = facilitiesData.location?.lng ?: 0.0
                        }
                        // distanceTo returns meters. The value is stored on the Facility object
                        // itself, so filteredArrayFacilities sees it too.
                        facilitiesData.distance = bestLocation.distanceTo(location).toDouble()
                    }
                    if (facilities != null) {
                        // The list is sorted in place, so this order holds until the next load
                        // replaces the list.
                        facilities!!.sortWith(FacilitiesDistanceComparator)
                    }
                }
                // The full list is redrawn here, not filteredArrayFacilities, so the search text
                // is not applied to this redraw.
                loadFacilities(facilities)
            }
        }
    }

    /**
     * The my-location layer and the compass are enabled only with fine-location permission,
     * because enabling the layer without it throws SecurityException.
     */
    private fun updateMap() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isCompassEnabled = true
        }
    }

    /**
     * Redraws every facility marker and fits the camera around them. The map keeps no markers from
     * an earlier call, because clear() runs first. Every facility must have a location, since
     * location!! throws otherwise. Without a map only the markers' positions and bounds are built.
     */
    private fun onMapReady(facilities: java.util.ArrayList<Facility>?) {
        map?.clear()
        if (facilities != null && facilities.isNotEmpty()) {
            val builder = LatLngBounds.Builder()
            // Each facility adds one red marker centered on its position, with the name as title
            // and the address as snippet. The info window and the click listener below find the
            // facility again by that title.
            for (i in facilities!!.indices) {
                // Destructuring takes the second, third and ninth components of Facility.
                // Reordering Facility's constructor properties would change what name, address and
                // location receive here.
                val (_, name, address, _, _, _, _, _, location) = facilities[i]
                val position = LatLng(location!!.lat, location.lng)
                markerFacility = map?.addMarker(
                    MarkerOptions()
                        .position(position)
                        .title(name)
                        .snippet(address)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED))
                        .anchor(0.5f, 0.5f)
                )
                // Every position is added to the bounds, so with one facility the bounds are a
                // single point.
                builder.include(position)
            }
            val bounds: LatLngBounds = builder.build()
            // Padding in pixels between the bounds and the map's edges, so markers at the edges
            // are not cut off.
            val padding = 100
            // Without a map, only the bounds are built and everything below is skipped.
            val map = map ?: return
            // newLatLngBounds with padding can throw if the map view has not been laid out yet.
            // From here on the map is set, but layout is not guaranteed by that alone.
            val cameraUpdate: CameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, padding)
            map.moveCamera(cameraUpdate)
            // The listeners and the adapter are set again on every call, and each one replaces the
            // one set before.
            map.setOnMyLocationButtonClickListener(onMyLocationButtonClickListener)

            map.uiSettings.isZoomControlsEnabled = true
            // The adapter captures this call's facilities list, so info windows describe the list
            // drawn last.
            map.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
                // Returning null keeps the default window frame, and the map then asks
                // getInfoContents for the body.
                override fun getInfoWindow(marker: Marker): View? {
                    return null
                }

                // Builds the body each time a marker's window opens: title, address, logo, an
                // optional distance and the availability.
                override fun getInfoContents(marker: Marker): View? {
                    val v: View = LayoutInflater.from(context)
                        .inflate(R.layout.cronos__row_facility_detail_map, null)
                    val image: ImageView = v.findViewById(R.id.cronos__logo_image_view)
                    val title: TextView = v.findViewById(R.id.cronos__title_text_view)
                    val address: TextView = v.findViewById(R.id.cronos__facility_distance_address_text_view)
                    val availability: TextView = v.findViewById(R.id.cronos__availability_text_view)
                    // The facility is found by comparing the marker title with each name. With
                    // duplicate names, every match writes the view in turn and the last one wins.
                    for (dataItem : Facility in facilities) {
                        if (marker.title == dataItem.name) {
                            title.text = marker.title
                            address.text = marker.snippet
                            // The logo is wrapped in the same data URI prefix used for ImageLoader
                            // and split again at the comma. Element 1 is the logo text up to its
                            // first comma, and Base64 decodes that text.
                            val decodedBytes: ByteArray = Base64.decode(
                                "base64://data:image/jpeg;base64,${dataItem.logo}".split(",").toTypedArray()[1],
                                Base64.DEFAULT
                            )
                            // decodeByteArray returns null for bytes that are not an image, and
                            // that leaves the view without a bitmap.
                            image.setImageBitmap(
                                BitmapFactory.decodeByteArray(
                                    decodedBytes,
                                    0,
                                    decodedBytes.size
                                )
                            )
                            // The distance is added only with fine-location permission, using the
                            // same lowest-accuracy reading rule as updateList.
                            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                map.isMyLocationEnabled = true
                                val locationServices = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                                val criteriaLocation = Criteria()
                                val providers = locationServices.getProviders(true)
                                var bestLocation: Location? = null
                                for (provider in providers) {
                                    val lastKnownLocation = locationServices.getLastKnownLocation(provider) ?: continue
                                    if (bestLocation == null || lastKnownLocation.accuracy < bestLocation.accuracy)
                                        bestLocation = lastKnownLocation
                                }
                                if (bestLocation != null) {
                                    val location = Location(bestLocation.provider).apply {
                                        // location!! is required here, unlike the 0,0 fallback
                                        // used for the list.
                                        latitude = dataItem.location!!.lat
                                        longitude = dataItem.location!!.lng
                                    }
                                    val distance = bestLocation.distanceTo(location)
                                    // Up to 1000 m the distance is shown in meters, and beyond
                                    // that in whole kilometers. For example, 640.4 m shows 640
                                    // with the meters suffix, while 2600 m is 2.6 km and rounds to
                                    // 3.
                                    if (distance <= 1000) {
                                        address.text = String.format("%1\$s - %2\$s", DecimalFormat("#").format(
                                            Math.round(
                                                distance
                                            )
                                        ) + getString(R.string.cronos__map_distance_in_m), address.text)
                                    }
                                    else {
                                        address.text = String.format("%1\$s - %2\$s", DecimalFormat("#").format(
                                            Math.round(
                                                distance / 1000
                                            )
                                        ) + getString(R.string.cronos__map_distance_in_km), address.text)
                                    }
                                }
                            }
                            // Unavailable facilities show their availability text in a
                            // half-transparent window. available!! requires the flag to be set.
                            if (dataItem.available!!) {
                                availability.visibility = View.GONE
                                v.alpha = 1.0F
                            }
                            else {
                                availability.text = dataItem.availability
                                availability.visibility = View.VISIBLE
                                v.alpha = 0.5F
                            }
                        }
                    }
                    return v
                }
            })
            // Tapping a window opens the facility as a row tap does. Unavailable facilities are
            // ignored, and while AppData.facility_code is set, only the facility with exactly that
            // code, compared case-sensitively, may be opened.
            map.setOnInfoWindowClickListener { marker ->
                for (dataItem : Facility in facilities) {
                    if (marker.title == dataItem.name) {
                        if (dataItem.available == false) return@setOnInfoWindowClickListener
                        if (!Utils.stringIsNullOrEmpty(AppData.facility_code))
                        {
                            if (!AppData.facility_code!!.equals(dataItem.code, ignoreCase = false)) {
                                Utils.toast(requireContext(), getString(R.string.cronos__error_028), false) { _, _ -> }.show()
                                return@setOnInfoWindowClickListener
                            }
                        }
                        val accountPreferences = AccountPreferences(requireContext())
                        val account = accountPreferences.account
                        facilitiesViewModel.getFacility(
                            null,
                            dataItem.code ?: "",
                            menu_code ?: "",
                            account?.profile?.session_token
                        )
                    }
                }
            }
        }


    }

    /**
     * Decides the location prompt in three steps: providers off, permission granted, or permission
     * missing. Only the granted case refreshes distances and the map layer and hides the banner;
     * every other case shows a dialog and leaves the banner visible.
     */
    private fun verifyAuthorizationStatus() {
        val locationServices : LocationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val alertDialog = AlertDialog.Builder(context);
        // Location counts as off only when both the GPS and the network providers are disabled;
        // either one of them is enough to continue.
        if (!locationServices!!.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationServices.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER)) {
            alertDialog.setTitle(getString(R.string.cronos__disabled_location_alert_title))
                .setMessage(getString(R.string.cronos__disabled_location_alert_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.cronos__action_yes))
                { dialog, id ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    // Opens the system location settings, and the banner below stays up.
                    startActivity(intent)
                }
                .setNegativeButton(
                    R.string.cronos__action_no
                ) { dialog, id -> dialog.dismiss() }
            val alert = alertDialog.create()
            alert.show()
            activateLocationMessageRelativeLayout.visibility = View.VISIBLE
        }
        else {
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                updateList()
                updateMap()
                activateLocationMessageRelativeLayout.visibility = View.GONE
            } else {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // shouldShowRequestPermissionRationale is false both before the first request
                    // and after the user chose not to be asked again, so both cases get this
                    // request dialog. It requests fine and coarse location with
                    // REQUEST_CODE_LOCATION_PERMISSION, the code that onRequestPermissionsResult
                    // reads.
                    alertDialog.setTitle(getString(R.string.cronos__activate_location_alert_title))
                        .setMessage(getString(R.string.cronos__activate_location_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cronos__action_yes))
                        { dialog, id ->
                            ActivityCompat.requestPermissions(
                                requireActivity(),
                                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                                REQUEST_CODE_LOCATION_PERMISSION
                            )
                        }
                        .setNegativeButton(
                            R.string.cronos__action_no
                        ) { dialog, id -> dialog.dismiss() }
                    val alert = alertDialog.create()
                    alert.show()
                } else {
                    // A true rationale means an earlier denial, so the user is sent to this app's
                    // details page in the system settings instead of being asked again.
                    alertDialog.setTitle(getString(R.string.cronos__denied_location_alert_title))
                        .setMessage(getString(R.string.cronos__denied_location_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.cronos__action_yes))
                        { dialog, id ->
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:es.i2a.cronos"))
                            startActivity(intent)
                        }
                        .setNegativeButton(
                            R.string.cronos__action_no
                        ) { dialog, id -> dialog.dismiss() }
                    val alert = alertDialog.create()
                    alert.show()
                }
                activateLocationMessageRelativeLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Registered on the map in onMapReady(list).
     */
    private val onMyLocationButtonClickListener = GoogleMap.OnMyLocationButtonClickListener {
        // The minimum zoom of 11 stays in force after the tap, so the map cannot be zoomed out
        // past it for the rest of its life.
        map?.setMinZoomPreference(11.0F)
        // Return false so that we don't consume the event and the default behavior still occurs
        // (the camera animates to the user's current position).
        false
    }

    /**
     * Called by AvailableFragment with the picked slot. Both the remembered and the active slot
     * take the new values, then the row text is rebuilt and the list is reloaded with the new date
     * and hour.
     */
    override fun onDateSelected(selectedDate: Date?, selectedHour: Date?, selectedIndex: Int?) {
        date = selectedDate
        hour = selectedHour
        hourIndex = selectedIndex
        this.selectedDate = selectedDate
        this.selectedHour = selectedHour
        this.selectedHourIndex = selectedIndex
        availableLinearLayout.removeAllViews()
        loadAvailable()
        load()
    }

    /**
     * Builds the single tappable row that shows the active day, plus the time window on types 7
     * and 16, and opens AvailableFragment when tapped. Callers must empty availableLinearLayout
     * first, because this method only adds.
     */
    private fun loadAvailable() {
        val openAvailableFragmentLinearLayout = LinearLayout(context)
        val openAvailableFragmentLinearLayoutLayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        openAvailableFragmentLinearLayout.layoutParams =
            openAvailableFragmentLinearLayoutLayoutParams
        openAvailableFragmentLinearLayout.orientation =
            LinearLayout.VERTICAL
        openAvailableFragmentLinearLayout.clipToOutline = true
        val rowRelativeLayout = LinearLayout(context)
        val rowRelativeLayoutLayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        rowRelativeLayoutLayoutParams.setMargins(
            Utils.dpToPx(16),
            0,
            Utils.dpToPx(16),
            0
        )
        rowRelativeLayout.layoutParams =
            rowRelativeLayoutLayoutParams
        rowRelativeLayout.clipToOutline = true
        // CREACIÓN DEL TEXTVIEW PARA LA CELDA DE ACTIVIDADES
        val activityNameTextView = TextView(context)
        val activityNameTextViewLayoutParams =
            ConstraintLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        activityNameTextViewLayoutParams.setMargins(
            Utils.dpToPx(16),
            Utils.dpToPx(16),
            Utils.dpToPx(16),
            Utils.dpToPx(16)
        )
        activityNameTextView.layoutParams =
            activityNameTextViewLayoutParams
        activityNameTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
        activityNameTextView.setTextColor(Color.parseColor("#555555"))
        rowRelativeLayout.background =
            resources.getDrawable(R.drawable.gray_button)
        activityNameTextView.textSize = 14f
        // On types 7 and 16, the window runs from hour for the menu's amount of hours. Menu types
        // other than these and 9 leave the text empty.
        if (widgetMenu!!.menu_type == 7.toByte() || widgetMenu!!.menu_type == 16.toByte()) {

            val startingDate: Date = if (hour != null) hour!! else Date()
            // Both filtered_by_availability_hours_amount_per_hours_interval and the Utils result
            // are dereferenced with !!, so both must be non-null.
            var timeoutDate: Date =
                Utils.getEndingDateByAddingHours(startingDate, widgetMenu!!.filtered_by_availability_hours_amount_per_hours_interval!!)!!
            // If the end falls on a different day than date, getZeroTimeDate cuts it back. For
            // example, hour 22:00 with an amount of 3 ends at 01:00 the next day; if
            // getZeroTimeDate clears the time, the row reads 22:00 - 00:00.
            timeoutDate =
                if (!Utils.dateEqual(
                        timeoutDate,
                        if (date != null) date!! else Date()
                    )
                ) Utils.getZeroTimeDate(timeoutDate) else timeoutDate
            // The text reads day | start - end, with each part formatted by Utils.
            activityNameTextView.text = String.format(
                "%1\$s | %2\$s - %3\$s", Utils.getFullDate(
                    requireContext(),
                    if (this.date != null) this.date!! else Date()
                ), Utils.getTimeStringFromDate(if (this.hour != null) this.hour!! else Date()), Utils.getTimeStringFromDate(
                    timeoutDate
                )
            )
        }
        else if (widgetMenu!!.menu_type == 9.toByte()) activityNameTextView.text = Utils.getFullDate(
            requireContext(),
            if (date != null) date!! else Date()
        )
        // AvailableFragment receives the menu, the active date and index, and this fragment as its
        // listener. It is added on top and put on the back stack.
        openAvailableFragmentLinearLayout.setOnClickListener {
            val arguments = Bundle()
            arguments.putParcelable(
                "widgetMenu",
                widgetMenu
            )
            arguments.putString(
                "selected_date",
                Utils.getStringFromDateTime(selectedDate)
            )
            arguments.putInt(
                "selected_hour_index",
                selectedHourIndex!!
            )
            val availableFragment = AvailableFragment()
            availableFragment.setAvailableDateSelectedListener(this)
            availableFragment.arguments = arguments
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(
                    R.id.cronos__content_frame_layout,
                    availableFragment,
                    "AvailableFragment"
                )
                .addToBackStack(null)
                .commit()
        }
        rowRelativeLayout.addView(activityNameTextView)
        openAvailableFragmentLinearLayout.addView(rowRelativeLayout)
        availableLinearLayout.addView(openAvailableFragmentLinearLayout)
    }

    /**
     * Requests the facility list with every active filter: menu code, favorites only, activity
     * code and, while the switch is on, the date and hour. The result arrives through
     * getFacilitiesLiveData.
     */
    private fun load() {
        val accountPreferences = AccountPreferences(requireActivity())
        val account = accountPreferences.account
        var selectedDate: String? = null
        var selectedHour: String? = null
        if (availableSwitch.isChecked) {
            // While the switch is on, this.selectedDate must already be set by the switch listener
            // or by onDateSelected, or !! throws.
            selectedDate = Utils.getSerializedStringFromDate(this.selectedDate!!)
            selectedHour = if (this.selectedHour != null) {
                // The hour is sent without colons; if Utils formats it as "09:30", the request
                // gets "0930". A null hour, as on type 9, sends no hour at all.
                Utils.getTimeStringFromDate(this.selectedHour!!).replace(":", "")
            } else null
        }
        facilitiesViewModel.getFacilities(menu_code ?: "", onlyFavorites, selectedActivity?.activity_code, selectedDate, selectedHour, account?.profile?.session_token)
    }

    companion object {

        /**
         * Request code for location permission request.
         *
         * @see .onRequestPermissionsResult
         */
        private const val REQUEST_CODE_LOCATION_PERMISSION = 1
        private const val REQUEST_CODE_ACTIVITY = 2
    }

    /**
     * Redraws the list from scratch. A null or empty list shows the empty panel; otherwise one
     * inflated row per facility is added in list order and the scroll view is shown. Each row
     * computes its own distance line and wires its heart and its tap.
     */
    internal fun loadFacilities(arrayFacilities: java.util.ArrayList<Facility>?) {
        facilitiesLinearLayout.removeAllViews()
        if ((arrayFacilities == null) || (arrayFacilities.size == 0)) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            facilitiesScrollView.visibility = View.GONE
        } else {
            for (position in arrayFacilities.indices) {
                // Rows are inflated without a parent and attached by addView at the end of the
                // loop.
                val view = requireActivity().layoutInflater.inflate(R.layout.cronos__facility, null)
                val imageView = view.findViewById<ImageView>(R.id.cronos__facility_image_view)
                val nameTextView = view.findViewById<TextView>(R.id.cronos__facility_name_text_view)
                val addressTextView = view.findViewById<TextView>(R.id.cronos__facility_distance_address_text_view)
                val availabilityTextView = view.findViewById<TextView>(R.id.cronos__facility_availability_text_view)
                val favoritesButton = view.findViewById<ImageButton>(R.id.cronos__favorite_image_button)
                try {
                    val options : DisplayImageOptions = DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .build()
                    // The logo loads through ImageLoader, and failures are swallowed so a bad logo
                    // does not stop the row from being built.
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + arrayFacilities[position].logo,
                        imageView,
                        options
                    )
                } catch (ignore: java.lang.Exception) {
                }
                val accountPreferences = AccountPreferences(requireContext())
                val account = accountPreferences.account
                if (account != null) favoritesButton.visibility =
                    View.VISIBLE else favoritesButton.visibility =
                    View.GONE
                // The heart is filled only when favorite is true; null counts as not favorite.
                if (arrayFacilities[position].favorite == true) favoritesButton.setImageResource(
                    R.drawable.outline_favorite_black_24
                ) else favoritesButton.setImageResource(
                    R.drawable.outline_favorite_border_black_24
                )
                if (favoritesButton.hasOnClickListeners()) {
                    favoritesButton.setOnClickListener(null)
                }
                // The tag holds the row's index, which the favorite observers use to find the row
                // again.
                favoritesButton.tag = position
                favoritesButton.setOnClickListener { v ->
                    selectedFacility = arrayFacilities[position]
                    selectedFacilityPosition = v.tag as Int
                    // The request depends on the flag as it is now: a favorite is unset, and
                    // anything else is set. The icon changes only when the observer receives
                    // SUCCESS.
                    if (arrayFacilities[position].favorite == true) facilitiesViewModel.postUnsetFavorite(arrayFacilities[position].code ?: "", account?.profile?.session_token)
                    else facilitiesViewModel.postSetFavorite(arrayFacilities[position].code ?: "", account?.profile?.session_token)
                }
                nameTextView.text = arrayFacilities[position].name
                addressTextView.text = arrayFacilities[position].address

                // Uses the same lowest-accuracy reading as updateList, looked up again for every
                // row.
                if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED) {
                    val locationServices = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
                    val criteriaLocation = Criteria()
                    val providers = locationServices.getProviders(true)
                    var bestLocation: Location? = null
                    for (provider in providers) {
                        val lastKnownLocation = locationServices.getLastKnownLocation(provider) ?: continue
                        if (bestLocation == null || lastKnownLocation.accuracy < bestLocation.accuracy) bestLocation = lastKnownLocation
                    }
                    if (bestLocation != null) {
                        val location = Location(bestLocation.provider).apply {
                            latitude = arrayFacilities[position].location?.lat ?: 0.0
                            longitude = arrayFacilities[position].location?.lng ?: 0.0
                        }
                        val distance = bestLocation.distanceTo(location)
                        // Uses the same meters-or-kilometers rule as the map window, but the
                        // distance comes first and a missing address becomes an empty string. For
                        // example, exactly 1000 m still shows in meters, and 1499 m is 1.499 km,
                        // which rounds to 1.
                        if (distance <= 1000f)
                        {
                            addressTextView.text = DecimalFormat("#").format(distance.roundToInt()) + resources.getString(R.string.cronos__map_distance_in_m) + " - " + (arrayFacilities[position].address ?: "")
                        }
                        else
                        {
                            addressTextView.text = DecimalFormat("#").format((distance / 1000).roundToInt()) + resources.getString(R.string.cronos__map_distance_in_km) + " - " + (arrayFacilities[position].address ?: "")
                        }
                    }
                }
                // Only available == true shows the row fully opaque. false or null dims it to half
                // and shows the availability text.
                if (arrayFacilities[position].available == true)
                {
                    availabilityTextView.visibility = View.GONE
                    view.alpha = 1F
                }
                else
                {
                    availabilityTextView.text = arrayFacilities[position].availability
                    availabilityTextView.visibility = View.VISIBLE
                    view.alpha = 0.5F
                }

                view.setOnClickListener(View.OnClickListener {
                    // Only false blocks the tap, so a row with a null flag is dimmed above but
                    // still opens.
                    if (arrayFacilities[position].available == false) return@OnClickListener
                    // While AppData.facility_code is set, only the facility with exactly that code
                    // may be opened. Any other facility shows the cronos__error_028 message and
                    // stops here.
                    if (!Utils.stringIsNullOrEmpty(AppData.facility_code))
                    {
                        if (!AppData.facility_code!!.equals(arrayFacilities[position].code, ignoreCase = false)) {
                            Utils.toast(requireContext(), getString(R.string.cronos__error_028), false) { _, _ -> }.show()
                            return@OnClickListener
                        }
                    }

                    val accountPreferences = AccountPreferences(requireContext())
                    val account = accountPreferences.account
                    facilitiesViewModel.getFacility(
                        null,
                        arrayFacilities[position].code ?: "",
                        menu_code ?: "",
                        account?.profile?.session_token
                    )
                })
                facilitiesLinearLayout.addView(view)
            }
            // The panels switch only after every row has been added.
            emptyElementRelativeLayout.visibility = View.GONE
            facilitiesScrollView.visibility = View.VISIBLE
        }
    }

    /**
     * Matches the search text against each facility's name and address, ignoring case in the
     * default locale, then draws the result. For example, "pool" matches a facility named "City
     * Pool" or one whose address contains "Poolside". Empty text draws the whole list.
     */
    internal fun filter() {
        val searchBarString = searchBarEditText.text.toString().lowercase(Locale.getDefault())
        filteredArrayFacilities = arrayListOf()
        if (!Utils.stringIsNullOrEmpty(searchBarString)) {
            isFilteredFacilities = true
            for (dataItem in facilities.orEmpty()) {
                // A facility with a null name throws here, while a null address simply does not
                // match.
                val nameMatches = dataItem.name!!.lowercase(Locale.getDefault()).contains(searchBarString)
                val addressMatches = dataItem.address?.lowercase(Locale.getDefault())?.contains(searchBarString) == true
                if (nameMatches || addressMatches)
                    filteredArrayFacilities!!.add(dataItem)
            }
        } else isFilteredFacilities = false
        // The matching list is drawn even when it is empty, which shows the empty panel.
        if (isFilteredFacilities == true) loadFacilities(filteredArrayFacilities)
        else loadFacilities(facilities)
    }


}
