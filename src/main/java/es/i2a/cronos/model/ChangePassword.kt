/*
 * Holds a credential code with its current and new password and carries them through a Parcel as
 * three strings in that order. The no-argument constructor starts all three empty, and the reader
 * throws if any string comes back null.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class ChangePassword (var credential_code: String,
                           var current_password: String,
                           var new_password: String
): Parcelable {

    constructor(): this(
        "", "", "")

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(credential_code)
        parcel.writeString(current_password)
        parcel.writeString(new_password)
    }

    companion object CREATOR: Parcelable.Creator<ChangePassword> {
        override fun createFromParcel(parcel: Parcel) = ChangePassword(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<ChangePassword>(size)
    }
}
