/*
 * Carries a calendar event's text fields, dates and optional all-day flag, and serialises it
 * through an Android Parcel so it can be passed between components; writeToParcel and
 * Creator.createFromParcel must keep the same field order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

class CalendarEvent(var title: String,
                    var location: String?,
                    var calendar_event_description: String?,
                    var is_all_day: Boolean?,
                    var start_date: String,
                    var ending_date: String) : Parcelable {

    /**
     * Empty instance with a blank title and blank dates, and null optional fields.
     */
    constructor() : this("", null, null, null, "", "")

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(location)
        parcel.writeString(calendar_event_description)
        // Presence flag first, then the value itself when present
        val is_all_day = this.is_all_day
        if (is_all_day == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Example: true writes 1 then 1, false writes 1 then 0, and null writes a single 0.
            parcel.writeInt(if (is_all_day) 1 else 0)
        }
        parcel.writeString(start_date)
        parcel.writeString(ending_date)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<CalendarEvent> {
        override fun createFromParcel(parcel: Parcel): CalendarEvent {
            // Reads fields in write order; the !! throws if the title or either date was written
            // as null.
            return CalendarEvent(parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<CalendarEvent?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CalendarEvent> = Creator()
    }

}
