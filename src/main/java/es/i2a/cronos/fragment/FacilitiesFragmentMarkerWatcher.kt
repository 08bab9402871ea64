package es.i2a.cronos.fragment

import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import es.i2a.cronos.R
import es.i2a.cronos.model.Facility

/**
 * TextWatcher to be used to refresh the markers of the map.
 */
class FacilitiesFragmentMarkerWatcher(private val fragment: FacilitiesFragment) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Do nothing
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Do nothing
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        try {
            // Apply the filters
            fragment.filter()

                // Falls back to the full list whenever the filtered flag is false or null.
                val facilities: List<Facility>? = if (fragment.isFilteredFacilities == true) {
                fragment.filteredArrayFacilities
            } else {
                fragment.facilities
            }

            if (facilities != null && facilities.isNotEmpty()) {
                // Take the first facility
                val facility = facilities[0]

                // Throws if the first facility has no location or the map is not ready yet; the
                // catch below turns that into a toast.
                val latLng = LatLng(facility.location!!.lat, facility.location!!.lng)
                // Adds a new marker on every keystroke that has results, and keeps only the latest
                // one in markerFacility.
                fragment.markerFacility = fragment.map!!.addMarker(MarkerOptions().position(latLng).title(facility.name).snippet(facility.address).anchor(0.5f, 0.5f))
                fragment.markerFacility?.showInfoWindow()
                // Move the camera to the facility
                fragment.map!!.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 12f))
            } else {
                // If there are no results, hide the info window
                noResults(emptyList())
            }
        } catch (e: Exception) {
            Toast.makeText(fragment.context, fragment.getString(R.string.cronos__error_022), Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Moves the camera to show the given facilities and hides the info window.
     */
    private fun noResults(facilities: List<Facility>) {
        // Move the camera to show all the facilities
        if (facilities.isNotEmpty()) {
            // Facilities without a location are skipped; building the bounds throws if none of
            // them added a point.
            val boundsBuilder = LatLngBounds.Builder()
            for (facility in facilities) {
                if (facility.location != null) {
                    boundsBuilder.include(LatLng(facility.location!!.lat, facility.location!!.lng))
                }
            }
            val latLngBounds = boundsBuilder.build()
            // The 100 is padding in pixels around the bounds.
            val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, 100)

            fragment.map!!.moveCamera(cameraUpdate)
        }

        // Hide the info window
        fragment.markerFacility?.hideInfoWindow()
    }
}
