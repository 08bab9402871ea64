/*
 * Shows Facility rows with a logo, name, address and a button that asks the user to confirm before
 * passing the facility's code to an optional listener. getItem, getCount and getView all read the
 * private data field. Because of that, setNewData can swap the list without touching the list
 * handed to ArrayAdapter. Rows follow the same holder-in-tag reuse pattern, and each bind reloads
 * the logo and rewires the button for the row's current facility.
 */
package es.i2a.cronos.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.model.Facility

/**
 * Adapter to show associated accounts in a List
 *
 * @param deleteDisassociateAccountListener called with the facility code when disassociation is confirmed
 */
class DisassociateAccountAdapter(
    context: Context, private var data: List<Facility>, private var deleteDisassociateAccountListener: ((String) -> Unit)? = null
) : ArrayAdapter<Facility>(
    context, R.layout.cronos__row_disassociate_account, data
), ListAdapter {

    private val layoutResourceId = R.layout.cronos__row_disassociate_account

    private val optionsThumb = DisplayImageOptions.Builder().cacheInMemory(true)
        .resetViewBeforeLoading(true).cacheOnDisk(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565)
        .considerExifParams(true).build()

    /**
     * Set new data
     */
    fun setNewData(data: List<Facility>) {
        // Replacing this field changes what getItem, getCount and getView return. The list given
        // to the ArrayAdapter constructor stays as it was.
        this.data = data
        // Makes the attached list ask for the count and views again, so it picks up the new list.
        this.notifyDataSetChanged()
    }

    /**
     * Override getItem
     */
    override fun getItem(position: Int): Facility {
        // An index outside the current data list throws IndexOutOfBoundsException.
        return data[position]
    }

    /**
     * Override getCount
     */
    override fun getCount(): Int {
        return data.size
    }

    /**
     * Override getView
     */
    override fun getView(position: Int, cView: View?, parent: ViewGroup): View {
        val convertView: View
        var holder: FacilityHolder
        if (cView == null) {
            var li: LayoutInflater
            try {
                li = (context as Activity).layoutInflater
            } catch (e: ClassCastException) {
                li = LayoutInflater.from(context)
            }

            convertView = li.inflate(layoutResourceId, parent, false)

            holder = FacilityHolder()

            holder.facilityImageView =
                    convertView.findViewById(R.id.cronos__facility_image_view)
            holder.facilityNameTextView =
                    convertView.findViewById(R.id.cronos__facility_name_text_view)
            holder.facilityAddressTextView =
                    convertView.findViewById(R.id.cronos__facility_address_text_view)
            holder.disassociateAccountButton =
                    convertView.findViewById(R.id.cronos__disassociate_account_button)

            convertView.tag = holder
        } else {
            convertView = cView
            holder = convertView.tag as FacilityHolder
        }

        val facility = data[position]

        ImageLoader.getInstance().displayImage(
            "base64://data:image/jpeg;base64,${facility.logo}", holder.facilityImageView,
            optionsThumb
        )

        holder.facilityNameTextView?.text = facility.name
        holder.facilityAddressTextView?.text = facility.address

        // The listener is replaced on every bind, so a recycled button captures this row's
        // facility rather than the one it showed before.
        holder.disassociateAccountButton!!.setOnClickListener { v ->
            val builder = AlertDialog.Builder(context)
            // The dialog cannot be dismissed by back or an outside tap. On Yes, a null facility
            // code is sent as an empty string; if no listener was given, nothing happens. On No,
            // the dialog just closes.
            builder.setMessage(v.context.getString(R.string.cronos__disassociate_account_alert_message))
                .setCancelable(false)
                .setPositiveButton(
                    v.context.getString(R.string.cronos__action_yes)
                ) { dialogInterface, i -> deleteDisassociateAccountListener?.invoke(facility.code ?: "") }
                .setNegativeButton(R.string.cronos__action_no) { dialog, id -> dialog.dismiss() }
            builder.create().show()
        }

        return convertView
    }

    class FacilityHolder {
        var facilityImageView: ImageView? = null
        var facilityNameTextView: TextView? = null
        var facilityAddressTextView: TextView? = null
        var disassociateAccountButton: Button? = null
    }
}
