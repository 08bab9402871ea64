/*
 * Shows a facility header, an optional activity badge, a link to the facility's rules and, while
 * the facility is open, its courses fetched through SchoolViewModel. onCreateView binds the views,
 * reads the menu code, facility, optional activity and back flag from the arguments and wires the
 * actions. It draws the badge, then registers the observer before load sends the request. The
 * observer maps each status to the progress dialog, a toast or loadCourses, which rebuilds one row
 * per course. Whether an activity was passed decides which getCourses overload load calls.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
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
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.Course
import es.i2a.cronos.model.Facility
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.SchoolViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Consultation of the classes (school courses) a facility offers (menu type 8): one row per
 * course with its schedule, its dates and the free places out of its capacity. Nothing is booked
 * from here.
 */
class AvailableClassesConsultationFragment : BaseFragment() {
    /**
     * Used both in the courses request and in the rules URL; a null value is sent as an empty
     * string in both.
     */
    private var menu_code: String? = null

    /**
     * Source of the header, the location and web actions, and the facility code sent in the
     * request and the rules URL.
     */
    private var facility: Facility? = null

    /**
     * Inside this class the name activity refers to this field, not to the Fragment's host
     * activity, which is why the host is always reached through requireActivity(). When it is
     * null, the badge stays hidden and the request carries no activity code.
     */
    private var activity: Activity? = null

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
     * Opens the facility rules. It is hidden together with the courses when the facility is
     * closed.
     */
    private lateinit var normativeLinearLayout: LinearLayout

    /**
     * load shows or hides this whole container. loadCourses only switches between the inner list
     * and the empty placeholder.
     */
    private lateinit var coursesContainerLinearLayout: LinearLayout
    private lateinit var coursesLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first use in setupViewModel. ViewModelProvider(this) scopes it to this fragment,
     * so it outlives a recreated view.
     */
    private val schoolViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[SchoolViewModel::class.java]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_available_classes_consultation, container, false) as ViewGroup

        // Common UI components - facility.
        facilityImageView = controlView.findViewById(R.id.cronos__facility_image_view)
        val backImageButton = controlView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = controlView.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = controlView.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = controlView.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = controlView.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = controlView.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = controlView.findViewById(R.id.cronos__alert_danger_text_view)
        normativeLinearLayout = controlView.findViewById(R.id.cronos__normative_linear_layout)
        // The badge views are only touched here in onCreateView, so they are locals rather than
        // fields.
        val activityLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_linear_layout)
        val activityBackgroundImageLinearLayout = controlView.findViewById<LinearLayout>(R.id.cronos__activity_background_image_linear_layout)
        val activityImageView = controlView.findViewById<ImageView>(R.id.cronos__activity_image_view)
        val activityTextView = controlView.findViewById<TextView>(R.id.cronos__activity_text_view)

        coursesContainerLinearLayout = controlView.findViewById(R.id.cronos__courses_container_linear_layout)
        coursesLinearLayout = controlView.findViewById(R.id.cronos__courses_linear_layout)
        emptyElementRelativeLayout = controlView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Parameters.
        arguments?.let {
            // Absent keys give null here; the request and the rules URL then use an empty string.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")
            // Only FacilitiesFragment passes an activity, when the list was filtered by one.
            activity = it.getParcelable<Activity>("activity")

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

        moreInformationImageButton.setOnClickListener {
            // Hands the web address to whatever app handles ACTION_VIEW; the button is only
            // visible when load found a non-empty web value.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            // add plus addToBackStack keeps this fragment underneath, so back returns here.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }

        // The URL is built on each tap, so it uses the session token stored at that moment.
        normativeLinearLayout.setOnClickListener {
            val normativeBundle = Bundle()
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
            // The URL is built from the request server, the menu code, the facility code and the
            // session token, with missing codes sent as empty strings.
            normativeBundle.putString(
                "url",
                I2AAPI.getNormativeUrl(
                    AppData.getRequestServer(),
                    menu_code ?: "",
                    facility?.code ?: "",
                    AppData.getSessionToken(requireContext()),
                ),
            )

            val normativeFragment = NormativeFragment()
            normativeFragment.arguments = normativeBundle

            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, normativeFragment, normativeFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        // The badge depends only on the arguments, not on the network result, so it is drawn once
        // per view creation.
        if (activity != null) {
            val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
            // Rounded rectangle drawn behind the activity icon, filled with the activity's colour
            // when one is given.
            val backgroundShape = GradientDrawable()
            // Without a color the shape has no fill, and only the rounded clipping applies.
            if (!Utils.stringIsNullOrEmpty(activity?.color)) {
                // Color.parseColor takes forms such as #RRGGBB or #AARRGGBB, for example #FF8800.
                backgroundShape.setColor(Color.parseColor(activity?.color))
            }
            // Corner radius in pixels, taken from Utils.dpToPx(4).
            backgroundShape.cornerRadius = Utils.dpToPx(4).toFloat()
            activityBackgroundImageLinearLayout.background = backgroundShape
            // Clips the badge's children, the icon included, to the rounded outline of its
            // background shape.
            activityBackgroundImageLinearLayout.clipToOutline = true
            if (activity?.icon != null) {
                // Image loading errors are ignored, so a bad icon leaves the image view empty.
                try {
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + activity?.icon, activityImageView, options)
                } catch (e: Exception) {
                }
                activityImageView.clipToOutline = true
            }
            activityTextView.text = activity?.activity_name
            activityLinearLayout.visibility = View.VISIBLE
        }

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
            // Not cancelable, so only the observer can close it once a non-loading status arrives.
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
        // Bound to viewLifecycleOwner, so it is dropped with the view and a new view's observer
        // receives the latest value held.
        schoolViewModel.getCoursesLiveData.observe(viewLifecycleOwner) {
            // The outer catch turns any exception raised while handling a status, including one
            // from loadCourses, into the generic error toast.
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        // Returning here skips the finally below, so the dialog stays up until a
                        // non-loading status arrives.
                        return@observe
                    }
                    else -> try {
                        // load emptied the rows before requesting, so an error status leaves the
                        // list empty with only the message shown.
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            // Passes the message of the result's error, which is null when the
                            // result carries no error object.
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> loadCourses(it.data)
                            else -> { }
                        }
                    } finally {
                        // Runs for every non-loading status even when the branch throws, so a
                        // failure while rendering still closes the dialog.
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
    private fun loadCourses(courses: List<Course>?) {
        // Clearing first makes each SUCCESS delivery replace the rows instead of appending to
        // them.
        coursesLinearLayout.removeAllViews()

        if (courses.isNullOrEmpty()) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            coursesLinearLayout.visibility = View.GONE
            return
        }

        for (course in courses) {
            // Inflated with no parent, so the row's root layout_ attributes are not applied and
            // addView gives it LinearLayout's default params.
            @SuppressLint("InflateParams")
            val courseView = requireActivity().layoutInflater.inflate(R.layout.cronos__course, null)
            val courseImageView = courseView.findViewById<ImageView>(R.id.cronos__course_image_view)
            val courseNameTextView = courseView.findViewById<TextView>(R.id.cronos__course_name_text_view)
            val courseDescriptionTextView = courseView.findViewById<TextView>(R.id.cronos__course_description_text_view)
            val availabilityTextView = courseView.findViewById<TextView>(R.id.cronos__availability_text_view)
            val capacityTextView = courseView.findViewById<TextView>(R.id.cronos__capacity_text_view)

            // Every row gets the same school icon; no per-course image is read.
            courseImageView.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.round_school_black_24))
            courseNameTextView.text = course.course_name

            // The schedule comes first, then the course dates, e.g. "Lunes y miércoles de 18:00 a
            // 19:00" and "Inicio 8 de mayo de 2024 · Fin 7 de agosto de 2024". Missing parts are
            // left out, and with nothing to show the line is hidden.
            val description = mutableListOf<String>()
            // The null-or-empty check comes first, and that is what lets the !! below hold.
            if (!Utils.stringIsNullOrEmpty(course.schedule)) {
                description.add(course.schedule!!)
            }
            val dates = mutableListOf<String>()
            if (!Utils.stringIsNullOrEmpty(course.start_date)) {
                // Each date is turned into text by Utils.getLongStringFromDateString and prefixed
                // with its label and a space.
                dates.add(getString(R.string.cronos__datatype_datetime_start) + " " + Utils.getLongStringFromDateString(course.start_date!!))
            }
            if (!Utils.stringIsNullOrEmpty(course.ending_date)) {
                dates.add(getString(R.string.cronos__datatype_datetime_ending) + " " + Utils.getLongStringFromDateString(course.ending_date!!))
            }
            // With both dates the two parts are joined by " · ". With only one date there is no
            // separator.
            if (dates.isNotEmpty()) {
                description.add(dates.joinToString(" · "))
            }
            // description has at most two entries, schedule then dates, so the text has at most
            // one line break.
            courseDescriptionTextView.text = description.joinToString("\n")
            // An empty list would join to an empty string, so the view is hidden instead of
            // leaving a blank line.
            courseDescriptionTextView.visibility = if (description.isEmpty()) View.GONE else View.VISIBLE

            // Free places and total capacity go to separate views, both as plain digits.
            availabilityTextView.text = course.availability.toString()
            capacityTextView.text = course.capacity.toString()

            // A full course shows its free places in the danger colour.
            if (course.availability <= 0) {
                // The test uses <= rather than ==, so a negative count also turns red. Rows are
                // inflated fresh each time, so the others keep the layout's default colour.
                availabilityTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
            }

            // Read aloud as the name, the availability label and free/capacity, e.g. 3/20 for 3
            // free places out of 20.
            courseView.contentDescription = String.format(
                "%1\$s, %2\$s %3\$d/%4\$d",
                course.course_name,
                getString(R.string.cronos__course_availability),
                course.availability,
                course.capacity
            )

            coursesLinearLayout.addView(courseView)
        }

        // Reached only when at least one row was added, so the list replaces the placeholder.
        emptyElementRelativeLayout.visibility = View.GONE
        coursesLinearLayout.visibility = View.VISIBLE
    }

    /**
     * Runs on every onCreateView, so each new view fetches the courses again. It draws the header
     * first, then uses facility.available to decide whether to request at all.
     */
    private fun load() {
        coursesLinearLayout.removeAllViews()

        // Images are cached in memory and on disk, scaled down by an integer sample factor and
        // decoded as RGB_565, with no alpha.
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

        // Only an explicit false hides the courses; a null available is treated as open.
        if (facility?.available == false) {
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            // The rules link goes too, so a closed facility shows only the header, the badge if
            // any, and the alert, and no request is sent.
            normativeLinearLayout.visibility = View.GONE

            coursesContainerLinearLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            // The inner list and placeholder are then settled by loadCourses when the result
            // arrives.
            coursesContainerLinearLayout.visibility = View.VISIBLE

            // With an activity, its code narrows the request; without one, the overload that
            // takes no activity code is used. Either way the result arrives through the observer
            // set up in setupViewModel.
            if (activity != null) {
                // A null activity_code is sent as an empty string; only a null activity takes the
                // other overload.
                schoolViewModel.getCourses(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    activity?.activity_code ?: "",
                    AppData.getSessionToken(requireContext())
                )
            } else {
                // The same request without an activity code, used when no activity was passed in
                // the arguments.
                schoolViewModel.getCourses(
                    AppData.getRequestServer(),
                    facility?.code ?: "",
                    menu_code ?: "",
                    AppData.getSessionToken(requireContext())
                )
            }
        }
    }
}
