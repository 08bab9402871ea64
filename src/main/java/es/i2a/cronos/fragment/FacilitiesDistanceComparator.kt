package es.i2a.cronos.fragment

import es.i2a.cronos.model.Facility

/**
 * Comparator to sort the places depending on its distance.
 */
internal object FacilitiesDistanceComparator : Comparator<Facility> {
    override fun compare(facility1: Facility, facility2: Facility): Int {
        // Facilities with no distance sort last; if both lack one, they compare as equal.
        return when {
            // If there is no distance in either facility return 0
            facility1.distance == null && facility2.distance == null -> 0
            // If there is no distance in facility 1 return 1
            facility1.distance == null -> 1
            // If there is no distance in facility 2 return -1
            facility2.distance == null -> -1
            // Otherwise compare their distances
            else -> facility1.distance!!.compareTo(facility2.distance!!)
        }
    }
}
