/*
 * Parcels a consent kind as five nullable strings followed by an optional linkup_type;
 * writeToParcel and CREATOR.createFromParcel must keep that layout in step.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Kind of consent a Person is asked for. document_format_code "0" means it can be accepted in the
 * app. linkup_type 1 to 5 says who the consent links to (user, teacher, referee, professional
 * recognitions, professional advice). The no-arg constructor builds the body of a consent update,
 * where only consent_type_code is set.
 */
data class ConsentType(
    var consent_type_code: String? = null,
    val consent_type_name: String? = null,
    val description: String? = null,
    val document_format_code: String? = null,
    val company_name: String? = null,
    val linkup_type: Int? = null
) : Parcelable {

    /**
     * Five strings, then linkup_type behind a 0/1 presence flag, as createFromParcel reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so the strings need no presence
        // flag.
        parcel.writeString(consent_type_code)
        parcel.writeString(consent_type_name)
        parcel.writeString(description)
        parcel.writeString(document_format_code)
        parcel.writeString(company_name)
        // An Int has no null form in a Parcel, hence the flag: linkup_type 3 is written as 1, 3
        // and null as a single 0.
        if (linkup_type == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(linkup_type)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ConsentType> {
        /**
         * The sixth argument reads the flag and only then, if it is not 0, the value.
         */
        override fun createFromParcel(parcel: Parcel) = ConsentType(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else parcel.readInt()
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<ConsentType?> = arrayOfNulls(size)
    }
}
