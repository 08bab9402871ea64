/*
 * A compound LinearLayout inflates its own layout, then, once init receives a widget and
 * measurements, fills it with one WidgetFacilityView per facility: a horizontally scrolling row
 * for collection styles 1–4 or a GridLayout for styles 5–8. Each child reports taps to this view,
 * which passes them on to the outer OnWidgetFacilitiesSelectedListener. init ends by asking the
 * authorization listener to check permission with a dialog. A later call to
 * hideActivateLocationMessageRelativeLayout measures each facility's distance from the most
 * accurate last known location, re-sorts the widget's list in place and rebuilds the children
 * through load.
 */
package es.i2a.cronos.modules

import android.Manifest
import android.annotation.SuppressLint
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
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Widget
import es.i2a.cronos.service.Utils

class WidgetFacilitiesView(
    c: Context,
    attrs: AttributeSet?
) :
    LinearLayout(c, attrs), WidgetFacilityView.OnWidgetFacilitySelectedListener {
    /**
     * Receives this view's id and whether a dialog should be shown: init passes true, and tapping
     * the activate-location message passes false.
     */
    interface OnVerifyAuthorizationStatusListener {
        fun onVerifyAuthorizationStatus(viewId: Int, showDialog: Boolean)
    }

    interface OnWidgetFacilitiesSelectedListener {

        /**
         * Se llama cuando se pulsa sobre un facility.
         *
         * @param facility facility de la lista sobre el que se ha pulsado.
         */
        fun onFacilitySelected(facility: Facility)
    }

    private val c: Context

    private var onWidgetFacilitiesSelectedListener: OnWidgetFacilitiesSelectedListener? = null

    private var onVerifyAuthorizationStatusListener: OnVerifyAuthorizationStatusListener? = null
    /**
     * Assigned only by init, so load and updateList throw UninitializedPropertyAccessException if
     * they run before init.
     */
    private lateinit var widget: Widget
    /**
     * containerWidth and the two margins are combined with Utils.dpToPx results in load, so they
     * must be in the same pixel units.
     */
    private var containerWidth = 0
    private var leftMargin = 0
    private var rightMargin = 0
    /**
     * init creates only one of the two containers, chosen by collection_style; the other stays
     * null, and a style outside 1–8 leaves both null, so load then adds nothing.
     */
    var itemsHorizontalLinearLayout: LinearLayout? = null
    var widgetFacilitiesGridLayout: GridLayout? = null
    private var widgetFacilitiesLinearLayout: LinearLayout? = null
    private var collectionTitleTextView: TextView? = null
    private var activateLocationMessageRelativeLayout: RelativeLayout? = null

    /**
     * Asignar un [OnWidgetFacilitiesSelectedListener] para ser notificado cuando se pulsa sobre un facility.
     *
     * @param listener
     */
    fun setOnWidgetFacilitiesSelectedListener(listener: OnWidgetFacilitiesSelectedListener?) {
        onWidgetFacilitiesSelectedListener = listener
    }

    /**
     * Asignar un [WidgetFacilitiesView.OnVerifyAuthorizationStatusListener] para ser notificado cuando una widget facilities view
     * necesita verificar el estado de los permisos.
     *
     * @param listener
     */
    fun setOnVerifyAuthorizationStatusListener(listener: OnVerifyAuthorizationStatusListener?) {
        onVerifyAuthorizationStatusListener = listener
    }

    /**
     * Each child WidgetFacilityView reports taps here; with no outer listener set, the tap is
     * dropped.
     */
    override fun onFacilitySelected(facility: Facility) {
        if (onWidgetFacilitiesSelectedListener != null) {
            onWidgetFacilitiesSelectedListener!!.onFacilitySelected(facility)
        }
    }

    /**
     * Every call adds a new scroll view or grid to widgetFacilitiesLinearLayout, so the view
     * expects a single init. Set the listeners first, or the initial permission check at the end
     * is not delivered.
     */
    fun init(widget: Widget, containerWidth: Int, leftMargin: Int, rightMargin: Int) {
        this.widget = widget
        this.containerWidth = containerWidth
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin

        // Ajustar márgenes
        val widgetFacilitiesLinearLayoutMarginLayoutParams =
            widgetFacilitiesLinearLayout!!.layoutParams as MarginLayoutParams
        // The inner layout gets the same margins that load subtracts from containerWidth, so
        // computed cell widths match the space actually available.
        widgetFacilitiesLinearLayoutMarginLayoutParams.leftMargin = leftMargin
        widgetFacilitiesLinearLayoutMarginLayoutParams.rightMargin = rightMargin
        if (!Utils.stringIsNullOrEmpty(widget.collection_title)) {
            collectionTitleTextView!!.text = widget.collection_title
        } else {
            // A null or empty title is hidden with GONE so it takes no vertical space.
            collectionTitleTextView!!.visibility = GONE
        }
        // Styles 1–4 share the scrolling row; the exact item size per style is chosen later in
        // load.
        if (widget.collection_style != null && widget.collection_style == 1.toByte() ||
            widget.collection_style != null && widget.collection_style == 2.toByte() ||
            widget.collection_style != null && widget.collection_style == 3.toByte() ||
            widget.collection_style != null && widget.collection_style == 4.toByte()
        ) {
            // The horizontal LinearLayout wraps its content inside a HorizontalScrollView, so a
            // row of fixed-width items wider than the container can be scrolled.
            val widgetFacilitiesHorizontalScrollView = HorizontalScrollView(context)
            itemsHorizontalLinearLayout = LinearLayout(context)
            val itemsHorizontalLinearLayoutLayoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
            )
            itemsHorizontalLinearLayout?.orientation = HORIZONTAL
            itemsHorizontalLinearLayout?.layoutParams = itemsHorizontalLinearLayoutLayoutParams
            widgetFacilitiesHorizontalScrollView.addView(itemsHorizontalLinearLayout)
            widgetFacilitiesLinearLayout!!.addView(widgetFacilitiesHorizontalScrollView)
        } else if (widget.collection_style != null && widget.collection_style == 5.toByte() ||
            widget.collection_style != null && widget.collection_style == 6.toByte() ||
            widget.collection_style != null && widget.collection_style == 7.toByte() ||
            widget.collection_style != null && widget.collection_style == 8.toByte()
        ) {
            // ALIGN_BOUNDS aligns children by their view edges rather than their margins; columns
            // are assigned per item in load.
            widgetFacilitiesGridLayout = GridLayout(context)
            widgetFacilitiesGridLayout!!.alignmentMode = GridLayout.ALIGN_BOUNDS
            widgetFacilitiesLinearLayout!!.addView(widgetFacilitiesGridLayout)
        }
        // The first fill uses the widget's original order, because no distances have been computed
        // yet.
        load()
        // The null-safe call means that, without a listener, no permission check is requested and
        // the list keeps its original order.
        onVerifyAuthorizationStatusListener?.onVerifyAuthorizationStatus(id, true)
    }

    /**
     * Lint is silenced because updateList checks ACCESS_FINE_LOCATION itself before reading
     * locations.
     */
    @SuppressLint("MissingPermission")
    fun hideActivateLocationMessageRelativeLayout() {
        // The list is refreshed before the message is hidden. Without fine-location permission
        // updateList changes nothing, but the message is hidden anyway.
        updateList()
        activateLocationMessageRelativeLayout!!.visibility = GONE
    }

    fun showActivateLocationMessageRelativeLayout() {
        activateLocationMessageRelativeLayout!!.visibility = VISIBLE
    }

    /**
     * Rellenar el contenido del contenedor.
     */
    private fun load() {
        // Usable width for grid cells; for example, a containerWidth of 1080 with margins of 48
        // and 48 gives 984.
        val widthMargins = containerWidth - (leftMargin + rightMargin)
        // Dimensiones de las vistas seleccionadas según el estilo del widget facility
        var facilityViewHeight = Utils.dpToPx(100)
        val facilityViewHeightBig = Utils.dpToPx(200)
        var facilityViewWidth = Utils.dpToPx(100)
        val facilityViewWidthNormal = Utils.dpToPx(150)
        val facilityViewWidthBig = Utils.dpToPx(300)

        // Separación entre celdas
        val facilityViewMargin = Utils.dpToPx(10)
        // Used only in the grid, as the bottom margin of every row except the last.
        val facilityViewMarginBetweenLandscapeCells = Utils.dpToPx(10)

        // Style
        if (widget.collection_style != null && widget.collection_style == 1.toByte() ||
            widget.collection_style != null && widget.collection_style == 2.toByte() ||
            widget.collection_style != null && widget.collection_style == 3.toByte() ||
            widget.collection_style != null && widget.collection_style == 4.toByte()
        ) {
            when (widget.collection_style) {
                1.toByte() -> {}

                2.toByte() -> facilityViewWidth = facilityViewWidthNormal

                3.toByte() -> facilityViewWidth = facilityViewWidthBig

                4.toByte() -> {
                    facilityViewHeight = facilityViewHeightBig
                    facilityViewWidth = facilityViewWidthBig
                }

                else -> {
                    facilityViewHeight = 0
                    facilityViewWidth = 0
                }
            }
            // Clearing first lets load run again from updateList and replace the items rather than
            // append duplicates.
            itemsHorizontalLinearLayout!!.removeAllViews()
            for (i in widget.facilities!!.indices) {
                val facility = widget.facilities!![i]
                val widgetFacilityView = WidgetFacilityView(context, null)
                // Registering this view routes each child's tap through onFacilitySelected.
                widgetFacilityView.setOnWidgetFacilitySelectedListener(this)

                // Ajustes de diseño según agrupación
                val widgetFacilityViewLayoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
                // Separación a la derecha entre items.
                widgetFacilityViewLayoutParams.setMargins(0, 0, Utils.dpToPx(8), 0)
                widgetFacilityView.layoutParams = widgetFacilityViewLayoutParams
                // Inserting at index i keeps the on-screen order equal to the list order, which
                // updateList may have re-sorted.
                itemsHorizontalLinearLayout!!.addView(widgetFacilityView, i)
                // The non-null assertions throw if the widget lacks a catalog, icon style,
                // background colour or style; a null facilities list already throws at the loop
                // above.
                widgetFacilityView.init(
                    facility,
                    widget.collection_style!!,
                    widget.collection_catalog!!,
                    widget.collection_icon_style!!,
                    widget.collection_image_background_color!!,
                    facilityViewHeight,
                    facilityViewWidth
                )
            }
        } else if (widget.collection_style != null && widget.collection_style == 5.toByte() ||
            widget.collection_style != null && widget.collection_style == 6.toByte() ||
            widget.collection_style != null && widget.collection_style == 7.toByte() ||
            widget.collection_style != null && widget.collection_style == 8.toByte()
        ) {
            var columnCount = 0
            when (widget.collection_style) {
                // Worked example: with widthMargins 984 and a 30-pixel margin, each cell is (984 −
                // 60) / 3 = 308. Integer division drops any remainder.
                5.toByte() -> {
                    // 3 columnas
                    columnCount = 3
                    widgetFacilitiesGridLayout!!.columnCount = columnCount
                    // Restamos los dos márgenes y dividimos entre tres columnas
                    facilityViewWidth = (widthMargins - facilityViewMargin * 2) / columnCount
                }

                // With the same numbers, each of the two cells is (984 − 30) / 2 = 477.
                6.toByte() -> {
                    // 2 columnas
                    columnCount = 2
                    widgetFacilitiesGridLayout!!.columnCount = columnCount
                    // Restamos un margen y dividimos entre dos columnas
                    facilityViewWidth = (widthMargins - facilityViewMargin) / columnCount
                }

                7.toByte() -> {
                    // 1 columna
                    columnCount = 1
                    widgetFacilitiesGridLayout!!.columnCount = columnCount
                    // A single column takes the whole usable width, with the default 100 dp
                    // height.
                    facilityViewWidth = widthMargins
                }

                8.toByte() -> {
                    // 1 columna
                    columnCount = 1
                    widgetFacilitiesGridLayout!!.columnCount = columnCount
                    facilityViewWidth = widthMargins
                    // Same single column as style 7, but with the taller 200 dp height.
                    facilityViewHeight = facilityViewHeightBig
                }

                else -> {
                    facilityViewWidth = 0
                    facilityViewHeight = 0
                }
            }
            // Cleared for the same reason as the row: a reload replaces the cells instead of
            // appending to them.
            widgetFacilitiesGridLayout!!.removeAllViews()
            for (i in widget.facilities!!.indices) {
                val facility = widget.facilities!![i]
                val widgetFacilityView = WidgetFacilityView(context, null)
                widgetFacilityView.setOnWidgetFacilitySelectedListener(this)
                widgetFacilitiesGridLayout!!.addView(widgetFacilityView, i)
                widgetFacilityView.init(
                    facility,
                    widget.collection_style!!,
                    widget.collection_catalog!!,
                    widget.collection_icon_style!!,
                    widget.collection_image_background_color!!,
                    facilityViewHeight,
                    facilityViewWidth
                )

                // Definir los parámetros de diseño de la vista
                val widgetFacilityViewGridLayoutLayoutParams = GridLayout.LayoutParams()
                // These GridLayout params are set after init and replace any layout params the
                // child had, so the grid cell size is always the computed height and width.
                widgetFacilityViewGridLayoutLayoutParams.height = facilityViewHeight
                widgetFacilityViewGridLayoutLayoutParams.width = facilityViewWidth
                widgetFacilityViewGridLayoutLayoutParams.rightMargin = facilityViewMargin

                // La fila del item es la parte entera de dividir su índice entre el número de columnas.
                // Todas las filas salvo la última llevan margen inferior.
                val row = i / columnCount
                // Example with 7 facilities and 3 columns: the last row is (7 − 1) / 3 = 2, so
                // items 0–5 (rows 0 and 1) get a bottom margin and item 6 does not.
                if (row != (widget.facilities!!.size - 1) / columnCount) {
                    widgetFacilityViewGridLayoutLayoutParams.bottomMargin = facilityViewMarginBetweenLandscapeCells
                }
                // i % columnCount gives the column, so items fill each row left to right before
                // moving to the next row.
                widgetFacilityViewGridLayoutLayoutParams.columnSpec = GridLayout.spec(i % columnCount)
                widgetFacilityViewGridLayoutLayoutParams.rowSpec = GridLayout.spec(row)
                widgetFacilityView.layoutParams = widgetFacilityViewGridLayoutLayoutParams
            }
        }
    }

    /**
     * Without fine-location permission the method returns without touching distances and without
     * calling load.
     */
    @SuppressLint("MissingPermission")
    private fun updateList() {
        // Comprobar el permiso de localización.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            var currentLocation: Location? = null
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Passing true limits the search to enabled providers.
            val providers = locationManager.getProviders(true)
            for (provider in providers) {
                // Providers with no cached fix are skipped, so the loop can end with no location
                // at all.
                val lastKnownLocation = locationManager.getLastKnownLocation(provider) ?: continue
                // A smaller accuracy value means a smaller error radius, so the fix with the
                // lowest value wins; for example, 12 beats 40.
                if (currentLocation == null || lastKnownLocation.accuracy < currentLocation.accuracy) {
                    currentLocation = lastKnownLocation
                }
            }

            // Si la localización del usuario existe correctamente.
            // Se actualizan los datos de los facilities (distancia respecto al usuario).
            // Se reordenan por distancia.
            if (currentLocation != null) {
                for (i in widget.facilities!!.indices) {
                    val facility = widget.facilities!![i]

                    // Obtener distancia del usuario hacia el facility de colección.
                    val facilityLocation = Location(currentLocation.provider)
                    // Any facility without a location makes the non-null assertion throw and stops
                    // the whole update.
                    facilityLocation.latitude = facility.location!!.lat
                    facilityLocation.longitude = facility.location!!.lng
                    // The distance is written onto the shared Facility object itself, so it stays
                    // in the widget's list for later sorts and for the child views.
                    facility.distance = currentLocation.distanceTo(facilityLocation).toDouble()
                }
                (widget.facilities as MutableList<Facility>?)?.sortWith { f1: Facility, f2: Facility ->
                    if (f1.distance == null) {
                        // Facilities without a distance sort after those that have one.
                        1
                    } else if (f2.distance == null) {
                        -1
                    } else {
                        f1.distance!!.compareTo(f2.distance as Double)
                    }
                }

                // Reordenar la lista de facility por favoritos y distancia.
                val comparator = compareBy<Facility>(
                    { !(it.favorite ?: false) }, // Ordena primero por favoritos (true antes que false)
                    { it.distance ?: Double.MAX_VALUE } // Si la distancia es null, usa MAX_VALUE como fallback
                )
                (widget.facilities as MutableList<Facility>?)?.sortWith(comparator)
            }
            // Rebuilds the children so the new order and distances are shown.
            load()
        }
    }

    /**
     * Crear el contenedor para mostrar los facilities.
     *
     * @param c contexto de la aplicación
     * @param attrs
     */
    init {
        // Runs at construction, before init, so the inflated views exist when init adjusts them.
        this.c = c
        orientation = VERTICAL
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // Attaching to this view makes the inflated views its direct children, which is why
        // findViewById below finds them.
        inflater.inflate(R.layout.cronos__widget_facilities_view, this, true)

        // Obtener referencias a los resources.
        widgetFacilitiesLinearLayout = findViewById(R.id.cronos__widget_facilities_linear_layout)
        collectionTitleTextView = findViewById(R.id.cronos__collection_title_text_view)
        activateLocationMessageRelativeLayout =
            findViewById(R.id.cronos__activate_location_message_relative_layout)
        // Tapping the message asks the host to re-check permission without the dialog; with no
        // listener set, the tap does nothing.
        activateLocationMessageRelativeLayout!!.setOnClickListener {
            if (onVerifyAuthorizationStatusListener != null) {
                onVerifyAuthorizationStatusListener!!.onVerifyAuthorizationStatus(id, false)
            }
        }
    }
}
