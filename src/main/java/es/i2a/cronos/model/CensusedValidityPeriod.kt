/*
 * Holds a validity period's code, type name, number and dates, and copies it through a Parcel as
 * five strings in declaration order. number and ending_date may be null, and the other three are
 * read with !!, so a null in their place throws.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class CensusedValidityPeriod(
    val censused_validity_period_code: String,
    val censused_validity_period_type_name: String,
    val number: String?,
    val start_date: String,
    val ending_date: String?
) : Parcelable {

    /**
     * Fills the three required strings with empty strings and leaves number and ending_date null.
     */
    constructor() : this(
        "",
        "",
        null,
        "",
        null
    )

    companion object CREATOR : Parcelable.Creator<CensusedValidityPeriod> {
        override fun createFromParcel(parcel: Parcel) = CensusedValidityPeriod(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString(),
            parcel.readString()!!,
            parcel.readString()
        )

        override fun newArray(size: Int) = arrayOfNulls<CensusedValidityPeriod>(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(censused_validity_period_code)
        writeString(censused_validity_period_type_name)
        writeString(number)
        writeString(start_date)
        writeString(ending_date)
    }

    override fun describeContents() = 0
}
