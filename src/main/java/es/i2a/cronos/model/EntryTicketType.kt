/*
 * Describes a ticket type and carries it between Android components as a Parcel. The fields are
 * written in declaration order: three strings, two booleans as ints, validity as a single byte and
 * the two nullable dates. The Parcel constructor reads them back in the same order, so a new field
 * must go at the same position in both.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class EntryTicketType(
        val entry_ticket_type_code: String,
        val entry_ticket_type_name: String,
        val full_name: String,
        val is_personal: Boolean,
        val identification_required: Boolean,
        val validity: Byte,
        val start_date: String?,
        val ending_date: String?) : Parcelable {

    companion object CREATOR : Parcelable.Creator<EntryTicketType> {
        override fun createFromParcel(parcel: Parcel): EntryTicketType {
            return EntryTicketType(parcel)
        }

        override fun newArray(size: Int): Array<EntryTicketType?> {
            return arrayOfNulls(size)
        }
    }

    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readByte(),
            parcel.readString(),
            parcel.readString()) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(entry_ticket_type_code)
        parcel.writeString(entry_ticket_type_name)
        parcel.writeString(full_name)
        parcel.writeInt(if (is_personal) 1 else 0)
        parcel.writeInt(if (identification_required) 1 else 0)
        // Written as one byte to match readByte in the constructor, for example 3 for a days
        // range.
        parcel.writeByte(validity)
        // Either date may be null; writeString stores the null and readString returns it.
        parcel.writeString(start_date)
        parcel.writeString(ending_date)
    }
}
