/*
 * Records which optional signup fields must be filled in, and lets these flags pass between
 * Android components as a Parcelable. writeToParcel writes each flag as an Int, 1 or 0, and
 * CREATOR reads the flags back in the same order, turning any nonzero Int into true.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class SignupConfiguration(
    val id_document_required: Boolean,
    val birthdate_required: Boolean,
    val gender_required: Boolean,
    val address_required: Boolean,
    val postal_code_required: Boolean,
    val phone_number_required: Boolean,
    val mobile_phone_number_required: Boolean
): Parcelable {

    /**
     * Every field is marked as not required.
     */
    constructor() : this(
        false,
        false,
        false,
        false,
        false,
        false,
        false
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The parcel stores no field names, so this write order must match the read order in
        // createFromParcel. Reordering either side would shift flags onto the wrong fields.
        parcel.writeInt(if (id_document_required) 1 else 0)
        parcel.writeInt(if (birthdate_required) 1 else 0)
        parcel.writeInt(if (gender_required) 1 else 0)
        parcel.writeInt(if (address_required) 1 else 0)
        parcel.writeInt(if (postal_code_required) 1 else 0)
        parcel.writeInt(if (phone_number_required) 1 else 0)
        parcel.writeInt(if (mobile_phone_number_required) 1 else 0)
    }

    companion object {

        /**
         * JvmField exposes CREATOR as a static field, which Android's Parcelable mechanism looks
         * up by that name.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<SignupConfiguration> = object : Parcelable.Creator<SignupConfiguration> {
            override fun createFromParcel(parcel: Parcel): SignupConfiguration {
                return SignupConfiguration(
                    parcel.readInt() != 0, // Convert Int to Boolean
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<SignupConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }
}
