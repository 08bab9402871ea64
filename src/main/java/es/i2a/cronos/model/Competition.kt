/*
 * Pairs a code and name with a Season and a District so the whole group can be parcelled as one
 * object. writeToParcel puts both strings first and then lets each nested object write itself, and
 * the Parcel constructor reads in that same order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Competition(
	val competition_code: String,
	val competition_name: String,
	val season: Season,
	val district: District
) : Parcelable {
	/**
	 * Season and District are rebuilt inline through their own CREATORs with no presence flag
	 * before them, so each must read back exactly what its writeToParcel wrote.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readString()!!,
		parcel.readString()!!,
		Season.CREATOR.createFromParcel(parcel),
		District.CREATOR.createFromParcel(parcel)
        ) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(competition_code)
		parcel.writeString(competition_name)
		// No null marker is written for either nested object, because the constructor always
		// expects both to be present.
		season.writeToParcel(parcel, flags)
		district.writeToParcel(parcel, flags)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Competition> {
		override fun createFromParcel(parcel: Parcel): Competition {
			return Competition(parcel)
		}

		override fun newArray(size: Int): Array<Competition?> {
			return arrayOfNulls(size)
		}
	}

}
