/*
 * Groups a zone's stage name and colour with its row, column and slot lists and an optional list
 * of slot images, and parcels them by hand. Each list is written as its count followed by its
 * items. It is read back with List(count), which calls the element's creator once per item, so the
 * field order in writeToParcel and createFromParcel must match. Rows, columns and slots are always
 * written. Only images has a 0/1 presence flag before its count.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

data class ZoneResources(val stage_name: String, val stage_color: String,
                         val rows: List<ZoneRow>, val columns: List<ZoneColumn>, val slots: List<ZoneSlot>,
                         val images: List<SlotImage>?) : Parcelable
{
    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneResources> = Creator()
    }

    class Creator : Parcelable.Creator<ZoneResources>
    {
        override fun createFromParcel(parcel: Parcel) : ZoneResources
        {
            val stageName = parcel.readString()!!
            val stageColor = parcel.readString()!!
            // An empty list is written as count 0, and List(0) then returns an empty list without
            // reading any further data.
            val rows = List(parcel.readInt()) { _ -> ZoneRow.CREATOR.createFromParcel(parcel) }
            val columns = List(parcel.readInt()) { _ -> ZoneColumn.CREATOR.createFromParcel(parcel) }
            val slots = List(parcel.readInt()) { _ -> ZoneSlot.CREATOR.createFromParcel(parcel) }
            // SlotImage is read through parcelize's parcelableCreator rather than a hand-written
            // CREATOR. A null list is written as int 0 alone, and three images are written as 1, 3
            // and then three records.
            val images = if (0 == parcel.readInt()) null else List(parcel.readInt()) { _ -> parcelableCreator<SlotImage>().createFromParcel(parcel) }

            return ZoneResources(stageName, stageColor, rows, columns, slots, images)
        }
        override fun newArray(size: Int) = arrayOfNulls<ZoneResources?>(size)
    }
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.run {
            writeString(stage_name)
            writeString(stage_color)
            writeInt(rows.count())
            rows.forEach { row -> row.writeToParcel(parcel, flags) }
            writeInt(columns.count())
            columns.forEach { column -> column.writeToParcel(parcel, flags) }
            writeInt(slots.count())
            slots.forEach { slot -> slot.writeToParcel(parcel, flags) }
            // The presence flag and count must come first, in this order, to match the reads in
            // createFromParcel.
            if (null == images) writeInt(0) else { writeInt(1); writeInt(images.count()); images.forEach { slotImg -> slotImg.writeToParcel(parcel, flags) } }
        }
    }
}
