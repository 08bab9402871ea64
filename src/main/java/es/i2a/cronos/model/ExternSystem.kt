/*
 * Parcels an external server entry as six nullable strings, then an optional Coordinate and an
 * optional distance, each behind a 0/1 flag. writeToParcel and CREATOR.createFromParcel share that
 * layout, and the location is handed to Coordinate's own write method and creator.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Another server of the same kind that an account can be associated with. request_server is the
 * full base URL of that server, ending in "/". distance is not sent by the server: the app fills
 * it in from the device position to sort the list.
 */
data class ExternSystem(
    val extern_system_code: String?,
    val extern_system_name: String?,
    val request_server: String?,
    val web: String?,
    val logo: String?,
    val address: String?,
    val location: Coordinate?,
    var distance: Double?
) : Parcelable {

    /**
     * Strings first, then location and distance, each behind a 0/1 presence flag, in the order
     * createFromParcel reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString accepts null and readString returns it, so the six strings need no flag.
        parcel.writeString(extern_system_code)
        parcel.writeString(extern_system_name)
        parcel.writeString(request_server)
        parcel.writeString(web)
        parcel.writeString(logo)
        parcel.writeString(address)
        if (location == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Coordinate writes its fields inline, so the reader calls its creator directly.
            location.writeToParcel(parcel, flags)
        }
        // distance is a var, so it is copied to a local for the null check.
        val distance = this.distance
        // A distance of 12.5 is written as 1, 12.5; an unset distance is a lone 0 and is read back
        // as null rather than 0.0.
        if (distance == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(distance)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ExternSystem> {
        /**
         * Each flag is read as its argument is evaluated, left to right, so the location flag
         * comes before the Coordinate's two doubles and the distance flag follows them.
         */
        override fun createFromParcel(parcel: Parcel) = ExternSystem(
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            if (parcel.readInt() == 0) null else Coordinate.CREATOR.createFromParcel(parcel),
            if (parcel.readInt() == 0) null else parcel.readDouble()
        )

        override fun newArray(size: Int): Array<ExternSystem?> = arrayOfNulls(size)
    }
}
