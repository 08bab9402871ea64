/*
 * Shows a facility header, an optional signed-in profile and a grid of the zone's resource slots
 * loaded through EnclosuresViewModel, and lets the user place each cart item on one available
 * slot. onCreateView reads the arguments, builds cartItemsHashTable, registers both LiveData
 * observers in setupViewModel and only then calls getZone, so the zone result always finds an
 * empty selection table and its observers already in place. Tapping cells adds or removes entries
 * in cartItemsHashTable, and refreshResourcesQuantitySelected makes the continue button clickable
 * only when the selection count equals the cart's item count. Continue copies the chosen row and
 * column into the cart items and posts a lock through LockViewModel; a successful lock records the
 * cart and opens CartSummaryActivity.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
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
import es.i2a.cronos.model.ZONE_SLOT_SLOT_STATE_AVAILABLE
import es.i2a.cronos.model.Zone
import es.i2a.cronos.model.ZoneSlot
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EnclosuresViewModel
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.DateFormat
import java.text.ParseException
import java.util.Hashtable
import java.util.Locale

/**
 * Expects its arguments bundle to hold at least facility, cart (with a non-null items list) and
 * multiple_zones; onCreateView and the zone observer dereference these with !!, so a missing value
 * throws.
 */
class ReservationEventResourcesFragment : BaseFragment() {

    /**
     * Lazily created on first access, scoped to this fragment, so it survives view recreation
     * while the fragment instance lives; getZone and the zone observer share this instance.
     */
    private val enclosuresViewModel: EnclosuresViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(
            EnclosuresViewModel::class.java
        )
    }

    private lateinit var moreInformationImageButton : ImageButton
    private lateinit var seeLocationLinearLayout : LinearLayout
    private lateinit var eventLinearLayout : LinearLayout
    private lateinit var eventImageView : ImageView
    private lateinit var eventNameTextView : TextView
    private lateinit var eventDateTextView : TextView
    private lateinit var eventRoomTextView : TextView
    private lateinit var eventZoneRelativeLayout : RelativeLayout
    private lateinit var eventZoneBackgroundColorView : View
    private lateinit var eventZoneNameTextView : TextView
    private lateinit var availabilityTextView : TextView
    private lateinit var capacityTextView : TextView
    private lateinit var eventFromHourTextView : TextView
    private lateinit var eventToHourTextView : TextView
    private lateinit var resourcesQuantitySelectedTextView : TextView
    private lateinit var resourcesQuantityTextView : TextView
    private lateinit var gridRelativeLayout : RelativeLayout
    private lateinit var emptyElementRelativeLayout : RelativeLayout
    private lateinit var zoneColumnsHorizontalScrollView : HorizontalScrollView
    private lateinit var zoneColumnsGridLayout : GridLayout
    private lateinit var zoneRowsScrollView : ScrollView
    private lateinit var zoneRowsGridLayout : GridLayout
    private lateinit var zoneSlotsScrollView : ScrollView
    private lateinit var zoneSlotsHorizontalScrollView : HorizontalScrollView
    private lateinit var zoneSlotsGridLayout : GridLayout
    private lateinit var continueButton : Button

    /**
     * Created once per fragment instance in onCreateView and reused by both observers: shown on
     * LOADING, dismissed in their finally blocks.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Filled from the arguments bundle in onCreateView; menu_code and session_code are sent to
     * getZone, and menu_code is also sent to the lock request, with "" used when null.
     */
    private var menu_code: String? = null
    private var session_code: String? = null
    /**
     * Required by onCreateView and getZone, which use facility!!; supplies the header data, the
     * web link, the location and the code sent with both requests.
     */
    private var facility: Facility? = null
    private var profile: Profile? = null
    /**
     * Identifies which zone getZone asks for; "" is sent when it is absent.
     */
    private var zone_code: String? = null
    /**
     * Read with getBoolean, which yields false when the key is missing; when false, the zone
     * observer hides the zone name badge.
     */
    private var multiple_zones: Boolean? = null
    /**
     * The cart whose items must each be placed on a slot; its items size is the selection limit,
     * and the same object is mutated and sent when locking.
     */
    private var cart: Cart? = null

    /**
     * Set from the zone response on SUCCESS; the grid, event header and availability counters are
     * all read from it.
     */
    private var zone: Zone? = null

    /**
     * Current selection, keyed "column_row" with the slot's own one-based values (row 3, column 5
     * gives "5_3"); each value is a CartItem holding only that row and column. Replaced, not
     * cleared, when the selection is reset.
     */
    var cartItemsHashTable: Hashtable<String, CartItem>? = null
    /**
     * Slots of the loaded zone keyed "row_column" with zero-based values, the opposite order from
     * cartItemsHashTable; rebuilt on each successful zone response.
     */
    var zoneSlotsHashTable: Hashtable<String, ZoneSlot>? = null

    /**
     * Margins in dp passed through Utils.dpToPx for every header and slot cell; at 0 the cells
     * touch each other.
     */
    val RIGHT_MARGIN: Int = 0
    val TOP_MARGIN: Int = 0

    /**
     * Scoped to this fragment like enclosuresViewModel; its postCartLockEventLiveData is observed
     * in setupViewModel and its request is fired from the continue button.
     */
    private val lockViewModel : LockViewModel by lazy {
        ViewModelProvider(this@ReservationEventResourcesFragment,
            ViewModelFactory(requireActivity().application)
        ).get(
            LockViewModel::class.java
        )
    }

    /**
     * Binds the views, reads the arguments, wires listeners and fills the facility and profile
     * header, then starts the zone load; the header views kept as locals are not touched again
     * after this method.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_reservation_event_resources, container, false) as ViewGroup

        val facilityImageView = view.findViewById<ImageView>(R.id.cronos__facility_image_view)

        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = view.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView = view.findViewById<TextView>(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView = view.findViewById<TextView>(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = view.findViewById(R.id.cronos__see_location_linear_layout)
        val profileLinearLayout = view.findViewById<LinearLayout>(R.id.cronos__profile_linear_layout)
        val avatarShapeableImageView = view.findViewById<ShapeableImageView>(R.id.cronos__avatar_shapeable_image_view)
        val initialsTextView = view.findViewById<TextView>(R.id.cronos__initials_text_view)
        val fullNameTextView = view.findViewById<TextView>(R.id.cronos__full_name_text_view)
        eventLinearLayout = view.findViewById(R.id.cronos__event_linear_layout)
        eventImageView = view.findViewById(R.id.cronos__event_image_view)
        eventNameTextView = view.findViewById(R.id.cronos__event_name_text_view)
        eventDateTextView = view.findViewById(R.id.cronos__event_date_text_view)
        eventRoomTextView = view.findViewById(R.id.cronos__event_room_text_view)
        eventZoneRelativeLayout = view.findViewById(R.id.cronos__event_zone_relative_layout)
        eventZoneBackgroundColorView = view.findViewById(R.id.cronos__event_zone_background_color_view)
        eventZoneNameTextView = view.findViewById(R.id.cronos__event_zone_name_text_view)
        availabilityTextView = view.findViewById(R.id.cronos__availability_text_view)
        capacityTextView = view.findViewById(R.id.cronos__capacity_text_view)
        eventFromHourTextView = view.findViewById(R.id.cronos__event_from_hour_text_view)
        eventToHourTextView = view.findViewById(R.id.cronos__event_to_hour_text_view)
        resourcesQuantitySelectedTextView = view.findViewById(R.id.cronos__resources_quantity_selected_text_view)
        resourcesQuantityTextView = view.findViewById(R.id.cronos__resources_quantity_text_view)
        gridRelativeLayout = view.findViewById(R.id.cronos__grid_relative_layout)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        zoneColumnsHorizontalScrollView = view.findViewById(R.id.cronos__zone_columns_horizontal_scroll_view)
        zoneColumnsGridLayout = view.findViewById(R.id.cronos__zone_columns_grid_layout)
        zoneRowsScrollView = view.findViewById(R.id.cronos__zone_rows_scroll_view)
        zoneRowsGridLayout = view.findViewById(R.id.cronos__zone_rows_grid_layout)
        zoneSlotsScrollView = view.findViewById(R.id.cronos__zone_slots_scroll_view)
        zoneSlotsHorizontalScrollView = view.findViewById(R.id.cronos__zone_slots_horizontal_scroll_view)
        zoneSlotsGridLayout = view.findViewById(R.id.cronos__zone_slots_grid_layout)
        continueButton = view.findViewById(R.id.cronos__continue_button)

        // When arguments is null every field stays null, and the later !! uses of facility and
        // cart fail.
        arguments?.let {
            menu_code = it.getString("menu_code")
            facility = it.getParcelable("facility")
            profile = it.getParcelable("profile")
            session_code = it.getString("session_code")
            zone_code = it.getString("zone_code")
            // getBoolean returns false for a missing key, so a caller that omits multiple_zones
            // gets the single-zone layout.
            multiple_zones = it.getBoolean("multiple_zones")
            cart = it.getParcelable("cart")
        }

        // The null check keeps one dialog per fragment instance even when onCreateView runs again
        // for a new view.
        if (progressDialog == null)
        {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Delegates to the hosting BaseActivity's back(); if the context is not a BaseActivity the
        // cast throws, and if it is null nothing happens.
        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }

        // Hidden by default and revealed later only when facility.web is non-empty, so the
        // listener below never runs with an empty link.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners())
        {
            moreInformationImageButton.setOnClickListener(null)
        }
        // Opens facility.web with ACTION_VIEW, letting the system choose the app that handles the
        // URI.
        moreInformationImageButton.setOnClickListener {
            val uri = Uri.parse(facility!!.web)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        }

        // Hidden until onCreateView finds a non-null facility.location; any old listener is
        // removed and a fresh one set each time the view is built.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners())
        {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        // Passes name, address and location to LocationFragment under the keys "name", "address"
        // and "location".
        seeLocationLinearLayout.setOnClickListener {
            val args = Bundle()
            args.putString("name", facility!!.name)
            args.putString("address", facility!!.address)
            args.putParcelable("location", facility!!.location)
            val locationFragment = LocationFragment()
            locationFragment.arguments = args
            // add rather than replace keeps this fragment under the location screen, and
            // addToBackStack lets back return to the grid with its selection intact.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null)
                .commit()
        }

        // Only clickable once refreshResourcesQuantitySelected has seen a full selection, so
        // cartItemsHashTable normally has exactly one entry per cart item here.
        continueButton.setOnClickListener {
            // Pairs the n-th key from Hashtable iteration with cart.items[n]; Hashtable iteration
            // follows its hash order, not the order of taps, so which chosen slot goes to which
            // cart item is decided by that order.
            for ((count, key) in cartItemsHashTable!!.keys.withIndex())
            {
                val cartItem = cartItemsHashTable!![key]
                // Only row and column are copied onto the existing cart items; their other fields
                // stay as they came in the arguments.
                cart!!.items!![count].event_zone_row = cartItem!!.event_zone_row
                cart!!.items!![count].event_zone_column = cartItem.event_zone_column
            }

            // Dimmed and disabled so a second tap cannot post another lock; the lock observer
            // turns it back on at its next emission.
            continueButton.alpha = 0.5f
            continueButton.isEnabled = false
            // The mutated cart is sent with the facility and menu codes, "" being used for either
            // when null; the result arrives through postCartLockEventLiveData.
            lockViewModel.postCartLockEvent(
                AppData.requestServer,
                facility?.code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext()),
                cart!!
            )
        }

        // Shared options for the facility logo: memory and disk caching, RGB_565 bitmaps and
        // in-sample downscaling to keep decoded images small.
        val options = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
            .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()

        try
        {
            // The logo is passed as a base64 JPEG data URI; a null logo is interpolated as the
            // text "null", and any exception from the loader is swallowed, leaving the image view
            // blank.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${facility?.logo}", facilityImageView, options)
        }
        catch (ex : Exception)
        {
        }

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // facility!! makes a missing facility throw here, before the view is returned.
        if (facility!!.location != null)
        {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        // The more-information button appears only when facility.web has content, keeping the
        // Uri.parse handler away from empty values.
        if (!Utils.stringIsNullOrEmpty(facility!!.web))
        {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // The profile block is filled only when an account is stored and a profile was passed;
        // otherwise profileLinearLayout keeps whatever visibility the layout gives it.
        if (AppData.getAccount(requireActivity().applicationContext) != null)
        {
            if (profile != null)
            {
                // With an avatar the image is shown and the initials hidden; without one the
                // initials badge is shown instead, so exactly one of the two is visible.
                if (profile!!.avatar != null)
                {
                    try
                    {
                        ImageLoader.getInstance().displayImage(
                            "base64://data:image/jpeg;base64,${profile!!.avatar}",
                            avatarShapeableImageView,
                            DisplayImageOptions.Builder().cacheInMemory(true)
                                .resetViewBeforeLoading(true)
                                .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                .bitmapConfig(
                                    Bitmap.Config.RGB_565
                                ).considerExifParams(true).build()
                        )
                    }
                    catch (ex : Exception)
                    {
                    }

                    avatarShapeableImageView.visibility = View.VISIBLE
                    initialsTextView.visibility = View.GONE
                }
                else
                {
                    // Builds the initials from the first letter of each name, uppercased with the
                    // root locale, e.g. "ana" and "lopez" give "AL"; a null name part is
                    // interpolated as the text "null".
                    initialsTextView.text = "${profile!!.person_firstname?.substring(0, 1)?.uppercase(Locale.ROOT)}${profile!!.person_lastname?.substring(0, 1)?.uppercase(Locale.ROOT)}"
                    val initialsDrawable = initialsTextView.background as GradientDrawable
                    // Recolours the badge's GradientDrawable background with avatar_color;
                    // parseColor throws IllegalArgumentException for text it cannot read.
                    initialsDrawable.setColor(Color.parseColor(profile!!.avatar_color))

                    avatarShapeableImageView.visibility = View.GONE
                    initialsTextView.visibility = View.VISIBLE
                }

                // Shows first and last name separated by one space.
                fullNameTextView.text = String.format("%1\$s %2\$s", profile!!.person_firstname, profile!!.person_lastname)

                profileLinearLayout.visibility = View.VISIBLE
            }
        }

        // Returning true consumes every touch, so the user cannot scroll the header strips
        // directly; they move only through the scrollTo calls below.
        zoneColumnsHorizontalScrollView.setOnTouchListener { _, _ -> true }
        zoneRowsScrollView.setOnTouchListener{ _, _ -> true }

        // Scroll bars are hidden on the header strips since only the slot grid is scrolled by the
        // user.
        zoneColumnsHorizontalScrollView.isHorizontalScrollBarEnabled = false
        zoneRowsScrollView.isVerticalScrollBarEnabled = false

        // The column and row headers follow the scroll position of the slots grid
        zoneSlotsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // ViewTreeObserver scroll callbacks fire for scrolls anywhere in the view tree, so the
            // horizontal slot scroller also triggers this; columns copy its scrollX and rows copy
            // the vertical scroller's scrollY.
            zoneColumnsHorizontalScrollView.scrollTo(zoneSlotsHorizontalScrollView.scrollX, zoneSlotsHorizontalScrollView.scrollY)
            zoneRowsScrollView.scrollTo(zoneSlotsScrollView.scrollX, zoneSlotsScrollView.scrollY)
        }

        // Must exist before refreshResourcesQuantitySelected and the zone observer, which both
        // dereference it with !!.
        cartItemsHashTable = Hashtable()

        // Total number of resources to place, i.e. the number of cart items, which is also the
        // selection limit.
        resourcesQuantityTextView.text = cart!!.items!!.size.toString()

        // Shows 0 selected and leaves the continue button dimmed until the selection is complete.
        refreshResourcesQuantitySelected()

        // Observers are registered before getZone fires its request, so every status of that
        // request reaches them.
        setupViewModel()

        // Starts the zone request; the grid is built later, when the observer receives SUCCESS.
        getZone()

        return view
    }

    /**
     * Registers both observers tied to viewLifecycleOwner, so they stop when the view is destroyed
     * and a new view registers fresh ones.
     */
    private fun setupViewModel()
    {
        // Handles the zone request: LOADING shows the dialog, SUCCESS fills the event header and
        // builds the three grids, and each error status shows a toast; any exception escaping the
        // inner block ends in a generic error toast.
        enclosuresViewModel.getZoneLiveData.observe(viewLifecycleOwner, Observer {
            try
            {
                when (it.status)
                {
                    // LOADING returns before the inner try, so its finally does not dismiss the
                    // dialog just shown; a later status dismisses it.
                    Status.LOADING ->
                    {
                        if (progressDialog != null)
                        {
                            progressDialog!!.show()
                        }

                        return@Observer
                    }
                    else -> {}
                }

                // The finally below dismisses the dialog after every non-LOADING status, including
                // after the early return once the grid is built.
                try
                {
                    when (it.status)
                    {
                        Status.SUCCESS -> {
                            // Stored first because every step below reads the event, room, session
                            // and resources through this field.
                            zone = it.data

                            try
                            {
                                // The event image comes from the response as base64 and is shown
                                // as a data URI; loader failures are swallowed.
                                ImageLoader.getInstance().displayImage(
                                    "base64://data:image/jpeg;base64,${zone?.room?.session?.event?.image}",
                                    eventImageView,
                                    DisplayImageOptions.Builder().cacheInMemory(true)
                                        .resetViewBeforeLoading(true)
                                        .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                        .bitmapConfig(
                                            Bitmap.Config.RGB_565
                                        ).considerExifParams(true).build()
                                )
                            }
                            catch (ex : Exception)
                            {
                            }

                            eventNameTextView.text = zone?.room?.session?.event?.event_name

                            try {
                                // A null session date is passed as "", and only ParseException is
                                // caught here; any other exception from parsing reaches the outer
                                // catch.
                                val date = Utils.getDateFromSerializedString(zone?.room?.session?.date ?: "")

                                eventDateTextView.text = Utils.getFullStringFromDate(date)

                                val sdf = DateFormat.getDateInstance(DateFormat.SHORT)
                                val currentDate = sdf.format(date)
                                // The short-format date is only printed to standard output;
                                // nothing on screen uses it.
                                println(currentDate)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                            }

                            eventRoomTextView.text = zone?.room?.room_name

                            val backgroundColorDrawable = eventZoneBackgroundColorView.background as GradientDrawable
                            // The zone colour tints the badge background; a null or unreadable
                            // colour makes parseColor throw, which the outer catch turns into the
                            // generic error toast.
                            backgroundColorDrawable.setColor(Color.parseColor(zone?.color))
                            eventZoneNameTextView.text = zone?.zone_name
                            // multiple_zones!! throws when arguments were absent and the field
                            // stayed null.
                            if (!multiple_zones!!)
                            {
                                eventZoneRelativeLayout.visibility = View.GONE
                            }

                            availabilityTextView.text = zone?.availability.toString()
                            capacityTextView.text = zone?.capacity.toString()

                            // Availability at or below zero is drawn in the danger colour; the
                            // colour is never reset, which only matters if this view receives
                            // another result.
                            if (zone?.availability!! <= 0)
                            {
                                availabilityTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__danger))
                            }

                            eventFromHourTextView.text = zone?.room?.session?.from_hour
                            eventToHourTextView.text = zone?.room?.session?.to_hour

                            eventLinearLayout.visibility = View.VISIBLE

                            // Maps image_code to base64 image data so slots, which carry only
                            // codes, can find their normal and selected pictures.
                            val imagesHashTable = Hashtable<String, String>()

                            val images = zone?.resources?.images ?: listOf()

                            for (image in images)
                            {
                                imagesHashTable[image.image_code] = image.image
                            }

                            // Rebuilt on every successful response so stale slots from an earlier
                            // zone cannot be looked up.
                            zoneSlotsHashTable = Hashtable()

                            val slots = zone?.resources?.slots ?: listOf()

                            // Slots are keyed by zero-based "row_column"
                            for (slot in slots)
                            {
                                // A slot at row 3, column 5 is stored under "2_4"; two slots with
                                // the same row and column would keep only the last one.
                                zoneSlotsHashTable?.put(java.lang.String.format("%1\$d_%2\$d", slot.row - 1, slot.column - 1), slot)
                            }

                            // The grid is drawn only when rows, columns and slots are all
                            // non-empty; otherwise execution falls through to the empty state
                            // after these blocks.
                            if (zone?.resources?.rows != null && zone?.resources?.rows!!.isNotEmpty())
                            {
                                if (zone?.resources?.columns != null && zone?.resources?.columns!!.isNotEmpty())
                                {
                                    if (zone?.resources?.slots != null && zone?.resources?.slots!!.isNotEmpty())
                                    {
                                        // Collects selected entries whose slot is no longer
                                        // available, to report them to the user after the grid is
                                        // built.
                                        val unavailableCartItemsHashTable = Hashtable<String, CartItem>()

                                        // Every header and slot cell is a fixed 24 dp square,
                                        // which keeps the headers aligned with the slot grid.
                                        val widthSize = Utils.dpToPx(24)
                                        val heightSize = Utils.dpToPx(24)

                                        zoneColumnsGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        // The column header is a single row with one cell per
                                        // column, placed at column x, row 0.
                                        zoneColumnsGridLayout.columnCount = zone!!.resources!!.columns.size
                                        zoneColumnsGridLayout.rowCount = 1

                                        for (x in 0 until zone!!.resources!!.columns.size)
                                        {
                                            val linearLayout = LinearLayout(context)

                                            linearLayout.setPadding(0, 0, 0, 0)

                                            val textView = TextView(context)

                                            textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                                            textView.text = zone!!.resources!!.columns[x].column_name
                                            textView.textSize = 10.0f
                                            textView.setTextColor(resources.getColor(R.color.cronos__black))
                                            textView.gravity = Gravity.CENTER

                                            linearLayout.addView(textView)

                                            // The index passed to addView only sets child order;
                                            // the row and column specs set below decide where the
                                            // cell is drawn.
                                            zoneColumnsGridLayout.addView(linearLayout, x)

                                            // Setting layoutParams after addView replaces the
                                            // default ones the grid assigned when the child was
                                            // added.
                                            val rowColumnLayoutParams = GridLayout.LayoutParams()

                                            rowColumnLayoutParams.height = heightSize
                                            rowColumnLayoutParams.width = widthSize
                                            rowColumnLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                            rowColumnLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)

                                            rowColumnLayoutParams.columnSpec = GridLayout.spec(x)
                                            rowColumnLayoutParams.rowSpec = GridLayout.spec(0)

                                            linearLayout.layoutParams = rowColumnLayoutParams
                                        }

                                        zoneRowsGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        zoneRowsGridLayout.columnCount = 1
                                        // One extra row is declared because the row labels start
                                        // at row index 1 below, leaving the first row of this
                                        // header empty.
                                        zoneRowsGridLayout.rowCount = zone!!.resources!!.rows.size + 1

                                        for (y in 0 until zone!!.resources!!.rows.size)
                                        {
                                            val linearLayout = LinearLayout(context)

                                            linearLayout.setPadding(0, 0, 0, 0)

                                            val textView = TextView(context)

                                            textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                                            textView.text = zone!!.resources!!.rows[y].row_name
                                            textView.textSize = 9.0f
                                            textView.setTextColor(resources.getColor(R.color.cronos__black))
                                            textView.gravity = Gravity.CENTER

                                            linearLayout.addView(textView)

                                            zoneRowsGridLayout.addView(linearLayout, y)

                                            val rowColumnLayoutParams = GridLayout.LayoutParams()

                                            rowColumnLayoutParams.height = heightSize
                                            rowColumnLayoutParams.width = widthSize
                                            rowColumnLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                            rowColumnLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)

                                            rowColumnLayoutParams.columnSpec = GridLayout.spec(0)
                                            // Offsets each label by one, so row y of the zone is
                                            // drawn in header row y + 1.
                                            rowColumnLayoutParams.rowSpec = GridLayout.spec(y + 1)

                                            linearLayout.layoutParams = rowColumnLayoutParams
                                        }

                                        zoneSlotsGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        // The slot grid has exactly one cell per column and row,
                                        // matching the two header strips.
                                        zoneSlotsGridLayout.columnCount = zone!!.resources!!.columns.size
                                        zoneSlotsGridLayout.rowCount = zone!!.resources!!.rows.size

                                        // Columns are the outer loop and rows the inner one;
                                        // lookups use "y_x", the zero-based "row_column" form that
                                        // zoneSlotsHashTable uses.
                                        for (x in 0 until zone!!.resources!!.columns.size)
                                        {
                                            for (y in 0 until zone!!.resources!!.rows.size)
                                            {
                                                // Every column and row pair is expected to have a
                                                // slot; a missing one makes zoneSlot!! below throw,
                                                // and the outer catch turns that into the generic
                                                // error toast.
                                                val zoneSlot = zoneSlotsHashTable!![java.lang.String.format("%1\$d_%2\$d", y, x)]

                                                val linearLayout = LinearLayout(context)

                                                linearLayout.setPadding(0, 0, 0, 0)
                                                // The cell content is centred, and the image below
                                                // fills the whole cell.
                                                linearLayout.gravity = Gravity.CENTER
                                                // Cell position as "column;row"
                                                linearLayout.tag = "$x;$y"

                                                val imageView = ImageView(context)

                                                imageView.setImageDrawable(null)
                                                imageView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
                                                imageView.scaleType = ImageView.ScaleType.CENTER_CROP

                                                // A slot without image_code gets no picture and the
                                                // cell stays empty.
                                                if (zoneSlot!!.image_code != null)
                                                {
                                                    try
                                                    {
                                                        ImageLoader.getInstance().displayImage(
                                                            "base64://data:image/jpeg;base64,${imagesHashTable[zoneSlot.image_code]}",
                                                            imageView,
                                                            DisplayImageOptions.Builder().cacheInMemory(true)
                                                                .resetViewBeforeLoading(true)
                                                                .cacheOnDisk(true)
                                                                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                                .bitmapConfig(
                                                                    Bitmap.Config.RGB_565
                                                                ).considerExifParams(true).build()
                                                        )
                                                    }
                                                    catch (ex: Exception)
                                                    {
                                                    }
                                                }

                                                // Only available slots get a click listener; other
                                                // cells cannot be selected.
                                                if (zoneSlot.state == ZONE_SLOT_SLOT_STATE_AVAILABLE)
                                                {
                                                    linearLayout.setOnClickListener {
                                                        // The tag is "column;row" zero-based, so part 0 is
                                                        // the column and part 1 the row.
                                                        val position = it.tag.toString().split(";")

                                                        // Rebuilds the zero-based "row_column" key from the
                                                        // tag, e.g. tag "4;2" looks up "2_4".
                                                        val zoneSlotInside = zoneSlotsHashTable!![java.lang.String.format("%1\$d_%2\$d", position[1].toInt(), position[0].toInt())]

                                                        // Each cell holds exactly one child, the ImageView
                                                        // added during the grid build, so child 0 is that
                                                        // image.
                                                        val slotChildView = (it as LinearLayout).getChildAt(0)

                                                        val slotImageView = (slotChildView as ImageView)

                                                        // Clearing first means a slot without the relevant
                                                        // image code shows an empty cell after the toggle.
                                                        slotImageView.setImageDrawable(null)

                                                        // Uses the slot's own one-based column and row in
                                                        // "column_row" form, matching the keys kept in
                                                        // cartItemsHashTable.
                                                        val selectionKey = java.lang.String.format("%1\$d_%2\$d", zoneSlotInside!!.column, zoneSlotInside.row)

                                                        // A slot not yet selected is added, and a selected
                                                        // one is removed in the else branch, so each tap
                                                        // toggles one slot.
                                                        if (!cartItemsHashTable!!.containsKey(selectionKey))
                                                        {
                                                            // All resources already placed: clear the selection and start over
                                                            if (cartItemsHashTable!!.size >= cart!!.items!!.size)
                                                            {
                                                                // With a full selection, every cell is returned to
                                                                // its normal image before the new slot is taken,
                                                                // e.g. with 2 cart items and 2 slots chosen, a third
                                                                // tap leaves only that third slot selected.
                                                                for (i in 0 until zoneSlotsGridLayout.childCount)
                                                                {
                                                                    val replaceLinearLayout = zoneSlotsGridLayout.getChildAt(i)

                                                                    val replacePosition = replaceLinearLayout.tag.toString().split(";")

                                                                    // Reads each child's tag rather than its index,
                                                                    // since child order in the grid does not follow row
                                                                    // and column order.
                                                                    val zoneSlotForReplace = zoneSlotsHashTable!![java.lang.String.format("%1\$d_%2\$d", replacePosition[1].toInt(), replacePosition[0].toInt())]

                                                                    val replaceSlotChildView = (replaceLinearLayout as LinearLayout).getChildAt(0)

                                                                    val replaceSlotImageView = (replaceSlotChildView as ImageView)
                                                                    replaceSlotImageView.setImageDrawable(null)

                                                                    if (zoneSlotForReplace!!.image_code != null)
                                                                    {
                                                                        try
                                                                        {
                                                                            ImageLoader.getInstance().displayImage(
                                                                                "base64://data:image/jpeg;base64,${imagesHashTable[zoneSlotForReplace.image_code]}",
                                                                                replaceSlotImageView,
                                                                                DisplayImageOptions.Builder().cacheInMemory(true)
                                                                                    .resetViewBeforeLoading(true)
                                                                                    .cacheOnDisk(true)
                                                                                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                                                    .bitmapConfig(
                                                                                        Bitmap.Config.RGB_565)
                                                                                    .considerExifParams(true).build())
                                                                        }
                                                                        catch (ex: Exception)
                                                                        {
                                                                        }
                                                                    }
                                                                }

                                                                // A new table replaces the old one; the continue
                                                                // button and refreshResourcesQuantitySelected read
                                                                // the field each time, so they see the fresh table.
                                                                cartItemsHashTable = Hashtable()
                                                            }

                                                            // The selected picture is drawn only when the slot
                                                            // defines selected_image_code.
                                                            if (zoneSlotInside.selected_image_code != null)
                                                            {
                                                                try
                                                                {
                                                                    ImageLoader.getInstance().displayImage(
                                                                        "base64://data:image/jpeg;base64,${imagesHashTable[zoneSlotInside.selected_image_code]}",
                                                                        slotImageView,
                                                                        DisplayImageOptions.Builder().cacheInMemory(true)
                                                                            .resetViewBeforeLoading(true)
                                                                            .cacheOnDisk(true)
                                                                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                                                            .considerExifParams(true).build())
                                                                }
                                                                catch (ex: Exception)
                                                                {
                                                                }
                                                            }

                                                            // The new CartItem carries only the slot's row and
                                                            // column; the continue button later copies these
                                                            // onto a cart item.
                                                            val cartItem = CartItem()
                                                            cartItem.event_zone_row = zoneSlotInside.row
                                                            cartItem.event_zone_column = zoneSlotInside.column

                                                            // Stored under the one-based "column_row" key so the
                                                            // same slot can be found again on the next tap.
                                                            cartItemsHashTable!![selectionKey] = cartItem
                                                        }
                                                        else
                                                        {
                                                            // Deselecting restores the slot's normal image, if
                                                            // it has one.
                                                            if (zoneSlotInside.image_code != null)
                                                            {
                                                                try
                                                                {
                                                                    ImageLoader.getInstance().displayImage(
                                                                        "base64://data:image/jpeg;base64,${imagesHashTable[zoneSlotInside.image_code]}",
                                                                        slotImageView,
                                                                        DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
                                                                            .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                                            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build())
                                                                }
                                                                catch (ex: Exception)
                                                                {
                                                                }
                                                            }

                                                            // Removing the key makes the count drop by one when
                                                            // refreshResourcesQuantitySelected runs next.
                                                            cartItemsHashTable!!.remove(selectionKey)
                                                        }

                                                        // Updates the selected count and switches the
                                                        // continue button between dimmed and clickable after
                                                        // every tap.
                                                        refreshResourcesQuantitySelected()
                                                    }
                                                }

                                                // Checks whether the current selection already holds
                                                // this slot, using the same one-based "column_row"
                                                // key the click listener uses.
                                                val selectionKey = java.lang.String.format("%1\$d_%2\$d", zoneSlot.column, zoneSlot.row)

                                                // A slot that is already selected keeps its selected
                                                // image while it is still available; if it no longer
                                                // is, it leaves the selection and is reported.
                                                if (cartItemsHashTable!!.containsKey(selectionKey))
                                                {
                                                    if (zoneSlot.state == ZONE_SLOT_SLOT_STATE_AVAILABLE)
                                                    {
                                                        if (zoneSlot.selected_image_code != null)
                                                        {
                                                            try {
                                                                ImageLoader.getInstance().displayImage(
                                                                    "base64://data:image/jpeg;base64,${imagesHashTable[zoneSlot.selected_image_code]}",
                                                                    imageView,
                                                                    DisplayImageOptions.Builder().cacheInMemory(true)
                                                                        .resetViewBeforeLoading(true)
                                                                        .cacheOnDisk(true)
                                                                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                                                        .considerExifParams(true).build()
                                                                )
                                                            }
                                                            catch (ex : Exception)
                                                            {
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        // Moves the entry into the unavailable table before
                                                        // it is removed from the selection, so the toast
                                                        // below can still describe it.
                                                        unavailableCartItemsHashTable[selectionKey] = cartItemsHashTable!![selectionKey]!!

                                                        cartItemsHashTable!!.remove(selectionKey)
                                                    }
                                                }

                                                // The image must be the first child, because click
                                                // handling reads child 0 as the slot image.
                                                linearLayout.addView(imageView)

                                                // The index only orders children; placement comes
                                                // from the specs set below.
                                                zoneSlotsGridLayout.addView(linearLayout, y)

                                                val rowColumnLayoutParams = GridLayout.LayoutParams()

                                                rowColumnLayoutParams.height = heightSize
                                                rowColumnLayoutParams.width = widthSize

                                                rowColumnLayoutParams.rightMargin = Utils.dpToPx(RIGHT_MARGIN)
                                                rowColumnLayoutParams.topMargin = Utils.dpToPx(TOP_MARGIN)
                                                // Centres the cell inside its grid slot, matching
                                                // the header cells' size and margins.
                                                rowColumnLayoutParams.setGravity(Gravity.CENTER)

                                                rowColumnLayoutParams.columnSpec = GridLayout.spec(x)
                                                rowColumnLayoutParams.rowSpec = GridLayout.spec(y)

                                                linearLayout.layoutParams = rowColumnLayoutParams
                                            }
                                        }

                                        // Runs after the grid build, which may have dropped
                                        // unavailable slots from the selection, so the count and
                                        // button state match what is shown.
                                        refreshResourcesQuantitySelected()

                                        // The toast is shown only when at least one previously
                                        // selected slot turned out to be unavailable.
                                        if (unavailableCartItemsHashTable.size > 0)
                                        {
                                            var message = resources.getString(R.string.cronos__reservation_resources_slot_resource_unavailables)

                                            for (key in unavailableCartItemsHashTable.keys)
                                            {
                                                val unavailableCartItem = unavailableCartItemsHashTable[key]

                                                // Appends one line per unavailable item to the
                                                // heading text, filling the item's reservation date,
                                                // resource name and hours into the per-item string
                                                // resource.
                                                message += "\n" + String.format(resources.getString(R.string.cronos__reservation_resources_slot_resource_unavailable), Utils.getFullStringFromDateString(unavailableCartItem!!.reservation_date!!), unavailableCartItem.reservation_resource_name, unavailableCartItem.reservation_from_hour, unavailableCartItem.reservation_to_hour)
                                            }

                                            // One toast lists all unavailable items together.
                                            Utils.toast(requireContext(), message).show()
                                        }

                                        // Leaves the observer so the empty-state lines below do
                                        // not hide the grid just built; the finally still
                                        // dismisses the dialog.
                                        return@Observer
                                    }
                                }
                            }

                            // Reached when the response has no rows, columns or slots: the empty
                            // message replaces the grid.
                            emptyElementRelativeLayout.visibility = View.VISIBLE
                            gridRelativeLayout.visibility = View.GONE
                        }

                        // Backend errors show the server's own message; network and unknown errors
                        // use fixed string resources.
                        Status.BACKEND_ERROR -> {
                            Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                        }

                        Status.NETWORK_ERROR -> {
                            Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                        }

                        Status.UNKNOWN_ERROR -> {
                            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                        }

                        else -> {
                        }
                    }
                }
                finally {
                    // Closes the dialog for every non-LOADING status, whatever the branch did.
                    progressDialog?.dismiss()
                }
            }
            catch (ex: Exception) {
                // Any exception while handling the result, including one from the finally block,
                // ends in this generic error toast.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

        // Handles the cart lock request started by the continue button.
        lockViewModel.postCartLockEventLiveData.observe(viewLifecycleOwner) {
            try {

                // Reverses the dimming and disabling done by the continue button; since this runs
                // on every emission, LOADING also re-enables it while the non-cancelable dialog is
                // shown.
                continueButton.alpha = 1.0f
                continueButton.isEnabled = true

                // LOADING shows the dialog and returns before the finally, so the dialog stays up
                // until SUCCESS or an error status arrives.
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        return@observe
                    }
                    else -> {
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // Stores the facility code, the returned cart code and item
                                    // count, with "" or 0 used when the response lacks them.
                                    AppData.setCartInfoOrIncrementCartItems(
                                        facility?.code ?: "",
                                        it.data?.cart_code ?: "",
                                        it.data?.items?.size ?: 0,
                                        requireActivity().applicationContext
                                    )

                                    // Opens the cart summary and then finishes the hosting
                                    // activity, so back from the summary does not return here.
                                    val intent = Intent(context, CartSummaryActivity::class.java)
                                    startActivity(intent)
                                    (context as BaseActivity?)?.finish()
                                }

                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                                }

                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }

                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }

                                else -> {
                                }
                            }
                        } finally {
                            // Dismisses the dialog after every non-LOADING status.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (ex: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resets the grid area and requests the zone; the observer registered in setupViewModel
     * receives the result.
     */
    private fun getZone()
    {
        continueButton.alpha = 0.5f
        continueButton.isClickable = false

        // Removes views from any earlier build so a new result does not stack cells on top of old
        // ones.
        zoneColumnsGridLayout.removeAllViews()
        zoneRowsGridLayout.removeAllViews()
        zoneSlotsGridLayout.removeAllViews()

        // The grid is shown before the response arrives; the observer switches to the empty
        // message only when the response has no usable rows, columns or slots.
        emptyElementRelativeLayout.visibility = View.GONE
        gridRelativeLayout.visibility = View.VISIBLE

        // Null codes are sent as ""; facility!! requires the facility argument.
        enclosuresViewModel.getZone(AppData.requestServer, zone_code ?: "", session_code ?: "", facility!!.code ?: "", menu_code ?: "", AppData.getSessionToken(requireContext()) ?: "")
    }

    /**
     * Shows the selected count and enables the continue button only for a complete selection; it
     * reads cartItemsHashTable and cart with !!, so both must be set first.
     */
    private fun refreshResourcesQuantitySelected()
    {
        // The selected count sits next to the total set from the cart in onCreateView.
        resourcesQuantitySelectedTextView.text = cartItemsHashTable!!.size.toString()
        continueButton.text = String.format("%1\$s (%2\$d)", resources.getString(R.string.cronos__action_reserve), cartItemsHashTable!!.size)

        // The count must equal the cart item count exactly, e.g. 2 of 3 keeps the button dimmed;
        // this toggles clickable, while the continue handler and lock observer toggle enabled.
        if (cartItemsHashTable!!.size == cart!!.items!!.size)
        {
            continueButton.alpha = 1.0f
            continueButton.isClickable = true
        }
        else
        {
            continueButton.alpha = 0.5f
            continueButton.isClickable = false
        }
    }
}
