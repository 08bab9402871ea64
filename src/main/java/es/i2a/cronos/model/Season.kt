/*
 * Parcels a season as its one name string, written and read back in the same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Season of a Competition. It is written inline inside Competition with no null marker, so it may
 * not be null there.
 */
data class Season(
	val season_name: String
) : Parcelable {
	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(season_name)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Season> {
		/**
		 * season_name is non-null, so writeToParcel never leaves a null here for the !! to meet.
		 */
		override fun createFromParcel(parcel: Parcel) = Season(
			parcel.readString()!!
		)

		override fun newArray(size: Int): Array<Season?> = arrayOfNulls(size)
	}
}
