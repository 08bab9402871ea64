/*
 * Defines the classification type codes and Classification, which holds a type, an optional
 * MatchDate, two optional Int values, a list of header strings and an optional list of
 * ClassificationItem rows, and travels through a Parcel. writeToParcel writes the fields in
 * declaration order and CREATOR.createFromParcel reads them in the same order, so the two must
 * change together. The optional values and the row list are each preceded by a 0/1 flag, while the
 * header list uses the Parcel's own string-list encoding.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

/**
 * classification_type holds one of these thirteen codes. It is written as a bare byte with no
 * presence flag, because the field is not nullable.
 */
const val CLASSIFICATION_TYPE_MAIN_CLASSIFICATION : Byte = 1
const val CLASSIFICATION_TYPE_LEADING_SCORERS_CLASSIFICATION_OF_MATCH_DATE : Byte = 2
const val CLASSIFICATION_TYPE_LEADING_SCORERS_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 3
const val CLASSIFICATION_TYPE_SINGLE_MAIN_CLASSIFICATION_OF_MATCH_DATE : Byte = 4
const val CLASSIFICATION_TYPE_SINGLE_MAIN_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 5
const val CLASSIFICATION_TYPE_TEAM_MAIN_CLASSIFICATION_OF_MATCH_DATE : Byte = 6
const val CLASSIFICATION_TYPE_TEAM_MAIN_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 7
const val CLASSIFICATION_TYPE_LEAST_SCORED_GOALKEEPERS_CLASSIFICATION_OF_MATCH_DATE : Byte = 8
const val CLASSIFICATION_TYPE_LEAST_SCORED_GOALKEEPERS_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 9
const val CLASSIFICATION_TYPE_SINGLE_FAIR_PLAY_CLASSIFICATION_OF_MATCH_DATE : Byte = 10
const val CLASSIFICATION_TYPE_SINGLE_FAIR_PLAY_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 11
const val CLASSIFICATION_TYPE_TEAM_FAIR_PLAY_CLASSIFICATION_OF_MATCH_DATE : Byte = 12
const val CLASSIFICATION_TYPE_TEAM_FAIR_PLAY_CLASSIFICATION_UNTIL_MATCH_DATE : Byte = 13

data class Classification(
        var classification_type: Byte,
        val match_date: MatchDate?,
        val league_main_classification_sets_detail_win_headers: Int?,
        val league_main_classification_sets_detail_lose_headers: Int?,
        val items_header: MutableList<String?>,
        val items: MutableList<ClassificationItem>?
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(classification_type)
        // match_date is a val, so after the null check it is used without !!. The MatchDate writes
        // its own fields here, and MatchDate.CREATOR must read exactly those back in step.
        if(match_date == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            match_date.writeToParcel(parcel, flags)
        }
        if(league_main_classification_sets_detail_win_headers == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(league_main_classification_sets_detail_win_headers)
        }
        if(league_main_classification_sets_detail_lose_headers == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(league_main_classification_sets_detail_lose_headers)
        }
        // writeStringList keeps null entries inside the list. The reader applies !! to
        // createStringArrayList, which holds because items_header is never null when it is
        // written.
        parcel.writeStringList(items_header)
        // A null items list writes a single 0. A list of three rows writes 1, then 3, then each
        // row's own fields.
        if(items == null) parcel.writeInt(0) else {
            parcel.writeInt(1)
            parcel.writeInt(items.size)
            items.forEach{ it.writeToParcel(parcel, flags) }
        }
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<Classification> {

        override fun createFromParcel(parcel: Parcel) = Classification(
                parcel.readByte(),
                if(parcel.readInt() == 0) null else MatchDate.CREATOR.createFromParcel(parcel),
                if(parcel.readInt() == 0) null else parcel.readInt(),
                if(parcel.readInt() == 0) null else parcel.readInt(),
                parcel.createStringArrayList()!!,
                if(parcel.readInt() == 0) null else ArrayList<ClassificationItem>().apply{
                    // Reads exactly the count that was written, and each row goes through
                    // ClassificationItem.CREATOR, which has to match
                    // ClassificationItem.writeToParcel for everything after it to line up.
                    repeat(parcel.readInt()) {
                        add(ClassificationItem.CREATOR.createFromParcel(parcel))
                    }
                }
        )

        override fun newArray(size: Int): Array<Classification?> = arrayOfNulls(size)
    }
}
