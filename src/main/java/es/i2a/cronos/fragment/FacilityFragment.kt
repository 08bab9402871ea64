/*
 * Shows the details of one facility. It reads a facility code, an external identity, an external
 * system and a menu type from the fragment arguments and stores the identity in AppData. It then
 * either refreshes the external account token first or fetches the facility directly. On success,
 * the refresh-token observer chains into the facility request. The facility observer fills the
 * header and the account-association panel and, when the facility is available, builds a
 * SectionsView whose section requests come back through onGetSections. One ProgressDialog is
 * shared by all three request flows: each shows it on LOADING and dismisses it in a finally block.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import es.i2a.cronos.R
import es.i2a.cronos.activity.AssociateAccountActivity
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.ExternIdentity
import es.i2a.cronos.model.ExternSystem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.SectionsView
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.FacilitiesViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

@Suppress("unused")
class FacilityFragment : BaseFragment(), SectionsView.OnGetSectionsListener, SectionsView.OnSubmenuInNewWindowSelectedListener {

    /**
     * Every lateinit view below is bound in onCreateView, so reading one before the view is
     * inflated throws UninitializedPropertyAccessException.
     */
    private lateinit var facilityImageView : ImageView
    private lateinit var facilityNameTextView : TextView
    private lateinit var facilityAddressTextView : TextView
    private lateinit var alertDangerContainerLinearLayout : LinearLayout
    private lateinit var alertDangerTextView : TextView
    private lateinit var sectionsLinearLayout: LinearLayout
    private lateinit var sectionsView: SectionsView
    private lateinit var associateAccountLinearLayout : LinearLayout
    private lateinit var associatedAccountLinearLayout : LinearLayout
    private lateinit var associatedAccountTextView : TextView
    private lateinit var profileLinearLayout : LinearLayout
    private lateinit var avatarShapeableImageView : ImageView
    private lateinit var initialsTextView : TextView
    private lateinit var fullNameTextView : TextView
    private lateinit var identifierTextView : TextView
    private lateinit var associateAccountButtonLinearLayout : LinearLayout
    private lateinit var associateAccountButton : Button
    /**
     * Created once per fragment instance in onCreateView and kept non-cancellable, so it is reused
     * if the view is recreated.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Both launchers are assigned in init because registerForActivityResult has to be called
     * before the fragment is created; registering later throws.
     */
    private val associateAccountActivityLauncher: ActivityResultLauncher<Intent>
    private val sectionsActivityLauncher: ActivityResultLauncher<Intent>

    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var seeLocationLinearLayout: LinearLayout

    /**
     * Set only by a successful facility response. The web, location and association click handlers
     * read it with !! and rely on their views staying hidden until that response arrives.
     */
    private var facility: Facility? = null
    /**
     * Taken from the arguments; when it is null the requests send an empty code instead.
     */
    private var facilityCode: String? = null
    private var externSystem: ExternSystem? = null
    private var externIdentity: ExternIdentity? = null
    /**
     * Stays null only when the fragment has no arguments. In that case the menuType!! in the
     * facility observer throws, and that observer's catch shows the generic error toast.
     */
    private var menuType: Byte? = null

    /**
     * Each view model is created lazily and scoped to this fragment, so it survives configuration
     * changes. The first access calls requireActivity, so it must happen while the fragment is
     * attached.
     */
    private val accountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(AccountViewModel::class.java)
    }

    private val facilitiesViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(FacilitiesViewModel::class.java)
    }

    private val navigationViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(NavigationViewModel::class.java)
    }

    /**
     * Registers the result handlers that the click listeners and onSubmenuInNewWindowSelected
     * launch.
     */
    init {
        associateAccountActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == AssociateAccountFragment.RESULT_CODE_ASSOCIATE_ACCOUNT_OK) {
                val intent = result.data
                val bundle = intent?.extras
                val externAccount = bundle?.getParcelable<Account>("account")
                val externIdentity = ExternIdentity()
                // The !! calls throw if the returned account, its profile or either token field is
                // missing. This callback has no catch around them.
                externIdentity.extern_session_token = externAccount?.profile?.session_token!!
                externIdentity.extern_authentication_provider_code = externAccount.profile?.authentication_provider_code!!
                // Stores the new identity under the current AppData.extern_system. The facility
                // refetch that follows then sees a non-null extern_identity, so the observer
                // switches the panel from the question to the profile view.
                AppData.setAssociatedAccount(externIdentity, AppData.extern_system, requireActivity().applicationContext)
                AppData.setExternAccount(externAccount)
                // Refetches using the loaded facility's code, not the argument code; if facility
                // is null, an empty code is sent.
                facilitiesViewModel.getFacility(AppData.requestServer, facility?.code ?: "", AppData.getSessionToken(requireContext()))
            }
        }

        sectionsActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()) { result ->
            result.resultCode
        }
    }

    /**
     * Binds the views and wires the click handlers. It pushes the argument identity into AppData,
     * registers the observers and then starts the first request.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cronos__fragment_facility, container, false) as ViewGroup
        facilityImageView = view.findViewById(R.id.cronos__facility_image_view)
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = view.findViewById(R.id.cronos__more_information_image_button)
        facilityNameTextView = view.findViewById(R.id.cronos__facility_name_text_view)
        facilityAddressTextView = view.findViewById(R.id.cronos__facility_address_text_view)
        seeLocationLinearLayout = view.findViewById(R.id.cronos__see_location_linear_layout)
        alertDangerContainerLinearLayout = view.findViewById(R.id.cronos__alert_danger_container_linear_layout)
        alertDangerTextView = view.findViewById(R.id.cronos__alert_danger_text_view)
        sectionsLinearLayout = view.findViewById(R.id.cronos__sections_linear_layout)
        associateAccountLinearLayout = view.findViewById(R.id.cronos__associate_account_linear_layout)
        associatedAccountLinearLayout = view.findViewById(R.id.cronos__associated_account_linear_layout)
        associatedAccountTextView = view.findViewById(R.id.cronos__associated_account_text_view)
        profileLinearLayout = view.findViewById(R.id.cronos__profile_linear_layout)
        avatarShapeableImageView = view.findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = view.findViewById(R.id.cronos__initials_text_view)
        fullNameTextView = view.findViewById(R.id.cronos__full_name_text_view)
        identifierTextView = view.findViewById(R.id.cronos__identifier_text_view)
        associateAccountButtonLinearLayout = view.findViewById(R.id.cronos__associate_account_button_linear_layout)
        view.findViewById<TextView>(R.id.cronos__associate_account_text_view)
        associateAccountButton = view.findViewById(R.id.cronos__associate_account_button)

        // The alert and the association panel stay hidden until the facility response decides
        // which of them apply.
        alertDangerContainerLinearLayout.visibility = View.GONE
        associateAccountLinearLayout.visibility = View.GONE

        // When arguments is null, all four fields keep their null defaults.
        arguments?.let { arguments ->
            facilityCode = arguments.getString("facility_code")
            externIdentity = arguments.getParcelable<ExternIdentity>("extern_identity")
            externSystem = arguments.getParcelable<ExternSystem>("extern_system")
            // Bundle.getByte returns 0 when the key is absent, so a missing menu type reaches
            // SectionsView as 0 rather than null.
            menuType = arguments.getByte("menu_type")
        }

        backImageButton.setOnClickListener{
            // Clears the association this screen stored in AppData before leaving, so it does not
            // carry over to the previous screen.
            AppData.resetAssociatedAccount()
            (context as BaseActivity?)?.back()
        }

        // Shown only when a successful facility response has a non-empty web address.
        moreInformationImageButton.visibility = View.GONE

        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // Opens the facility web address with ACTION_VIEW, handled by whatever activity on the
            // device accepts that URI.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Shown only when a successful facility response contains a location.
        seeLocationLinearLayout.visibility = View.GONE

        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener{
            val argumentsBase = Bundle()
            argumentsBase.putString("name", facility!!.name)
            argumentsBase.putString("address", facility!!.address)
            argumentsBase.putParcelable("location", facility!!.location)
            val locationFragment = LocationFragment()
            locationFragment.arguments = argumentsBase
            // Uses add with a back stack entry, so this fragment's view stays underneath and Back
            // returns to it.
            requireActivity().supportFragmentManager
                .beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null)
                .commit()
        }

        // Launches association for the loaded facility. The outcome is handled by
        // associateAccountActivityLauncher.
        associateAccountButton.setOnClickListener{
            val intent = Intent(context, AssociateAccountActivity::class.java)
            val extras = Bundle()
            extras.putString("facility_code", facility!!.code)
            intent.putExtras(extras)
            associateAccountActivityLauncher.launch(intent)
        }

        // AppData is global state. This overwrites any previous association with the argument
        // values, and the branch below reads AppData rather than these fields.
        AppData.setAssociatedAccount(externIdentity, externSystem, requireActivity().applicationContext)

        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // The observers are registered before either request below is fired, so the LOADING state
        // and the result reach them.
        setupViewModel()

        // With both system and identity present, the token is refreshed first and the facility is
        // fetched from the refresh observer on success. Otherwise the facility is fetched right
        // away.
        if (AppData.extern_system != null && AppData.extern_identity != null) {
            val refreshTokenRequest = RefreshToken()
            refreshTokenRequest.authentication_provider_code = AppData.extern_identity!!.extern_authentication_provider_code
            accountViewModel.postRefreshToken(AppData.requestServer, AppData.getSessionToken(requireContext()), refreshTokenRequest)
        } else {
            facilitiesViewModel.getFacility(AppData.requestServer, facilityCode ?: "", AppData.getSessionToken(requireContext()))
        }

        return view
    }

    /**
     * Registers the refresh-token and facility observers against viewLifecycleOwner, so they are
     * removed when the view is destroyed. A recreated view registers them again.
     */
    private fun setupViewModel() {

        accountViewModel.postRefreshTokenLiveData.observe(viewLifecycleOwner, { networkResponse ->

            try {
                // LOADING shows the dialog. Every other status goes to the inner when, whose
                // finally block always dismisses the dialog.
                when(networkResponse.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    // Stores the refreshed external account. The facility observer
                                    // later reads AppData.extern_account to fill the profile
                                    // panel.
                                    AppData.setExternAccount(networkResponse.data)
                                    // The finally block below dismisses the dialog right after
                                    // this call. The facility request's own LOADING state shows it
                                    // again.
                                    progressDialog!!.show()
                                    facilitiesViewModel.getFacility(AppData.requestServer, facilityCode ?: "", AppData.getSessionToken(requireContext()))
                                }
                                // Backend errors show the server's message; network and unknown
                                // errors show fixed resource strings.
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ ->

                                    }.show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->

                                    }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {

                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch(ex: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

        facilitiesViewModel.getFacilityLiveData.observe(viewLifecycleOwner, { networkResponse ->

            try {
                when(networkResponse.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {

                                    // Kept for the click handlers and the association refetch,
                                    // which read it with !!.
                                    this.facility = networkResponse.data
                                    // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, so
                                    // a decoded 200×200 logo takes 80,000 bytes instead of
                                    // 160,000. IN_SAMPLE_INT lets the loader decode at a
                                    // power-of-two reduced size.
                                    val options = DisplayImageOptions.Builder()
                                        .cacheInMemory(true)
                                        .resetViewBeforeLoading(true)
                                        .cacheOnDisk(true)
                                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                        .bitmapConfig(Bitmap.Config.RGB_565)
                                        .considerExifParams(true)
                                        .build()
                                    try {
                                        // The logo field is inserted as base64 JPEG data into the
                                        // URI. Load errors are swallowed, so a bad logo leaves the
                                        // image empty while the rest of the screen still fills.
                                        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${this.facility!!.logo}", facilityImageView, options)
                                    } catch (_: Exception) {

                                    }

                                    facilityNameTextView.text = this.facility!!.name
                                    facilityAddressTextView.text = this.facility!!.address
                                    // These links are only ever made visible here, never hidden
                                    // again; onCreateView starts them as GONE.
                                    if (this.facility!!.location != null) {
                                        seeLocationLinearLayout.visibility = View.VISIBLE
                                    }
                                    if (!Utils.stringIsNullOrEmpty(this.facility!!.web)) {
                                        moreInformationImageButton.visibility = View.VISIBLE
                                    }
                                    // The association panel appears only when a local account is
                                    // stored and an external system is set. Without an identity it
                                    // asks and shows the button; with one it shows the external
                                    // profile.
                                    if (AccountPreferences(requireContext()).account != null && AppData.extern_system != null) {
                                        if (AppData.extern_identity == null) {
                                            associateAccountLinearLayout.visibility = View.VISIBLE
                                            associateAccountButtonLinearLayout.visibility = View.VISIBLE
                                            associatedAccountLinearLayout.visibility = View.GONE
                                            associatedAccountTextView.setText(R.string.cronos__associated_account_question)
                                        } else {
                                            associateAccountLinearLayout.visibility = View.VISIBLE
                                            associateAccountButtonLinearLayout.visibility = View.GONE
                                            associatedAccountLinearLayout.visibility = View.VISIBLE
                                            associatedAccountTextView.setText(R.string.cronos__associated_account)
                                            profileLinearLayout.visibility = View.VISIBLE
                                            // Relies on AppData.extern_account having been set by
                                            // the token refresh or the association result. When
                                            // the profile has no avatar image, initials are shown
                                            // instead.
                                            if (AppData.extern_account!!.profile?.avatar != null) {
                                                try {
                                                    ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${AppData.extern_account!!.profile?.avatar}", avatarShapeableImageView,
                                                        DisplayImageOptions.Builder().cacheInMemory(true)
                                                            .resetViewBeforeLoading(true)
                                                            .cacheOnDisk(true)
                                                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                                            .bitmapConfig(Bitmap.Config.RGB_565)
                                                            .considerExifParams(true).build())

                                                } catch (_: Exception) {

                                                }
                                                avatarShapeableImageView.visibility = View.VISIBLE
                                                initialsTextView.visibility = View.GONE
                                            } else {
                                                // Uses the first letter of each name, uppercased
                                                // with Locale.ROOT, so "ana" and "lópez" give "AL".
                                                // An empty name, an unparseable avatar_color or a
                                                // background that is not a GradientDrawable throws,
                                                // and the outer catch shows the error toast.
                                                initialsTextView.text = String.format("%1\$s%2\$s",
                                                    AppData.extern_account!!.profile?.person_firstname!!.substring(0, 1).uppercase(Locale.ROOT),
                                                    AppData.extern_account!!.profile?.person_lastname!!.substring(0, 1).uppercase(Locale.ROOT))
                                                (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(AppData.extern_account!!.profile?.avatar_color))
                                                avatarShapeableImageView.visibility = View.GONE
                                                initialsTextView.visibility = View.VISIBLE
                                            }
                                            // Null names are formatted as the text "null".
                                            fullNameTextView.text = String.format("%1\$s %2\$s", AppData.extern_account!!.profile?.person_firstname, AppData.extern_account!!.profile?.person_lastname)
                                            val identifier = if (!Utils.isMailAddress(AppData.extern_account!!.profile?.identifier!!.trim().toString())) {
                                                AppData.extern_account!!.profile?.identifier
                                            } else {
                                                AppData.extern_account!!.profile?.identifier!!.lowercase(Locale.ROOT)
                                            }
                                            identifierTextView.text = identifier
                                            fullNameTextView.ellipsize = TextUtils.TruncateAt.END
                                            identifierTextView.ellipsize = TextUtils.TruncateAt.END
                                        }
                                    } else {
                                        associateAccountLinearLayout.visibility = View.GONE
                                    }
                                    // Clears any SectionsView left from an earlier response, so a
                                    // refetch after association does not stack a second one.
                                    sectionsLinearLayout.removeAllViews()
                                    // available!! throws if the flag is missing, which ends in the
                                    // error toast. An unavailable facility shows its availability
                                    // text instead of sections.
                                    if (!this.facility!!.available!!) {
                                        alertDangerContainerLinearLayout.visibility = View.VISIBLE
                                        alertDangerTextView.text = this.facility!!.availability
                                    } else {
                                        alertDangerContainerLinearLayout.visibility = View.GONE
                                        sectionsLinearLayout.removeAllViews()
                                        // A new SectionsView with a freshly generated id is built
                                        // on every successful response. Its listeners are attached
                                        // before init is called.
                                        sectionsView = SectionsView(requireActivity(), viewLifecycleOwner, null)
                                        sectionsView.setId(View.generateViewId())
                                        sectionsView.setOnGetSectionsListener(this@FacilityFragment)
                                        sectionsView.setOnSubmenuInNewWindowSelectedListener(this@FacilityFragment)
                                        sectionsLinearLayout.addView(sectionsView)
                                        sectionsView.init(2, null, this.facility, menuType!!.toInt(), 0, false, true, false)
                                    }
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ ->

                                    }.show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->

                                    }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()

                                }
                                else -> {

                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch(ex: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Called by SectionsView. Each call registers its own observer first and then issues the
     * request, so that observer receives this request's states.
     */
    override fun onGetSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) {
        setupViewModelSections()
        navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
    }

    private fun setupViewModelSections() {

        // RESET is ignored. After any other non-loading status, the finally block calls
        // networkResponse.reset() and dismisses the dialog.
        navigationViewModel.getSectionsLiveData.observeOnce(viewLifecycleOwner, { networkResponse ->

            try {
                when(networkResponse.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    Status.RESET -> {

                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    // sectionsView is already set, because only the SectionsView
                                    // built in the facility observer can trigger this request.
                                    sectionsView.loadSections(networkResponse.data)
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ ->

                                    }.show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->

                                    }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {

                                }
                            }
                        } finally {
                            // Resets the shared response object after it has been handled.
                            networkResponse.reset()
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch(ex: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

    }

    /**
     * Opens the chosen submenu in SectionsActivity. Its result reaches sectionsActivityLauncher.
     */
    override fun onSubmenuInNewWindowSelected(
        sectionLocation: Int,
        widgetMenu: WidgetMenu?,
        facility: Facility?,
        menuType: Int,
        levelIndex: Int,
        viewId: Int) {
        val intent = Intent(context, SectionsActivity::class.java)
        // Clears the image fields on the passed WidgetMenu in place, so the caller's object loses
        // them too.
        widgetMenu?.image = null
        widgetMenu?.image_mime_type = null
        val extras = Bundle()
        extras.putInt("sectionLocation", sectionLocation)
        extras.putParcelable("widgetMenuBase", widgetMenu)
        // Also modifies the caller's Facility in place, clearing its external identity and system
        // before it is put into the extras.
        facility?.extern_identity = null
        facility?.extern_system = null
        extras.putParcelable("facility", facility)
        extras.putInt("menuType", menuType)
        // The level index and view id are passed unchanged, next to the section location and menu
        // type.
        extras.putInt("levelIndexBase", levelIndex)
        extras.putInt("viewIdBase", viewId)
        intent.putExtras(extras)
        sectionsActivityLauncher.launch(intent)
    }
}
