/*
 * Shows a facility header and, while the facility is open, one row per controlled space, fetched
 * through AccessControlViewModel. onCreateView binds the views, reads the menu code, facility and
 * back flag from the arguments and wires the back, web and location actions. It then registers the
 * observer before load fills the header and sends getCapacities. The observer turns each status
 * into the progress dialog, a toast or a call to loadCapacities, which rebuilds the rows. The
 * facility read from the arguments is the state every step shares, so it has to be set before load
 * runs.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Capacity
import es.i2a.cronos.model.Facility
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccessControlViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Capacity consultation of a facility (menu type 10): one row per controlled space with its
 * occupancy out of its capacity and the occupancy percentage drawn as a ring.
 */
class AccessControlCapacityFragment : BaseFragment() {
    /**
     * Sent as the menu code of the capacities request; a null value is sent as an empty string.
     */
    private var menu_code: String? = null

    /**
     * Source of the header texts, the logo, the location and web actions, and the facility code
     * sent in the request.
     */
    private var facility: Facility? = null

    /**
     * Read only by the back button listener to choose between finishing the activity and a normal
     * back step.
     */
    private var backToHome: Boolean? = null

    // Common UI components - facility.
    private lateinit var facilityImageView: ImageView
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var alertDangerContainerLinearLayout: LinearLayout
    private lateinit var alertDangerTextView: TextView

    /**
     * Holds one inflated row per Capacity and is emptied again before each refill.
     */
    private lateinit var capacitiesLinearLayout: LinearLayout
    /**
     * Shown in place of the rows when a successful result carries no capacities.
     */
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first use, which is the observe call in setupViewModel. ViewModelProvider(this)
     * scopes it to this fragment, so it outlives a recreated view but not the fragment itself.
     */
    private val accessControlViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[AccessControlViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_access_control_capacity, container, false) as ViewGroup

        // Common UI components - facility.
        facilityImageView = controlView.findViewById(R.id.cronos__facility_image_view)
        // Only its listener is needed, so it stays a local rather than a field.
        val backImageButton = controlView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = controlView.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = controlView.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = controlView.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = controlView.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = controlView.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = controlView.findViewById(R.id.cronos__alert_danger_text_view)

        capacitiesLinearLayout = controlView.findViewById(R.id.cronos__capacities_linear_layout)
        emptyElementRelativeLayout = controlView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Parameters.
        arguments?.let {
            // Absent keys give null here, and the request then sends an empty string.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")

            // getBoolean yields false when the key is absent, so backToHome is never null once
            // arguments exist.
            backToHome = it.getBoolean("backToHome")
        }

        // Attach listeners.
        backImageButton.setOnClickListener {
            // Going back to home finishes the whole activity; otherwise the activity's own back
            // step is used.
            if (backToHome == true) {
                (context as BaseActivity?)?.finish()
            } else {
                (context as BaseActivity?)?.back()
            }
        }

        // Hidden until load() finds a web address for the facility.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }

        // Hands the facility's web address to whatever app handles ACTION_VIEW for that URI. The
        // button is only visible when load found a non-empty web value.
        moreInformationImageButton.setOnClickListener {
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // The location screen gets name, address and location as separate arguments rather than
        // the whole facility.
        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            // add, rather than replace, keeps this fragment under the new one, and addToBackStack
            // lets the back step return here.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
            // Not cancelable, so the user cannot close it by hand while a request is running; only
            // the observer dismisses it.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are attached before load() so the first result is not missed.
        setupViewModel()

        load()

        return controlView
    }

    private fun setupViewModel() {
        // Bound to viewLifecycleOwner, so the observer is dropped with the view. A new observer
        // attached on the next onCreateView is handed the latest value the LiveData holds.
        accessControlViewModel.getCapacitiesLiveData.observe(viewLifecycleOwner) {
            // The outer catch turns any exception raised while handling a status, including one
            // from loadCapacities, into the generic error toast.
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        // Returning here skips the finally below, so the dialog stays up until a
                        // non-loading status arrives.
                        return@observe
                    }
                    else -> try {
                        // load emptied the rows before requesting, so any error status leaves the
                        // list empty and shows only its message.
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            // Passes the message of the result's error, which is null when the
                            // result carries no error object.
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> loadCapacities(it.data)
                            else -> { }
                        }
                    } finally {
                        // Runs for every non-loading status, even when the branch above throws, so
                        // a failure while rendering still closes the dialog.
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Rebuilds the rows from scratch; a null or empty list shows the empty placeholder instead.
     */
    private fun loadCapacities(capacities: List<Capacity>?) {
        // Clearing first makes each SUCCESS delivery replace the rows instead of appending to
        // them.
        capacitiesLinearLayout.removeAllViews()

        if (capacities.isNullOrEmpty()) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            capacitiesLinearLayout.visibility = View.GONE
            return
        }

        for (capacity in capacities) {
            // Inflated with no parent, so the root layout_ attributes of the row XML are not
            // applied and addView gives the row LinearLayout's default layout params.
            @SuppressLint("InflateParams")
            val capacityView = requireActivity().layoutInflater.inflate(R.layout.cronos__capacity, null)
            val circularProgressBar = capacityView.findViewById<ProgressBar>(R.id.cronos__circular_progress_bar)
            val circularProgressBarTextView = capacityView.findViewById<TextView>(R.id.cronos__circular_progress_bar_text_view)
            val nameTextView = capacityView.findViewById<TextView>(R.id.cronos__name_text_view)
            val occupancyTextView = capacityView.findViewById<TextView>(R.id.cronos__occupancy_text_view)
            val capacityTextView = capacityView.findViewById<TextView>(R.id.cronos__capacity_text_view)

            // The server sends the percentage already worked out (0 to 100); the ring colour goes
            // from green to red as the space fills up.
            val percentage = capacity.occupancy_percentage.toInt()
            // Bands are tested from the top, so each is inclusive at its lower edge: 90 is red, 89
            // and 75 are orange, 74 and 50 are yellow, and 49 is green.
            val progressDrawable = when {
                percentage >= 90 -> R.drawable.red_progress_circle
                percentage >= 75 -> R.drawable.orange_progress_circle
                percentage >= 50 -> R.drawable.yellow_progress_circle
                else -> R.drawable.green_progress_circle
            }
            circularProgressBar.progressDrawable = ContextCompat.getDrawable(requireContext(), progressDrawable)
            // With the maximum at 100 the percentage is used directly as progress; ProgressBar
            // clamps anything above the maximum.
            circularProgressBar.max = 100
            circularProgressBar.progress = percentage
            // %1$d prints the whole number and %% prints a literal percent sign, so 45 is shown as
            // "45 %".
            circularProgressBarTextView.text = String.format("%1\$d %%", percentage)

            nameTextView.text = capacity.capacity_name
            // Occupancy and capacity are printed with toString, so they appear as plain digits
            // without grouping.
            occupancyTextView.text = capacity.occupancy.toString()
            capacityTextView.text = capacity.capacity.toString()

            // Read aloud as, for example, "Sala fitness, Aforo 18/40, 45 %".
            capacityView.contentDescription = String.format(
                "%1\$s, %2\$s %3\$d/%4\$d, %5\$d %%",
                capacity.capacity_name,
                getString(R.string.cronos__capacity_capacity),
                capacity.occupancy,
                capacity.capacity,
                percentage
            )

            capacitiesLinearLayout.addView(capacityView)
        }

        // Reached only when at least one row was added, so the list replaces the placeholder.
        emptyElementRelativeLayout.visibility = View.GONE
        capacitiesLinearLayout.visibility = View.VISIBLE
    }

    /**
     * Runs on every onCreateView, so each new view fetches the capacities again. It draws the
     * header first, then uses facility.available to decide whether to send the request at all.
     */
    private fun load() {
        capacitiesLinearLayout.removeAllViews()

        // Images are cached in memory and on disk, scaled down by an integer sample factor and
        // decoded as RGB_565, which takes two bytes per pixel and keeps no alpha.
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            // A null logo still builds a URI ending in "null"; any loader error is swallowed so
            // the header still renders without an image.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${facility?.logo}", facilityImageView, options)
        }
        catch (exception: Exception) {
            /* Nothing! */
        }

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Requires facility to have been passed in the arguments; without it this throws.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false hides the list; a null available is treated as open.
        if (facility?.available == false) {
            // The alert shows the facility's availability text as the reason.
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            // Both the list and the placeholder are hidden and no request is sent, so only the
            // header and the alert remain.
            capacitiesLinearLayout.visibility = View.GONE
            emptyElementRelativeLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            // Which of the list and the placeholder ends up visible is left to loadCapacities once
            // the result arrives.
            capacitiesLinearLayout.visibility = View.VISIBLE

            // The result arrives through the observer set up in setupViewModel, which must be
            // registered before this call.
            accessControlViewModel.getCapacities(
                AppData.getRequestServer(),
                facility?.code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext())
            )
        }
    }
}
