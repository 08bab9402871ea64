package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Class for the Account response activity nodes
 *
 * @param activity_code the code that identifies the activity
 * @param activity_name the name of the activity
 * @param icon icon that represents the activity
 * @param icon_mime_type mime-type of the activity icon image
 * @param color color of the activity
 */
data class Activity(
    val activity_code: String?,
    var activity_name: String?,
    val icon: String?,
    val icon_mime_type: String?,
    val color: String?
): Parcelable {
    /**
     * The no-argument constructor builds an Activity with every field null.
     */
    constructor(): this(null, null, null, null, null)

    /**
     * All five fields are nullable strings, so they need no presence flag; Parcel writeString and
     * readString carry null themselves.
     */
    companion object CREATOR : Parcelable.Creator<Activity> {
        override fun createFromParcel(parcel: Parcel): Activity {
            return Activity(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Activity?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match the read order in createFromParcel, since fields are positional in
     * the parcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            writeString(activity_code)
            writeString(activity_name)
            writeString(icon)
            writeString(icon_mime_type)
            writeString(color)
        }
    }

}
