/*
 * Immutable holder pairing a capacity's code and name with its occupancy counts.
 */
package es.i2a.cronos.model

data class Capacity(val capacity_code: String,
                    val capacity_name: String,
                    val capacity: Int,
                    val occupancy:Int,
                    val occupancy_percentage: Byte)
