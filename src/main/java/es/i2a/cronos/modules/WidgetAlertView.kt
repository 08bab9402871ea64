/*
 * Shows one alert from a Widget as a box holding an optional icon, an optional title and a
 * message. The constructor's init block inflates the layout and looks up the four child views
 * once. After construction, init(widget, leftMargin, rightMargin) must be called to fill those
 * views. That call builds a single GradientDrawable: the corner flag sets its radius, and the
 * numeric style sets its stroke, fill and the tint shared by the icon and both texts. The drawable
 * becomes the box's background at the end.
 */
package es.i2a.cronos.modules

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.model.Widget
import es.i2a.cronos.service.Utils

/**
 * View with the alert widget information
 */
class WidgetAlertView(private val c: Context, attrs: AttributeSet?) : LinearLayout(c, attrs) {
    /**
     * Inner container whose margins and background are changed by init(widget); the other three
     * fields are its child views from the same inflated layout.
     */
    private val alertLinearLayout: LinearLayout
    private val alertImageView: ImageView
    private val alertTitleTextView: TextView
    private val alertMessageTextView: TextView

    /**
     * Set the alert widget information
     *
     * @param widget       Widget with the alert information
     * @param leftMargin   Left margin
     * @param rightMargin  Right margin
     */
    fun init(widget: Widget, leftMargin: Int, rightMargin: Int) {
        // One drawable collects the corner radius and the style colours, so both show up together
        // once it is set as the background.
        val drawable = GradientDrawable()
        // The margin params are changed on the object the layout already holds, not replaced.
        val paramsAlertLinearLayout: ViewGroup.MarginLayoutParams =
            alertLinearLayout.getLayoutParams() as ViewGroup.MarginLayoutParams
        // A null flag throws here, because of the non-null assertion, before any view has been
        // touched. When the flag is true, the box gets 4dp corners and the caller's margins. When
        // it is false, the corners stay square and both margins are reset to 0.
        if (widget.alert_corner_radius!!) {
            drawable.cornerRadius = Utils.dpToPx(4).toFloat()
            paramsAlertLinearLayout.leftMargin = leftMargin
            paramsAlertLinearLayout.rightMargin = rightMargin
        } else {
            paramsAlertLinearLayout.leftMargin = 0
            paramsAlertLinearLayout.rightMargin = 0
        }
        // With no icon data, the image view is removed from layout, so it takes no space.
        if (Utils.stringIsNullOrEmpty(widget.alert_icon)) {
            alertImageView.setVisibility(GONE)
        } else {
            alertImageView.visibility = VISIBLE
            // resetViewBeforeLoading clears any earlier image while the new one loads. RGB_565
            // decodes without an alpha channel.
            val options: DisplayImageOptions = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            // The icon is stored as bare base64 text. It is prefixed with a scheme and a JPEG data
            // header before being handed to the shared loader instance.
            ImageLoader.getInstance().displayImage(
                "base64://data:image/jpeg;base64," + widget.alert_icon,
                alertImageView,
                options
            )
        }
        // An empty or null title hides the title view. A non-empty title only sets the text and
        // leaves the view's visibility as it is.
        if (Utils.stringIsNullOrEmpty(widget.alert_title)) {
            alertTitleTextView.visibility = GONE
        } else {
            alertTitleTextView.text = widget.alert_title
        }
        // Styles 1 to 8 each set three things: a stroke colour, a fill colour, and one darker
        // colour used for the icon tint and both texts. A null style, or any other value such as 0
        // or 9, matches no branch. The drawable then keeps no stroke and no fill, and the icon and
        // text colours stay as the layout defines them.
        if (widget.alert_style != null && widget.alert_style == 1.toByte()) {
            drawable.setStroke(Utils.dpToPx(1), Color.parseColor("#b8daff"))
            drawable.setColor(Color.parseColor("#cce5ff"))
            // SRC_IN keeps the icon's shape but paints every visible pixel in this single colour.
            alertImageView.setColorFilter(Color.parseColor("#004085"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#004085"))
            alertMessageTextView.setTextColor(Color.parseColor("#004085"))
        } else if (widget.alert_style != null && widget.alert_style == 2.toByte()) {
            drawable.setStroke(1, Color.parseColor("#d6d8db"))
            drawable.setColor(Color.parseColor("#e2e3e5"))
            alertImageView.setColorFilter(Color.parseColor("#383d41"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#383d41"))
            alertMessageTextView.setTextColor(Color.parseColor("#383d41"))
        } else if (widget.alert_style != null && widget.alert_style == 3.toByte()) {
            drawable.setStroke(1, Color.parseColor("#c3e6cb"))
            drawable.setColor(Color.parseColor("#d4edda"))
            alertImageView.setColorFilter(Color.parseColor("#155724"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#155724"))
            alertMessageTextView.setTextColor(Color.parseColor("#155724"))
        } else if (widget.alert_style != null && widget.alert_style == 4.toByte()) {
            drawable.setStroke(1, Color.parseColor("#f5c6cb"))
            drawable.setColor(Color.parseColor("#f8d7da"))
            alertImageView.setColorFilter(Color.parseColor("#721c25"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#721c25"))
            alertMessageTextView.setTextColor(Color.parseColor("#721c25"))
        } else if (widget.alert_style != null && widget.alert_style == 5.toByte()) {
            drawable.setStroke(1, Color.parseColor("#ffeeba"))
            drawable.setColor(Color.parseColor("#fff3cd"))
            alertImageView.setColorFilter(Color.parseColor("#856504"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#856504"))
            alertMessageTextView.setTextColor(Color.parseColor("#856504"))
        } else if (widget.alert_style != null && widget.alert_style == 6.toByte()) {
            drawable.setStroke(1, Color.parseColor("#bee5eb"))
            drawable.setColor(Color.parseColor("#d1ecf1"))
            alertImageView.setColorFilter(Color.parseColor("#0c5360"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#0c5360"))
            alertMessageTextView.setTextColor(Color.parseColor("#0c5360"))
        } else if (widget.alert_style != null && widget.alert_style == 7.toByte()) {
            drawable.setStroke(1, Color.parseColor("#fdfdfd"))
            drawable.setColor(Color.parseColor("#fefefe"))
            alertImageView.setColorFilter(Color.parseColor("#818182"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#818182"))
            alertMessageTextView.setTextColor(Color.parseColor("#818182"))
        } else if (widget.alert_style != null && widget.alert_style == 8.toByte()) {
            drawable.setStroke(1, Color.parseColor("#c6c8ca"))
            drawable.setColor(Color.parseColor("#d6d8d9"))
            alertImageView.setColorFilter(Color.parseColor("#1b1e21"), PorterDuff.Mode.SRC_IN)
            alertTitleTextView.setTextColor(Color.parseColor("#1b1e21"))
            alertMessageTextView.setTextColor(Color.parseColor("#1b1e21"))
        }
        // The background is set only after all branches, so the drawable already holds its radius
        // and any style.
        alertLinearLayout.background = drawable
        // The message is always assigned and is never hidden, unlike the icon and the title.
        alertMessageTextView.text = widget.alert_message
    }

    init {
        // Vertical orientation applies to this outer view; the inflated content is attached inside
        // it.
        this.orientation = VERTICAL
        val inflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.cronos__widget_alert_view, this, true)
        // These lookups run once, at construction, so init(widget) can be called on an already
        // built view.
        alertLinearLayout = findViewById<LinearLayout>(R.id.cronos__alert_linear_layout)
        alertImageView = findViewById<ImageView>(R.id.cronos__alert_image_view)
        alertTitleTextView = findViewById<TextView>(R.id.cronos__alert_title_text_view)
        alertMessageTextView = findViewById<TextView>(R.id.cronos__alert_message_text_view)
    }
}
