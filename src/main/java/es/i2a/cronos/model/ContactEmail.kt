/*
 * Parcels an e-mail address with its verification flag; writeToParcel and CREATOR.createFromParcel
 * use the same two slots in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * E-mail of a Person and whether it has been verified. It is also the body and the answer of the
 * e-mail update request, which is why the no-arg constructor exists.
 */
data class ContactEmail(
    var email: String? = null,
    var verified: Boolean = false
) : Parcelable {

    /**
     * email may be null; writeString keeps that and readString restores it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(email)
        // Boolean travels as an Int, 1 for true and 0 for false.
        parcel.writeInt(if (verified) 1 else 0)
    }

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactEmail> {
        // Same order as writeToParcel: the string, then the verified flag.
        override fun createFromParcel(parcel: Parcel) = ContactEmail(
            parcel.readString(),
            parcel.readInt() != 0
        )

        /**
         * Backs typed-array unparcelling; every slot starts null.
         */
        override fun newArray(size: Int): Array<ContactEmail?> = arrayOfNulls(size)
    }
}
