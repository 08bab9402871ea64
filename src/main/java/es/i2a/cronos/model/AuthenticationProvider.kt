/*
 * Defines byte codes for authentication types and a Parcelable model of one authentication
 * provider's signup, password-recovery and password-change settings. writeToParcel writes the
 * fields in a fixed order, and CREATOR.createFromParcel reads them back in that same order, so any
 * field added or moved must change in both places. Each nullable nested object is preceded by an
 * int marker that tells the reader whether that object's own parcel data follows.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Values stored in authentication_type; the no-argument constructor uses 0, which matches none of
 * these codes.
 */
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_CRONOS : Byte = 1
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_ACTIVE_DIRECTORY : Byte = 2
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_OPEN_LDAP_DIRECT_VALIDATION : Byte = 3
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_OPEN_LDAP_INDIRECT_VALIDATION : Byte = 4
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_READER : Byte = 5
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_CID360 : Byte = 6
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_CLAVE_SBAE : Byte = 7
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_SSO437 : Byte = 8
const val AUTHENTICATION_PROVIDER_AUTHENTICATION_TYPE_SSO3588 : Byte = 9

data class AuthenticationProvider(
    val authentication_provider_code: String,
    val authentication_provider_name: String,
    val authentication_type: Byte,
    val authentication_url: String?,
    val allow_signup: Boolean,
    val signup_configuration: SignupConfiguration?,
    val signup_url: String?,
    val allow_recovery_password: Boolean,
    val recovery_password_url: String?,
    val allow_change_password: Boolean,
    var password_policy: PasswordPolicy?

) : Parcelable {

    /**
     * Empty default: blank code and name, type 0, all flags false and every nullable field null.
     */
    constructor():this("","",0,null, false,null, null, false,null, false, null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(authentication_provider_code)
        parcel.writeString(authentication_provider_name)
        parcel.writeByte(authentication_type)
        parcel.writeString(authentication_url)
        // Booleans are written as int 1 or 0; the reader treats any non-zero value as true.
        parcel.writeInt(if (allow_signup) 1 else 0)
        // Marker 0 means null and nothing more is written; marker 1 is followed by the nested
        // object's fields, so the reader must check this int before delegating.
        if (signup_configuration == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            signup_configuration.writeToParcel(parcel, flags)
        }
        parcel.writeString(signup_url)
        parcel.writeInt(if (allow_recovery_password) 1 else 0)
        parcel.writeString(recovery_password_url)
        parcel.writeInt(if (allow_change_password) 1 else 0)
        if (password_policy == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The !! is needed because password_policy is a var, which Kotlin will not smart-cast
            // after the null check.
            password_policy!!.writeToParcel(parcel,flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AuthenticationProvider> {
        override fun createFromParcel(parcel: Parcel): AuthenticationProvider {
            // Arguments are evaluated left to right, matching the write order; the code and name
            // use !!, so a null string there throws NullPointerException.
            return AuthenticationProvider(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readByte(),
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() == 0) null else SignupConfiguration.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString(),
                parcel.readInt() != 0,
                if (parcel.readInt() != 0) PasswordPolicy.CREATOR.createFromParcel(parcel) else null)
        }

        override fun newArray(size: Int): Array<AuthenticationProvider?> {
            return arrayOfNulls(size)
        }
    }
}
