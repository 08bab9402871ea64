/*
 * Holds a grid column number and its name, and parcels them as an int followed by a string, which
 * createFromParcel reads back in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class ZoneColumn(val column: Int, val column_name: String) : Parcelable
{
    companion object
    {
        @JvmField
        val CREATOR: Parcelable.Creator<ZoneColumn> = Creator()
    }

    class Creator : Parcelable.Creator<ZoneColumn>
    {
        override fun createFromParcel(parcel: Parcel) : ZoneColumn
        {
            val column = parcel.readInt()
            // The !! relies on column_name being non-null, which its type ensures when it is
            // written.
            val columnName = parcel.readString()!!

            return ZoneColumn(column, columnName)
        }
        override fun newArray(size: Int) = arrayOfNulls<ZoneColumn?>(size)
    }
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int)
    {
        parcel.run {
            writeInt(column)
            writeString(column_name)
        }
    }
}
