/*
 * Flattens a credential record into an Android Parcel and rebuilds it, so it can be passed between
 * components. writeToParcel and CREATOR.createFromParcel must handle the fields in the same order.
 * The optional password policy is written as an int flag followed by its own fields.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Credential(
    val credential_code: String,
    val authentication_provider_name: String,
    val authentication_type: Byte,
    val identifier: String,
    val allow_change_password: Boolean,
    var password_policy: PasswordPolicy?
) : Parcelable {
    /**
     * Defaults are empty strings, authentication_type 1, changing the password not allowed, and no
     * policy.
     */
    constructor() : this("", "", 1, "", false, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(credential_code)
        parcel.writeString(authentication_provider_name)
        parcel.writeByte(authentication_type)
        parcel.writeString(identifier)
        parcel.writeInt(if (allow_change_password) 1 else 0)
        // Presence flag followed by the policy's own fields
        val policy = password_policy
        if (policy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            policy.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Credential> {
        override fun createFromParcel(parcel: Parcel) =
            Credential(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readByte(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else PasswordPolicy.CREATOR.createFromParcel(parcel)
            )

        override fun newArray(size: Int): Array<Credential?> = arrayOfNulls(size)
    }

}
