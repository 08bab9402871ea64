/*
 * Moves one standings row between Android components by flattening it into a Parcel and rebuilding
 * it. writeToParcel emits the optional team and player first, each guarded by a flag, and then the
 * twenty-five numbers. CREATOR.createFromParcel consumes the same slots in the same sequence, so
 * adding, removing or reordering a property means changing the constructor, both parcel methods
 * and the positional reads together. Team and Player are nested inline, so their own write and
 * read methods must also stay paired.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

/**
 * One row of a Classification. The screen reads it by position (component1 to component27), so
 * the order of the properties must not change. team is set for team classifications and player
 * for individual ones; the other one is null.
 */
data class ClassificationItem(
    val team: Team?,
    val player: Player?,
    val position: Int,
    val points: Double,
    val matches_played: Int,
    val matches_won: Int,
    val matches_won_detail_1: Int,
    val matches_won_detail_2: Int,
    val matches_drawn: Int,
    val matches_lost: Int,
    val matches_lost_detail_1: Int,
    val matches_lost_detail_2: Int,
    val sanctions: Int,
    val goals_achieved: Int,
    val goals_suffered: Int,
    val difference_goals: Int,
    val goals_average: Double,
    val sets_won: Int,
    val sets_lost: Int,
    val difference_sets: Int,
    val sets_average: Double,
    val points_against: Double,
    val position_variation: Int,
    val total_points: Int,
    val total_value: Int,
    val matches_count: Int,
    val points_average: Double
) : Parcelable {

    /**
     * team and player each go behind a 0/1 presence flag and are written inline; the numbers
     * follow in declaration order, as createFromParcel reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Without the flag the reader could not tell an absent team from the first bytes of a
        // present one; on 0 it returns null and moves straight on to the player flag.
        if (team == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            team.writeToParcel(parcel, flags)
        }
        if (player == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            player.writeToParcel(parcel, flags)
        }
        // Past the two objects every field is non-null and takes a fixed slot; Parcel does not
        // record types, so reading a Double where an Int was written shifts every later field.
        parcel.writeInt(position)
        // points, goals_average, sets_average, points_against and points_average are Doubles;
        // createFromParcel calls readDouble at exactly those five places.
        parcel.writeDouble(points)
        parcel.writeInt(matches_played)
        parcel.writeInt(matches_won)
        parcel.writeInt(matches_won_detail_1)
        parcel.writeInt(matches_won_detail_2)
        parcel.writeInt(matches_drawn)
        parcel.writeInt(matches_lost)
        parcel.writeInt(matches_lost_detail_1)
        parcel.writeInt(matches_lost_detail_2)
        parcel.writeInt(sanctions)
        parcel.writeInt(goals_achieved)
        parcel.writeInt(goals_suffered)
        parcel.writeInt(difference_goals)
        parcel.writeDouble(goals_average)
        parcel.writeInt(sets_won)
        parcel.writeInt(sets_lost)
        parcel.writeInt(difference_sets)
        parcel.writeDouble(sets_average)
        parcel.writeDouble(points_against)
        parcel.writeInt(position_variation)
        parcel.writeInt(total_points)
        parcel.writeInt(total_value)
        parcel.writeInt(matches_count)
        parcel.writeDouble(points_average)
    }

    /**
     * 0 because no file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR gives the class the static CREATOR field that Android looks up
     * to unparcel it.
     */
    companion object CREATOR : Parcelable.Creator<ClassificationItem> {

        /**
         * Team uses @Parcelize, whose CREATOR Kotlin code cannot name, so its creator comes from
         * parcelableCreator.
         */
        override fun createFromParcel(parcel: Parcel) = ClassificationItem(
                if (parcel.readInt() == 0) null else parcelableCreator<Team>().createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Player.CREATOR.createFromParcel(parcel),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readDouble()
        )

        /**
         * Backs typed-array unparcelling; every slot starts null.
         */
        override fun newArray(size: Int): Array<ClassificationItem?> = arrayOfNulls(size)
    }
}
