/*
 * Parcelable model of a section with optional text fields and an optional list of Widget objects,
 * which are nested into the same Parcel. writeToParcel and the Parcel constructor share one
 * layout: four strings, a presence flag, then a count and each widget in turn.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Section(
        var section_code: String?,
        var section_name: String?,
        var section_title: String?,
        var section_description: String?,
        val widgets: List<Widget>?) : Parcelable {
    /**
     * Reads the flag first. When it is non-zero, reads the count and unparcels that many widgets,
     * so flag 1 and count 2 yield a two-element list.
     */
    constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readString(), if (parcel.readInt() != 0) {
        val aux = parcel.readInt()
        val data = mutableListOf<Widget>()
        for (i in 0 until aux) {
            data.add(Widget.CREATOR.createFromParcel(parcel))
        }
        data
    } else {
        null
    }) {
    }

    /**
     * Builds an empty section whose widgets is an empty list, not null, so it parcels as flag 1
     * followed by count 0.
     */
    constructor() : this(null, null, null, null, mutableListOf())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(section_code)
        parcel.writeString(section_name)
        parcel.writeString(section_title)
        parcel.writeString(section_description)
        if (widgets == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(widgets.size)
            widgets.forEach {
                it.writeToParcel(parcel, flags)
            }
        }

    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Section> {
        override fun createFromParcel(parcel: Parcel): Section {
            return Section(parcel)
        }

        override fun newArray(size: Int): Array<Section?> {
            return arrayOfNulls(size)
        }
    }

}
