/*
 * Carries a team member (session token, person, role byte, team and number) and flattens it into a
 * Parcel, rebuilt in the same field order. Nullable player_number is preceded by an int presence
 * flag because Parcel has no nullable double.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Player(
    val player_code: String?,
    val session_token: String,
    val person: Person,
    val member_function: Byte,
    var team_code: String?,
    var player_number: Double?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Player> {
        override fun createFromParcel(parcel: Parcel): Player {
            return Player(
                parcel.readString(),
                parcel.readString()!!,
                Person.CREATOR.createFromParcel(parcel),
                parcel.readByte(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<Player?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(player_code)
            writeString(session_token)
            person.writeToParcel(this, flags)
            writeByte(member_function)
            writeString(team_code)
            // player_number is a var property, so Kotlin cannot smart-cast it after this null
            // check and the write needs the !!.
            if(player_number == null)
            {
                writeInt(0)
            }
            else
            {
                writeInt(1)
                writeDouble(player_number!!)
            }
        }
    }

}
