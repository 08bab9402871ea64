/*
 * Facility holds a venue's contact details, opening and activation settings, nested location and
 * external-system records, and a distance. It can be passed between Android components as a
 * Parcelable. writeToParcel flattens the fields into a Parcel in one fixed sequence, and
 * CREATOR.createFromParcel reads them back in that same sequence. Nested objects use their own
 * writeToParcel and createFromParcel, so their layouts become part of this one. Adding, removing
 * or reordering a field in one method without the other shifts every later read.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

/**
 * Every property is mutable and nullable. Only favorite starts as false instead of null, yet a
 * parcel round trip still yields null if it was set to null.
 */
data class Facility(
        var code: String? = null,
        var name: String? = null,
        var address: String? = null,
        var phone: String? = null,
        var email: String? = null,
        var web: String? = null,
        var logo: String? = null,
        var opening_hours: String? = null,
        var location: Coordinate? = null,
        var favorite: Boolean? = false,
        var activated: Boolean? = null,
        var menu_activated: Boolean? = null,
        var identification_required: Boolean? = null,
        var activation_start_date: Date? = null,
        var activation_ending_date: Date? = null,
        var activation_slots: List<ActivationSlot>? = null,
        var available: Boolean? = null,
        var availability: String? = null,
        var extern_identity: ExternIdentity? = null,
        var extern_system: ExternSystem? = null,
        var distance: Double? = null
) : Parcelable{

    // Nullable non-string values are preceded by a presence flag (0 = null, 1 = present)
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // writeString carries null by itself, so the eight string fields need no presence flag;
        // their order must match the eight readString calls in createFromParcel.
        parcel.writeString(code)
        parcel.writeString(name)
        parcel.writeString(address)
        parcel.writeString(phone)
        parcel.writeString(email)
        parcel.writeString(web)
        parcel.writeString(logo)
        parcel.writeString(opening_hours)
        if (location == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The coordinate's own fields follow the flag inline, so Coordinate.createFromParcel
            // must consume exactly what this writes.
            location!!.writeToParcel(parcel, flags)
        }
        if (favorite == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // A Boolean takes up to two ints: true writes 1 then 1, false writes 1 then 0, and
            // null writes only 0.
            parcel.writeInt(if(favorite!!) {1} else {0})
        }
        if (activated == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(activated!!) {1} else {0})
        }
        if (menu_activated == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(menu_activated!!) {1} else {0})
        }
        if (identification_required == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(identification_required!!) {1} else {0})
        }
        // Dates go through Java serialization, which accepts null directly, so no flag precedes
        // them; the reader casts them back to Date?.
        parcel.writeSerializable(activation_start_date)
        parcel.writeSerializable(activation_ending_date)
        if (activation_slots == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // The count comes before the elements so the reader knows how many slots to parse; an
            // empty list writes 1 then 0 and reads back as an empty list, not null.
            parcel.writeInt(activation_slots!!.size)
            for ( e in activation_slots!!) {
                e.writeToParcel(parcel, flags)
            }
        }
        if (available == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if(available!!) {1} else {0})
        }
        parcel.writeString(availability)

        if (extern_identity == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            extern_identity!!.writeToParcel(parcel, flags)
        }

        if (extern_system == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            extern_system!!.writeToParcel(parcel, flags)
        }

        if (distance == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(distance!!)
        }
    }

    /**
     * Returns 0, declaring that the written contents hold no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Facility> {
        /**
         * Each readInt here consumes a flag written above, and a nonzero flag means the next value
         * is present.
         */
        override fun createFromParcel(parcel: Parcel): Facility {

            val code = parcel.readString()
            val name = parcel.readString()
            val address = parcel.readString()
            val phone = parcel.readString()
            val email = parcel.readString()
            val web = parcel.readString()
            val logo = parcel.readString()
            val opening_hours = parcel.readString()
            var location: Coordinate? = null
            if (parcel.readInt() != 0) {
                location = Coordinate.createFromParcel(parcel)
            }
            var favorite: Boolean? = null
            if (parcel.readInt() != 0) {
                // Any nonzero value reads as true, so only 0 maps to false.
                favorite = parcel.readInt() != 0
            }
            var activated: Boolean? = null
            if (parcel.readInt() != 0) {
                activated = parcel.readInt() != 0
            }

            var menu_activated: Boolean? = null
            if (parcel.readInt() != 0) {
                menu_activated = parcel.readInt() != 0
            }
            var identification_required: Boolean? = null
            if (parcel.readInt() != 0) {
                identification_required = parcel.readInt() != 0
            }

            val activation_start_date = parcel.readSerializable() as Date?
            val activation_ending_date = parcel.readSerializable() as Date?

            var activation_slots: MutableList<ActivationSlot>? = null
            if (parcel.readInt() != 0) {
                // The list is filled by calling ActivationSlot.createFromParcel size times, each
                // call consuming one slot's fields in order.
                activation_slots = mutableListOf()
                val size = parcel.readInt()
                for ( i in 0 until size){
                    activation_slots.add(ActivationSlot.createFromParcel(parcel))
                }

            }
            var available: Boolean? = null
            if (parcel.readInt() != 0) {
                available = parcel.readInt() != 0
            }
            val availability = parcel.readString()


            var extern_identity: ExternIdentity? = null
            if (parcel.readInt() != 0) {
                extern_identity = ExternIdentity.createFromParcel(parcel)
            }

            var extern_system: ExternSystem? = null
            if (parcel.readInt() != 0) {
                extern_system = ExternSystem.createFromParcel(parcel)
            }

            var distance: Double? = null
            if (parcel.readInt() != 0) {
                // Distance is the last value written, so this read ends the Facility's part of the
                // parcel.
                distance = parcel.readDouble()
            }

            return Facility(code, name, address, phone, email, web, logo, opening_hours, location, favorite, activated, menu_activated, identification_required, activation_start_date, activation_ending_date, activation_slots, available, availability, extern_identity, extern_system, distance)
        }

        override fun newArray(size: Int): Array<Facility?> {
            // Gives the framework an array of the requested size with every entry null, to be
            // filled afterwards.
            return arrayOfNulls(size)
        }
    }
}
