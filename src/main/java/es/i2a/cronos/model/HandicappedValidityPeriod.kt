/*
 * Describes a handicapped validity period and moves it through Android Parcels. The period holds
 * codes, type names, an optional number, start and optional end dates kept as strings, and a
 * disabled flag. writeToParcel and createFromParcel must keep the same field order. Nullable
 * strings are written with writeString as they are, and they are read back without !!.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class HandicappedValidityPeriod(
  val handicapped_code: String,
  val handicapped_type_name: String,
  val companion_type_name: String,
  val number: String?,
  val start_date: String,
  val ending_date: String?,
  val disabled: Boolean
) : Parcelable {

    /**
     * This no-arg constructor gives the required strings empty values, sets the optional number
     * and end date to null, and sets disabled to false.
     */
    constructor() : this(
      handicapped_code = "",
      handicapped_type_name = "",
      companion_type_name = "",
      number = null,
      start_date = "",
      ending_date = null,
      disabled = false
    )

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) =
      with(out) {
          writeString(handicapped_code)
          writeString(handicapped_type_name)
          writeString(companion_type_name)
          writeString(number)
          writeString(start_date)
          writeString(ending_date)
          // Written as int 1 or 0; the reader maps any non-zero int to true.
          writeInt((if (disabled) 1 else 0))
      }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HandicappedValidityPeriod> = object : Parcelable.Creator<HandicappedValidityPeriod> {
            override fun createFromParcel(parcel: Parcel): HandicappedValidityPeriod {
                // The required strings use !!, so a null read in those positions throws
                // NullPointerException and no object is built.
                val handicapped_code = parcel.readString()!!
                val handicapped_type_name = parcel.readString()!!
                val companion_type_name = parcel.readString()!!
                val number = parcel.readString()
                val start_date = parcel.readString()!!
                val ending_date = parcel.readString()
                val disabled = parcel.readInt() != 0

                return HandicappedValidityPeriod(
                  handicapped_code,
                  handicapped_type_name,
                  companion_type_name,
                  number,
                  start_date,
                  ending_date,
                  disabled
              )
            }

            override fun newArray(size: Int): Array<HandicappedValidityPeriod?> {
                return arrayOfNulls(size)
            }
        }
    }
}
