/*
 * Holds a competition phase and lets Android pass it between components through a Parcel;
 * createFromParcel reads the values back in exactly the order writeToParcel writes them.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Phase(val phase_code: String, val phase_name: String, val phase_number: Int, val competition: Competition) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Phase> {
        override fun createFromParcel(parcel: Parcel): Phase {
            return Phase(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                Competition.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Phase?>
        {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.apply {
            writeString(phase_code)
            writeString(phase_name)
            writeInt(phase_number)
            // Competition writes its fields straight into this same parcel rather than as a
            // separate object, so createFromParcel must call Competition.CREATOR on this parcel as
            // its last read.
            competition.writeToParcel(this, flags)
        }
    }
}
