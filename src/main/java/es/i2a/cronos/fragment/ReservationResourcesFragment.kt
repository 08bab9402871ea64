/*
 * Shows a grid of reservable resources (columns) against time slots (rows) for one reservation
 * type on a chosen day, lets the user toggle free slots into a cart, and sends that cart to be
 * locked before opening the cart summary. onCreateView reads the arguments, builds the date picker
 * from the type's sorted dates, wires scrolling and the reserve button, then registers the
 * observers and requests the slots for the current day. Each result from ReservationsViewModel
 * rebuilds three GridLayouts: resource names across the top, hour labels down the side, and one
 * coloured cell per slot. Selections live in the companion's cartItemsHashTable, keyed by date,
 * start hour and resource code, so picks on other days survive a day change; reloading a day
 * re-highlights its picks, or drops them with an alert if they are no longer free. Tapping reserve
 * posts every entry through LockViewModel, whose success opens CartSummaryActivity and finishes
 * the host activity.
 */
package es.i2a.cronos.fragment

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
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

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.ReservationType
import es.i2a.cronos.model.SLOT_LIGHT_ASK
import es.i2a.cronos.model.SLOT_LIGHT_YES
import es.i2a.cronos.model.SLOT_STATE_FREE
import es.i2a.cronos.model.SLOT_STATE_NOT_AVAILABLE
import es.i2a.cronos.modules.DateWeekPickerView
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ReservationsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.util.Date
import java.util.Hashtable

/**
 * Registered as the DateWeekPickerView's listener in onCreateView, so picking a day calls
 * onDateSelected, which reloads the grid for that day.
 */
class ReservationResourcesFragment : BaseFragment(), DateWeekPickerView.OnDateSelectedListener {

    /**
     * Created on first use and scoped to this fragment. Because the initializer calls
     * requireActivity, the first access (in setupViewModel or the reserve click) must happen while
     * the fragment is attached. It carries the cart-lock request and its result.
     */
    private val lockViewModel: LockViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(LockViewModel::class.java)
    }

    /**
     * Carries the per-day reservation type request: getActivityByDate triggers it, and the
     * observer in setupViewModel rebuilds the grids from its result.
     */
    private val reservationViewModel: ReservationsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(ReservationsViewModel::class.java)
    }

    /**
     * Built once per fragment instance; the null check in onCreateView keeps it across view
     * recreation. Both observers show it on LOADING and dismiss it in their finally blocks.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Read from the arguments in onCreateView. Bundle.getByte returns 0 for a missing key, so
     * menu_type is null only when no arguments were passed. menu_code and facility_code are sent
     * to the view models as empty strings when null.
     */
    private var menu_code: String? = null
    private var menu_type: Byte? = null
    /**
     * Day whose slots are shown. It is set from the arguments and replaced by onDateSelected.
     * Every use reads it as date ?: Date(), so a null value means the current moment. It is part
     * of every cart key, which ties each selection to its day.
     */
    private var date: Date? = null
    private var facility_code: String? = null
    /**
     * When present, its session token is put on new cart items in place of the token from the
     * stored account's profile.
     */
    private var profile: Profile? = null

    /**
     * Source of the header icon and name, the list of bookable date strings fed to the picker, and
     * the type code sent with each load.
     */
    private var reservationType: ReservationType? = null

    /**
     * All of these views are looked up in onCreateView before any listener or observer can touch
     * them. getActivityByDate empties the three grid layouts, and the reservation observer refills
     * them.
     */
    private lateinit var dateWeekPickerView: DateWeekPickerView
    private lateinit var reserveButton: Button
    private lateinit var gridRelativeLayout: RelativeLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var resourcesHorizontalScrollView: HorizontalScrollView
    private lateinit var resourcesGridLayout: GridLayout
    private lateinit var hoursScrollView: ScrollView
    private lateinit var hoursGridLayout: GridLayout
    private lateinit var slotsHorizontalScrollView: HorizontalScrollView
    private lateinit var slotsScrollView: ScrollView
    private lateinit var slotsGridLayout: GridLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_reservation_resources, container, false)

        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        dateWeekPickerView = view.findViewById(R.id.cronos__date_week_picker_view)
        reserveButton = view.findViewById(R.id.cronos__reserve_button)
        gridRelativeLayout = view.findViewById(R.id.cronos__grid_relative_layout)
        emptyElementRelativeLayout = view.findViewById(R.id.cronos__empty_element_relative_layout)
        resourcesHorizontalScrollView = view.findViewById(R.id.cronos__resources_horizontal_scroll_view)
        resourcesGridLayout = view.findViewById(R.id.cronos__resources_grid_layout)
        hoursScrollView = view.findViewById(R.id.cronos__hours_scroll_view)
        hoursGridLayout = view.findViewById(R.id.cronos__hours_grid_layout)
        slotsScrollView = view.findViewById(R.id.cronos__slots_scroll_view)
        slotsHorizontalScrollView = view.findViewById(R.id.cronos__slots_horizontal_scroll_view)
        slotsGridLayout = view.findViewById(R.id.cronos__slots_grid_layout)

        // Missing keys leave these fields null, except menu_type, which Bundle.getByte turns into
        // 0.
        arguments?.let {
            menu_code = it.getString("menu_code")
            menu_type = it.getByte("menu_type")
            try {
                // If parsing throws ParseException, the field stays null and is replaced by the
                // current date further down.
                date = Utils.getDateFromParcelableString(it.getString("date"))
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            facility_code = it.getString("facility_code")
            profile = it.getParcelable("profile")
            reservationType = it.getParcelable("reservationType")
        }

        // The cast to BaseActivity? lets a null context skip the call instead of failing.
        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }

        // A menu_type of 16 makes the screen read-only: it shows the consultation title and hides
        // the reserve button, and in the slot loop free cells get no click listener. Any other
        // value, including null, gives the normal reservation screen.
        if (menu_type == 16.toByte()) {
            titleTextView.text = resources.getString(R.string.cronos__reservation_resources_consultation_title)
            reserveButton.visibility = View.GONE
        } else {
            titleTextView.text = resources.getString(R.string.cronos__reservation_resources_title)
        }

        val imageView = view.findViewById<ImageView>(R.id.cronos__activity_image_view)
        // Icons are cached in memory and on disk, and the view is cleared before loading. RGB_565
        // uses two bytes per pixel and has no alpha channel, which halves memory compared with
        // ARGB_8888.
        val displayImageOptions = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        // The icon is the base64 payload appended to a data URI prefix. Any exception from the
        // loader is caught and ignored, so the rest of the view is still built.
        try {
            ImageLoader.getInstance()
                .displayImage("base64://data:image/jpeg;base64," + reservationType?.icon, imageView, displayImageOptions)
        } catch (e: Exception) {
        }

        val reservationTypeTextView = view.findViewById<TextView>(R.id.cronos__activity_name_text_view)
        reservationTypeTextView.text = reservationType?.reservation_type_name

        // Dates that fail to parse are skipped, so this list can be shorter than
        // reservationType.dates. If none parse, it stays empty, the picker is not initialised and
        // the placeholder is shown.
        val dates = arrayListOf<Date>()
        reservationType?.dates?.let {
            for (date in it) {
                try {
                    dates.add(Utils.getDateFromSerializedString(date))
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        }
        // Sorts in ascending time order. The comparator gives -1 when lhs is earlier, 1 when it is
        // later and 0 for equal instants, so dates[0] is the earliest bookable day and the last
        // entry is the latest.
        dates.sortWith(java.util.Comparator { lhs, rhs ->
            if (lhs.before(rhs)) {
                -1
            } else {
                if (lhs.after(rhs)) {
                    1
                } else 0
            }
        })

        // A missing date argument, or one that failed to parse, falls back to the current moment.
        if (date == null) {
            date = Date()
        }

        // The picker opens on date and spans the earliest to the latest parsed day; the raw string
        // list is passed in as well. The listener is attached only here, so with no parsable dates
        // the picker never reports a selection.
        if (dates.isNotEmpty()) {
            dateWeekPickerView.init(
                date,
                dates[0], dates[dates.size - 1],
                reservationType?.dates, false
            )
            dateWeekPickerView.setOnDateSelectedListener(this)
        }

        // Disable horizontal and vertical scroll on scrollviews
        resourcesHorizontalScrollView.setOnTouchListener { v, event -> true }
        // Returning true consumes every touch, so the resource header and the hour column move
        // only through the scroll listener below.
        hoursScrollView.setOnTouchListener { v, event -> true }

        // Remove scrollbars on scrollviews
        resourcesHorizontalScrollView.isHorizontalScrollBarEnabled = false
        hoursScrollView.isVerticalScrollBarEnabled = false

        // Keep the resources and hours headers in sync with the slots grid
        slotsScrollView.viewTreeObserver.addOnScrollChangedListener {
            // The listener sits on the tree observer, which reports scroll changes anywhere in the
            // hierarchy, so it also fires when only the horizontal slot scroller moves. The header
            // copies the horizontal scroller's offset and the hour column copies the vertical
            // one's. This keeps names above their columns and hours beside their rows.
            resourcesHorizontalScrollView.scrollTo(slotsHorizontalScrollView.scrollX, slotsHorizontalScrollView.scrollY)
            hoursScrollView.scrollTo(slotsScrollView.scrollX, slotsScrollView.scrollY)
        }

        // Reads the shared cart table at tap time. An empty table shows the cronos__error_007
        // message and sends nothing.
        reserveButton.setOnClickListener {
            if (cartItemsHashTable!!.size == 0) {
                Utils.toast(requireActivity(), getString(R.string.cronos__error_007)).show()
                return@setOnClickListener
            }

            // Dimmed and made unclickable so that a second tap cannot post another lock while this
            // one is pending. The lock observer restores both on its next emission.
            reserveButton.alpha = 0.5f
            reserveButton.isClickable = false

            // The cart takes the facility code and the cart code stored in AppData, then every
            // selected item. The table is not filtered by date, so items picked on other days are
            // included.
            val cart = Cart()
            cart.facility_code = facility_code
            cart.cart_code = AppData.cart_code
            // Hashtable key order is unspecified, so items reach the cart in no particular order,
            // not in the order they were tapped.
            for (key in cartItemsHashTable!!.keys) {
                cart.items?.add(cartItemsHashTable!![key]!!)
            }

            // Null facility or menu codes are sent as empty strings. The result arrives through
            // postCartLockReservationLiveData.
            lockViewModel.postCartLockReservation(
                AppData.requestServer,
                facility_code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext()),
                cart
            )
        }

        // A new table on each view creation drops earlier selections. It must be assigned before
        // refreshResourcesQuantitySelected and any observer callback run, because they all
        // dereference it with !!. Because it lives in the companion, the table is shared by every
        // instance of this fragment.
        cartItemsHashTable = Hashtable()

        // Shows a zero count and disables the button until a slot is picked.
        refreshResourcesQuantitySelected()

        // Only the first onCreateView creates the dialog; later view recreations on the same
        // instance reuse it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Must run after the views and the cart table are set, because the observers use both.
        setupViewModel()

        // The first load runs only if the chosen day lies between the earliest and latest parsed
        // dates, as judged by Utils.dateInRange. Otherwise, or when there are no dates, the
        // placeholder replaces the grid until a day is picked. For example, a date argument after
        // the last bookable day starts on the placeholder.
        if (dates.isNotEmpty() && Utils.dateInRange(
                date
                    ?: Date(), dates[0], dates[dates.size - 1]
            )
        ) {
            getActivityByDate()
        } else {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            gridRelativeLayout.visibility = View.GONE
        }

        return view
    }

    /**
     * Binds both LiveData observers to viewLifecycleOwner, so they stop with this view and a
     * rebuilt view gets fresh ones. Both follow the same pattern. LOADING shows the progress
     * dialog. Any other status is handled inside a try whose finally dismisses the dialog. An
     * outer catch turns any exception into the cronos__error_027 toast.
     */
    private fun setupViewModel() {
        reservationViewModel.getReservationTypeLiveData.observe(viewLifecycleOwner, Observer {
            try {
                // LOADING is handled apart from everything else so that the finally below runs
                // only for the other statuses, which leaves the picker disabled while a load is in
                // flight.
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // Only a non-empty resource list builds the grid; a null or
                                    // empty list shows the placeholder.
                                    val reservationResources = it.data?.resources
                                    if (reservationResources != null && reservationResources.isNotEmpty()) {

                                        // Resources
                                        val blockWidth = Utils.dpToPx(80)
                                        // Every header and slot cell uses the same 80dp by 44dp
                                        // block with 2dp right and top margins. This lines up
                                        // resource names with slot columns and hour labels with
                                        // slot rows.
                                        val blockHeight = Utils.dpToPx(44)

                                        resourcesGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        // One column per resource in a single row, in the same
                                        // order as the slot columns below.
                                        resourcesGridLayout.columnCount = reservationResources.size
                                        resourcesGridLayout.rowCount = 1
                                        for (i in reservationResources.indices) {
                                            val linearLayout = LinearLayout(context)
                                            linearLayout.setPadding(Utils.dpToPx(2), 0, Utils.dpToPx(2), 0)

                                            val textView = TextView(context)
                                            textView.layoutParams =
                                                LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.MATCH_PARENT
                                                )
                                            textView.text = reservationResources[i].name
                                            textView.setTextSize(12f)
                                            textView.setTextColor(
                                                ContextCompat.getColor(
                                                    requireActivity().applicationContext,
                                                    R.color.cronos__black
                                                )
                                            )
                                            textView.gravity = Gravity.CENTER
                                            linearLayout.addView(textView)
                                            // The child is added first and its layout params are
                                            // set afterwards; its cell comes from columnSpec i and
                                            // rowSpec 0.
                                            resourcesGridLayout.addView(linearLayout, i)
                                            val layoutParams = GridLayout.LayoutParams()
                                            layoutParams.height = blockHeight
                                            layoutParams.width = blockWidth
                                            layoutParams.rightMargin = Utils.dpToPx(2)
                                            layoutParams.topMargin = Utils.dpToPx(2)
                                            layoutParams.columnSpec = GridLayout.spec(i)
                                            layoutParams.rowSpec = GridLayout.spec(0)
                                            linearLayout.layoutParams = layoutParams
                                        }

                                        // Hours
                                        hoursGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        hoursGridLayout.columnCount = 1
                                        // The hour labels and the row count come from the first
                                        // resource only, so the grid relies on every resource
                                        // listing the same slots in the same order. For 10 slots,
                                        // the hour column gets 11 rows.
                                        hoursGridLayout.rowCount = reservationResources[0].all_slots.size + 1
                                        for (i in reservationResources[0].all_slots.indices) {
                                            val linearLayout = LinearLayout(context)
                                            linearLayout.setPadding(0, Utils.dpToPx(4), Utils.dpToPx(8), 0)
                                            linearLayout.gravity = Gravity.TOP or Gravity.END

                                            val textView = TextView(context)
                                            textView.layoutParams =
                                                LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT
                                                )
                                            textView.text = reservationResources[0].all_slots[i].from_hour
                                            textView.setTextSize(12f)
                                            textView.setTextColor(
                                                ContextCompat.getColor(
                                                    requireActivity().applicationContext,
                                                    R.color.cronos__black
                                                )
                                            )
                                            linearLayout.addView(textView)
                                            hoursGridLayout.addView(linearLayout, i)
                                            val layoutParams = GridLayout.LayoutParams()
                                            layoutParams.height = blockHeight
                                            // The hour column is narrower than the resource blocks
                                            // but keeps the block height, so each label matches
                                            // the height of a slot row.
                                            layoutParams.width = Utils.dpToPx(64)
                                            layoutParams.rightMargin = Utils.dpToPx(2)
                                            layoutParams.topMargin = Utils.dpToPx(2)
                                            layoutParams.columnSpec = GridLayout.spec(0)
                                            // Labels sit in rows 1 to n, leaving row 0 empty, so
                                            // each label is one row below its index.
                                            layoutParams.rowSpec = GridLayout.spec(i + 1)
                                            linearLayout.layoutParams = layoutParams
                                        }

                                        // Cart items whose slot is no longer available
                                        val cartItemsUnavailablesHashTable = Hashtable<String, CartItem?>()

                                        // Slots
                                        slotsGridLayout.alignmentMode = GridLayout.ALIGN_BOUNDS
                                        // Column j is resource j, and row i is that resource's
                                        // slot i. For example, the third slot of the second
                                        // resource is row 2, column 1. The row count is again
                                        // taken from the first resource.
                                        slotsGridLayout.columnCount = reservationResources.size
                                        slotsGridLayout.rowCount = reservationResources[0].all_slots.size
                                        for (j in reservationResources.indices) {
                                            for ((i, slot) in reservationResources[j].all_slots.withIndex()) {
                                                val linearLayout = LinearLayout(context)
                                                linearLayout.setPadding(0, 0, 0, Utils.dpToPx(4))
                                                linearLayout.gravity = Gravity.BOTTOM or Gravity.END

                                                // The light icon is tinted white and hidden. It is
                                                // shown only when this cell's cart item has
                                                // reservation_light_on set, either after a light
                                                // dialog or when the grid is rebuilt.
                                                val imageView = ImageView(context)
                                                imageView.layoutParams =
                                                    LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.WRAP_CONTENT,
                                                        LinearLayout.LayoutParams.WRAP_CONTENT
                                                    )
                                                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                                                imageView.visibility = View.GONE
                                                imageView.setImageResource(R.drawable.outline_emoji_objects_black_24)
                                                imageView.setColorFilter(
                                                    ContextCompat.getColor(
                                                        requireActivity().applicationContext,
                                                        R.color.cronos__white
                                                    ),
                                                    PorterDuff.Mode.SRC_IN
                                                )
                                                // The cell colour follows the slot state. Not
                                                // available gets its fixed colour and no listener.
                                                // Free gets LTGRAY and the tap handler. Every other
                                                // state gets the danger colour and no listener. The
                                                // cart check further down may repaint a free cell as
                                                // selected.
                                                if (slot.state == SLOT_STATE_NOT_AVAILABLE) {
                                                    linearLayout.setBackgroundColor(Color.parseColor("#F6F6F6"))
                                                } else if (slot.state == SLOT_STATE_FREE) {
                                                    linearLayout.setBackgroundColor(Color.LTGRAY)
                                                    // The tag stores the column and row as "j;i", for
                                                    // example "1;2" for resource 1, slot 2. The click
                                                    // handler splits it on ';' to find the resource and
                                                    // the slot again.
                                                    linearLayout.tag = "$j;$i"
                                                    // In consultation mode (menu_type 16), free cells
                                                    // stay inert.
                                                    if (menu_type != 16.toByte()) {
                                                        linearLayout.setOnClickListener { view ->
                                                            val ids = view.tag.toString().split(";")
                                                            val resource = reservationResources[ids[0].toInt()]
                                                            val activitySlotByResource = resource.all_slots[ids[1].toInt()]
                                                            // The key joins date, start hour and resource code,
                                                            // for example <serialized date>_09:00_C1. It must
                                                            // match the key built in the rebuild check below so
                                                            // that selections survive a reload of the same day.
                                                            // date is read at tap time; it matches the shown day
                                                            // because getActivityByDate clears the grid as soon
                                                            // as the day changes.
                                                            val key = String.format(
                                                                "%1\$s_%2\$s_%3\$s",
                                                                Utils.getSerializedStringFromDate(
                                                                    date
                                                                        ?: Date()
                                                                ),
                                                                activitySlotByResource.from_hour,
                                                                resource.resource_code
                                                            )
                                                            // The background colour holds the selection state.
                                                            // LTGRAY means the slot is not in the cart, so this
                                                            // tap adds it. The selected colour means it is in
                                                            // the cart, so this tap removes it. Only free cells
                                                            // reach this code, and setBackgroundColor gives them
                                                            // the ColorDrawable that the cast expects.
                                                            if ((view.background as ColorDrawable).color == Color.LTGRAY) {
                                                                view.setBackgroundColor(Color.parseColor("#0477ba"))
                                                                // The item starts with the light off; the dialog
                                                                // below may switch it on.
                                                                val cartItem = CartItem()
                                                                cartItem.reservation_resource_code = resource.resource_code
                                                                cartItem.reservation_resource_name = resource.name
                                                                cartItem.reservation_date = Utils.getSerializedStringFromDate(
                                                                    date
                                                                        ?: Date()
                                                                )
                                                                cartItem.reservation_from_hour = activitySlotByResource.from_hour
                                                                cartItem.reservation_to_hour = activitySlotByResource.to_hour
                                                                cartItem.reservation_light_on = false
                                                                // Here it is the observed result, since the click
                                                                // lambda names its own parameter view.
                                                                cartItem.reservation_type_code = it.data?.reservation_type_code
                                                                // The session token is set only when an account is
                                                                // stored. The profile argument is used first and the
                                                                // account's profile otherwise. With no account, the
                                                                // token stays unset.
                                                                val account = AppData.getAccount(context)
                                                                if (account != null) {
                                                                    val currentProfile = if (profile != null) profile else account.profile
                                                                    cartItem.session_token = currentProfile?.session_token
                                                                }
                                                                // The item is stored and counted before the dialog
                                                                // appears, so it stays in the cart whatever the user
                                                                // answers; the dialogs only change the light flag.
                                                                cartItemsHashTable!![key] = cartItem
                                                                refreshResourcesQuantitySelected()

                                                                val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                                                                builder.setTitle("")
                                                                // The dialog depends on the slot's light setting.
                                                                // None of the dialogs can be dismissed with back or
                                                                // an outside tap.
                                                                when (activitySlotByResource.light) {
                                                                    // Ask: Yes turns the light on and shows the icon; No
                                                                    // leaves the item in the cart with the light off.
                                                                    // The button reads the item from the table by key,
                                                                    // so if the item has gone, the flag is not set.
                                                                    SLOT_LIGHT_ASK -> {
                                                                        builder.setMessage(
                                                                            String.format(
                                                                                getString(R.string.cronos__reservation_resources_slot_resource_add_light_ask),
                                                                                resource.name,
                                                                                activitySlotByResource.from_hour,
                                                                                activitySlotByResource.to_hour
                                                                            )
                                                                        )
                                                                            .setCancelable(false)
                                                                            .setPositiveButton(
                                                                                getString(R.string.cronos__action_yes)
                                                                            ) { dialog, id ->
                                                                                cartItemsHashTable!![key]?.reservation_light_on =
                                                                                    true
                                                                                imageView.visibility = View.VISIBLE
                                                                                dialog.cancel()
                                                                            }
                                                                            .setNegativeButton(
                                                                                getString(R.string.cronos__action_no)
                                                                            ) { dialog, id ->
                                                                                dialog.cancel()
                                                                            }
                                                                    }
                                                                    // The light comes with the slot, so the single
                                                                    // Accept button sets the flag and shows the icon.
                                                                    SLOT_LIGHT_YES -> {
                                                                        builder.setMessage(
                                                                            String.format(
                                                                                getString(R.string.cronos__reservation_resources_slot_resource_add_light_yes),
                                                                                resource.name,
                                                                                activitySlotByResource.from_hour,
                                                                                activitySlotByResource.to_hour
                                                                            )
                                                                        )
                                                                            .setCancelable(false)
                                                                            .setPositiveButton(
                                                                                getString(R.string.cronos__action_accept)
                                                                            ) { dialog, id ->
                                                                                cartItemsHashTable!![key]?.reservation_light_on =
                                                                                    true
                                                                                imageView.visibility = View.VISIBLE
                                                                                dialog.cancel()
                                                                            }
                                                                    }
                                                                    else -> {
                                                                        // For any other light value, the dialog only
                                                                        // confirms the addition and the light stays off.
                                                                        builder.setMessage(
                                                                            String.format(
                                                                                getString(R.string.cronos__reservation_resources_slot_resource_add),
                                                                                resource.name,
                                                                                activitySlotByResource.from_hour,
                                                                                activitySlotByResource.to_hour
                                                                            )
                                                                        )
                                                                            .setCancelable(false)
                                                                            .setPositiveButton(
                                                                                getString(R.string.cronos__action_accept)
                                                                            ) { dialog, id ->
                                                                                dialog.cancel()
                                                                            }
                                                                    }
                                                                }
                                                                val alertDialog = builder.create()
                                                                alertDialog.show()
                                                            } else {
                                                                // Deselect: the cell returns to the free colour, the
                                                                // icon is hidden, the item is removed by key and the
                                                                // count is refreshed, then a dialog confirms the
                                                                // removal.
                                                                view.setBackgroundColor(Color.LTGRAY)
                                                                imageView.visibility = View.GONE
                                                                cartItemsHashTable!!.remove(key)
                                                                refreshResourcesQuantitySelected()

                                                                val builder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
                                                                builder.setTitle("")
                                                                    .setMessage(
                                                                        String.format(
                                                                            getString(R.string.cronos__reservation_resources_slot_resource_remove),
                                                                            resource.name,
                                                                            activitySlotByResource.from_hour,
                                                                            activitySlotByResource.to_hour
                                                                        )
                                                                    )
                                                                    .setCancelable(false)
                                                                    .setPositiveButton(getString(R.string.cronos__action_accept)) { dialog, id ->
                                                                        dialog.cancel()
                                                                    }
                                                                val alertDialog = builder.create()
                                                                alertDialog.show()
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Reached for any state other than free or not
                                                    // available.
                                                    linearLayout.setBackgroundColor(
                                                        ContextCompat.getColor(
                                                            requireActivity().applicationContext,
                                                            R.color.cronos__danger
                                                        )
                                                    )
                                                }

                                                // Uses the same key shape as the tap handler, built
                                                // from this cell's day, hour and resource, to find
                                                // an earlier selection of this exact slot.
                                                val key = String.format(
                                                    "%1\$s_%2\$s_%3\$s",
                                                    Utils.getSerializedStringFromDate(date ?: Date()),
                                                    slot.from_hour,
                                                    reservationResources[j].resource_code
                                                )
                                                if (cartItemsHashTable!!.containsKey(key)) {
                                                    val item = cartItemsHashTable!![key]
                                                    // A selection on a slot that is still free is
                                                    // painted as selected, with its light icon if the
                                                    // light was set. On any other state, the selection
                                                    // is dropped from the cart and kept for the alert
                                                    // below. Selections for other days are left alone
                                                    // because their keys never match.
                                                    if (slot.state == SLOT_STATE_FREE) {
                                                        linearLayout.setBackgroundColor(Color.parseColor("#0477ba"))
                                                        if (item?.reservation_light_on == true)
                                                            imageView.visibility = View.VISIBLE
                                                    } else {
                                                        cartItemsHashTable!!.remove(key)
                                                        cartItemsUnavailablesHashTable[key] = item
                                                    }
                                                }

                                                linearLayout.addView(imageView)

                                                // The insertion index only sets the order of the
                                                // children; the cell's position comes from the
                                                // column and row specs below.
                                                slotsGridLayout.addView(linearLayout, i)
                                                val layoutParams = GridLayout.LayoutParams()
                                                layoutParams.height = blockHeight
                                                layoutParams.width = blockWidth
                                                layoutParams.rightMargin = Utils.dpToPx(2)
                                                layoutParams.topMargin = Utils.dpToPx(2)
                                                layoutParams.setGravity(Gravity.CENTER)
                                                layoutParams.columnSpec = GridLayout.spec(j)
                                                layoutParams.rowSpec = GridLayout.spec(i)
                                                linearLayout.layoutParams = layoutParams
                                            }
                                        }

                                        // Show alert if some selected slots are no longer available
                                        if (cartItemsUnavailablesHashTable.size > 0) {
                                            // Builds a heading followed by one line per dropped
                                            // selection, using the item's stored date, resource
                                            // name and hours. A missing date is passed to Utils as
                                            // an empty string.
                                            var message =
                                                resources.getString(R.string.cronos__reservation_resources_slot_resource_unavailables)
                                            for (key in cartItemsUnavailablesHashTable.keys) {
                                                val item = cartItemsUnavailablesHashTable[key]
                                                message += "\n" + String.format(
                                                    resources.getString(R.string.cronos__reservation_resources_slot_resource_unavailable),
                                                    Utils.getFullStringFromDateString(item?.reservation_date ?: ""),
                                                    item?.reservation_resource_name,
                                                    item?.reservation_from_hour,
                                                    item?.reservation_to_hour
                                                )
                                            }
                                            // Not cancelable, so the user must press accept to
                                            // close it.
                                            val builder = AlertDialog.Builder(requireActivity())
                                            builder.setTitle("")
                                                .setMessage(message)
                                                .setCancelable(false)
                                                .setPositiveButton(getString(R.string.cronos__action_accept)) { dialog, id ->
                                                    dialog.cancel()
                                                }
                                            val alertDialog = builder.create()
                                            alertDialog.show()
                                        }
                                        // Recounts after the rebuild, since unavailable selections
                                        // may have been removed.
                                        refreshResourcesQuantitySelected()
                                    } else {
                                        // An empty or missing resource list replaces the grid with
                                        // the placeholder.
                                        emptyElementRelativeLayout.visibility = View.VISIBLE
                                        gridRelativeLayout.visibility = View.GONE
                                    }
                                }
                                // A network failure shows the cronos__error_020 message through
                                // Utils.toast, with an empty button handler.
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { dialog, which -> }.show()
                                }
                                // A backend failure shows the message carried by the result's
                                // error.
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity(), it.error?.message,
                                        false
                                    ) { dialog, which -> }.show()
                                }
                                // An unknown error shows cronos__error_027 as a long Toast. Any
                                // other status does nothing beyond the finally block.
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                                        .show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            // Runs for every status except LOADING, and also when the handling
                            // above throws. This re-enables the picker that onDateSelected
                            // disabled and closes the dialog.
                            dateWeekPickerView.isEnabled = true
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the handling above ends in the cronos__error_027 toast, so it
                // does not escape the observer.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

        // Receives the result of the cart lock posted by the reserve button.
        lockViewModel.postCartLockReservationLiveData.observe(viewLifecycleOwner, Observer {
            try {
                // Every emission, LOADING included, restores the button's full opacity and
                // clickability, which the click handler had turned off.
                reserveButton.alpha = 1f
                reserveButton.isClickable = true
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // Records the returned cart code and item count in AppData,
                                    // using an empty string and zero when the response lacks them.
                                    // Then it opens the cart summary and finishes the host
                                    // activity, which closes this screen.
                                    AppData.setCartInfoOrIncrementCartItems(
                                        facility_code, it.data?.cart_code ?: "",
                                        it.data?.items?.size ?: 0, requireActivity().applicationContext
                                    )
                                    val intent = Intent(context, CartSummaryActivity::class.java)
                                    startActivity(intent)
                                    (context as BaseActivity?)?.finish()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { dialog, which -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), it.error?.message, false) { dialog, which -> }
                                        .show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                                        .show()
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
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Called by the picker. Stores the new day, disables the picker so no other day can be picked
     * while loading, and requests that day's slots. The reservation observer enables the picker
     * again in its finally block.
     */
    override fun onDateSelected(date: Date?) {
        this.date = date
        dateWeekPickerView.isEnabled = false
        getActivityByDate()
    }

    /**
     * Clears all three grids and shows the grid area at once, so cells of the previous day cannot
     * be tapped while the new day loads. It then asks the view model for the type's slots on the
     * chosen day, using today when date is null. The observer rebuilds the grids and may switch
     * back to the placeholder.
     */
    private fun getActivityByDate() {
        resourcesGridLayout.removeAllViews()
        hoursGridLayout.removeAllViews()
        slotsGridLayout.removeAllViews()
        emptyElementRelativeLayout.visibility = View.GONE
        gridRelativeLayout.visibility = View.VISIBLE
        reservationViewModel.getReservationType(
            AppData.requestServer,
            reservationType?.reservation_type_code ?: "",
            Utils.getSerializedStringFromDate(date ?: Date()),
            facility_code ?: "",
            menu_code ?: "",
            AppData.getSessionToken(requireContext())
        )
    }

    /**
     * Keeps the reserve button in step with the size of the cart table, which counts selections
     * from every day. For three items, the label is the reserve string followed by " (3)". It must
     * only be called after the table is assigned, because of the !! dereference.
     */
    private fun refreshResourcesQuantitySelected() {
        reserveButton.text = String.format("%1\$s (%2\$d)", resources.getString(R.string.cronos__action_reserve), cartItemsHashTable!!.size)

        // An empty cart dims the button and makes it unclickable; otherwise it has full opacity
        // and is clickable.
        if (cartItemsHashTable!!.size > 0) {
            reserveButton.alpha = 1.0f
            reserveButton.isClickable = true
        } else {
            reserveButton.alpha = 0.5f
            reserveButton.isClickable = false
        }
    }

    /**
     * Holds state shared by every instance of this fragment in the process.
     */
    companion object {
        /**
         * Selected cart items keyed by <serialized date>_<from hour>_<resource code>. It is null
         * until the first onCreateView, which assigns a new empty table each time it runs. It is
         * read by the reserve button, the grid rebuild and refreshResourcesQuantitySelected, and
         * changed by slot taps and by rebuilds that drop unavailable slots.
         */
        var cartItemsHashTable: Hashtable<String, CartItem>? = null
    }
}
