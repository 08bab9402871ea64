/*
 * Packs a person's profile, meaning the person plus nine optional lists of related records, into
 * an Android Parcel and rebuilds it from one. writeToParcel emits each field in declaration order:
 * an int presence flag, then, for lists, an int count followed by each element's own parcel
 * record. The companion CREATOR reads the same sequence back in the same order, so the two methods
 * form one wire format. Reordering, adding or removing a field in one without the other shifts
 * every later read. Element encoding is handed to each element type's writeToParcel and creator,
 * which must likewise agree.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Every property defaults to null, so a PersonData() built with no arguments parcels as ten zero
 * flags. A null list and an empty list stay distinct after a round trip.
 */
data class PersonData(
    val person: Person? = null,
    val credentials: List<Credential>? = null,
    val bank_accounts: List<BankAccount>? = null,
    val age_ranges: List<AgeRange>? = null,
    val censused_validity_periods: List<CensusedValidityPeriod>? = null,
    val large_family_validity_periods: List<LargeFamilyValidityPeriod>? = null,
    val handicapped_validity_periods: List<HandicappedValidityPeriod>? = null,
    val levels: List<Level>? = null,
    val consents: List<Consent>? = null,
    val favorite_facilities: List<Facility>? = null
) : Parcelable {

    /**
     * Writes ten sections in constructor order. For each, 0 means null and nothing follows, while
     * 1 is followed by the payload. For example, credentials holding two items writes 1, 2, then
     * the two credential records, while an empty list writes 1, 0 and no records.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (person == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The person's fields go inline right after the flag, with no length prefix, so the
            // reader relies on Person's creator consuming exactly what this wrote.
            person.writeToParcel(parcel, flags)
        }
        if (credentials == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count is what lets createFromParcel know how many element records to read before
            // the next section's flag.
            parcel.writeInt(credentials.size)
            credentials.forEach { it.writeToParcel(parcel, flags) }
        }
        if (bank_accounts == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(bank_accounts.size)
            bank_accounts.forEach { it.writeToParcel(parcel, flags) }
        }
        if (age_ranges == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(age_ranges.size)
            age_ranges.forEach { it.writeToParcel(parcel, flags) }
        }
        if (censused_validity_periods == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(censused_validity_periods.size)
            censused_validity_periods.forEach { it.writeToParcel(parcel, flags) }
        }
        if (large_family_validity_periods == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(large_family_validity_periods.size)
            large_family_validity_periods.forEach { it.writeToParcel(parcel, flags) }
        }
        if (handicapped_validity_periods == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(handicapped_validity_periods.size)
            handicapped_validity_periods.forEach { it.writeToParcel(parcel, flags) }
        }
        if (levels == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(levels.size)
            levels.forEach { it.writeToParcel(parcel, flags) }
        }
        if (consents == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(consents.size)
            consents.forEach { it.writeToParcel(parcel, flags) }
        }
        if (favorite_facilities == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(favorite_facilities.size)
            favorite_facilities.forEach { it.writeToParcel(parcel, flags) }
        }
    }

    /**
     * Returns 0, reporting no special objects such as file descriptors in the flattened contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR so Kotlin exposes it as the static CREATOR field that Android
     * looks up when recreating Parcelable types.
     */
    companion object CREATOR : Parcelable.Creator<PersonData> {
        /**
         * Reads the sections in exactly the order writeToParcel wrote them, each starting with a
         * flag int. A flag of 0 leaves that field null, and any other value reads the payload. The
         * result is never null here, although the signature allows it.
         */
        override fun createFromParcel(parcel: Parcel): PersonData? {
            val person: Person?
            val credentials: ArrayList<Credential>?
            val bank_accounts: ArrayList<BankAccount>?
            val age_ranges: ArrayList<AgeRange>?
            val censused_validity_periods: ArrayList<CensusedValidityPeriod>?
            val large_family_validity_periods: ArrayList<LargeFamilyValidityPeriod>?
            val handicapped_validity_periods: ArrayList<HandicappedValidityPeriod>?
            val levels: ArrayList<Level>?
            val consents: ArrayList<Consent>?
            val favorite_facilities: ArrayList<Facility>?
            if (parcel.readInt() == 0) {
                person = null
            } else {
                person = Person.CREATOR.createFromParcel(parcel)
            }
            if (parcel.readInt() == 0) {
                credentials = null
            } else {
                // The count sizes the ArrayList up front. A count of 0 yields an empty, non-null
                // list, and a negative count makes the ArrayList constructor throw
                // IllegalArgumentException.
                val size = parcel.readInt()
                credentials = ArrayList<Credential>(size)
                var i: Int = 0
                // Each iteration consumes one full element record, so the loop leaves the parcel
                // positioned at the next section's flag.
                while (i < size) {
                    credentials.add(Credential.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                bank_accounts = null
            } else {
                val size = parcel.readInt()
                bank_accounts = ArrayList<BankAccount>(size)
                var i: Int = 0
                while (i < size) {
                    bank_accounts.add(BankAccount.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                age_ranges = null
            } else {
                val size = parcel.readInt()
                age_ranges = ArrayList<AgeRange>(size)
                var i: Int = 0
                while (i < size) {
                    age_ranges.add(AgeRange.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                censused_validity_periods = null
            } else {
                val size = parcel.readInt()
                censused_validity_periods = ArrayList<CensusedValidityPeriod>(size)
                var i: Int = 0
                while (i < size) {
                    censused_validity_periods.add(CensusedValidityPeriod.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                large_family_validity_periods = null
            } else {
                val size = parcel.readInt()
                large_family_validity_periods = ArrayList<LargeFamilyValidityPeriod>(size)
                var i: Int = 0
                while (i < size) {
                    large_family_validity_periods.add(LargeFamilyValidityPeriod.CREATOR.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                handicapped_validity_periods = null
            } else {
                val size = parcel.readInt()
                handicapped_validity_periods = ArrayList<HandicappedValidityPeriod>(size)
                var i: Int = 0
                while (i < size) {
                    handicapped_validity_periods.add(HandicappedValidityPeriod.CREATOR.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                levels = null
            } else {
                val size = parcel.readInt()
                levels = ArrayList<Level>(size)
                var i: Int = 0
                while (i < size) {
                    levels.add(Level.CREATOR.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                consents = null
            } else {
                val size = parcel.readInt()
                consents = ArrayList<Consent>(size)
                var i: Int = 0
                while (i < size) {
                    consents.add(Consent.createFromParcel(parcel))
                    i++
                }
            }
            if (parcel.readInt() == 0) {
                favorite_facilities = null
            } else {
                val size = parcel.readInt()
                favorite_facilities = ArrayList<Facility>(size)
                var i: Int = 0
                while (i < size) {
                    favorite_facilities.add(Facility.createFromParcel(parcel))
                    i++
                }
            }
            // Arguments are passed by position in constructor order, so their order here must
            // match the property order of the class.
            return PersonData(person,credentials,bank_accounts,age_ranges,censused_validity_periods,large_family_validity_periods,handicapped_validity_periods,levels,consents,favorite_facilities)
        }

        /**
         * Gives the framework an array of the requested length with every slot null, used when
         * reading arrays of PersonData.
         */
        override fun newArray(size: Int): Array<PersonData?> {
            return arrayOfNulls(size)
        }
    }
}
