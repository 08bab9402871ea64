/*
 * Parcels a district's code and name as two strings and reads them back in the same order. A null
 * read for either string throws at the !! in createFromParcel.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class District(
	val district_code: String, 
	val district_name: String
) : Parcelable {
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(district_code)
		parcel.writeString(district_name)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<District> {
		override fun createFromParcel(parcel: Parcel) = District(
			parcel.readString()!!,
			parcel.readString()!!
		)

		override fun newArray(size: Int): Array<District?> = arrayOfNulls(size)
	}
}
