/*
 * Holds a consent record with an optional type, person and history of ConsentLog entries, all
 * parcelable for passing between Android components. Every field may be null, so writeToParcel
 * puts an int flag, 0 for absent and 1 for present, before each nullable object, Boolean and list.
 * The Parcel constructor checks the same flags in the same order. Strings and the Date need no
 * flag because the Parcel calls handle null themselves.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Consent(
	var consent_code : String?,
	var consent_type : ConsentType?,
	var linkup_code : String?,
	var consented : Boolean?,
	var date_time : Date?,
    val person : Person?,
    val consent_logs : List<ConsentLog>?
) : Parcelable {

    /**
     * Builds an empty record with every field null, to be filled in afterwards through its var
     * fields.
     */
    constructor() : this(null, null, null, null, null, null, null)

    constructor(parcel: Parcel) : this(
        parcel.readString(),
        if (parcel.readInt() == 0) null else ConsentType.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
        parcel.readSerializable() as Date?,
        if (parcel.readInt() == 0) null else Person.CREATOR.createFromParcel(parcel),
        mutableListOf<ConsentLog>().let {
            // A nonzero flag means a count and that many log entries follow; a 0 flag gives null,
            // not an empty list.
            if(parcel.readInt() != 0)
            {
                val count = parcel.readInt()
                for (i in 0 until count) {
                    it.add(ConsentLog(parcel))
                }
                it
            }
            else
                null
        }
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(consent_code)
        // Copies the var into a local so the null check smart-casts it; Person and the log list
        // are vals and are checked directly.
        val consent_type = this.consent_type
        if(consent_type == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            consent_type.writeToParcel(parcel, flags)
        }
        parcel.writeString(linkup_code)
        val consented = this.consented
        if(consented == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            // Writes a second int after the presence flag, so null, false and true become [0], [1,
            // 0] and [1, 1].
            parcel.writeInt(if (consented) 1 else 0)
        }
		// Stored through Java serialization, which also accepts null, so no flag is written.
		parcel.writeSerializable(date_time)
        if(person == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            person.writeToParcel(parcel, flags)
        }
        if(consent_logs == null)
            parcel.writeInt(0)
        else
        {
            parcel.writeInt(1)
            // The count goes before the entries so the constructor knows how many ConsentLog
            // objects to read.
            parcel.writeInt(consent_logs.count())
            for (currentConsentLogs in consent_logs) {
                currentConsentLogs.writeToParcel(parcel, flags)
            }
        }
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<Consent> {
		override fun createFromParcel(parcel: Parcel): Consent {
			return Consent(parcel)
		}

		override fun newArray(size: Int): Array<Consent?> {
			return arrayOfNulls(size)
		}
	}

}
