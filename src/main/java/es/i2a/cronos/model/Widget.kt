/*
 * Carries a widget's settings, alert and collection styling, and nested menus, facilities and
 * associated accounts, and lets the whole object cross an Android Parcel. writeToParcel writes the
 * fields in one fixed order, and Creator.createFromParcel reads them back in that same order, so
 * the two must always change together. Each nested list is written as a flag, a size and then each
 * element's own parcel data. It is rebuilt through the element type's CREATOR.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Widget(
    var widget_code: String,
    var widget_name: String?,
    var widget_type: Byte?,

    var alert_style: Byte?,
    var alert_icon: String?,
    var alert_icon_mime_type: String?,
    var alert_title: String?,
    var alert_message: String,
    var alert_corner_radius: Boolean?,

    var collection_title: String?,
    var collection_style: Byte?,
    var collection_catalog: Int?,
    var collection_icon_style: Byte?,
    var collection_image_background_color: String?,

    val menus: List<WidgetMenu>?,
    val facilities : List<Facility>?,

    val associated_accounts: List<AssociatedAccount>?
) : Parcelable {

    /**
     * Gives an empty instance: the two non-null strings become "" and the lists become empty
     * rather than null, so writing it stores flag 1 and size 0 for each list.
     */
    constructor() : this(
        "",
        null,
        null,
        null,
        null,
        null,
        null,
        "",
        null,
        null,
        null,
        null,
        null,
        null,
        mutableListOf(),
        mutableListOf(),
        mutableListOf())

    // Nullable values are written as a presence flag (0/1) followed by the value
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // These strings are non-null and are read back with !!, so a parcel holding null at either
        // slot makes createFromParcel throw.
        parcel.writeString(widget_code)
        parcel.writeString(widget_name)
        // The mutable property is copied to a local so the null check smart-casts it to a non-null
        // Byte.
        val widgetType = widget_type
        if (widgetType == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeByte(widgetType)
        }
        val alertStyle = alert_style
        if (alertStyle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeByte(alertStyle)
        }
        parcel.writeString(alert_icon)
        parcel.writeString(alert_icon_mime_type)
        parcel.writeString(alert_title)
        parcel.writeString(alert_message)
        val alertCornerRadius = alert_corner_radius
        if (alertCornerRadius == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // After the presence flag, the Boolean is stored as an Int. For example, false is
            // written as 1, then 0, and is read back as 0 != 0, which is false.
            parcel.writeInt(if (alertCornerRadius) 1 else 0)
        }
        parcel.writeString(collection_title)
        val collectionStyle = collection_style
        if (collectionStyle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeByte(collectionStyle)
        }
        val collectionCatalog = collection_catalog
        if (collectionCatalog == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(collectionCatalog)
        }
        val collectionIconStyle = collection_icon_style
        if (collectionIconStyle == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeByte(collectionIconStyle)
        }
        parcel.writeString(collection_image_background_color)
        // Lists use a flag, then a size, then the elements. For example, two menus give 1, 2,
        // menu0 data, menu1 data, while null gives just 0.
        if (menus == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(menus.size)
            menus.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (facilities == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(facilities.size)
            facilities.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
        if (associated_accounts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(associated_accounts.size)
            associated_accounts.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    /**
     * Returns 0 because none of the written content holds file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField val CREATOR = Creator()
    }
    class Creator : Parcelable.Creator<Widget> {
        /**
         * Kotlin evaluates constructor arguments left to right, so each read lines up with the
         * matching write. Every nullable slot reads its presence flag before the value.
         */
        override fun createFromParcel(source: Parcel) = Widget(
            source.readString()!!,
            source.readString(),
            if (source.readInt() == 0) null else source.readByte(),
            if (source.readInt() == 0) null else source.readByte(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()!!,
            if (source.readInt() == 0) null else source.readInt() != 0,
            source.readString(),
            if (source.readInt() == 0) null else source.readByte(),
            if (source.readInt() == 0) null else source.readInt(),
            if (source.readInt() == 0) null else source.readByte(),
            source.readString(),
            if (source.readInt() == 0) null else {
                // The List builder runs the lambda for indices 0 until size in order, and each
                // call consumes one element from the parcel. The index itself is unused.
                val size = source.readInt()
                List<WidgetMenu>(size) { i ->
                    WidgetMenu.CREATOR.createFromParcel(source)
                }
            },
            if (source.readInt() == 0) null else {
                val size = source.readInt()
                List<Facility>(size) { i ->
                    Facility.CREATOR.createFromParcel(source)
                }
            },
            if (source.readInt() == 0) null else {
                val size = source.readInt()
                List<AssociatedAccount>(size) { i ->
                    AssociatedAccount.CREATOR.createFromParcel(source)
                }
            }
        )

        /**
         * Returns an array of the requested length with every slot null.
         */
        override fun newArray(size: Int) = arrayOfNulls<Widget>(size)
    }
}
