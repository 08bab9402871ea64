/*
 * Mutable Parcelable slot record, with Byte constants for its state and light fields; @Parcelize
 * generates the parceling code from the constructor properties.
 */
package es.i2a.cronos.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * State codes run from 0 to 3.
 */
const val SLOT_STATE_NOT_AVAILABLE: Byte = 0
const val SLOT_STATE_FREE: Byte = 1
const val SLOT_STATE_OCCUPIED_PENDING_CONFIRMATION: Byte = 2
const val SLOT_STATE_OCCUPIED: Byte = 3

/**
 * Light codes start at 1, so a light of 0 matches none of them.
 */
const val SLOT_LIGHT_ASK: Byte = 1
const val SLOT_LIGHT_YES: Byte = 2
const val SLOT_LIGHT_NO: Byte = 3
const val SLOT_LIGHT_IGNORED: Byte = 4

@Parcelize
data class Slot(
    var slot_code: String,
    var resource_code: String,
    var from: Int,
    var from_hour: String,
    var to: Int,
    var to_hour: String,
    var state: Byte,
    var light: Byte,
    var cost: Double
    ): Parcelable
