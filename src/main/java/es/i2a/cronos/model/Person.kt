/*
 * Declares gender and identity-document codes as Byte constants, plus a Parcelable person record.
 * writeToParcel and the private Parcel constructor must stay in lockstep: strings are written
 * directly, while each nullable Byte or nested Parcelable is preceded by an Int flag, 0 for null
 * and 1 for present. Adding, removing or reordering a field means changing both sides the same
 * way; otherwise every later field is read from the wrong position.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

const val GENDER_MALE:Byte = 1
const val GENDER_FEMALE:Byte = 2

const val DOCUMENT_TYPE_NULL: Byte = 0
const val DOCUMENT_TYPE_NIF: Byte = 1
const val DOCUMENT_TYPE_NIE: Byte = 2
const val DOCUMENT_TYPE_PAS: Byte = 3
const val DOCUMENT_TYPE_CIF: Byte = 4
const val DOCUMENT_TYPE_OTR: Byte = 5

data class Person(
    val session_token:          String?     = null,
    val person_code:            String?     = null,
    val firstname:              String      = "",
    val lastname:               String      = "",
    val id_document_type:       Byte?       = null,
    var id_document:            String?     = null,
    var birthdate:              String?     = null,
    var gender:                 Byte?       = null,
    var address:                ContactAddress?  = null,
    var mobile_phone_number:    ContactMobilePhoneNumber? = null,
    var email:                  ContactEmail?   = null,
    var avatar:                 String?     = null,
    var avatar_color:           String?     = null
):  Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<Person> {
            override fun createFromParcel(source: Parcel): Person = Person(source)
            override fun newArray(size: Int): Array<Person?> = arrayOfNulls(size)
        }
    }

    /**
     * Arguments are evaluated top to bottom, matching the write order. For each flagged field,
     * takeIf turns a 0 flag into null so ?.let skips the value read entirely. For example, a
     * written 0 for gender yields null and leaves the next Int for the address flag. The !! on
     * firstname and lastname throws if null strings were written, which their non-null types
     * prevent.
     */
    private constructor(source: Parcel): this(
        source.readString(),
        source.readString(),
        source.readString()!!,
        source.readString()!!,
        source.readInt().takeIf { it != 0 }?.let { source.readByte() },
        source.readString(),
        source.readString(),
        source.readInt().takeIf { it != 0 }?.let { source.readByte() },
        source.readInt().takeIf { it != 0 }?.let { ContactAddress.CREATOR.createFromParcel(source) },
        source.readInt().takeIf { it != 0 }?.let { ContactMobilePhoneNumber.CREATOR.createFromParcel(source) },
        source.readInt().takeIf { it != 0 }?.let { ContactEmail.CREATOR.createFromParcel(source) },
        source.readString(),
        source.readString()
    )

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(session_token)
            writeString(person_code)
            writeString(firstname)
            writeString(lastname)

            // The flag is written before the value so the reader knows whether a Byte follows. A
            // null type writes only the Int 0.
            if (id_document_type == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeByte(id_document_type!!)
            }

            writeString(id_document)
            writeString(birthdate)

            if (gender == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeByte(gender!!)
            }

            if (address == null) {
                writeInt(0)
            } else {
                writeInt(1)
                // The nested object writes its own fields into this same Parcel. Its layout must
                // match what its CREATOR reads, or mobile_phone_number's flag will be misread.
                address!!.writeToParcel(this, flags)
            }

            if (mobile_phone_number == null) {
                writeInt(0)
            } else {
                writeInt(1)
                mobile_phone_number!!.writeToParcel(this, flags)
            }

            if (email == null) {
                writeInt(0)
            } else {
                writeInt(1)
                email!!.writeToParcel(this, flags)
            }

            // Avatar strings come last, after the three contact objects, matching the final two
            // reads in the constructor.
            writeString(avatar)
            writeString(avatar_color)
        }
    }
}
