/*
 * Holds a rate code and an optional name, parcelled as two strings in a fixed order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Rate(
    val rate_code: String,
    val rate_name: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Rate> {
        override fun createFromParcel(parcel: Parcel): Rate {
            return Rate(
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Rate?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply{
            writeString(rate_code)
            writeString(rate_name)
        }
    }
}
