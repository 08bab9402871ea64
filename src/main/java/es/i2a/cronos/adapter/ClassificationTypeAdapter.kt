/*
 * Binds a list of ClassificationType items to list rows that show only each item's name. Each new
 * row is inflated once and given a holder, kept in the view's tag, that caches its two child
 * views. Recycled rows reuse that holder, so each bind only rewrites the row's contents.
 */
package es.i2a.cronos.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.model.ClassificationType

/**
 * Adapter to show classification types in a List
 */
class ClassificationTypeAdapter(
    context: Context, private val data: List<ClassificationType>
) : ArrayAdapter<ClassificationType>(
    context, R.layout.cronos__row_classification_type, data
), ListAdapter, Filterable {

    private val layoutResourceId = R.layout.cronos__row_classification_type

    private val optionsThumb = DisplayImageOptions.Builder().cacheInMemory(true)
        .resetViewBeforeLoading(true).cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true).build()

    /**
     * Override getView
     */
    override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
        val convertView: View
        var holder: ClassificationTypeHolder
        if (cView == null) {
            var li: LayoutInflater
            try {
                // An Activity context supplies its own inflater. Any other context makes the cast
                // throw ClassCastException, and the code falls back to LayoutInflater.from.
                li = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                li = LayoutInflater.from(context)
            }

            // Passing false for attachToRoot leaves it to the list to add the row. The parent is
            // still used to resolve the row's layout params.
            convertView = li.inflate(layoutResourceId, parent, false)

            holder = ClassificationTypeHolder()

            holder.logo = convertView.findViewById(R.id.cronos__classification_type_image_view)
            holder.title = convertView.findViewById(R.id.cronos__classification_type_name_text_view)

            // The holder is stored in the tag so the else branch can recover this row's child
            // views later without searching for them again.
            convertView.tag = holder
        } else {
            convertView = cView
            // This cast only succeeds for views created by this adapter, since they are the only
            // ones whose tag holds a ClassificationTypeHolder.
            holder = convertView.tag as ClassificationTypeHolder
        }

        val classificationType = data[position]

        // The logo is hidden on every bind, so no row, new or recycled, ever shows an image. The
        // !! throws if the layout lacks the image view id.
        holder.logo!!.visibility = View.GONE

        holder.title?.text = classificationType.classification_type_name

        return convertView
    }

    class ClassificationTypeHolder {
        var title: TextView? = null
        var logo: ImageView? = null
    }
}
