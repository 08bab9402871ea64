/*
 * Holds one large-family validity period and makes it Parcelable. writeToParcel writes the five
 * fields as strings in declaration order, and the nested Creator, exposed as CREATOR, reads them
 * back in that same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class LargeFamilyValidityPeriod(
    val large_family_code: String,
    val large_family_type_name: String,
    val number: String?,
    val start_date: String,
    val ending_date: String?
) : Parcelable {

    /**
     * Required strings become empty and optional ones become null.
     */
    constructor() : this("", "", null, "", null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(large_family_code)
        parcel.writeString(large_family_type_name)
        parcel.writeString(number)
        parcel.writeString(start_date)
        parcel.writeString(ending_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LargeFamilyValidityPeriod> {
        override fun createFromParcel(parcel: Parcel): LargeFamilyValidityPeriod {
            // The read order must mirror writeToParcel, and each !! throws if the parcel holds
            // null at a required position.
            return LargeFamilyValidityPeriod(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<LargeFamilyValidityPeriod?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LargeFamilyValidityPeriod> = Creator()
    }

}
