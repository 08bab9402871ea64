/*
 * Holds a dated program and level, each with a code and a name, plus an optional Person, and makes
 * it Parcelable. writeToParcel writes the five strings, then an int flag and, if a person is
 * present, that person's fields inline. The Creator reads back in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Level(
    val date: String,
    val program_code: String,
    val program_name: String,
    val level_code: String,
    val level_name: String,
    val person: Person?
) : Parcelable {

    constructor() : this("", "", "", "", "", null)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(date)
        parcel.writeString(program_code)
        parcel.writeString(program_name)
        parcel.writeString(level_code)
        parcel.writeString(level_name)
        // Presence flag for the optional person
        if (person == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The person's fields go straight into this parcel, so the reader must call
            // Person.CREATOR at exactly this position.
            person.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Level> {
        override fun createFromParcel(parcel: Parcel): Level {
            // A flag of 0 gives null, and any other value makes Person.CREATOR read the fields
            // that follow.
            return Level(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else Person.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<Level?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Level> = Creator()
    }

}
