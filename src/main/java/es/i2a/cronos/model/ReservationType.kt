/*
 * Describes a reservation type with its dates and resources, and flattens it into an Android
 * Parcel. writeToParcel writes the plain fields first, then a resource count followed by each
 * Resource written inline. Creator reads everything back in exactly that order and hands each
 * resource to Resource.CREATOR, so any change to field order must be made on both sides.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class ReservationType(
    val reservation_type_code: String,
    val reservation_type_name: String,
    val icon: String?,
    val icon_mime_type: String?,
    val dates: List<String>?,
    val date: String?,
    val resources: List<Resource>
) : Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(reservation_type_code)
        out.writeString(reservation_type_name)
        out.writeString(icon)
        out.writeString(icon_mime_type)
        out.writeStringList(dates)
        out.writeString(date)
        // The count tells createFromParcel how many inline Resource records follow, because they
        // are not written as a self-describing list.
        out.writeInt(resources.size)
        for (resource in resources) {
            resource.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    // Reads the fields back in the same order writeToParcel wrote them.
    class Creator : Parcelable.Creator<ReservationType> {

        override fun createFromParcel(parcel: Parcel): ReservationType {
            val reservationTypeCode = parcel.readString()!!
            val reservationTypeName = parcel.readString()!!
            val icon = parcel.readString()
            val iconMimeType = parcel.readString()
            // This yields null when a null dates list was written, which matches the nullable
            // field.
            val dates: List<String>? = parcel.createStringArrayList()
            val date = parcel.readString()
            val size = parcel.readInt()
            val resources = ArrayList<Resource>(size)
            repeat(size) {
                resources.add(Resource.CREATOR.createFromParcel(parcel))
            }
            return ReservationType(reservationTypeCode, reservationTypeName, icon, iconMimeType, dates, date, resources)
        }

        override fun newArray(size: Int): Array<ReservationType?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReservationType> = Creator()
    }
}
