/*
 * Parcels a postal address as a string, a flagged number and a string, rebuilding it through
 * CREATOR.createFromParcel.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Postal address of a Person. postal_code is a number, as in Signup, so it is shown through
 * toString().
 */
data class ContactAddress(
    val address: String?,
    val postal_code: Int?,
    val city: String?
) : Parcelable {

    /**
     * Write order must match createFromParcel: address, flagged postal_code, city.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(address)
        // A 0/1 presence flag precedes the number, so a null postal code comes back null, not 0.
        if (postal_code == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(postal_code)
        }
        parcel.writeString(city)
    }

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactAddress> {
        /**
         * For postal_code 28001 the slots are address, 1, 28001, city; for null they are address,
         * 0, city, and the second readInt is skipped.
         */
        override fun createFromParcel(parcel: Parcel) = ContactAddress(
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt(),
            parcel.readString()
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<ContactAddress?> = arrayOfNulls(size)
    }
}
