/*
 * Shows a widget's associated accounts as a horizontal scrolling row or as a grid of child account
 * views, sized from the container width minus the margins. init stores the widget and sizes, picks
 * and builds the container from collection_style, calls load to fill it, then asks the
 * authorization listener to verify with showDialog true. A tap on any child view comes back
 * through this view and is passed to its own selection listener. When the location message is
 * hidden, updateList works out each account's distance from the most accurate last known location,
 * sorts the list nearest first and calls load again. Both updateList and load dereference widget
 * with !!, so they need init to have run first.
 */
package es.i2a.cronos.modules

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import es.i2a.cronos.R
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Widget
import es.i2a.cronos.service.Utils

/**
 * Registers itself as the selection listener of every child it creates, so a tap on any account
 * arrives at onAssociatedAccountSelected below.
 */
class WidgetAssociatedAccountsView(
    private val c: Context, attrs: AttributeSet?
) : LinearLayout(c, attrs), WidgetAssociatedAccountView.OnWidgetAssociatedAccountSelectedListener {
    /**
     * Set only by init; load and updateList read it with !! and throw if it is still null.
     */
    private var widget: Widget? = null
    private var onVerifyAuthorizationStatusAssociatedAccountsListener: OnVerifyAuthorizationStatusAssociatedAccountsListener? =
        null
    /**
     * Created by init only for styles 1-4 and stays null otherwise; the horizontal branch of load
     * depends on it.
     */
    var itemsHorizontalLinearLayout: LinearLayout? = null
    /**
     * Created by init only for styles 5-8; the grid branch of load depends on it.
     */
    var widgetAssociatedAccountsGridLayout: GridLayout? = null
    /**
     * Together with the two margins below, gives the usable width nWidth in load.
     */
    private var containerWidth = 0
    private var leftMargin = 0
    private var rightMargin = 0

    private val widgetAssociatedAccountsLinearLayout: LinearLayout
    private val collectionTitleTextView: TextView
    private val activateLocationMessageRelativeLayout: RelativeLayout
    private val emptyTextView: TextView

    private var onWidgetAssociatedAccountsSelectedListener: OnWidgetAssociatedAccountsSelectedListener? =
        null

    /**
     * Inflates the layout with attachToRoot true, so its views belong to this view and
     * findViewById can reach them right after.
     */
    init {
        orientation = VERTICAL

        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        layoutInflater.inflate(
            R.layout.cronos__widget_associated_accounts_view,
            this,
            true
        )

        widgetAssociatedAccountsLinearLayout = findViewById(R.id.cronos__widget_associated_accounts_linear_layout)
        collectionTitleTextView = findViewById(R.id.cronos__collection_title_text_view)
        activateLocationMessageRelativeLayout =
            findViewById(R.id.cronos__activate_location_message_relative_layout)
        emptyTextView = findViewById(R.id.cronos__empty_text_view)

        // Tapping the location message asks the listener to re-check authorization with showDialog
        // false, while init passes true. This view's id goes with the call so the listener can
        // tell which view asked.
        activateLocationMessageRelativeLayout.setOnClickListener {
            if (onVerifyAuthorizationStatusAssociatedAccountsListener != null) onVerifyAuthorizationStatusAssociatedAccountsListener!!.onVerifyAuthorizationStatusAssociatedAccounts(
                id,
                false
            )
        }
    }

    /**
     * Relays a child's selection outward; if no listener is set, the tap is dropped.
     */
    override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
        if (onWidgetAssociatedAccountsSelectedListener != null) onWidgetAssociatedAccountsSelectedListener!!.onAssociatedAccountSelected(
            associatedAccount
        )
    }

    fun setOnWidgetAssociatedAccountsSelectedListener(onWidgetAssociatedAccountsSelectedListener: OnWidgetAssociatedAccountsSelectedListener?) {
        this.onWidgetAssociatedAccountsSelectedListener =
            onWidgetAssociatedAccountsSelectedListener
    }

    fun setOnVerifyAuthorizationStatusAssociatedAccountsListener(onVerifyAuthorizationStatusAssociatedAccountsListener: OnVerifyAuthorizationStatusAssociatedAccountsListener?) {
        this.onVerifyAuthorizationStatusAssociatedAccountsListener =
            onVerifyAuthorizationStatusAssociatedAccountsListener
    }

    /**
     * Each call adds another scroll view or grid to widgetAssociatedAccountsLinearLayout without
     * removing earlier ones, so a single call per view keeps one container.
     */
    fun init(
        widget: Widget,
        containerWidth: Int,
        leftMargin: Int,
        rightMargin: Int
    ) {
        this.widget = widget
        this.containerWidth = containerWidth
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin

        // The margins go on the inner linear layout and are also kept in fields, because load
        // subtracts them from containerWidth.
        val layoutParams = widgetAssociatedAccountsLinearLayout.layoutParams
        val marginLayoutParams = layoutParams as MarginLayoutParams
        marginLayoutParams.leftMargin = leftMargin
        marginLayoutParams.rightMargin = rightMargin

        if (!Utils.stringIsNullOrEmpty(widget.collection_title)) collectionTitleTextView.text =
            widget.collection_title else collectionTitleTextView.visibility = GONE

        // Both messages start hidden; only the empty case below and
        // showActivateLocationMessageRelativeLayout make one visible.
        emptyTextView.visibility = GONE
        activateLocationMessageRelativeLayout.visibility = GONE
        val associatedAccounts = widget.associated_accounts
        // An empty or null list shows the empty message and stops before any container is built,
        // so load() never runs.
        if (associatedAccounts == null || associatedAccounts.isEmpty()) {
            emptyTextView.visibility = VISIBLE
            return
        }

        // Styles 1-4 scroll horizontally, styles 5-8 are laid out in a grid
        if (widget.collection_style == 1.toByte()
            || widget.collection_style == 2.toByte() ||
            widget.collection_style == 3.toByte() ||
            widget.collection_style == 4.toByte()
        ) {
            // The row is WRAP_CONTENT wide inside the scroll view, so it can grow wider than the
            // screen and scroll.
            val horizontalScrollView = HorizontalScrollView(context)
            itemsHorizontalLinearLayout = LinearLayout(context)
            val layoutParamsItemsHorizontalLinearLayout =
                LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            itemsHorizontalLinearLayout!!.orientation = HORIZONTAL
            itemsHorizontalLinearLayout!!.layoutParams = layoutParamsItemsHorizontalLinearLayout
            horizontalScrollView.addView(itemsHorizontalLinearLayout)
            widgetAssociatedAccountsLinearLayout.addView(horizontalScrollView)

        } else if (widget.collection_style == 5.toByte() ||
            widget.collection_style == 6.toByte() ||
            widget.collection_style == 7.toByte() ||
            widget.collection_style == 8.toByte()
        ) {
            // ALIGN_BOUNDS aligns the children's own bounds, leaving the margins set in load to
            // space the cells.
            widgetAssociatedAccountsGridLayout = GridLayout(context)
            widgetAssociatedAccountsGridLayout!!.alignmentMode = GridLayout.ALIGN_BOUNDS
            widgetAssociatedAccountsLinearLayout.addView(widgetAssociatedAccountsGridLayout)
        }

        load()

        // Verification is requested only when accounts exist, because the empty case returned
        // above.
        if (onVerifyAuthorizationStatusAssociatedAccountsListener != null) onVerifyAuthorizationStatusAssociatedAccountsListener!!.onVerifyAuthorizationStatusAssociatedAccounts(
            id,
            true
        )
    }

    /**
     * Distances and order are recomputed before the message is hidden. updateList reloads the
     * items only when fine-location permission is granted; without it the list keeps its order.
     */
    fun hideActivateLocationMessageRelativeLayout() {
        updateList()
        activateLocationMessageRelativeLayout.visibility = GONE
    }

    /**
     * Changes visibility only; the account items are left as they are.
     */
    fun showActivateLocationMessageRelativeLayout() {
        activateLocationMessageRelativeLayout.visibility = VISIBLE
    }

    /**
     * Rebuilds every child view in the current order of widget.associated_accounts, which is why
     * updateList calls it again after sorting. Each branch clears its container first, so repeated
     * calls do not duplicate items.
     */
    private fun load() {
        // Example: containerWidth 1080 with margins 40 and 40 gives nWidth 1000 px, before any
        // per-style division.
        var nWidth = containerWidth - leftMargin - rightMargin
        var itemHeight = Utils.dpToPx(100)
        val largeItemHeight = Utils.dpToPx(200)
        var itemWidth = Utils.dpToPx(100)
        val mediumItemWidth = Utils.dpToPx(150)
        val largeItemWidth = Utils.dpToPx(300)
        val columnSpacing = Utils.dpToPx(10)
        val rowSpacing = Utils.dpToPx(10)
        // The default of 3 already matches style 5, which is the only grid style that does not set
        // it.
        var numColumns = 3

        val collectionStyle = widget!!.collection_style
        if (collectionStyle == 1.toByte()
            || collectionStyle == 2.toByte()
            || collectionStyle == 3.toByte()
            || collectionStyle == 4.toByte()
        ) {
            // Style 1 keeps 100x100 dp, style 2 widens to 150 dp, style 3 to 300 dp, and style 4
            // is 300 dp wide and 200 dp tall.
            when (widget!!.collection_style) {
                1.toByte() -> {
                }
                2.toByte() -> itemWidth = mediumItemWidth
                3.toByte() -> itemWidth = largeItemWidth
                4.toByte() -> {
                    itemHeight = largeItemHeight
                    itemWidth = largeItemWidth
                }
                else -> {
                    itemHeight = 0
                    itemWidth = 0
                }
            }

            itemsHorizontalLinearLayout!!.removeAllViews()
            for (i in widget!!.associated_accounts!!.indices) {
                val associatedAccount = widget!!.associated_accounts!![i]
                val widgetAssociatedAccountView = WidgetAssociatedAccountView(context, null)
                widgetAssociatedAccountView.setOnWidgetAssociatedAccountSelectedListener(this)
                val layoutParamsWidgetAssociatedAccountView = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
                // An 8 dp gap follows each item on its right.
                layoutParamsWidgetAssociatedAccountView.setMargins(0, 0, Utils.dpToPx(8), 0)
                widgetAssociatedAccountView.layoutParams = layoutParamsWidgetAssociatedAccountView
                // Inserting at index i keeps the row in list order.
                itemsHorizontalLinearLayout!!.addView(widgetAssociatedAccountView, i)
                // The four collection fields are read with !!, so a null one throws here for every
                // style.
                widgetAssociatedAccountView.init(
                    associatedAccount,
                    widget!!.collection_style!!,
                    widget!!.collection_catalog!!,
                    widget!!.collection_icon_style!!,
                    widget!!.collection_image_background_color!!,
                    itemHeight,
                    itemWidth
                )
            }
        } else {
            if (collectionStyle == 5.toByte() || collectionStyle == 6.toByte() || collectionStyle == 7.toByte() || collectionStyle == 8.toByte()) {
                var i = 0
                when (widget!!.collection_style) {
                    5.toByte() -> {
                        // Example at density 3 (spacing 30 px): nWidth 1000 gives cells of (1000 -
                        // 60) / 3 = 313 px, using integer division.
                        widgetAssociatedAccountsGridLayout!!.columnCount = 3
                        nWidth = (nWidth - 2 * columnSpacing) / 3
                    }
                    6.toByte() -> {
                        widgetAssociatedAccountsGridLayout!!.columnCount = 2
                        // With the same numbers, two columns give (1000 - 30) / 2 = 485 px each.
                        nWidth = (nWidth - columnSpacing) / 2
                        numColumns = 2
                    }
                    7.toByte() -> {
                        // A single column keeps the full nWidth, so no spacing is subtracted.
                        // Style 8 below does the same but is 200 dp tall.
                        widgetAssociatedAccountsGridLayout!!.columnCount = 1
                        numColumns = 1
                    }
                    8.toByte() -> {
                        widgetAssociatedAccountsGridLayout!!.columnCount = 1
                        itemHeight = largeItemHeight
                        numColumns = 1
                    }
                    else -> {
                        nWidth = 0
                        itemHeight = 0
                        numColumns = 0
                    }
                }
                widgetAssociatedAccountsGridLayout!!.removeAllViews()
                while (i < widget!!.associated_accounts!!.size) {
                    val associatedAccount = widget!!.associated_accounts!![i]
                    val widgetAssociatedAccountView = WidgetAssociatedAccountView(
                        context,
                        null
                    )
                    widgetAssociatedAccountView.setOnWidgetAssociatedAccountSelectedListener(this)
                    widgetAssociatedAccountsGridLayout!!.addView(widgetAssociatedAccountView, i)
                    widgetAssociatedAccountView.init(
                        associatedAccount,
                        widget!!.collection_style!!,
                        widget!!.collection_catalog!!,
                        widget!!.collection_icon_style!!,
                        widget!!.collection_image_background_color!!,
                        itemHeight,
                        nWidth
                    )
                    // Each cell gets a fixed height and width and is placed explicitly by row and
                    // column, not left to GridLayout's automatic placement.
                    val layoutParams = GridLayout.LayoutParams()
                    layoutParams.height = itemHeight
                    layoutParams.width = nWidth
                    layoutParams.rightMargin = columnSpacing
                    // The last row gets no bottom margin
                    if (i / numColumns != (widget!!.associated_accounts!!.size - 1) / numColumns) layoutParams.bottomMargin =
                        rowSpacing
                    // Example: 7 accounts in 3 columns put account 4 at column 1, row 1, and
                    // account 6 in row 2. Row 2 is the last row because (7 - 1) / 3 = 2, so
                    // account 6 gets no bottom margin.
                    layoutParams.columnSpec = GridLayout.spec(i % numColumns)
                    layoutParams.rowSpec = GridLayout.spec(i / numColumns)
                    widgetAssociatedAccountView.layoutParams = layoutParams
                    i++
                }
            }
        }
    }

    /**
     * Picks the fix with the smallest accuracy radius among the enabled providers' last known
     * locations. It then stores each account's distance to that fix in meters, sorts, and reloads.
     */
    private fun updateList() {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // true restricts the search to enabled providers only.
            val providers = locationManager.getProviders(true)
            var bestLocation: Location? = null
            for (provider in providers) {
                // Providers with no cached fix are skipped, so bestLocation stays null if none has
                // one.
                val lastKnownLocation = locationManager.getLastKnownLocation(provider) ?: continue
                if (bestLocation == null || lastKnownLocation.accuracy < bestLocation.accuracy) {
                    bestLocation = lastKnownLocation
                }
            }

            if (bestLocation != null) {
                for (i in widget!!.associated_accounts!!.indices) {
                    val associated_account = widget!!.associated_accounts!![i]
                    // A temporary Location holds the account's coordinates so distanceTo can
                    // measure to it; an account whose location is null throws at the !! below.
                    val location = Location(bestLocation.provider)
                    location.latitude = associated_account.extern_system.location!!.lat
                    location.longitude = associated_account.extern_system.location!!.lng
                    associated_account.extern_system.distance =
                        bestLocation.distanceTo(location).toDouble()
                }
                // Nearest accounts first; accounts without a distance go last
                if (widget!!.associated_accounts != null)
                    (widget!!.associated_accounts as MutableList<AssociatedAccount>?)?.sortWith { lhs: AssociatedAccount, rhs: AssociatedAccount ->
                        if (lhs.extern_system.distance == null) return@sortWith 1 else if (rhs.extern_system.distance == null) return@sortWith -1
                        // Both distances are non-null at this point, so they compare as Doubles in
                        // ascending order.
                        lhs.extern_system.distance!!.compareTo(
                            rhs.extern_system.distance!!
                        )
                    }
            }

            // Runs whenever permission is granted, even when no fix was found and the order was
            // left unchanged.
            load()
        }
    }

    /**
     * The host implements this to receive the account chosen in any child view.
     */
    interface OnWidgetAssociatedAccountsSelectedListener {
        fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount)
    }

    /**
     * viewId is this view's id. showDialog is true when the call comes from init and false when it
     * comes from the location message tap.
     */
    interface OnVerifyAuthorizationStatusAssociatedAccountsListener {
        fun onVerifyAuthorizationStatusAssociatedAccounts(
            viewId: Int,
            showDialog: Boolean
        )
    }
}
