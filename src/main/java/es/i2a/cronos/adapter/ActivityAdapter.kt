/*
 * Binds a list of Activity models to rows with a rounded coloured background, a base64 icon and a
 * name. Rows are reused through a view holder: a row is inflated only when none is recycled, its
 * child views are cached in an ActivityHolder stored as the view's tag, and recycled rows read
 * that holder back. Icons load through the ImageLoader singleton with the options built at
 * construction.
 */
package es.i2a.cronos.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.model.Activity
import es.i2a.cronos.service.Utils

class ActivityAdapter(context: Context, private val data: MutableList<Activity>) : ArrayAdapter<Activity>(context, R.layout.cronos__row_activity, data), ListAdapter, Filterable {

    private val layoutResourceId: Int
    private val optionsThumb: DisplayImageOptions

    /**
     * Holds the row's child views so that recycled rows skip repeated findViewById lookups.
     */
    class ActivityHolder {
        var activityBackgroundImageLinearLayout: LinearLayout? = null
        var logo: ImageView? = null
        var title: TextView? = null
    }

    init {
        layoutResourceId = R.layout.cronos__row_activity
        // resetViewBeforeLoading clears a reused ImageView before the new image arrives. RGB_565
        // stores 2 bytes per pixel with no alpha channel.
        optionsThumb = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var row: View? = convertView
        val holder: ActivityHolder

        if (row == null) {
            // Falls back to LayoutInflater.from when the context is not an Activity, such as an
            // application context.
            val inflater = try {
                (context as android.app.Activity).layoutInflater
            } catch (e: ClassCastException) {
                LayoutInflater.from(context)
            }

            // attachToRoot is false because the list view attaches the returned row itself.
            row = inflater.inflate(this.layoutResourceId, parent, false)
            holder = ActivityHolder()
            holder.activityBackgroundImageLinearLayout = row!!.findViewById(R.id.cronos__activity_background_image_linear_layout)
            holder.logo = row.findViewById(R.id.cronos__activity_image_view)
            holder.title = row.findViewById(R.id.cronos__activity_name_text_view)
            row.tag = holder
        } else {
            holder = row.tag as ActivityHolder
        }

        val activity = data[position]
        val shape = GradientDrawable()
        // A null or empty colour leaves the shape with no fill set. A non-empty string that
        // Color.parseColor cannot read throws IllegalArgumentException.
        if (!Utils.stringIsNullOrEmpty(activity.color)) {
            shape.setColor(Color.parseColor(activity.color))
        }
        shape.cornerRadius = Utils.dpToPx(4).toFloat()

        if (holder.activityBackgroundImageLinearLayout != null) {
            holder.activityBackgroundImageLinearLayout!!.background = shape
        }
        if (holder.activityBackgroundImageLinearLayout != null) {
            // Clipping to the outline keeps the children inside the rounded corners of the shape
            // background.
            holder.activityBackgroundImageLinearLayout!!.clipToOutline = true
        }

        if (activity.icon != null) {
            try {
                // The icon string is appended to a base64 data-URI prefix and passed as the image
                // URI. Any exception is swallowed so that the title is still bound.
                ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + activity.icon, holder.logo, optionsThumb)
            } catch (e: Exception) {
                //Keeps execution
            }

            holder.logo!!.clipToOutline = true
        } else {
            // A recycled row may still have a load pending from an earlier item. Cancelling it
            // stops a late icon from showing on this icon-less row before the image is cleared.
            ImageLoader.getInstance().cancelDisplayTask(holder.logo)
            holder.logo!!.setImageDrawable(null)
        }

        holder.title!!.text = activity.activity_name

        // When no view was recycled, row is the freshly inflated view, so it is non-null at this
        // point.
        return row!!
    }
}
