package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Class for the Account response age_range_objects json nodes
 *
 * @param age_range_code the code of the age range
 * @param age_range_name the name of the age range
 */
data class AgeRange(
    val age_range_code: String,
    val age_range_name: String
): Parcelable {
    /**
     * The no-argument constructor uses empty strings because both fields are non-null.
     */
    constructor(): this("", "")

    companion object CREATOR : Parcelable.Creator<AgeRange> {
        // Both reads use !!, so a parcel carrying a null in either slot throws here.
        override fun createFromParcel(parcel: Parcel): AgeRange {
            return AgeRange(
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AgeRange?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(age_range_code)
            writeString(age_range_name)
        }
    }
}
