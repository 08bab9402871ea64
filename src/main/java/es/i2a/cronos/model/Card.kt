/*
 * Describes a card with optional format, expiry and image data, and flattens it into an Android
 * Parcel; createFromParcel reads each field back in exactly the order writeToParcel writes it, so
 * both must change together.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Card(var card_code: String, var card_number: String, var card_format_code: String?, var card_format_name: String?,
                var expiration: Int?, var expiration_date_time: Date?,
                var image: String?, var image_width: Int?, var image_height: Int?, var image_mime_type: String?) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(card_code)
        dest.writeString(card_number)
        dest.writeString(card_format_code)
        dest.writeString(card_format_name)
        // Each nullable Int is written as a presence int (0 absent, 1 present), followed by the
        // value only when present; for example, expiration 30 writes 1 then 30.
        if (expiration == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(expiration!!)
        }
        // The Date goes through Java serialization, which also carries null.
        dest.writeSerializable(expiration_date_time)
        dest.writeString(image)
        if (image_width == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(image_width!!)
        }
        if (image_height == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt(image_height!!)
        }
        dest.writeString(image_mime_type)
    }

    class Creator : Parcelable.Creator<Card> {
        /**
         * String order is code, number, format code, format name; the !! on the first two throws
         * if either was written as null.
         */
        override fun createFromParcel(source: Parcel): Card = Card(
                source.readString()!!,
                source.readString()!!,
                source.readString(),
                source.readString(),
                if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                },
                source.readSerializable() as Date?,
                source.readString(),
                if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                },
                if (source.readInt() == 0) {
                    null
                } else {
                    source.readInt()
                },
                source.readString())

        /**
         * Sized array of nulls for Parcel's array reading.
         */
        override fun newArray(size: Int): Array<Card?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Card> = Creator()
    }


}
