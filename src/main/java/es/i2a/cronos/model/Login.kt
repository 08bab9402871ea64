/*
 * Holds the identifier, password, authentication token, provider code and an optional Verification
 * of a login, and passes them through an Android Parcel. writeToParcel and the private parcel
 * constructor must keep the same field order, with an int flag written before the verification.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Login(
    var identifier: String?,
    var password: String?,
    var authentication_token: String?, // token de autenticacion
    var authentication_provider_code: String?, // proveedor de autenticacion
    var verification: Verification?
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<Login> {
        override fun createFromParcel(parcel: Parcel): Login {
            return Login(parcel)
        }

        override fun newArray(size: Int): Array<Login?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Empty login with every field null, to be filled in later through the var properties.
     */
    constructor() : this(null, null, null, null, null)

    // constructor necesario para parcelable
    private constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else Verification.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(identifier)
        dest.writeString(password)
        dest.writeString(authentication_token)
        dest.writeString(authentication_provider_code)
        // A 0 marks a missing verification so the reader skips it; a 1 means its fields follow.
        if (this.verification == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            this.verification!!.writeToParcel(dest, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }
}
