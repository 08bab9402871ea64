/*
 * Immutable Parcelable record of a team's code, name, address and two shirt-and-short pairs, all
 * as strings.
 */
package es.i2a.cronos.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class Team(
    val team_code: String,
    val team_name: String,
    val address: String,
    val postal_code: String,
    val city: String,
    val first_shirt: String,
    val first_short: String,
    val second_shirt: String,
    val second_short: String
) : Parcelable
