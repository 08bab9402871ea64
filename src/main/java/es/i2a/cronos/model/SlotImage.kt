/*
 * Immutable Parcelable record of an image string, its code and its MIME type.
 */
package es.i2a.cronos.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SlotImage(
    val image_code: String,
    val image: String,
    val image_mime_type: String
) : Parcelable
