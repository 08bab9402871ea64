/*
 * Holds one payment method with optional wallet and bonus ticket balances, and flattens it into an
 * Android Parcel and rebuilds it from one. The CREATOR companion calls the private Parcel
 * constructor, which reads fields in the exact order writeToParcel writes them, so any field
 * change must touch both. Nullable numbers and booleans carry an int presence flag before the
 * value, while strings rely on the Parcel's own null handling.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class PaymentMethod (
    var payment_method_code : String,
    var payment_method_name : String,
    var payment_method_type : Byte,
    var full_name : String,
    var is_default : Boolean,

    // Wallet
    var wallet_person_code: String?,
    var wallet_start_balance: Double?,
    var wallet_end_balance: Double?,
    var wallet_insufficient_balance: Boolean?,

    // Bonus Ticket
    var bonus_ticket_code: String?,
    var bonus_ticket_number: String?,
    var bonus_ticket_start_balance: Int?,
    var bonus_ticket_end_balance: Int?,
    var bonus_ticket_insufficient_balance: Boolean?

) : Parcelable {
    /**
     * The first three strings are read with !!, so a null in any of those slots throws
     * NullPointerException.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readByte(),
        parcel.readString()!!,
        parcel.readInt() != 0,

        // Wallet
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,

        // Bonus Ticket
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payment_method_code)
        parcel.writeString(payment_method_name)
        parcel.writeByte(payment_method_type)
        parcel.writeString(full_name)
        // Written as 1 or 0 because the reader compares the int with zero.
        parcel.writeInt(if (is_default) 1 else 0)

        // Wallet
        parcel.writeString(wallet_person_code)
        // For example, 12.5 writes 1 then 12.5, while null writes only 0, so the reader's
        // readInt() == 0 check skips readDouble. The let block returns Unit, so the elvis branch
        // runs only for null.
        wallet_start_balance?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)

        wallet_end_balance?.let {
            parcel.writeInt(1)
            parcel.writeDouble(it)
        } ?: parcel.writeInt(0)

        // When present, true writes 1, 1 and false writes 1, 0; null writes a single 0.
        wallet_insufficient_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)

        // Bonus Ticket
        parcel.writeString(bonus_ticket_code)
        parcel.writeString(bonus_ticket_number)
        bonus_ticket_start_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)

        bonus_ticket_end_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: parcel.writeInt(0)

        bonus_ticket_insufficient_balance?.let {
            parcel.writeInt(1)
            parcel.writeInt(if (it) 1 else 0)
        } ?: parcel.writeInt(0)
    }

    /**
     * Zero means the contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion's name produces the static CREATOR field that Android uses to rebuild
     * Parcelables.
     */
    companion object CREATOR : Parcelable.Creator<PaymentMethod> {
        override fun createFromParcel(parcel: Parcel): PaymentMethod {
            return PaymentMethod(parcel)
        }

        override fun newArray(size: Int): Array<PaymentMethod?> {
            return arrayOfNulls(size)
        }
    }
}
