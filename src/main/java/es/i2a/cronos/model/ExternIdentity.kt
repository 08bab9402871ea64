/*
 * Parcels an external token and its provider code as two nullable strings, read back in the same
 * order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Identity of the user in an external system: its session token there and the authentication
 * provider that issued it. The no-arg constructor builds an empty one that the caller fills in.
 */
data class ExternIdentity(
    var extern_session_token: String? = null,
    var extern_authentication_provider_code: String? = null
) : Parcelable {

    /**
     * Both values may be null; writeString keeps that and readString restores it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(extern_session_token)
        parcel.writeString(extern_authentication_provider_code)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExternIdentity> {
        /**
         * Reading order matches writing: token first, provider code second.
         */
        override fun createFromParcel(parcel: Parcel) = ExternIdentity(
            parcel.readString(),
            parcel.readString()
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<ExternIdentity?> = arrayOfNulls(size)
    }
}
