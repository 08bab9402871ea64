/*
 * Parcels a password policy as fifteen ints in declaration order, with each boolean mapped to 1 or
 * 0. CREATOR.createFromParcel rebuilds it by reading the same fifteen slots in sequence, so both
 * methods and the constructor must change together. Every field is non-null, so no presence flags
 * are used.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Password rules of an authentication provider. Lengths and counts are numbers of characters; the
 * per-kind limits apply only when require_complexity and the matching require_* flag are set.
 */
data class PasswordPolicy(
    val min_password_length: Int,
    val max_password_length: Int,
    val require_complexity: Boolean,
    val require_lower_chars: Boolean,
    val min_lower_chars: Int,
    val max_lower_chars: Int,
    val require_upper_chars: Boolean,
    val min_upper_chars: Int,
    val max_upper_chars: Int,
    val require_numbers: Boolean,
    val min_numbers: Int,
    val max_numbers: Int,
    val require_symbols: Boolean,
    val min_symbols: Int,
    val max_symbols: Int
) : Parcelable {

    /**
     * Written in declaration order, booleans as 1 or 0; createFromParcel reads the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(min_password_length)
        parcel.writeInt(max_password_length)
        // Booleans sit at slots 3, 4, 7, 10 and 13 of the fifteen, the positions where
        // createFromParcel compares with 0.
        parcel.writeInt(if (require_complexity) 1 else 0)
        parcel.writeInt(if (require_lower_chars) 1 else 0)
        parcel.writeInt(min_lower_chars)
        parcel.writeInt(max_lower_chars)
        parcel.writeInt(if (require_upper_chars) 1 else 0)
        parcel.writeInt(min_upper_chars)
        parcel.writeInt(max_upper_chars)
        parcel.writeInt(if (require_numbers) 1 else 0)
        parcel.writeInt(min_numbers)
        parcel.writeInt(max_numbers)
        parcel.writeInt(if (require_symbols) 1 else 0)
        parcel.writeInt(min_symbols)
        parcel.writeInt(max_symbols)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PasswordPolicy> {
        /**
         * Any non-zero int reads as true. For a policy of 8 to 16 characters that needs complexity
         * and 1 to 4 lower case letters, the first six slots are 8, 16, 1, 1, 1, 4.
         */
        override fun createFromParcel(parcel: Parcel) = PasswordPolicy(
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt(),
            parcel.readInt() != 0,
            parcel.readInt(),
            parcel.readInt()
        )

        /**
         * Every slot starts null.
         */
        override fun newArray(size: Int): Array<PasswordPolicy?> = arrayOfNulls(size)
    }
}
