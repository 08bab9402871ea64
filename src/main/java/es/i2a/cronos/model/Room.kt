/*
 * Parcels a room layout: its name, an optional list of Zone objects written inline, eight quadrant
 * booleans as 1 or 0, six size ints, and an optional Session written inline. writeToParcel and
 * CREATOR.createFromParcel walk the fields in declaration order, so they and the constructor must
 * change together. Zone and Session serialise themselves, so their data sits nested at fixed
 * points inside a room's parcel, and their write and read methods must stay paired too.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Room where an event session takes place, drawn as a 3x3 grid around the stage: each *_quadrant
 * flag says whether that side holds zones, and the heights and widths (with the stage size) are in
 * layout units that the screen multiplies by 5 dp. session points back to the session when the
 * room arrives inside a Zone.
 */
data class Room(
    val room_name: String,
    val zones: List<Zone>?,
    val north_quadrant: Boolean,
    val northeast_quadrant: Boolean,
    val east_quadrant: Boolean,
    val southeast_quadrant: Boolean,
    val south_quadrant: Boolean,
    val southwest_quadrant: Boolean,
    val west_quadrant: Boolean,
    val northwest_quadrant: Boolean,
    val north_quadrant_height: Int,
    val south_quadrant_height: Int,
    val east_quadrant_width: Int,
    val west_quadrant_width: Int,
    val stage_width: Int,
    val stage_height: Int,
    val session: Session?
) : Parcelable {

    /**
     * Write order must match createFromParcel. zones is a 0/1 flag, then the count, then each
     * zone inline; session is a 0/1 flag, then the session inline.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(room_name)
        // Null and empty stay distinct: null is a lone 0, while an empty list is 1 and then a
        // count of 0 and reads back as an empty list.
        if (zones == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // With three zones the slots after the name are 1, 3 and then the three zones in
            // order; the reader builds List(3) and calls Zone's creator once per element.
            parcel.writeInt(zones.size)
            zones.forEach { it.writeToParcel(parcel, flags) }
        }
        // Booleans go over as ints, 1 for true and 0 for false.
        parcel.writeInt(if (north_quadrant) 1 else 0)
        parcel.writeInt(if (northeast_quadrant) 1 else 0)
        parcel.writeInt(if (east_quadrant) 1 else 0)
        parcel.writeInt(if (southeast_quadrant) 1 else 0)
        parcel.writeInt(if (south_quadrant) 1 else 0)
        parcel.writeInt(if (southwest_quadrant) 1 else 0)
        parcel.writeInt(if (west_quadrant) 1 else 0)
        parcel.writeInt(if (northwest_quadrant) 1 else 0)
        // The six sizes follow the eight flags with no separators, so only their position tells
        // one from another.
        parcel.writeInt(north_quadrant_height)
        parcel.writeInt(south_quadrant_height)
        parcel.writeInt(east_quadrant_width)
        parcel.writeInt(west_quadrant_width)
        parcel.writeInt(stage_width)
        parcel.writeInt(stage_height)
        // The session flag is the last slot read, so it lands right after stage_height.
        if (session == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            session.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The room name is read with !!, so a parcel holding a null name throws.
     */
    companion object CREATOR : Parcelable.Creator<Room> {
        /**
         * Arguments are evaluated left to right, so each flag is read just before its value, as
         * writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel) = Room(
            parcel.readString()!!,
            if (parcel.readInt() == 0) null else List(parcel.readInt()) { Zone.CREATOR.createFromParcel(parcel) },
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt(),
            if (parcel.readInt() == 0) null else Session.CREATOR.createFromParcel(parcel)
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<Room?> = arrayOfNulls(size)
    }
}
