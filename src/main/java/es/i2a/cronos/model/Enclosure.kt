/*
 * Holds an enclosure with its optional list of events and moves it between Android components as a
 * Parcel. writeToParcel and the Parcel constructor must handle the fields in the same order: three
 * strings, the boolean as an int, the nullable date, then a presence flag and, if it is set, a
 * count followed by each Event. CREATOR lets the platform rebuild instances through the secondary
 * constructor.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Enclosure(
        val enclosure_code: String,
        val enclosure_name : String,
        val address : String,
        val multiple_rooms: Boolean,
        val date : String?,
        val events: List<Event>?): Parcelable {
    companion object CREATOR : Parcelable.Creator<Enclosure> {
        override fun createFromParcel(parcel: Parcel): Enclosure {
            return Enclosure(parcel)
        }

        override fun newArray(size: Int): Array<Enclosure?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The !! on the first three reads throws if the parcel holds null there, which the non-null
     * properties keep from happening on write.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
            parcel.readString(),
        if (parcel.readInt() == 0) null else
            mutableListOf<Event>()
                    .apply {
                        // Each Event is read in place from the same parcel, so the count must
                        // match exactly what writeToParcel wrote.
                        val len = parcel.readInt()
                        for (i in 0 until len)
                        {
                            add(Event.CREATOR.createFromParcel(parcel))
                        }
                    }

    ) {
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(enclosure_code)
        parcel.writeString(enclosure_name)
        parcel.writeString(address)
        parcel.writeInt(if (multiple_rooms) 1 else 0)
        parcel.writeString(date)
        // Null and empty are kept apart: null writes only the flag 0, while an empty list writes 1
        // and then size 0.
        if (events == null)
        {
            parcel.writeInt(0)
        }
        else
        {
            parcel.writeInt(1)
            parcel.writeInt(events.size)
            events.forEach {
                it.writeToParcel(parcel,flags)
            }
        }
    }
}
