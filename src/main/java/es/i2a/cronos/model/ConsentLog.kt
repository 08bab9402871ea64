/*
 * Records a single consent decision and when it was made, parcelable so a Consent can write a list
 * of them. The Boolean goes into the Parcel as an int and the Date is serialized, in that order.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class ConsentLog(
	var consented : Boolean,
	val date_time : Date?
) : Parcelable {
	
	/**
	 * Starts as not consented with no date.
	 */
	constructor() : this(false, null)
	
	/**
	 * Any nonzero int reads back as true, matching the 1 or 0 written by writeToParcel.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readInt() != 0,
		parcel.readSerializable() as Date?
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeInt(if (consented) 1 else 0)
		parcel.writeSerializable(date_time)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<ConsentLog> {
		override fun createFromParcel(parcel: Parcel): ConsentLog {
			return ConsentLog(parcel)
		}

		override fun newArray(size: Int): Array<ConsentLog?> {
			return arrayOfNulls(size)
		}
	}

}
