/*
 * Parcelable model of a scheduled session with its times, capacity figures and an optional nested
 * Room and Event. The Parcel constructor must read values in exactly the order writeToParcel
 * writes them. Each nullable nested object is preceded by a 0/1 presence flag.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Session(
        val session_code: String,
        val date: String,
        val from_hour: String,
        val to_hour: String,
        val room: Room?,
        val enable_reservations_limit: Boolean,
        val reservations_limit: Int,
        val capacity: Int,
        val occupancy: Int,
        val availability: Int,
        val event: Event?) : Parcelable {
    /**
     * The four strings are asserted non-null. A 0 flag yields null for Room or Event without
     * reading any further data for it.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else Room.createFromParcel(parcel),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            if (parcel.readInt() != 0) Event.createFromParcel(parcel) else null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(session_code)
        parcel.writeString(date)
        parcel.writeString(from_hour)
        parcel.writeString(to_hour)
        // Room is written inline after its flag, so Room's own layout sits between to_hour and the
        // boolean in the parcel.
        if (room == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            room.writeToParcel(parcel, flags)
        }
        // The boolean is stored as Int 1 or 0 and read back as true for any non-zero value.
        parcel.writeInt(if (enable_reservations_limit) 1 else 0)
        parcel.writeInt(reservations_limit)
        parcel.writeInt(capacity)
        parcel.writeInt(occupancy)
        parcel.writeInt(availability)
        if (event == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            event.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Session> {
        override fun createFromParcel(parcel: Parcel): Session {
            return Session(parcel)
        }

        override fun newArray(size: Int): Array<Session?> {
            return arrayOfNulls(size)
        }
    }

}
