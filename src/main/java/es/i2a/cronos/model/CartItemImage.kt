/*
 * Carries an image code and an image string through a Parcel as two strings in that order. The
 * reader's !! throws if either one arrives null.
 */
package es.i2a.cronos.model

import android.os.Parcel
import android.os.Parcelable

data class CartItemImage(
    val image_code: String,
    val image: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CartItemImage> {
        override fun createFromParcel(parcel: Parcel) = CartItemImage(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int) = arrayOfNulls<CartItemImage>(size)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(image_code)
        writeString(image)
    }

    override fun describeContents() = 0
}
