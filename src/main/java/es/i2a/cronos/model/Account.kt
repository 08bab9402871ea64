/*
 * Converts an account, made of an optional active profile, an optional list of authorized profiles
 * and an optional verification, to and from an Android Parcel. For each field in turn,
 * writeToParcel writes an int flag, 1 if the field is present and 0 if not, and then the nested
 * object's own data. The list also writes its size before its items. createFromParcel reads the
 * same flags in the same order, so the two methods must change together.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Class for the Account response json
 *
 * [profile] is the json node of the active profile
 * [authorized_profiles] is the json node of the list of profiles the user has access to
 * verification json node
 */
data class Account(
    val profile: Profile?,
    val authorized_profiles: List<Profile>?,
    val verification: Verification?
): Parcelable {
    companion object CREATOR : Parcelable.Creator<Account> {
        override fun createFromParcel(parcel: Parcel): Account {
            return Account(
                if (parcel.readInt() != 0) Profile.CREATOR.createFromParcel(parcel) else null,
                if (parcel.readInt() != 0) {
                    // The size written before the items sets how many Profile records are read; a
                    // list of two writes 1, 2 and then two profiles.
                    val size = parcel.readInt()
                    val authorizedProfiles = mutableListOf<Profile>()
                    repeat(size) {
                        authorizedProfiles.add(Profile.CREATOR.createFromParcel(parcel))
                    }
                    authorizedProfiles
                } else null,
                if (parcel.readInt() != 0) Verification.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<Account?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            if (profile != null) {
                writeInt(1)
                profile.writeToParcel(parcel, flags)
            } else {
                writeInt(0)
            }
            if (authorized_profiles != null) {
                // The flag comes before the size, so a null list and an empty list stay distinct:
                // 0 versus 1, 0.
                writeInt(1)
                writeInt(authorized_profiles.size)
                authorized_profiles.forEach { it.writeToParcel(parcel, flags) }
            } else {
                writeInt(0)
            }
            if (verification != null) {
                writeInt(1)
                verification.writeToParcel(parcel, flags)
            } else {
                writeInt(0)
            }
        }
    }
}
