/*
 * Holds an immutable record of one transaction and lets Android pass it between components through
 * a Parcel. writeToParcel writes every field in declaration order, and CREATOR reads them back in
 * exactly that order and with the same types. Adding, removing or reordering a field therefore
 * means changing both sides together. Any mismatch shifts every later read.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Transaction(
    val transaction_code: String,
    val transaction_type: Byte,
    val status: Byte,
    val cancelled: Boolean,
    val amount: Double,
    val confirmed_amount: Double,
    val unconfirmed_amount: Double,
    val payment_method_code: String,
    val payment_method_name: String,
    val payment_method_type: Byte,
    val session_token: String?,
    val person_firstname: String?,
    val person_lastname: String?,
    val person_phone_number: String?,
    val person_email: String?,
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Transaction> {
            override fun createFromParcel(parcel: Parcel): Transaction {
                return Transaction(
                    parcel.readString()!!,
                    parcel.readByte(),
                    parcel.readByte(),
                    parcel.readInt() != 0,
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readDouble(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readByte(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Transaction?> {
                // The framework fills the slots of this array after it is created.
                return Array(size) { null }
            }
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(transaction_code)
        parcel.writeByte(transaction_type)
        parcel.writeByte(status)
        parcel.writeInt(if (cancelled) 1 else 0)
        parcel.writeDouble(amount)
        parcel.writeDouble(confirmed_amount)
        parcel.writeDouble(unconfirmed_amount)
        parcel.writeString(payment_method_code)
        parcel.writeString(payment_method_name)
        parcel.writeByte(payment_method_type)
        // writeString accepts null, so these five optional fields round-trip as null without a
        // separate flag.
        parcel.writeString(session_token)
        parcel.writeString(person_firstname)
        parcel.writeString(person_lastname)
        parcel.writeString(person_phone_number)
        parcel.writeString(person_email)
    }

    override fun describeContents(): Int {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0
    }
}
