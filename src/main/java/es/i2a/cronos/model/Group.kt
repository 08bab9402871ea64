/*
 * Holds one group's codes, names, competition settings, classification types, capacity figures and
 * optional rates, and carries them across Android Parcels. writeToParcel writes every field in a
 * fixed order, and CREATOR.createFromParcel reads them back in exactly that order, so the two must
 * always change together. Nested Phase, ClassificationType and Rate values are written by their
 * own writeToParcel and read by their own CREATOR. Lists are written as a count followed by each
 * element.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class Group(
  val group_code: String,
  val group_name: String,
  val group_number: String,
  val sport_code: String,
  val sport_name: String?,
  val category_code: String?,
  val category_name: String?,
  val phase: Phase?,
  var competition_method: Byte,
  var sets: Byte,
  val allow_draw: Boolean,
  val rounds: Int,
  val supported_classification_types: MutableList<ClassificationType>,
  val capacity: Int,
  val occupancy: Int,
  val availability: Int,
  val rates: MutableList<Rate>?
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) =
      with(out) {
          writeString(group_code)
          writeString(group_name)
          writeString(group_number)
          writeString(sport_code)
          writeString(sport_name)
          writeString(category_code)
          writeString(category_name)
          // Nullable values are preceded by a presence flag (0 = null, 1 = present)
          if (phase == null) {
              writeInt(0)
          } else {
              writeInt(1)
              phase.writeToParcel(out, flags)
          }
          writeByte(competition_method)
          writeByte(sets)
          // The flag is written as int 1 or 0, and the reader treats any non-zero int as true.
          writeInt((if (allow_draw) 1 else 0))
          writeInt(rounds)
          // The count goes first so the reader knows how many elements follow; an empty list
          // writes only 0.
          writeInt(supported_classification_types.size)
          supported_classification_types.forEach { it.writeToParcel(out, flags) }
          writeInt(capacity)
          writeInt(occupancy)
          writeInt(availability)
          if (rates == null) {
            writeInt(0)
          } else {
            // Rates get both a presence flag and a size, so null and empty stay distinct: null
            // writes 0, while an empty list writes 1 then 0.
            writeInt(1)
            writeInt(rates.size)
            rates.forEach { it.writeToParcel(out, flags) }
          }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Group> = object : Parcelable.Creator<Group> {
            override fun createFromParcel(parcel: Parcel) =
              with(parcel) {
                  // Kotlin evaluates the arguments left to right, so each read takes the next
                  // value in write order, and reordering the constructor parameters would shift
                  // every later field. The first four strings use !!, so a null in those positions
                  // throws NullPointerException.
                  Group(
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString()!!,
                    readString(),
                    readString(),
                    readString(),
                    if (readInt() == 0) { null } else { Phase.CREATOR.createFromParcel(this) },
                    readByte(),
                    readByte(),
                    readInt() != 0,
                    readInt(),
                    mutableListOf<ClassificationType>().apply {
                        // The range 1..readInt() is empty for a count of 0, so nothing is read; a
                        // count of 2 reads two entries. this@with is the parcel, because a plain
                        // this inside apply is the list.
                        for (i in 1..readInt()) {
                            add(ClassificationType.CREATOR.createFromParcel(this@with))
                        }
                    },
                    readInt(),
                    readInt(),
                    readInt(),
                    if (readInt() == 0) { null } else {
                        mutableListOf<Rate>().apply {
                            for (i in 1..readInt()) {
                                add(Rate.CREATOR.createFromParcel(this@with))
                            }
                        }
                    }
                )
              }

            // Returns an array of nulls of the requested size, for the Parcelable framework to
            // fill.
            override fun newArray(size: Int) = arrayOfNulls<Group>(size)
        }
    }
}
