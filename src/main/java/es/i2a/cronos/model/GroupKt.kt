/*
 * Byte codes for competition methods and set formats, reached from Java as static fields of
 * GroupKt.
 */
@file:JvmName("GroupKt")

package es.i2a.cronos.model

const val COMPETITION_METHOD_LEAGUE: Byte = 1
const val COMPETITION_METHOD_PLAYOFF: Byte = 2
const val COMPETITION_METHOD_BASED_ON_PARTICIPANTS_POSITION_AND_MARK: Byte = 3

const val SETS_NoSets: Byte = 0
const val SETS_Play1Set: Byte = 1
const val SETS_Play3Sets: Byte = 2
const val SETS_Play5Sets: Byte = 4

/**
 * The best-of codes 3 and 5 sit between the fixed-set codes, so the code values do not follow set
 * counts.
 */
const val SETS_PlayBestOf3Sets: Byte = 3
const val SETS_PlayBestOf5Sets: Byte = 5
