/*
 * Draws one facility as a card from the Facility itself. The constructor inflates and binds the
 * views, and init sizes the card, styles the logo background by the collection's icon style and
 * colour, loads the logo, writes the name and the distance-plus-address line, and wires the tap.
 * The tap reads the listener field when it happens, so setting the listener after init still takes
 * effect.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.ImageLoader

import es.i2a.cronos.R
import es.i2a.cronos.model.Facility
import es.i2a.cronos.service.Utils

import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * One facility of a facilities widget: its logo, name, and distance and address. A tap reports the
 * facility to its listener.
 */
class WidgetFacilityView(
    c: Context,
    attrs: AttributeSet?
) : LinearLayout(c, attrs) {

    interface OnWidgetFacilitySelectedListener {
        fun onFacilitySelected(facility: Facility)
    }

    private var onWidgetFacilitySelectedListener: OnWidgetFacilitySelectedListener? = null
    private val facilityCardView: FrameLayout
    private val facilityImageView: ImageView
    private val facilityNameTextView: TextView
    private val facilityDistanceAddressTextView: TextView

    init {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__widget_facility_view, this, true)
        // !! fails construction with a NullPointerException if an id is missing from the layout,
        // which lets these fields be non-null.
        facilityCardView = findViewById(R.id.cronos__facility_card_view)!!
        facilityImageView = findViewById(R.id.cronos__facility_image_view)!!
        facilityNameTextView = findViewById(R.id.cronos__facility_name_text_view)!!
        facilityDistanceAddressTextView = findViewById(R.id.cronos__facility_distance_address_text_view)!!
    }

    fun setOnWidgetFacilitySelectedListener(listener: OnWidgetFacilitySelectedListener?) {
        onWidgetFacilitySelectedListener = listener
    }

    /**
     * height and width are the item size the facilities view worked out from collectionStyle;
     * collectionCatalog changes nothing here. The logo sits on the collection's background colour,
     * shaped by the icon style (1 slightly rounded, 2 round ends).
     */
    fun init(
        facility: Facility,
        collectionStyle: Byte,
        collectionCatalog: Int,
        collectionIconStyle: Byte,
        collectionImageBackgroundColor: String,
        height: Int,
        width: Int
    ) {
        // The card takes the size worked out by the caller, whatever size the layout gave it.
        facilityCardView.layoutParams = LayoutParams(width, height)
        val shape = GradientDrawable()
        if (!Utils.stringIsNullOrEmpty(collectionImageBackgroundColor)) {
            // Color.parseColor throws IllegalArgumentException for a string it can't read; an
            // empty string skips the fill.
            shape.setColor(Color.parseColor(collectionImageBackgroundColor))
        }
        // Any other icon style leaves the default square corners; radii are turned into pixels by
        // Utils.dpToPx.
        when (collectionIconStyle.toInt()) {
            1 -> shape.cornerRadius = Utils.dpToPx(4).toFloat()
            2 -> shape.cornerRadius = (Utils.dpToPx(80) / 2).toFloat()
        }
        facilityImageView.background = shape
        facilityImageView.clipToOutline = true
        // With no logo, no image load is started for this view.
        if (!Utils.stringIsNullOrEmpty(facility.logo)) {
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + facility.logo, facilityImageView)
        }
        facilityNameTextView.text = facility.name
        // The distance is only known once the widget has the device position; it is in metres and
        // shown as in the facilities list: whole metres up to 1000 m, whole kilometres above.
        val distance = facility.distance
        // 999.6 m rounds to "1000" in metres and 1000.0 stays in metres, while 1000.4 m becomes
        // 1.0004 and rounds to "1" km. A null address leaves the text ending in " - ".
        facilityDistanceAddressTextView.text = if (distance == null) {
            facility.address ?: ""
        } else if (distance <= 1000) {
            DecimalFormat("#").format(distance.roundToInt()) + resources.getString(R.string.cronos__map_distance_in_m) + " - " + (facility.address ?: "")
        } else {
            DecimalFormat("#").format((distance / 1000).roundToInt()) + resources.getString(R.string.cronos__map_distance_in_km) + " - " + (facility.address ?: "")
        }
        // The facility captured is the one given to the last init call.
        facilityCardView.setOnClickListener { onWidgetFacilitySelectedListener?.onFacilitySelected(facility) }
    }
}
