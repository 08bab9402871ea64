/*
 * Carries a bonus ticket's code, number, type and balances across Android component boundaries as
 * a Parcelable. The CREATOR reads fields back in exactly the order writeToParcel writes them.
 * Parcel has no nullable int, so each nullable number and the nullable boolean travels as a
 * presence flag followed by its value.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class BonusTicket(
    var bonus_ticket_code: String,
    var bonus_ticket_number: String?,
    var bonus_ticket_type_code: String,
    var bonus_ticket_type_name: String,
    var bonus_ticket_start_balance: Int?,
    var bonus_ticket_end_balance: Int?,
    var bonus_ticket_insufficient_balance: Boolean?
): Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<BonusTicket> {
            // Every read must match writeToParcel's write order, or later fields get the wrong
            // values. The three non-null strings are asserted with !!, so a parcel that holds null
            // there throws.
            override fun createFromParcel(parcel: Parcel): BonusTicket {
                return BonusTicket(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<BonusTicket?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
       return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(bonus_ticket_code)
        dest.writeString(bonus_ticket_number)
        dest.writeString(bonus_ticket_type_code)
        dest.writeString(bonus_ticket_type_name)
        // A null value writes only 0; a present one writes 1 and then the value. For example, a
        // balance of 250 writes 1, 250, and createFromParcel reads the flag before the value.
        bonus_ticket_start_balance.let {
            if (it == null) dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(it)
            }
        }
        bonus_ticket_end_balance.let {
            if (it == null) dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(it)
            }
        }
        // The boolean uses the same flag and then 1 or 0: true gives 1, 1; false gives 1, 0; null
        // gives 0.
        bonus_ticket_insufficient_balance.let {
            if (it == null) dest.writeInt(0)
            else {
                dest.writeInt(1)
                dest.writeInt(if (it) 1 else 0)
            }
        }
    }
}
