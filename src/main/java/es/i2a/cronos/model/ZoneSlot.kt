/*
 * Carries a zone slot's grid position, name, state byte and two image codes between components as
 * a Parcelable. CREATOR reads the six values in exactly the order writeToParcel writes them: two
 * ints, a string, a byte and two strings. Top-level constants give the state codes.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Slot of a zone, placed by row and column, with its state and image codes.
 */
data class ZoneSlot(
    val row: Int,
    val column: Int,
    val slot_name: String?,
    val state: Byte,
    val image_code: String?,
    val selected_image_code: String?
) : Parcelable {

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ZoneSlot> = object : Parcelable.Creator<ZoneSlot> {
            // The three strings are nullable, so a null written for one comes back as null here
            // without failing.
            override fun createFromParcel(parcel: Parcel) = ZoneSlot(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readByte(),
                parcel.readString(),
                parcel.readString())

            override fun newArray(size: Int): Array<ZoneSlot?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(row)
        parcel.writeInt(column)
        parcel.writeString(slot_name)
        // The state is written as one byte, so every state code must fit in a Byte, as the
        // constants below do.
        parcel.writeByte(state)
        parcel.writeString(image_code)
        parcel.writeString(selected_image_code)
    }
}

/**
 * State codes 0 to 3 held in ZoneSlot.state.
 */
const val ZONE_SLOT_SLOT_STATE_NOT_AVAILABLE: Byte = 0
const val ZONE_SLOT_SLOT_STATE_AVAILABLE: Byte = 1
const val ZONE_SLOT_SLOT_STATE_OCCUPIED_CONFIRMATION_PENDING: Byte = 2
const val ZONE_SLOT_SLOT_STATE_OCCUPIED: Byte = 3
