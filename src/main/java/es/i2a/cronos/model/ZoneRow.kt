/*
 * Carries a zone row's number and name between Android components as a Parcelable. writeToParcel
 * writes the int and then the string, and CREATOR reads them back in that same order, so both
 * sides must change together.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Named row of a zone.
 */
data class ZoneRow(
    val row: Int,
    val row_name: String) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ZoneRow> = object : Parcelable.Creator<ZoneRow> {
            // The !! throws on a null name, which writeToParcel cannot produce from the non-null
            // row_name.
            override fun createFromParcel(parcel: Parcel) = ZoneRow(
                parcel.readInt(),
                parcel.readString()!!)

            override fun newArray(size: Int): Array<ZoneRow?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(row)
        parcel.writeString(row_name)
    }
}
