/*
 * Parcels one optional bonus ticket plus an optional list of them. Each part is preceded by an int
 * presence flag, and the list is also preceded by its size. createFromParcel therefore reads flag,
 * then count, then that many tickets through BonusTicket.CREATOR.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class DiscountControlBonusTicket(
	val bonus_ticket: BonusTicket?, 
	val bonus_tickets: List<BonusTicket>?
) : Parcelable {
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		val ticket = bonus_ticket
		// A null single ticket writes only flag 0, with no ticket fields after it.
		if (ticket == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			ticket.writeToParcel(parcel, flags)
		}
		// Presence flag, then size, then each ticket's fields
		val tickets = bonus_tickets
		if (tickets == null) {
			parcel.writeInt(0)
		} else {
			parcel.writeInt(1)
			// An empty list writes flag 1 and size 0 and is read back as an empty list, not null.
			parcel.writeInt(tickets.size)
			for (item in tickets) {
				item.writeToParcel(parcel, flags)
			}
		}
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<DiscountControlBonusTicket> {
		override fun createFromParcel(parcel: Parcel): DiscountControlBonusTicket {
			val ticket = if (parcel.readInt() == 0) null else BonusTicket.CREATOR.createFromParcel(parcel)
			var tickets: ArrayList<BonusTicket>? = null
			if (parcel.readInt() != 0) {
				val size = parcel.readInt()
				// The list always comes back as an ArrayList sized to the read count, even if the
				// written list was another List type.
				tickets = ArrayList(size)
				for (i in 0 until size) {
					tickets.add(BonusTicket.CREATOR.createFromParcel(parcel))
				}
			}
			return DiscountControlBonusTicket(ticket, tickets)
		}

		override fun newArray(size: Int): Array<DiscountControlBonusTicket?> = arrayOfNulls(size)
	}
}
