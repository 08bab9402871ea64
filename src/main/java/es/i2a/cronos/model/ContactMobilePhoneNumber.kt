/*
 * Parcels a mobile phone number with its verification flag; writeToParcel and
 * CREATOR.createFromParcel use the same two slots in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Mobile phone number of a Person and whether it has been verified. It is also the body and the
 * answer of the mobile phone number update request, which is why the no-arg constructor exists.
 */
data class ContactMobilePhoneNumber(
    var mobile_phone_number: String? = null,
    var verified: Boolean = false
) : Parcelable {

    /**
     * mobile_phone_number may be null; writeString keeps that and readString restores it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(mobile_phone_number)
        // Boolean travels as an Int, 1 for true and 0 for false.
        parcel.writeInt(if (verified) 1 else 0)
    }

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ContactMobilePhoneNumber> {
        // Same order as writeToParcel: the string, then the verified flag.
        override fun createFromParcel(parcel: Parcel) = ContactMobilePhoneNumber(
            parcel.readString(),
            parcel.readInt() != 0
        )

        /**
         * Backs typed-array unparcelling; every slot starts null.
         */
        override fun newArray(size: Int): Array<ContactMobilePhoneNumber?> = arrayOfNulls(size)
    }
}
