/*
 * Describes a match date by its code, number, name, date and optional Group, and passes it through
 * an Android Parcel. The private parcel constructor reads fields in the order writeToParcel writes
 * them, with a 0 or 1 int telling whether group fields follow, and asserts the three strings are
 * non-null.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class MatchDate(
    val match_code: String,
    val match_date_number: Int,
    val match_date_name: String,
    val date: String,
    val group: Group?
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(match_code)
        dest.writeInt(match_date_number)
        dest.writeString(match_date_name)
        dest.writeString(date)
        if (this.group == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Because group is a val, the null check above smart-casts it, so no !! is needed
            // here.
            this.group.writeToParcel(dest, flags)
        }
    }

    companion object CREATOR : Parcelable.Creator<MatchDate> {
        override fun createFromParcel(parcel: Parcel): MatchDate {
            return MatchDate(parcel)
        }

        override fun newArray(size: Int): Array<MatchDate?> {
            return arrayOfNulls(size)
        }
    }

    // constructor necesario para parcelable
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() == 0) null else Group.CREATOR.createFromParcel(parcel)
    )
}
