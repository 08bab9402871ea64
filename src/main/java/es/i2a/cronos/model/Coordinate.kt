/*
 * Parcels a latitude and longitude pair as two doubles, which CREATOR.createFromParcel reads back
 * in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Geographic position of a facility or an external system, in decimal degrees.
 */
data class Coordinate(
    val lat: Double,
    val lng: Double
) : Parcelable {

    // Latitude first, then longitude, as createFromParcel reads them.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(lat)
        parcel.writeDouble(lng)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Coordinate> {
        /**
         * Swapping the two reads would silently exchange lat and lng, since both slots are
         * Doubles.
         */
        override fun createFromParcel(parcel: Parcel) = Coordinate(
            parcel.readDouble(),
            parcel.readDouble()
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<Coordinate?> = arrayOfNulls(size)
    }
}
