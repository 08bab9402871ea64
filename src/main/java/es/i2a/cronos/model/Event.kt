package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Event held in an enclosure; Session.event points back to it. image is base64 JPEG text.
 */
data class Event(
    val event_name: String,
    val image: String?
) : Parcelable {

    // Same order as createFromParcel: the name, then the image.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(event_name)
        parcel.writeString(image)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Event> {
        // The !! throws if the parcel held a null event name.
        override fun createFromParcel(parcel: Parcel) = Event(
            parcel.readString()!!,
            parcel.readString()
        )

        override fun newArray(size: Int): Array<Event?> = arrayOfNulls(size)
    }
}
