/*
 * Shows a facility header (logo, name, address, optional map and web buttons, optional activity
 * badge) above a searchable list of competition groups loaded through CompetitionViewModel.
 * onCreateView binds the views, reads the arguments, wires the listeners and then calls
 * setupViewModel before load, so both LiveData observers exist before load asks for the groups.
 * The groups observer stores the server list in groups and runs filter, which picks the full or
 * matching list and hands it to loadGroups to rebuild the rows. Tapping a row calls getGroup, and
 * that observer opens either a matches or a classifications screen depending on menu_type. Both
 * observers share one ProgressDialog, shown on LOADING and dismissed on any other status.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Group
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CompetitionViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.ArrayList
import java.util.Locale

/**
 * Every screen opened from here is added on top of cronos__content_frame_layout with
 * addToBackStack(null), so popping the back stack removes it and leaves this screen underneath.
 */
class CompetitionGroupsFragment : BaseFragment() {
    // ViewModel
    private val competitionViewModel by lazy {
        ViewModelProvider(
                this,
                ViewModelFactory(requireActivity().application)
        )[CompetitionViewModel::class.java]
    }

    // Views
    private lateinit var facilityImageView: ImageView
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var facilityNameTextView: TextView
    private lateinit var facilityAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var alertDangerContainerLinearLayout: LinearLayout
    private lateinit var alertDangerTextView: TextView
    private lateinit var normativeLinearLayout: LinearLayout
    private lateinit var groupsContainerLinearLayout: LinearLayout
    private lateinit var searchBarEditText: EditText
    private lateinit var groupsLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout

    // ProgressDialog
    private var progressDialog: ProgressDialog? = null

    // Data
    private var menu_code: String? = null
    /**
     * The value 12 selects CompetitionMatchesFragment when a group is opened; any other value,
     * including the 0 left when the argument is missing, selects
     * CompetitionClassificationsFragment.
     */
    private var menu_type: Byte = 0
    private var activity: Activity? = null
    private var facility: Facility? = null
    /**
     * Set only when arguments exist; the back button unwraps it.
     */
    private var backToHome: Boolean? = null
    /**
     * Last successful server list; load resets it to null before each request, and it stays null
     * while the facility is unavailable.
     */
    var groups: ArrayList<Group>? = null
    /**
     * Replaced by a fresh list on every filter call and filled only when the search text is not
     * empty.
     */
    var filteredArrayGroups: ArrayList<Group>? = null
    /**
     * True while the search text is not empty; decides whether loadGroups gets the filtered list
     * or the full one.
     */
    private var isFilteredGroups: Boolean? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view; the
        // container is passed only for layout params.
        val v = inflater.inflate(
                R.layout.cronos__fragment_competition_groups,
                container,
                false
        ) as ViewGroup

        // Views
        val toolbarBackImageButton: ImageButton = v.findViewById(R.id.cronos__toolbar_back_image_button)
        facilityImageView = v.findViewById(R.id.cronos__facility_image_view)
        moreInformationImageButton = v.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = v.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = v.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = v.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = v.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = v.findViewById(R.id.cronos__alert_danger_text_view)
        normativeLinearLayout = v.findViewById(R.id.cronos__normative_linear_layout)
        val activityLinearLayout = v.findViewById<LinearLayout>(R.id.cronos__activity_linear_layout)
        val activityBackgroundImageLinearLayout = v.findViewById<LinearLayout>(R.id.cronos__activity_background_image_linear_layout)
        val activityImageView = v.findViewById<ImageView>(R.id.cronos__activity_image_view)
        val activityTextView = v.findViewById<TextView>(R.id.cronos__activity_text_view)
        groupsContainerLinearLayout = v.findViewById(R.id.cronos__groups_container_linear_layout)
        searchBarEditText = v.findViewById(R.id.cronos__search_bar_edit_text)
        groupsLinearLayout = v.findViewById(R.id.cronos__groups_linear_layout)
        emptyElementRelativeLayout = v.findViewById(R.id.cronos__empty_element_relative_layout)

        // Data
        val arguments = this.arguments
        if (arguments != null) {
            menu_code = arguments.getString("menu_code")
            // getByte returns 0 when the key is absent.
            menu_type = arguments.getByte("menu_type")
            activity = arguments.getParcelable("activity")
            facility = arguments.getParcelable("facility")
            // getBoolean returns false when the key is absent, so the back button then falls
            // through to the BaseActivity back path.
            backToHome = arguments.getBoolean("backToHome")
        }

        // Toolbar
        toolbarBackImageButton.setOnClickListener {
            // CLEAR_TOP with SINGLE_TOP removes the activities above an existing MainActivity and
            // hands it the intent instead of creating a new instance.
            if (backToHome!!) {
                val launchFragmentIntent = Intent(context, MainActivity::class.java)
                launchFragmentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(launchFragmentIntent)
            } else {
                // A null context leaves the tap with no effect, through the safe call below.
                val baseActivity = context as BaseActivity?
                baseActivity?.back()
            }
        }
        // Stays hidden until load finds a non-empty web address, even though the listener is
        // attached here.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // Opens the facility web address with whatever app handles ACTION_VIEW for that URI.
            val uri = Uri.parse(facility!!.web)
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
        // Shown by load only when the facility has a location.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener {
            // LocationFragment reads the facility's name, address and location under these keys.
            val bundle = Bundle()
            bundle.putString("name", facility!!.name)
            bundle.putString("address", facility!!.address)
            bundle.putParcelable("location", facility!!.location)
            val locationFragment = LocationFragment()
            locationFragment.arguments = bundle
            requireActivity().supportFragmentManager
                    .beginTransaction()
                    .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                    .addToBackStack(null)
                    .commit()
        }
        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }
        normativeLinearLayout.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(
                    "navigationTitle",
                    resources.getString(R.string.cronos__normative)
            )
            // Missing menu or facility codes are sent as empty strings, and the session token is
            // read at tap time rather than when the view is built.
            bundle.putString(
                    "url",
                    I2AAPI.getNormativeUrl(
                            AppData.requestServer,
                            menu_code ?: "",
                            facility?.code ?: "",
                            AppData.getSessionToken(requireContext())
                    )
            )
            val normativeFragment = NormativeFragment()
            normativeFragment.arguments = bundle
            requireActivity().supportFragmentManager
                    .beginTransaction()
                    .add(R.id.cronos__content_frame_layout, normativeFragment, "NormativeFragment")
                    .addToBackStack(null)
                    .commit()
        }
        // Without an activity argument the badge keeps whatever visibility the layout gives it;
        // with one, it is filled and made visible.
        if (activity != null) {
            val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build()
            // The rounded background takes the activity colour only when one is present; otherwise
            // the shape has no fill. Color.parseColor expects forms such as "#RRGGBB".
            val backgroundShape = GradientDrawable()
            if (!Utils.stringIsNullOrEmpty(activity?.color)) {
                backgroundShape.setColor(Color.parseColor(activity?.color))
            }
            // A 4 dp radius converted to pixels; clipToOutline then trims the icon to the rounded
            // corners.
            backgroundShape.cornerRadius = Utils.dpToPx(4).toFloat()
            activityBackgroundImageLinearLayout.background = backgroundShape
            activityBackgroundImageLinearLayout.clipToOutline = true
            if (activity?.icon != null) {
                try {
                    // The icon string is appended to a base64 JPEG URI for ImageLoader; any
                    // exception from the call is swallowed, so the name and background still show.
                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + activity?.icon, activityImageView, options)
                } catch (e: Exception) {
                }
                activityImageView.clipToOutline = true
            }
            activityTextView.text = activity?.activity_name
            activityLinearLayout.visibility = View.VISIBLE
        }
        // The keyboard Done action filters and consumes the event; other actions return false so
        // the default handling runs.
        searchBarEditText.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                filter()
                return@setOnEditorActionListener true
            }
            false
        }
        // Each edit calls filter from both onTextChanged and afterTextChanged; filter reads only
        // the current text and groups, so both calls build the same list.
        searchBarEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                filter()
            }

            override fun afterTextChanged(s: Editable) {
                filter()
            }
        })
        // Not cancellable, so the user cannot dismiss it while a request is running; the observers
        // dismiss it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }
        // Observers must be registered before load, which starts the groups request and expects
        // the result to reach the groups observer.
        setupViewModel()
        load()
        return v
    }

    private fun setupViewModel() {
        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed and resume with a
        // new view.
        competitionViewModel.getGroupsLiveData.observe(
                viewLifecycleOwner
        ) { wrapper ->
            try {
                // LOADING only shows the dialog; every other status goes to the inner when, whose
                // finally dismisses the dialog even if handling throws, and the outer catch turns
                // any exception into the generic error toast.
                when (wrapper.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (wrapper.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                            context,
                                            getString(R.string.cronos__error_027),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    // The empty callback leaves the user on this screen; the
                                    // group-detail observer passes a callback that pops the back
                                    // stack instead.
                                    Utils.toast(
                                            requireActivity(),
                                            getString(R.string.cronos__error_020),
                                            false
                                    ) { _, _ -> }.show()
                                }
                                // Shows the message carried by the server error, which may be
                                // null.
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                            requireActivity(),
                                            wrapper.error?.message,
                                            false
                                    ) { _, _ -> }.show()
                                }
                                // Re-applying the current search text means anything typed before
                                // the data arrived is honoured in the first list shown.
                                Status.SUCCESS -> {
                                    // A null payload becomes an empty list.
                                    groups = ArrayList(wrapper.data ?: emptyList())
                                    filter()
                                }
                                Status.LOADING -> {}
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                        context,
                        getString(R.string.cronos__error_027),
                        Toast.LENGTH_LONG
                ).show()
            }
        }
        // Result of tapping a group row; a successful response opens the next screen instead of
        // changing this one.
        competitionViewModel.getGroupLiveData.observe(
                viewLifecycleOwner
        ) { wrapper ->
            try {
                when (wrapper.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> {
                        try {
                            when (wrapper.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(
                                            context,
                                            getString(R.string.cronos__error_027),
                                            Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                            requireActivity(),
                                            getString(R.string.cronos__error_020),
                                            false
                                    ) { _, _ ->
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                            requireActivity(),
                                            wrapper.error?.message,
                                            false
                                    ) { _, _ ->
                                        requireActivity().supportFragmentManager.popBackStack()
                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    // The payload is required here; a null raises an exception
                                    // that the outer catch turns into the generic error toast.
                                    val loadedGroup = wrapper.data!!
                                    // For example, menu_type 12 opens the matches screen and 5
                                    // opens the classifications screen; both receive the same
                                    // three arguments.
                                    if (menu_type == 12.toByte()) {
                                        val bundle = Bundle()
                                        bundle.putString("menu_code", menu_code)
                                        bundle.putParcelable("facility", facility)
                                        bundle.putParcelable("group", loadedGroup)
                                        val competitionFragment = CompetitionMatchesFragment()
                                        competitionFragment.arguments = bundle
                                        requireActivity().supportFragmentManager
                                                .beginTransaction()
                                                .add(R.id.cronos__content_frame_layout, competitionFragment, "CompetitionMatchesFragment")
                                                .addToBackStack(null)
                                                .commit()
                                    } else {
                                        val bundle = Bundle()
                                        bundle.putString("menu_code", menu_code)
                                        bundle.putParcelable("facility", facility)
                                        bundle.putParcelable("group", loadedGroup)
                                        val competitionFragment = CompetitionClassificationsFragment()
                                        competitionFragment.arguments = bundle
                                        requireActivity().supportFragmentManager
                                                .beginTransaction()
                                                .add(R.id.cronos__content_frame_layout, competitionFragment, "CompetitionClassificationsFragment")
                                                .addToBackStack(null)
                                                .commit()
                                    }
                                }
                                Status.LOADING -> {}
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(
                        context,
                        getString(R.string.cronos__error_027),
                        Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Clearing groups and rendering the empty state first removes the old rows at once until the
     * new response arrives.
     */
    private fun load() {
        groups = null
        loadGroups(null)
        val options = DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .resetViewBeforeLoading(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .build()
        try {
            // Same base64 URI wrapping as the activity icon, here with the facility logo; a failed
            // call leaves the image view reset.
            ImageLoader.getInstance().displayImage(
                    "base64://data:image/jpeg;base64," + facility?.logo,
                    facilityImageView,
                    options
            )
        } catch (e: Exception) {
        }
        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address
        // Both buttons were hidden in onCreateView and are revealed only when their data exists;
        // facility must be non-null here.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }
        // Only an explicit "not available" hides the groups
        if (facility?.available != false) {
            alertDangerContainerLinearLayout.visibility = View.GONE
            normativeLinearLayout.visibility = View.VISIBLE
            groupsContainerLinearLayout.visibility = View.VISIBLE
            // With an activity, its activity_code is added to the request; both calls pass the
            // same three trailing nulls.
            if (activity != null) {
                competitionViewModel.getGroups(
                    AppData.requestServer,
                    facility?.code ?: "",
                    menu_code ?: "",
                    activity?.activity_code ?: "",
                    AppData.getSessionToken(requireContext()),
                    null,
                    null,
                    null
                )
            } else {
                competitionViewModel.getGroups(
                    AppData.requestServer,
                    facility?.code ?: "",
                    menu_code ?: "",
                    AppData.getSessionToken(requireContext()),
                    null,
                    null,
                    null
                )
            }
        } else {
            // Shows the availability text as the alert and hides the normative link and the list;
            // no request is made, so the list keeps the empty state rendered earlier.
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability
            normativeLinearLayout.visibility = View.GONE
            groupsContainerLinearLayout.visibility = View.GONE
        }
    }

    /**
     * Rebuilds every row from scratch on each call, so the previous rows and their click listeners
     * are dropped first.
     */
    private fun loadGroups(arrayGroups: ArrayList<Group>?) {
        groupsLinearLayout.removeAllViews()
        // Both null and empty show the same empty-state view, so a failed load and a search with
        // no matches look alike.
        if (arrayGroups == null || arrayGroups.size == 0) {
            emptyElementRelativeLayout.visibility = View.VISIBLE
            groupsLinearLayout.visibility = View.GONE
        } else {
            val size = arrayGroups.size
            for (i in 0 until size) {
                val group = arrayGroups[i]
                // Inflated with a null parent and added to groupsLinearLayout at the end of each
                // iteration.
                val groupView = requireActivity().layoutInflater.inflate(R.layout.cronos__group, null)
                val groupImageView = groupView.findViewById<ImageView>(R.id.cronos__group_image_view)
                val groupNameTextView = groupView.findViewById<TextView>(R.id.cronos__group_name_text_view)
                val sportNameCategoryNameTextView = groupView.findViewById<TextView>(R.id.cronos__sport_name_category_name_text_view)
                val phaseNameTextView = groupView.findViewById<TextView>(R.id.cronos__phase_name_text_view)
                val competitionNameSeasonNameTextView = groupView.findViewById<TextView>(R.id.cronos__competition_name_season_name_text_view)
                // Every row gets the same trophy icon regardless of the group.
                groupImageView.setImageDrawable(resources.getDrawable(R.drawable.round_emoji_events_black_24))
                groupNameTextView.text = group.group_name
                // The description is built by plain concatenation: group "A", sport "Futbol",
                // category "Senior" and phase "F1" give "AFutbol SeniorF1", and any null field is
                // written as "null".
                val accessibilityContentDescription1 = "" + group.group_name
                // For example "Futbol / Senior"; a null sport or category shows as "null" in the
                // text.
                val sportNameCategoryName = String.format(
                        "%1\$s / %2\$s",
                        group.sport_name,
                        group.category_name
                )
                sportNameCategoryNameTextView.text = sportNameCategoryName
                val accessibilityContentDescription2 = accessibilityContentDescription1 + String.format(
                        "%1\$s %2\$s",
                        group.sport_name,
                        group.category_name
                )
                phaseNameTextView.text = group.phase?.phase_name
                val accessibilityContentDescription3 = accessibilityContentDescription2 + group.phase?.phase_name
                val competitionNameSeasonName = String.format(
                        "%1\$s (%2\$s)",
                        group.phase?.competition?.competition_name,
                        group.phase?.competition?.season?.season_name
                )
                competitionNameSeasonNameTextView.text = competitionNameSeasonName
                val accessibilityContentDescription4 = accessibilityContentDescription3 + String.format(
                        "%1\$s %2\$s",
                        group.phase?.competition?.competition_name,
                        group.phase?.competition?.season?.season_name
                )
                // Assigned to the container rather than the row, so after the loop it holds the
                // last row's description.
                groupsLinearLayout.contentDescription = accessibilityContentDescription4
                // The row captures its own group; getGroupLiveData's observer handles the response
                // and navigation.
                groupView.setOnClickListener {
                    competitionViewModel.getGroup(
                        AppData.requestServer,
                        group.group_code,
                        facility?.code ?: "",
                        menu_code ?: "",
                        AppData.getSessionToken(requireContext())
                    )
                }
                groupsLinearLayout.addView(groupView)
            }
            // Reached only when at least one row was added.
            emptyElementRelativeLayout.visibility = View.GONE
            groupsLinearLayout.visibility = View.VISIBLE
        }
    }

    /**
     * Lowercases the search text with the default locale and, when it is not empty, keeps each
     * group whose name, phase, sport, category, competition or season contains it; for example
     * "sen" keeps a group whose category is "Senior". Empty text shows the full list.
     */
    private fun filter() {
        val keywords = searchBarEditText.text.toString().lowercase(Locale.getDefault())
        filteredArrayGroups = ArrayList()
        if (!Utils.stringIsNullOrEmpty(keywords)) {
            isFilteredGroups = true
            // A null groups, as before the first response, yields an empty filtered list.
            for (group in groups ?: ArrayList()) {
                val groupNameLowerCase = group.group_name.lowercase(Locale.getDefault())
                val phaseNameLowerCase = group.phase?.phase_name?.lowercase(Locale.getDefault())
                val sportNameLowerCase = group.sport_name?.lowercase(Locale.getDefault())
                val categoryNameLowerCase = group.category_name?.lowercase(Locale.getDefault())
                val competitionNameLowerCase = group.phase?.competition?.competition_name?.lowercase(Locale.getDefault())
                val seasonNameLowerCase = group.phase?.competition?.season?.season_name?.lowercase(Locale.getDefault())
                // Missing fields never match
                if (groupNameLowerCase.contains(keywords.lowercase(Locale.getDefault())) ||
                        phaseNameLowerCase?.contains(keywords.lowercase(Locale.getDefault())) == true ||
                        sportNameLowerCase?.contains(keywords.lowercase(Locale.getDefault())) == true ||
                        categoryNameLowerCase?.contains(keywords.lowercase(Locale.getDefault())) == true ||
                        competitionNameLowerCase?.contains(keywords.lowercase(Locale.getDefault())) == true ||
                        seasonNameLowerCase?.contains(keywords.lowercase(Locale.getDefault())) == true) {
                    filteredArrayGroups!!.add(group)
                }
            }
        } else {
            isFilteredGroups = false
        }
        // Chooses the filtered list only while text is present, so clearing the search restores
        // every group.
        if (isFilteredGroups!!) {
            loadGroups(filteredArrayGroups)
        } else {
            loadGroups(groups)
        }
    }
}
