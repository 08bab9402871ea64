/*
 * Parcelable model of a bank account, holding the account number in raw and formatted form, an
 * optional BIC and holder and disabled flags. writeToParcel and CREATOR.createFromParcel must keep
 * the same field order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class BankAccount(
        val bank_account_authorized_code: String,
        val bank_account_code: String,
        val account_number: String,
        val formatted_account_number: String,
        val bic: String?,
        val holder: Boolean,
        val disabled: Boolean): Parcelable {

        constructor() : this("","","","",null,false,false)

        /**
         * Order is four required strings, the nullable bic, then holder and disabled as int 1 or
         * 0.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeString(bank_account_authorized_code)
                parcel.writeString(bank_account_code)
                parcel.writeString(account_number)
                parcel.writeString(formatted_account_number)
                parcel.writeString(bic)
                parcel.writeInt(if (holder) 1 else 0)
                parcel.writeInt(if (disabled) 1 else 0)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<BankAccount> {
                override fun createFromParcel(parcel: Parcel): BankAccount {
                        // The first four strings are read with !! and throw NullPointerException
                        // if null; only bic may come back null.
                        return BankAccount(
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString()!!,
                            parcel.readString(),
                            parcel.readInt() != 0,
                            parcel.readInt() != 0)
                }

                override fun newArray(size: Int): Array<BankAccount?> {
                        return arrayOfNulls(size)
                }
        }
}
