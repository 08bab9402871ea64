/*
 * Holds mutable, all-nullable data for one verification step and makes it parcelable. Strings are
 * written directly, because writeString accepts null. Each nullable Byte or Int is written as an
 * Int presence flag, then the value only when it is present. CREATOR reads the fields in the same
 * order as writeToParcel writes them.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Verification(
    var verification_code: String?,
    var session_token: String?,
    var person_code: String?,
    var verification_type: Byte?,
    var verification_method: Byte?,
    var email: String?,
    var mobile_phone_number: String?,
    var verification_number: Int?
) : Parcelable {

    /**
     * Builds an instance with every field null so callers can fill it through the var properties
     * afterwards.
     */
    constructor() : this(
        verification_code = null,
        session_token = null,
        person_code = null,
        verification_type = null,
        verification_method = null,
        email = null,
        mobile_phone_number = null,
        verification_number = null
    )

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Verification> {
            override fun createFromParcel(parcel: Parcel): Verification {
                return Verification(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readByte(),
                    if (parcel.readInt() == 0) null else parcel.readByte(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt()
                )
            }

            override fun newArray(size: Int): Array<Verification?> {
                return Array(size) { null }
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(verification_code)
        parcel.writeString(session_token)
        parcel.writeString(person_code)
        // let returns Unit, which is non-null, so the elvis lambda runs only when the field is
        // null. The trailing () then invokes that lambda.
        verification_type?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: {
            parcel.writeInt(0)
        }()
        verification_method?.let {
            parcel.writeInt(1)
            parcel.writeByte(it)
        } ?: {
            parcel.writeInt(0)
        }()
        parcel.writeString(email)
        parcel.writeString(mobile_phone_number)
        verification_number?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: {
            parcel.writeInt(0)
        }()
    }
}
