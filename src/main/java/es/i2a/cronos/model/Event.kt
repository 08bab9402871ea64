/*
 * Parcels an event with its optional session list, nesting each Session inline so that
 * Event.CREATOR drives Session.CREATOR while reading.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Event held in an enclosure; Session.event points back to it. image is base64 JPEG text. sessions
 * lists the event's sessions for the requested date when the event arrives inside an Enclosure,
 * and is null when it arrives as a session's back-reference.
 */
data class Event(
    val event_name: String,
    val image: String?,
    val sessions: List<Session>?
) : Parcelable {

    // Same order as createFromParcel: the name, the image, then the sessions after a 0/1 flag,
    // with their count first and each session inline.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(event_name)
        parcel.writeString(image)
        // Null and empty stay distinct: null writes 0, while an empty list writes 1 and then a
        // count of 0 and comes back as an empty list.
        if (sessions == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sessions.size)
            sessions.forEach {
                it.writeToParcel(parcel, flags)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Event> {
        // The !! throws if the parcel held a null event name.
        override fun createFromParcel(parcel: Parcel) = Event(
            parcel.readString()!!,
            parcel.readString(),
            if (parcel.readInt() == 0) null else
                mutableListOf<Session>().apply {
                    // The count comes first; with two sessions the slots after the flag are 2,
                    // then the first session, then the second.
                    val len = parcel.readInt()
                    for (i in 0 until len) {
                        // Each Session must consume exactly what its writeToParcel produced, or
                        // the next session starts at the wrong slot.
                        add(Session.CREATOR.createFromParcel(parcel))
                    }
                }
        )

        override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
    }
}
