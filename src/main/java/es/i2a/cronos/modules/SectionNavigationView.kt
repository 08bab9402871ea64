/*
 * Shows one navigation-back entry: an image on a colored, optionally rounded background, plus a
 * title, both taken from a WidgetMenu, and reports taps on it to a listener. The constructor
 * inflates the layout and looks up the four child views. init then fills those views and wires the
 * click, so the entry shows no content until init runs. The listener may be set before or after
 * init, because the click handler reads it only when a tap happens.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.Utils

class SectionNavigationView : LinearLayout {
    private val c: Context
    private val sectionNavigationLinearLayout: LinearLayout
    private val navigationImageBackgroundLinearLayout: LinearLayout
    private val navigationImageView: ImageView
    private val navigationTextView: TextView
    /**
     * Holds the menu passed to the latest init call and stays null until then.
     */
    var widgetMenu: WidgetMenu? = null
    private var onNavigationBackListener: OnNavigationBackListener? = null

    constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
        this.c = c
        orientation = VERTICAL
        val inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__navigation_section_view, this, true)
        sectionNavigationLinearLayout =
            findViewById<View>(R.id.cronos__navigation_section_linear_layout) as LinearLayout
        navigationImageBackgroundLinearLayout =
            findViewById<View>(R.id.cronos__navigation_image_background_linear_layout) as LinearLayout
        navigationImageView =
            findViewById<View>(R.id.cronos__navigation_image_view) as ImageView
        navigationTextView =
            findViewById<View>(R.id.cronos__navigation_text_view) as TextView
    }

    fun setOnNavigationBackListener(onNavigationBackListener: OnNavigationBackListener?) {
        this.onNavigationBackListener = onNavigationBackListener
    }

    fun init(
        collectionIconStyle: Int,
        collectionImageBackgroundColor: String,
        widgetMenu: WidgetMenu,
        levelIndex: Int,
        invokeListener: Boolean
    ) {
        this.widgetMenu = widgetMenu
        // A single GradientDrawable serves as the background, so the color and corner radius set
        // on shape below show up without being assigned again. clipToOutline lets the rounded
        // outline also clip the image inside.
        val shape = GradientDrawable()
        navigationImageBackgroundLinearLayout.background = shape
        navigationImageBackgroundLinearLayout.clipToOutline = true
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse. A null or
        // empty string leaves the shape with no fill color.
        if (!Utils.stringIsNullOrEmpty(collectionImageBackgroundColor)) {
            shape.setColor(Color.parseColor(collectionImageBackgroundColor))
        }
        val options = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true)
            .cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()
        // widgetMenu.image is appended as bare base64 JPEG data to the loader's base64 URI prefix.
        // The options cache the decoded bitmap in memory and on disk and clear the ImageView
        // before loading.
        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + widgetMenu.image,
            navigationImageView, options)
        // 1: slightly rounded corners, 2: circle
        when (collectionIconStyle) {
            // Any style other than 1 or 2 leaves the corner radius at zero, which gives square
            // corners. For style 2 the halving is integer division before toFloat, so an odd pixel
            // count such as 101 gives a radius of 50.
            1 -> shape.cornerRadius = Utils.dpToPx(4).toFloat()
            2 -> shape.cornerRadius = (Utils.dpToPx(34) / 2).toFloat()
        }
        navigationTextView.text = widgetMenu.menu_title
        // widgetMenu and levelIndex are captured in the lambda, so each init replaces the click
        // handler with one that carries that call's values.
        sectionNavigationLinearLayout.setOnClickListener { onNavigationBackListener?.onNavigationBackSelected(widgetMenu, levelIndex) }
    }

    interface OnNavigationBackListener {
        fun onNavigationBackSelected(widgetMenu: WidgetMenu, levelIndex: Int)
    }
}
