/*
 * Describes a bonus ticket type, with its validity and redemption mode codes and dates, as a
 * Parcelable so it can be passed between Android components. The byte constants name the possible
 * codes for the validity and redemption fields. writeToParcel writes the fields in declaration
 * order, and the CREATOR reads them back in that same order. Booleans travel as ints and the mode
 * codes as single bytes. The nullable dates rely on Parcel's own null handling for strings.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Codes 1 to 3 for the validity byte; the redemption codes below reuse the same three numbers in
 * their own field.
 */
const val BONUS_TICKET_TYPE_VALIDITY_UNDEFINED: Byte = 1
const val BONUS_TICKET_TYPE_VALIDITY_FIXED_DATE: Byte = 2
const val BONUS_TICKET_TYPE_VALIDITY_MONTHS_NUMBER: Byte = 3
const val BONUS_TICKET_TYPE_REDEMPTION_NO_REDEEMABLE: Byte = 1 // Intangible
const val BONUS_TICKET_TYPE_REDEMPTION_FIXED_DATE: Byte = 2
const val BONUS_TICKET_TYPE_REDEMPTION_MONTHS_NUMBER: Byte = 3

data class BonusTicketType(
    val bonus_ticket_type_code: String,
    val bonus_ticket_type_name: String,
    val full_name: String,
    val is_personal: Boolean,
    val identification_required: Boolean,
    val validity: Byte,
    val validity_months: Int,
    val redemption: Byte,
    val redemption_months: Int,
    val start_date: String,
    val ending_date: String?,
    val redemption_date: String?
): Parcelable {
    companion object {
        @JvmField
        val CREATOR = object: Parcelable.Creator<BonusTicketType> {
            // Any nonzero int decodes as true. Only ending_date and redemption_date may come back
            // null; the other strings are asserted with !!, so a null there throws.
            override fun createFromParcel(source: Parcel): BonusTicketType {
                return BonusTicketType(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readInt() != 0,
                    source.readInt() != 0,
                    source.readByte(),
                    source.readInt(),
                    source.readByte(),
                    source.readInt(),
                    source.readString()!!,
                    source.readString(),
                    source.readString()
                )
            }
            override fun newArray(size: Int): Array<BonusTicketType?> {
               return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
       return 0
    }

    /**
     * Nullable values need no presence flags here because only strings can be null, and
     * writeString and readString carry null themselves. Moving any write means moving the matching
     * read in createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(bonus_ticket_type_code)
        parcel.writeString(bonus_ticket_type_name)
        parcel.writeString(full_name)
        parcel.writeInt(if (is_personal) 1 else 0)
        parcel.writeInt(if (identification_required) 1 else 0)
        parcel.writeByte(validity)
        parcel.writeInt(validity_months)
        parcel.writeByte(redemption)
        parcel.writeInt(redemption_months)
        parcel.writeString(start_date)
        parcel.writeString(ending_date)
        parcel.writeString(redemption_date)
    }
}
