/*
 * Holds a resource code, a name and its slots, and parcels them in the form ReservationType embeds
 * inline. writeToParcel writes the slot count and then each Slot. Creator reads the count and
 * rebuilds each slot through the creator that parcelableCreator returns.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class Resource(
    val resource_code: String,
    val name: String,
    val all_slots: List<Slot>
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(resource_code)
        out.writeString(name)
        out.writeInt(all_slots.size)
        for (slot in all_slots) {
            slot.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Reads the fields back in the same order writeToParcel wrote them.
    class Creator : Parcelable.Creator<Resource> {

        override fun createFromParcel(parcel: Parcel): Resource {
            val resourceCode = parcel.readString()!!
            val name = parcel.readString()!!
            // For three slots, the count 3 is read and exactly three Slot records are consumed.
            // This leaves the parcel at whatever the enclosing ReservationType wrote next.
            val numberOfSlots = parcel.readInt()
            val slots = ArrayList<Slot>(numberOfSlots)
            repeat(numberOfSlots) {
                slots.add(parcelableCreator<Slot>().createFromParcel(parcel))
            }
            return Resource(resourceCode, name, slots)
        }

        override fun newArray(size: Int): Array<Resource?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Resource> = Creator()
    }
}
