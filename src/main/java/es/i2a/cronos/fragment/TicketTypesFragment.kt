/*
 * Draws the screen shared by the facility ticket menus and leaves the type-specific parts to
 * subclasses. A subclass supplies the layout, the id of the row container, the LiveData to
 * observe, the request to make and the view of one type, and the base class does everything else.
 * onCreateView reads the arguments, wires the header links, attaches an observer to typesLiveData
 * and calls load. load fills the header and, for an open facility, builds the profile strip and
 * calls requestTypes. A successful result becomes one typeView row per type, and each row's tap
 * goes through openConditions with the profile kept in selectedProfile.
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
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Activity
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.EntryBonusSeasonTicketsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * What the bonus and season ticket screens (facility menu types 5 and 6) share: the facility
 * header, its links, the profile strip and the list of the menu's types, each of which a subclass
 * draws as a row that hands the type on to its conditions screen.
 */
abstract class TicketTypesFragment<T : Parcelable> : BaseFragment() {
    /**
     * Protected so subclasses can read it; openConditions forwards it, and requests send null as
     * an empty string.
     */
    protected var menu_code: String? = null

    /**
     * Must be present by the time load runs, which dereferences it with !!; openConditions passes
     * the whole object on.
     */
    protected var facility: Facility? = null

    /**
     * Only its code is used, and only when it is non-empty, to narrow the request.
     */
    private var selectedActivity: Activity? = null

    /**
     * Read only by the back button: true finishes the host activity, anything else steps back.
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
    private lateinit var normativeLinearLayout: LinearLayout
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout

    /**
     * Found through typesLinearLayoutId, so it is whichever container the subclass names.
     */
    private lateinit var typesLinearLayout: LinearLayout

    /** The screen's layout and the id of the container its type rows go in. */
    protected abstract val layoutId: Int
    /**
     * Both are read in onCreateView, and typesLinearLayoutId must exist inside the layout that
     * layoutId inflates.
     */
    protected abstract val typesLinearLayoutId: Int

    /** The ViewModel's stream of this screen's types. */
    protected abstract val typesLiveData: LiveData<ResultWrapper<List<T>>>

    /** Asks for the types of the menu, of the activity only when one is given. */
    protected abstract fun requestTypes(facilityCode: String, menuCode: String, activityCode: String?, sessionToken: String?)

    /** The row of a type, which hands it on through openConditions when tapped. */
    protected abstract fun typeView(type: T): View

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Protected so subclasses send their requests through the same instance whose LiveData the
     * base class observes.
     */
    protected val entryBonusSeasonTicketsViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[EntryBonusSeasonTicketsViewModel::class.java]
    }

    /**
     * Cleared at the start of every load, set by the strip's callback, and read by openConditions.
     */
    private var selectedProfile: Profile? = null

    /**
     * Opens conditions with the type under typeKey, the menu, the facility and the selected profile
     * (null when the account has no authorized profiles; the conditions screen then uses the
     * account's own profile). replace rather than add, as WalletRechargeFragment does with its
     * conditions, so this screen is rebuilt when the user comes back.
     */
    protected fun openConditions(conditions: Fragment, typeKey: String, type: T) {
        // For example, a season ticket tap sends "menu_code", "facility", "profile" and
        // "season_ticket_type" in one bundle.
        val bundle = Bundle()
        bundle.putString("menu_code", menu_code)
        bundle.putParcelable("facility", facility)
        bundle.putParcelable("profile", selectedProfile)
        // typeKey lets each subclass pick the key its conditions screen reads, and T being
        // Parcelable is what allows putParcelable here.
        bundle.putParcelable(typeKey, type)
        conditions.arguments = bundle

        this.requireActivity().supportFragmentManager
            .beginTransaction()
            .replace(R.id.cronos__content_frame_layout, conditions, conditions.javaClass.simpleName)
            .addToBackStack(null)
            .commit()
    }

    /**
     * The steps run in a fixed order: views are looked up before use, arguments are read before
     * the listeners and load need them, and the observer is attached before load sends the
     * request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(layoutId, container, false) as ViewGroup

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
        profilesHorizontalScrollView = controlView.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        profilesLinearLayout = controlView.findViewById(R.id.cronos__profiles_linear_layout)

        // Looked up by the subclass's id rather than a fixed one, so every subclass layout can
        // name its own container.
        typesLinearLayout = controlView.findViewById(typesLinearLayoutId)

        // Parameters.
        arguments?.let {
            // Without arguments every field keeps its default, including a null facility.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")
            // Only FacilitiesFragment passes an activity; from the facility's own menu it is null
            // and the types of the whole menu are listed.
            selectedActivity = it.getParcelable<Activity>("activity")

            // getBoolean gives false for a missing key, so backToHome is never null once arguments
            // exist.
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
            // ACTION_VIEW lets the system pick an app for the address; the button only becomes
            // visible for a non-empty web address.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden until load() finds a location for the facility.
        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // LocationFragment receives the facility's name, address and location.
        seeLocationLinearLayout.setOnClickListener {
            val locationBundle = Bundle()
            locationBundle.putString("name", facility!!.name)
            locationBundle.putString("address", facility!!.address)
            locationBundle.putParcelable("location", facility!!.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = locationBundle

            // add keeps this screen under LocationFragment, so back returns to it without a new
            // load.
            this.requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, locationFragment.javaClass.simpleName)
                .addToBackStack(null)
                .commit()
        }

        if (normativeLinearLayout.hasOnClickListeners()) {
            normativeLinearLayout.setOnClickListener(null)
        }

        normativeLinearLayout.setOnClickListener {
            val normativeBundle = Bundle()
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
            // I2AAPI.getNormativeUrl builds the address from the request server, the menu code,
            // the facility code and the session token; missing codes are sent as empty strings.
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

        // Created once per fragment instance and reused when the view is recreated.
        if (progressDialog == null) {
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
        // The observer is tied to viewLifecycleOwner, so it is removed with the view, and LiveData
        // gives each new active observer its latest value.
        typesLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        // Returning here skips the finally below, so the dialog stays up until a
                        // non-loading status arrives.
                        progressDialog?.show()
                        return@observe
                    }
                    else -> try {
                        // Unknown errors use a plain long Toast; network and backend errors go
                        // through Utils.toast, the backend case showing the server's message.
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> {
                                // Old rows are removed first so a repeated success does not
                                // duplicate entries; a null list leaves the section empty.
                                typesLinearLayout.removeAllViews()

                                for (type in it.data ?: listOf()) {
                                    // Rows are added in list order, each built by the subclass's
                                    // typeView.
                                    typesLinearLayout.addView(typeView(type))
                                }
                            }
                            else -> { }
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                // Catches anything thrown while handling a result, including inside typeView, and
                // shows the generic error; the dialog is already dismissed by then.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun load() {
        // Reset so the rebuilt strip starts with no choice until its callback reports one.
        selectedProfile = null

        typesLinearLayout.removeAllViews()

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
            // the header renders without an image.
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

        // The button appears only for a non-empty address, which its tap listener relies on.
        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false hides the content; a null available is treated as open.
        if (facility?.available == false) {
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            normativeLinearLayout.visibility = View.GONE

            profilesHorizontalScrollView.visibility = View.GONE

            typesLinearLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            // The null check below treats a missing account the same as one without authorized
            // profiles.
            val account = AppData.getAccount(context)

            // The profile strip is shown only when there is at least one authorized profile
            // besides the account's own.
            if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.isNotEmpty()) {
                // The callback stores whichever profile the strip reports, which openConditions
                // forwards later.
                loadAuthorizedProfiles(profilesLinearLayout, account, 0) { selectedProfile = it }

                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
            else {
                profilesHorizontalScrollView.visibility = View.GONE
            }

            typesLinearLayout.visibility = View.VISIBLE

            // With an activity the types of that activity only are asked for; the result arrives
            // through the observer set up in setupViewModel.
            requestTypes(
                facility?.code ?: "",
                menu_code ?: "",
                selectedActivity?.activity_code?.takeIf { code -> !Utils.stringIsNullOrEmpty(code) },
                AppData.getSessionToken(requireContext())
            )
        }
    }
}
