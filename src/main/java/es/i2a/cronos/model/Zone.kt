/*
 * Describes one zone of a room as an immutable value and makes it Parcelable by hand.
 * writeToParcel writes the fields in a fixed order, and createFromParcel reads them back in
 * exactly that order, so any field that is added, removed or moved must change on both sides
 * together. Each nullable field is preceded by an int flag, 0 for null and 1 for present. Nested
 * Rate, ZoneResources and Room values are written with their own writeToParcel and read back
 * through their CREATOR.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Zone(val zone_code: String, val zone_name: String, val room_code: String, val x1: Int, val y1: Int,
                val x2: Int, val y2: Int, val quadrant: Byte, val orientation: Byte?, val color: String,
                val rows: Int, val columns: Int, val numbered: Boolean, val capacity: Int, val occupancy: Int,
                val availability: Int, val rates: List<Rate>?, val resources: ZoneResources?, val room: Room?) : Parcelable
{
    companion object
    {
        // @JvmField exposes CREATOR as a static field, which is where Android looks for a
        // Parcelable's creator.
        @JvmField
        val CREATOR: Parcelable.Creator<Zone> = Creator()
    }

    class Creator : Parcelable.Creator<Zone>
    {
        override fun createFromParcel(parcel: Parcel) : Zone
        {
            // The !! throws if the string read is null; these fields have non-null types, so the
            // matching writer never writes null.
            val zoneCode = parcel.readString()!!
            val zoneName = parcel.readString()!!
            val roomCode = parcel.readString()!!
            val x1 = parcel.readInt()
            val y1 = parcel.readInt()
            val x2 = parcel.readInt()
            val y2 = parcel.readInt()
            val quadrant = parcel.readByte()
            // A flag of 0 means no orientation. Otherwise one byte follows: orientation 0x03 is
            // written as int 1 and then byte 3.
            val orientation = if (0 == parcel.readInt()) null else parcel.readByte()
            val color = parcel.readString()!!
            val rows = parcel.readInt()
            val columns = parcel.readInt()
            // The Boolean is stored as an int, and any non-zero value reads back as true.
            val numbered = (0 != parcel.readInt())
            val capacity = parcel.readInt()
            val occupancy = parcel.readInt()
            val availability = parcel.readInt()
            // With a flag of 1, the count comes next and then that many Rate records. For example,
            // two rates read as 1, 2, Rate, Rate.
            val rates = if (0 == parcel.readInt()) null else { List(parcel.readInt()) { _ -> Rate.CREATOR.createFromParcel(parcel) } }
            val resources = if (0 == parcel.readInt()) null else ZoneResources.CREATOR.createFromParcel(parcel)
            val room = if (0 == parcel.readInt()) null else Room.CREATOR.createFromParcel(parcel)

            return Zone(zoneCode, zoneName, roomCode, x1, y1, x2, y2, quadrant, orientation, color,
                        rows, columns, numbered, capacity, occupancy, availability, rates, resources, room)
        }
        override fun newArray(size: Int) = arrayOfNulls<Zone?>(size)
    }
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.run {
            writeString(zone_code)
            writeString(zone_name)
            writeString(room_code)
            writeInt(x1)
            writeInt(y1)
            writeInt(x2)
            writeInt(y2)
            writeByte(quadrant)
            if (null == orientation) writeInt(0) else { writeInt(1); writeByte(orientation) }
            writeString(color)
            writeInt(rows)
            writeInt(columns)
            writeInt(if (numbered) 1 else 0)
            writeInt(capacity)
            writeInt(occupancy)
            writeInt(availability)
            // The count written here must equal the number of records that follow, because the
            // reader sizes the list from it.
            if (null == rates) writeInt(0) else { writeInt(1); writeInt(rates.count()); rates.forEach { item -> item.writeToParcel(parcel, flags) } }
            if (null == resources) writeInt(0) else { writeInt(1); resources.writeToParcel(parcel, flags) }
            if (null == room) writeInt(0) else { writeInt(1); room.writeToParcel(parcel, flags) }
        }
    }
}
