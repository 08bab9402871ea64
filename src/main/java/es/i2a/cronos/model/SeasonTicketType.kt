/*
 * Parcelable model of a season ticket type, written to and rebuilt from an Android Parcel field by
 * field. writeToParcel and the Parcel constructor must keep the same field order. The CREATOR
 * companion routes unparcelling through that constructor.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class SeasonTicketType(
        val season_ticket_type_code: String,
        val season_ticket_type_name: String,
        val validity: Byte,
        val validity_months: Int?,
        val start_date: String?,
        val ending_date: String?) : Parcelable {
    /**
     * Reads fields in the order writeToParcel wrote them. The code and name strings are asserted
     * non-null, so a null in either slot throws.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readByte(),
            parcel.readInt().let { if (it == 0) null else parcel.readInt() },
            parcel.readString(),
            parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(season_ticket_type_code)
        parcel.writeString(season_ticket_type_name)
        parcel.writeByte(validity)
        // A 0/1 presence flag precedes the month count so that null and a real 0 stay distinct: 6
        // is written as 1 then 6, and null as just 0.
        if (validity_months == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(validity_months)
        }
        parcel.writeString(start_date)
        parcel.writeString(ending_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SeasonTicketType> {
        override fun createFromParcel(parcel: Parcel): SeasonTicketType {
            return SeasonTicketType(parcel)
        }

        override fun newArray(size: Int): Array<SeasonTicketType?> {
            return arrayOfNulls(size)
        }
    }

}
