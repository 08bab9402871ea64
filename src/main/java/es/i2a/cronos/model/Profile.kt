/*
 * Holds a user profile and moves it through a Parcel; createFromParcel must read the eight values
 * in exactly the order writeToParcel writes them. Strings travel as nullable parcel strings, while
 * the nullable authentication_type byte is preceded by an int flag because Parcel has no nullable
 * byte.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Profile(
    val session_token: String?,
    val identifier: String?,
    val authentication_provider_code: String?,
    val authentication_type: Byte?,
    val person_firstname: String?,
    val person_lastname: String?,
    val avatar: String?,
    val avatar_color: String?
) : Parcelable {
    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readByte(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(session_token)
            writeString(identifier)
            writeString(authentication_provider_code)
            // Dropping this flag or writing it after the byte would shift every later read, so
            // person_firstname onward would come from the wrong position.
            if(authentication_type == null)
            {
                writeInt(0)
            }
            else
            {
                writeInt(1)
                writeByte(authentication_type!!)
            }
            writeString(person_firstname)
            writeString(person_lastname)
            writeString(avatar)
            writeString(avatar_color)
        }
    }
}
