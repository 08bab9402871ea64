/*
 * Shows one facility on a map screen with its address, a marker and its distance from the device.
 * onCreateView reads the name, address and coordinate from the fragment arguments and sets up the
 * toolbar. It asks for the map only when Google Play services are available. When the map arrives,
 * the private onMapReady adds the marker and centres the camera. It also makes a tap open the
 * point in an external maps search. With fine location permission, it fills in the distance text.
 * If permission is asked for and later granted, the map is cleared and that setup runs again.
 */
package es.i2a.cronos.fragment

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Criteria
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Coordinate
import java.text.DecimalFormat
import kotlin.math.roundToInt

class LocationFragment : BaseFragment(), OnMapReadyCallback {

    /**
     * Assigned in onCreateView and dereferenced with !! in onMapReady, so the view must exist
     * before the distance is written.
     */
    private var facilityDistanceTextView: TextView? = null
    /**
     * Stays null until the map callback, and every use goes through a safe call, so map work
     * before then does nothing.
     */
    private var map: GoogleMap? = null
    private var name: String? = null
    private var address: String? = null
    /**
     * When the argument is absent, the marker, camera and distance all fall back to latitude and
     * longitude 0.0.
     */
    private var location: Coordinate? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.cronos__fragment_location, container, false) as ViewGroup
        val toolbarBackImageButton = view.findViewById<View>(R.id.cronos__toolbar_back_image_button) as ImageButton
        val toolbarTitleTextView = view.findViewById<View>(R.id.cronos__toolbar_title_text_view) as TextView
        val facilityAddressTextView = view.findViewById<View>(R.id.cronos__facility_address_text_view) as TextView
        facilityDistanceTextView = view.findViewById(R.id.cronos__facility_distance_text_view) as TextView
        val mapFragment = childFragmentManager.findFragmentById(R.id.cronos__map_fragment) as SupportMapFragment

        // Get the arguments
        if (arguments != null) {
            // These keys must match the ones the caller puts in the arguments bundle, or the
            // fields stay null.
            name = arguments!!.getString("name")
            address = arguments!!.getString("address")
            location = arguments!!.getParcelable("location")
        }

        toolbarBackImageButton.visibility = View.VISIBLE
        toolbarBackImageButton.setOnClickListener {
            // With a null context the safe call skips back(), so a detached fragment ignores the
            // tap.
            val baseActivity = context as BaseActivity?
            baseActivity?.back()
        }

        toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)

        toolbarTitleTextView.text = resources.getString(R.string.cronos__location_title)
        facilityAddressTextView.text = address

        // Check whether Google Play Services are available
        val availability = GoogleApiAvailability.getInstance()
        // Any status other than SUCCESS skips the map setup and offers the Play services
        // resolution dialog instead.
        val status = availability.isGooglePlayServicesAvailable(requireActivity().applicationContext)

        // Only show the map if the device has Google Play Service
        if (status == ConnectionResult.SUCCESS) {

            mapFragment.onResume()
            try {
                MapsInitializer.initialize(requireActivity().applicationContext)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The rest of the map setup happens later, in onMapReady(GoogleMap), once the map is
            // delivered.
            mapFragment.getMapAsync(this)
            MapsInitializer.initialize(requireActivity().applicationContext)

        } else {
            // getErrorDialog can return null when the status has no user resolution, so show() is
            // called through a safe call.
            availability.getErrorDialog(requireActivity() as Activity, status, LOCATION_PERMISSION_REQUEST_CODE)?.show()
        }

        return view
    }

    /**
     * The map is stored before delegating, so the setup and later permission results can reach it.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        onMapReady()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // This reacts only when the map exists and the first result was granted, which is fine
        // location, the first permission requested; clear() removes the old marker before the
        // setup adds it again.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && map != null
            && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            map?.clear()
            onMapReady()
        }
    }

    private fun showDefaultLocation() {
        // Without the fine location permission this asks for it and leaves the location layer and
        // map controls off until the user grants it.
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Request the permission to the user
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE)

        } else {
            // Enable the "Your location" button if the permission is granted
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isCompassEnabled = true
            map?.uiSettings?.isZoomControlsEnabled = true
        }
    }

    /**
     * It runs once the map is ready and again after a permission grant. Each run adds a marker and
     * sets a new click listener, which replaces the previous one.
     */
    private fun onMapReady() {
        // Show the default location
        showDefaultLocation()

        val latLngCenter = LatLng(location?.lat ?: 0.0, location?.lng ?: 0.0)
        // Hue 0.0 gives the red default marker, and the 0.5, 0.5 anchor centres the icon on the
        // point.
        map?.addMarker(MarkerOptions().position(latLngCenter).icon(BitmapDescriptorFactory.defaultMarker(0.0f)).anchor(0.5f, 0.5f))

        map?.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngCenter, 16f))

        map?.setOnMapClickListener {
            // The query uses the coordinate captured when this setup ran.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/search/?api=1&query="
                + latLngCenter.latitude + "," + latLngCenter.longitude)))
        }

        // If the permission is granted
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {

            // Get a reference to the LocationManager
            val locationManager = requireActivity().applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager?

            if (locationManager != null) {
                // Check the location provider with the highest accuracy
                val criteria = Criteria()
                // Only enabled providers are listed. Each one's cached last fix is read, so no
                // fresh location request is made and the distance may be missing if no provider
                // has a fix.
                val providers = locationManager.getProviders(true)

                var bestLocation: Location? = null
                for (provider in providers) {
                    val location = locationManager.getLastKnownLocation(provider)
                    if (location == null) {
                        continue
                    }

                    // Accuracy is an error radius in metres, so the smallest wins; for example, a
                    // 12 m fix replaces a 40 m one.
                    if (bestLocation == null || location.accuracy < bestLocation.accuracy) {
                        bestLocation = location
                    }
                }

                if (bestLocation != null) {
                    // Get the distance
                    val facilityLocation = Location(bestLocation.provider)
                    facilityLocation.latitude = location?.lat ?: 0.0
                    facilityLocation.longitude = location?.lng ?: 0.0
                    // distanceTo returns metres as a Float.
                    val distance = bestLocation.distanceTo(facilityLocation)

                    // For example, 742.6 m rounds to 743 with the metre suffix, while 2480 m
                    // becomes 2.48, which rounds to 2, with the kilometre suffix.
                    if (distance < 1000) {
                        // The "#" pattern prints the rounded integer with no decimals and no
                        // grouping separators.
                        val df = DecimalFormat("#")
                        val distanceInM = df.format(distance.roundToInt()) + context?.resources?.getString(R.string.cronos__map_distance_in_m)
                        facilityDistanceTextView!!.text = distanceInM
                    } else {
                        val df = DecimalFormat("#")
                        val distanceInKm = df.format((distance / 1000).roundToInt()) + context?.resources?.getString(R.string.cronos__map_distance_in_km)
                        facilityDistanceTextView!!.text = distanceInKm
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared by the permission request and the Play services dialog;
         * onRequestPermissionsResult matches on this value.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 1
    }
}
