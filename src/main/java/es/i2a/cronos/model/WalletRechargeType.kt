package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Tipo de recarga del monedero.
 * @property wallet_recharge_type_code Código del tipo de recarga.
 * @property wallet_recharge_type_name Nombre del tipo de recarga.
 * @property recharge_type Tipo de recarga (fija o variable).
 * @property amount La cantidad de la recarga, en el caso de una recarga fija.
 * @property minimum_amount La cantidad mínima para una recarga, en el caso de una recarga variable.
 * @property maximum_amount La cantidad máxima para una recarga, en el caso de una recarga variable.
 * @property multiple_of La cantidad múltiplo para una recarga, en el caso de una recarga variable.
 */
data class WalletRechargeType(

    val wallet_recharge_type_code: String,
    val wallet_recharge_type_name: String,
    val recharge_type: Byte,
    val amount: Double?,
    val minimum_amount: Double?,
    val maximum_amount: Double?,
    val multiple_of: Double?
): Parcelable {

    /**
     * Field order here must match the read order in createFromParcel exactly, since Parcel has no
     * field names; reordering either side shifts every later value.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(wallet_recharge_type_code)
        parcel.writeString(wallet_recharge_type_name)
        parcel.writeByte(recharge_type)
        // Each nullable Double is written as an int flag (0 = null, 1 = present) followed by the
        // value only when present, so a null costs one int.
        if (amount == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeDouble(amount)
        }
        if (minimum_amount == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeDouble(minimum_amount)
        }
        if (maximum_amount == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeDouble(maximum_amount)
        }
        if (multiple_of == null) parcel.writeInt(0)
        else {
            parcel.writeInt(1)
            parcel.writeDouble(multiple_of)
        }
    }

    /**
     * Zero means no file descriptors are carried in the parcel.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<WalletRechargeType> {
        /**
         * The non-null assertions throw if a string was written as null; the four flag-then-value
         * reads mirror writeToParcel.
         */
        override fun createFromParcel(parcel: Parcel): WalletRechargeType {
            return WalletRechargeType(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readByte(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble(),
                if (parcel.readInt() == 0) null else parcel.readDouble()
            )
        }

        override fun newArray(size: Int): Array<WalletRechargeType?> {
            return arrayOfNulls(size)
        }
    }
}
