/*
 * Holds a penalty type's code and name and makes it Parcelable by writing both strings to a Parcel
 * and reading them back in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class PenaltyType(
    val penalty_type_code: String,
    val penalty_type_name: String
):  Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<PenaltyType> {
            override fun createFromParcel(source: Parcel): PenaltyType = PenaltyType(source)
            override fun newArray(size: Int): Array<PenaltyType?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the two strings in the order writeToParcel wrote them. The !! throws if either was
     * stored as null, which the non-null fields rule out on the writing side.
     */
    private constructor(source: Parcel): this(
        source.readString()!!,
        source.readString()!!
    )

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(penalty_type_code)
            writeString(penalty_type_name)
        }
    }
}
