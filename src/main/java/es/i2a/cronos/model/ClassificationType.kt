/*
 * Carries a name and a byte-sized type so Android can pass it between components as a Parcel. The
 * Parcel constructor reads the fields back in the order writeToParcel writes them, and the
 * companion CREATOR rebuilds instances.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class ClassificationType(
    val classification_type_name: String,
    var type: Byte
) : Parcelable {
    /**
     * Reads the string first and the byte second, mirroring writeToParcel; the !! throws if that
     * slot held a null string.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readByte()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(classification_type_name)
        parcel.writeByte(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ClassificationType> {
        override fun createFromParcel(parcel: Parcel): ClassificationType {
            return ClassificationType(parcel)
        }

        override fun newArray(size: Int): Array<ClassificationType?> {
            return arrayOfNulls(size)
        }
    }

}
