/*
 * Draws one associated account as a facility card, taking every shown value from the account's
 * extern_system. The constructor inflates and binds the views, and init sizes the card, styles and
 * loads the logo, writes the name and the distance-plus-address line, and wires the tap. The tap
 * reads the listener field only when it happens, so the listener may be set before or after init.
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
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.service.Utils

import java.text.DecimalFormat
import kotlin.math.roundToInt

/**
 * One associated account of an associated accounts widget, shown like a facility from its extern
 * system: logo, name, and distance and address. A tap reports the account to its listener.
 */
class WidgetAssociatedAccountView(
    c: Context,
    attrs: AttributeSet?
) : LinearLayout(c, attrs) {

    interface OnWidgetAssociatedAccountSelectedListener {
        fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount)
    }

    private var onWidgetAssociatedAccountSelectedListener: OnWidgetAssociatedAccountSelectedListener? = null
    private val facilityCardView: FrameLayout
    private val facilityImageView: ImageView
    private val facilityNameTextView: TextView
    private val facilityDistanceAddressTextView: TextView

    /**
     * The !! makes construction fail with a NullPointerException if the layout lacks one of these
     * ids, which is what lets the fields be non-null.
     */
    init {
        orientation = VERTICAL
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__widget_associated_account_view, this, true)
        facilityCardView = findViewById(R.id.cronos__facility_card_view)!!
        facilityImageView = findViewById(R.id.cronos__facility_image_view)!!
        facilityNameTextView = findViewById(R.id.cronos__facility_name_text_view)!!
        facilityDistanceAddressTextView = findViewById(R.id.cronos__facility_distance_address_text_view)!!
    }

    fun setOnWidgetAssociatedAccountSelectedListener(listener: OnWidgetAssociatedAccountSelectedListener?) {
        onWidgetAssociatedAccountSelectedListener = listener
    }

    /**
     * height and width are the item size the associated accounts view worked out from
     * collectionStyle; collectionCatalog changes nothing here. The logo sits on the collection's
     * background colour, shaped by the icon style (1 slightly rounded, 2 round ends).
     */
    fun init(
        associatedAccount: AssociatedAccount,
        collectionStyle: Byte,
        collectionCatalog: Int,
        collectionIconStyle: Byte,
        collectionImageBackgroundColor: String,
        height: Int,
        width: Int
    ) {
        // Every text and the logo come from the extern system rather than from the account itself,
        // which is only handed back on a tap.
        val externSystem = associatedAccount.extern_system
        // The card takes exactly the size the caller worked out, replacing whatever size the
        // layout gave it.
        facilityCardView.layoutParams = LayoutParams(width, height)
        val shape = GradientDrawable()
        // An empty colour leaves the shape unfilled; a string Color.parseColor can't read throws
        // IllegalArgumentException.
        if (!Utils.stringIsNullOrEmpty(collectionImageBackgroundColor)) {
            shape.setColor(Color.parseColor(collectionImageBackgroundColor))
        }
        // Any other style, such as 0, leaves square corners; the radii are in pixels through
        // Utils.dpToPx.
        when (collectionIconStyle.toInt()) {
            1 -> shape.cornerRadius = Utils.dpToPx(4).toFloat()
            2 -> shape.cornerRadius = (Utils.dpToPx(80) / 2).toFloat()
        }
        facilityImageView.background = shape
        // Clipping to the outline makes the logo follow the rounded shape of its background.
        facilityImageView.clipToOutline = true
        // With no logo, no image load is started for this view.
        if (!Utils.stringIsNullOrEmpty(externSystem.logo)) {
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + externSystem.logo, facilityImageView)
        }
        facilityNameTextView.text = externSystem.extern_system_name
        // The distance is only known once the widget has the device position; it is in metres and
        // shown as in the facilities list: whole metres up to 1000 m, whole kilometres above.
        val distance = externSystem.distance
        // 350.4 m shows "350" with the metre suffix and 1000 m stays in metres; 1499 m rounds to
        // "1" km and 2600 m to "3" km. The address follows " - ", or is the whole text when the
        // distance is null.
        facilityDistanceAddressTextView.text = if (distance == null) {
            externSystem.address ?: ""
        } else if (distance <= 1000) {
            DecimalFormat("#").format(distance.roundToInt()) + resources.getString(R.string.cronos__map_distance_in_m) + " - " + (externSystem.address ?: "")
        } else {
            DecimalFormat("#").format((distance / 1000).roundToInt()) + resources.getString(R.string.cronos__map_distance_in_km) + " - " + (externSystem.address ?: "")
        }
        // Each init replaces the click listener, so a tap reports the account given to the latest
        // init.
        facilityCardView.setOnClickListener {
            onWidgetAssociatedAccountSelectedListener?.onAssociatedAccountSelected(associatedAccount)
        }
    }
}
