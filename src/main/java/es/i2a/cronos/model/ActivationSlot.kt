/*
 * Holds a time slot with optional start and ending dates, plus required hours and week days, and
 * moves it through an Android Parcel as five strings in field order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class ActivationSlot(
    val start_date: String?,
    val start_hour: String,
    val ending_date: String?,
    val ending_hour: String,
    val week_days: String
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<ActivationSlot> {
        /**
         * Reads in the order writeToParcel writes; a null read for start_hour, ending_hour or
         * week_days throws through !!.
         */
        override fun createFromParcel(parcel: Parcel) =
            ActivationSlot(
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!
            )

        override fun newArray(size: Int) = arrayOfNulls<ActivationSlot>(size)
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(start_date)
            writeString(start_hour)
            writeString(ending_date)
            writeString(ending_hour)
            writeString(week_days)
        }
    }
}
