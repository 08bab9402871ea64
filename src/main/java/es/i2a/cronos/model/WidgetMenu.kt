/*
 * Holds the settings of one app menu entry and flattens it to and from an Android Parcel so it can
 * travel between components. writeToParcel appends every field in a fixed order, and
 * CREATOR.createFromParcel reads the same sequence back by passing each read as the next
 * positional constructor argument. Nullable non-string fields are wrapped in an int presence flag.
 * Nested CalendarEvent, AuthenticationProvider, Activity and Facility values delegate to their own
 * writeToParcel and CREATOR. Any field added, removed or reordered must change the writer, the
 * reader and the constructor order together, or every later read shifts.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import java.util.ArrayList

/**
 * The constructor parameter order is part of the parcel format, because createFromParcel builds
 * the object positionally. The defaults allow construction with no arguments. menu_code and
 * menu_title are non-null, so their reads in createFromParcel are forced with !!.
 */
data class WidgetMenu(
    var menu_code: String = "",
    var menu_name: String? = null,
    var menu_title: String = "",
    var menu_description: String? = null,

    var menu_type: Byte = 0,

    var image: String? = null,
    var image_mime_type: String? = null,

    var allow_filtering_by_availability: Boolean? = null,
    val filtered_by_availability_hours_amount_per_hours_interval: Int? = null,

    var information_type: Byte? = null,

    var html_content: String? = null,

    var url: String? = null,

    var open_in_external_browser: Boolean? = null,

    val calendar_event: CalendarEvent? = null,

    val authentication_provider: AuthenticationProvider? = null,

    var allow_modifying_mobile_phone_number: Boolean? = null,
    var allow_verifying_mobile_phone_number: Boolean? = null,
    
    var allow_modifying_email: Boolean? = null,
    var allow_verifying_email: Boolean? = null,
    
    var show_person_bank_accounts: Boolean? = null,
    var show_person_age_ranges: Boolean? = null,
    var show_person_censused_validity_periods: Boolean? = null,
    var show_person_large_family_validity_periods: Boolean? = null,
    var show_person_handicapped_validity_periods: Boolean? = null,
    var show_person_levels: Boolean? = null,
    var show_person_consents: Boolean? = null,
    val activities: ArrayList<Activity>? = null,
    val facilities: ArrayList<Facility>? = null
) : Parcelable {

    /**
     * Returning 0 declares that the flattened contents hold no special objects such as file
     * descriptors.
     */
    override fun describeContents(): Int {
        return 0;
    }

    /**
     * Strings go through writeString, which encodes null itself, so they need no presence flag;
     * every other nullable field is preceded by one.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(menu_code)
        parcel.writeString(menu_name)
        parcel.writeString(menu_title)
        parcel.writeString(menu_description)

        // menu_type is non-nullable, so it is written as a bare byte with no flag.
        parcel.writeByte(menu_type)

        parcel.writeString(image)
        parcel.writeString(image_mime_type)

        // Nullable values are preceded by a presence flag (0 = null, 1 = value follows).
        if (allow_filtering_by_availability != null) {
            // A Boolean costs two ints when present: true writes 1,1, false writes 1,0, and null
            // writes a single 0.
            parcel.writeInt(1)
            parcel.writeInt(if (allow_filtering_by_availability!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (filtered_by_availability_hours_amount_per_hours_interval != null) {
            parcel.writeInt(1)
            // The flagged value is written directly as an Int, and the reader returns it
            // unchanged.
            parcel.writeInt(filtered_by_availability_hours_amount_per_hours_interval)
        } else {
            parcel.writeInt(0)
        }

        if (information_type != null) {
            parcel.writeInt(1)
            // information_type is a var property, so the compiler cannot smart-cast it after the
            // null check and it is unwrapped with !!.
            parcel.writeByte(information_type!!)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(html_content)

        parcel.writeString(url)

        if (open_in_external_browser != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (open_in_external_browser!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }

        if (calendar_event != null) {
            parcel.writeInt(1)
            // The nested object's fields are appended inline, so the reader must call
            // CalendarEvent.CREATOR at exactly this position to consume them.
            calendar_event.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }

        if (authentication_provider != null) {
            parcel.writeInt(1)
            authentication_provider.writeToParcel(parcel, flags)
        } else {
            parcel.writeInt(0)
        }

        // The eleven permission and visibility flags that follow use the same flag-then-int
        // scheme, in the order the reader's lambda blocks expect.
        if (allow_modifying_mobile_phone_number != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (allow_modifying_mobile_phone_number!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (allow_verifying_mobile_phone_number != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (allow_verifying_mobile_phone_number!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (allow_modifying_email != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (allow_modifying_email!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (allow_verifying_email != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (allow_verifying_email!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_bank_accounts != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_bank_accounts!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_age_ranges != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_age_ranges!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_censused_validity_periods != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_censused_validity_periods!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_large_family_validity_periods != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_large_family_validity_periods!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_handicapped_validity_periods != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_handicapped_validity_periods!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_levels != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_levels!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (show_person_consents != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (show_person_consents!!) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        if (activities != null) {
            parcel.writeInt(1)
            // A list is written as a flag, then its size, then each element's fields. Two
            // activities give 1, 2 followed by both activities. An empty list gives 1, 0 and null
            // gives just 0, so the reader can tell empty from null.
            parcel.writeInt(activities.size)
            for (activity in activities) {
                activity.writeToParcel(parcel, flags)
            }
        } else {
            parcel.writeInt(0)
        }
        if (facilities != null) {
            parcel.writeInt(1)
            // Facilities use the same flag, size and elements layout as activities.
            parcel.writeInt(facilities.size)
            for (facility in facilities) {
                facility.writeToParcel(parcel, flags)
            }
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<WidgetMenu> {
        /**
         * Kotlin evaluates constructor arguments left to right, so the reads below run in the same
         * order writeToParcel wrote them.
         */
        override fun createFromParcel(source: Parcel): WidgetMenu {
            // Scratch holder shared by every flag block below; each block overwrites it with the
            // presence flag just read.
            var value: Int?

            val menu = WidgetMenu(
                source.readString()!!,
                source.readString(),
                source.readString()!!,
                source.readString(),
                source.readByte(),
                source.readString(),
                source.readString(),

                {
                    // Each block is a lambda invoked at once with (), so the flag read and the
                    // value read happen together. A flag of 0 yields null; otherwise any nonzero
                    // int maps to true.
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    // The flagged Int is returned as is, matching the single writeInt on the
                    // writing side.
                    if (value == 0) null else source.readInt()
                }(),

                {
                    value = source.readInt()
                    // The flagged value is read as a byte, mirroring writeByte for
                    // information_type.
                    if (value == 0) null else source.readByte()
                }(),

                source.readString(),

                source.readString(),

                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),

                {
                    value = source.readInt()
                    // The nested creator consumes exactly the fields CalendarEvent.writeToParcel
                    // appended, leaving the parcel positioned at the next flag.
                    if (value == 0) null else CalendarEvent.CREATOR.createFromParcel(source)
                }(),

                {
                    value = source.readInt()
                    // AuthenticationProvider is read back the same way, through its own creator,
                    // only when its flag is nonzero.
                    if (value == 0) null else AuthenticationProvider.CREATOR.createFromParcel(source)
                }(),

                {
                    // These eleven blocks map, in order, to the four allow_* fields and then the
                    // seven show_person_* fields.
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),
                {
                    value = source.readInt()
                    if (value == 0) null else source.readInt() != 0
                }(),

                if (source.readInt() == 0) null else ArrayList<Activity>().let { activities ->
                    for (i in 0 until source.readInt()) {
                        // The flag is consumed by the if above. The range bound's readInt runs
                        // once, before the loop, so it reads the count and not an element. A count
                        // of 3 means three creator calls.
                        activities.add(Activity.CREATOR.createFromParcel(source))
                    }

                    activities
                },

                if (source.readInt() == 0) null else ArrayList<Facility>().let { facilities ->
                    for (i in 0 until source.readInt()) {
                        // Same layout as activities: flag, a count read once, then that many
                        // Facility records.
                        facilities.add(Facility.CREATOR.createFromParcel(source))
                    }

                    facilities
                },
            )

            return menu
        }

        /**
         * Used by the Parcelable framework to allocate a typed array of the requested size, with
         * every slot starting as null.
         */
        override fun newArray(size: Int): Array<WidgetMenu?> {
            return arrayOfNulls(size)
        }
    }
}
