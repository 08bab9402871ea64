/*
 * Moves a discount, with its initial, discount and final amounts and optional bonus-ticket
 * control, through an Android Parcel. Fields are written and read in declaration order. The nested
 * ticket is preceded by an int flag, which tells the reader whether to call
 * DiscountControlBonusTicket.CREATOR.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Discount(
    val discount_code: String, val discount_name: String,
    val initial_amount: Double, val discount_amount: Double,
    val final_amount: Double, val discount_control_bonus_ticket: DiscountControlBonusTicket?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(discount_code)
        parcel.writeString(discount_name)
        parcel.writeDouble(initial_amount)
        parcel.writeDouble(discount_amount)
        // final_amount is written as given, and nothing here checks it against initial_amount
        // minus discount_amount.
        parcel.writeDouble(final_amount)
        // Presence flag followed by the ticket's own fields
        val ticket = discount_control_bonus_ticket
        if (ticket == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            ticket.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Discount> {
        override fun createFromParcel(parcel: Parcel) =
            Discount(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                if (parcel.readInt() == 0) null else DiscountControlBonusTicket.CREATOR.createFromParcel(parcel)
            )

        override fun newArray(size: Int): Array<Discount?> = arrayOfNulls(size)
    }
}
