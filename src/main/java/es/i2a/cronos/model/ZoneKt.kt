@file:JvmName("ZoneKt")

package es.i2a.cronos.model

// Cuadrante de la zona dentro del recinto
const val ZONE_QUADRANT_NORTH:      Byte = 0x01
const val ZONE_QUADRANT_NORTHEAST:  Byte = 0x02
const val ZONE_QUADRANT_EAST:       Byte = 0x03
const val ZONE_QUADRANT_SOUTHEAST:  Byte = 0x04
const val ZONE_QUADRANT_SOUTH:      Byte = 0x05
const val ZONE_QUADRANT_SOUTHWEST:  Byte = 0x06
const val ZONE_QUADRANT_WEST:       Byte = 0x07
const val ZONE_QUADRANT_NORTHWEST:  Byte = 0x08

// Describe la orientacion de la zona (Capacidad) con respecto a su posicion en el recinto
const val ZONE_ORIENTATION_SOUTH:    Byte = 0x01
const val ZONE_ORIENTATION_WEST:     Byte = 0x02
const val ZONE_ORIENTATION_NORTH:    Byte = 0x03
const val ZONE_ORIENTATION_EAST:     Byte = 0x04
