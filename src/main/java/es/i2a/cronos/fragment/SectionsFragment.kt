/*
 * Hosts one SectionsView that shows a level of a widget menu tree, reads its starting position
 * from the fragment arguments, and acts as that view's listener for the callbacks it raises.
 * Network work goes through three fragment-scoped view models: each request method first registers
 * an observer on the matching LiveData and then starts the call. The observer shows or hides the
 * shared progress dialog and reports errors. Opening a submenu starts another SectionsActivity for
 * result, and outcomes travel back up as activity results using the companion codes. Location
 * checks store the view ids SectionsView passes in, so the later permission result can update
 * those same views.
 */
package es.i2a.cronos.fragment

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.AssociatedAccountActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Login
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

/**
 * onCreateView registers the fragment with SectionsView for each SectionsView listener interface
 * here except OnPostLoginListener, which it does not set. The LoginCredentials listener is
 * attached to the LoginCredentialsFragment created in onAssociateAccountSelected.
 */
class SectionsFragment : BaseFragment(), SectionsView.OnPostLoginListener,
    SectionsView.OnGetSectionsListener, SectionsView.OnGetFacilityListener,
    SectionsView.OnSubmenuInNewWindowSelectedListener, SectionsView.OnNavigationUpdatedListener,
    SectionsView.OnVerifyAuthorizationStatusListener,
    SectionsView.OnVerifyAuthorizationStatusAssociatedAccountsListener,
    SectionsView.OnAssociateAccountSelectedListener,
    LoginCredentialsFragment.OnLoginCredentialsListener,
    SectionsView.OnAssociatedAccountSelectedListener {

    /**
     * Created and attached in onCreateView; permission results, navigation callbacks and
     * view-model observers all use it, so they depend on the view having been built first.
     */
    private lateinit var sectionsView: SectionsView

    /**
     * Kept as fields because onNavigationUpdated changes the title and the home button's
     * visibility after onCreateView.
     */
    private lateinit var toolbarTitleTextView: TextView
    private lateinit var toolbarHomeImageButton: ImageButton

    /**
     * Start position read from arguments in onCreateView; a missing key leaves the Int fields at
     * getInt's default of 0 and the parcelables null.
     */
    private var sectionLocation: Int = 0
    private var menuType: Int = 0
    /**
     * Lowest level this screen shows; onNavigationUpdated compares against it to decide between
     * closing the activity and toggling the home button.
     */
    private var levelIndexBase: Int = 0
    /**
     * Only handed back to the opener in back(), under the same key it arrived with.
     */
    private var viewIdBase: Int = 0
    private var widgetMenuBase: WidgetMenu? = null
    /**
     * widgetMenu and levelIndex start equal to their Base values and then track the level
     * currently shown; the back button asks for levelIndex - 1.
     */
    private var widgetMenu: WidgetMenu? = null
    private var facility: Facility? = null
    private var levelIndex: Int = 0

    /**
     * Last ids passed in by SectionsView's verify callbacks. They are kept because
     * onRequestPermissionsResult arrives later without them and must show or hide the location
     * message on the same views. Both verify paths write sectionViewId, so the most recent call
     * wins.
     */
    private var sectionViewId: Int = 0
    private var facilitiesViewId: Int = 0
    private var associatedAccountsViewId: Int = 0

    /**
     * Built once per fragment instance, because onCreateView skips it when already set. It is not
     * cancelable and is shared by all three network observers: LOADING shows it, and the handling
     * of the other statuses dismisses it.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment and created lazily on first access; requireActivity() in the factory
     * means the first access must happen while the fragment is attached.
     */
    private val accountViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        ).get(AccountViewModel::class.java)
    }

    private val navigationViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        ).get(NavigationViewModel::class.java)
    }

    private val facilitiesViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application)
        ).get(FacilitiesViewModel::class.java)
    }

    /**
     * Registered as a property initializer because Activity Result launchers must be registered
     * before the fragment is created. When the SectionsActivity started by
     * onSubmenuInNewWindowSelected finishes with RESULT_CODE_ASSOCIATE_ACCOUNT, its extras, such
     * as the account set in onAssociateAccountLoginCredentials, are copied into a new Intent. This
     * activity then finishes with RESULT_CODE_OK. Any other code leaves this screen open.
     */
    private val sectionsActivityLauncherForOnSubmenuInNewWindowSelected =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_CODE_ASSOCIATE_ACCOUNT) {
                val intent = Intent()
                // If the child returned no data or no extras, an empty Intent is passed back.
                val extras = result.data?.extras
                extras?.let { intent.putExtras(it) }
                requireActivity().setResult(RESULT_CODE_OK, intent)
                requireActivity().finish()
            }
        }

    /**
     * Relays success from AssociatedAccountActivity: RESULT_CODE_OK there finishes this activity
     * with RESULT_CODE_OK and no extras. Any other code leaves the screen as it is.
     */
    private val associatedAccountActivityLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_CODE_OK) {
                requireActivity().setResult(RESULT_CODE_OK)
                requireActivity().finish()
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View =
            inflater.inflate(R.layout.cronos__fragment_sections, container, false)

        val toolbarBackImageButton =
            rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        toolbarTitleTextView =
            rootView.findViewById(R.id.cronos__toolbar_title_text_view)
        toolbarHomeImageButton =
            rootView.findViewById<ImageButton>(R.id.cronos__toolbar_home_image_button)

        // Get bundle extras
        if (arguments != null) {
            sectionLocation = arguments!!.getInt("sectionLocation")
            widgetMenuBase = arguments!!.getParcelable("widgetMenuBase")
            facility = arguments!!.getParcelable("facility")
            menuType = arguments!!.getInt("menuType")
            levelIndexBase = arguments!!.getInt("levelIndexBase")
            viewIdBase = arguments!!.getInt("viewIdBase")
        }
        // The current menu and level begin at the opening position.
        widgetMenu = widgetMenuBase
        levelIndex = levelIndexBase

        // Toolbar
        toolbarBackImageButton.visibility = View.VISIBLE
        // Asks SectionsView for one level up from the current one. At levelIndexBase this requests
        // a level below the base; if SectionsView reports that level through onNavigationUpdated,
        // the fragment closes via back().
        toolbarBackImageButton.setOnClickListener {
            sectionsView.navigationBackSelected(levelIndex - 1)
        }
        toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)
        // widgetMenuBase must be present in the arguments; otherwise this !! throws and no view is
        // created.
        toolbarTitleTextView.text = widgetMenuBase!!.menu_title
        // Home starts hidden because the screen opens at its base level. onNavigationUpdated shows
        // it once the user goes deeper, and pressing it closes the whole activity with
        // RESULT_CODE_CLOSE.
        toolbarHomeImageButton.visibility = View.INVISIBLE
        toolbarHomeImageButton.setOnClickListener { this.back() }
        toolbarHomeImageButton.contentDescription = getString(R.string.cronos__navigation_home)
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Create sections view
        val sectionsLinearLayout =
            rootView.findViewById<LinearLayout>(R.id.cronos__sections_linear_layout)
        // The view gets a generated id and all its listeners before init is called, so any
        // callback raised during init already reaches this fragment.
        sectionsView = SectionsView(requireContext(), viewLifecycleOwner, null)
        sectionsView.id = View.generateViewId()
        sectionsView.setOnGetSectionsListener(this)
        sectionsView.setOnGetFacilityListener(this)
        sectionsView.setOnAssociateAccountSelectedListener(this)
        sectionsView.setOnAssociatedAccountSelectedListener(this)
        sectionsView.setOnSubmenuInNewWindowSelectedListener(this)
        sectionsView.setOnNavigationUpdatedListener(this)
        sectionsView.setOnVerifyAuthorizationStatusListener(this)
        sectionsView.setOnVerifyAuthorizationStatusAssociatedAccountsListener(this)
        sectionsLinearLayout.addView(sectionsView)
        sectionsView.init(sectionLocation, widgetMenu, facility, menuType, levelIndex, false, false, false)

        // Return layout
        return rootView
    }

    /**
     * Handles the answer to the request made from the location dialogs. Only the first entry is
     * inspected, and it must be ACCESS_FINE_LOCATION, which is the first permission requested.
     * Example: when the user grants it, the permission is checked again and the message is hidden;
     * on denial or cancellation, the message is shown. The facilities variant is always the one
     * updated, with the ids stored by the verify callbacks.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_LOCATION_PERMISSION) {
            // An interrupted request delivers empty arrays; this is treated as a denial, so index
            // 0 is never read from an empty array.
            val cancel = permissions.isEmpty()
            if (!cancel && permissions[0] == Manifest.permission.ACCESS_FINE_LOCATION) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Checked again against the application context; only a granted result there
                    // hides the message, and anything else shows a toast and the message.
                    val fineLocationPermission = ContextCompat.checkSelfPermission(
                        requireActivity().applicationContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    )
                    if (fineLocationPermission == PackageManager.PERMISSION_GRANTED) {
                        sectionsView.hideActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
                    } else {
                        Toast.makeText(context, "Error de permisos", Toast.LENGTH_LONG).show()
                        sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
                    }
                } else {
                    sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
                }
            } else {
                sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
            }
        }
    }

    /**
     * The observer is registered before the request starts, so the LOADING and result emissions
     * that getSections triggers reach it.
     */
    override fun onGetSections(
        url: String,
        section_location: Int,
        menu_code: String?,
        facility_code: String?,
        menu_type: Int,
        session_token: String
    ) {
        this.setupViewModelSections()
        navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
    }

    /**
     * Handles a response from getSectionsLiveData. RESET is ignored and LOADING shows the progress
     * dialog. Every other status is handled in the inner block: SUCCESS passes the data, possibly
     * null, to SectionsView, and errors show a message. The finally block then resets the response
     * and dismisses the dialog, even if that handling threw. The outer catch turns any exception
     * into the generic error toast.
     */
    private fun setupViewModelSections() {
        val networkResponseReceived = navigationViewModel.getSectionsLiveData
        networkResponseReceived.observeOnce(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.RESET -> {}
                    Status.LOADING -> {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    sectionsView.loadSections(networkResponse.data)
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        networkResponse.error?.message,
                                        false
                                    ) { _, _ -> }.show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ -> }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            // Runs after every status other than RESET and LOADING, whichever
                            // branch was taken.
                            networkResponse.reset()
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Same order as the other requests: observer first, then postLogin against
     * AppData.requestServer.
     */
    override fun onPostLogin(login: Login) {
        setupViewModelLogin()
        accountViewModel.postLogin(AppData.requestServer, login)
    }

    /**
     * Observer first, then the facility request, so the LOADING and result emissions are not
     * missed.
     */
    override fun onGetFacility(url: String?, facility_code: String, session_token: String?) {
        setupViewModelFacility()
        facilitiesViewModel.getFacility(url, facility_code, session_token)
    }

    /**
     * On SUCCESS, opens FacilityActivity with the facility's code and its two extern fields. If
     * the data is null, each of those extras is null. The activity is started without asking for a
     * result. Error handling and cleanup follow the same pattern as setupViewModelSections.
     */
    private fun setupViewModelFacility() {
        val networkResponseReceived = facilitiesViewModel.getFacilityLiveData
        networkResponseReceived.observeOnce(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.RESET -> {}
                    Status.LOADING -> {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    val facility = networkResponse.data

                                    // The host must be a BaseActivity. Otherwise the cast throws,
                                    // the finally block still resets and dismisses, and the outer
                                    // catch shows the generic error.
                                    val intent = Intent(context as BaseActivity, FacilityActivity::class.java)
                                    val bundle = Bundle()
                                    bundle.putString("facility_code", facility?.code)
                                    bundle.putParcelable("extern_identity", facility?.extern_identity)
                                    bundle.putParcelable("extern_system", facility?.extern_system)
                                    intent.putExtras(bundle)
                                    requireContext().startActivity(intent)
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ -> }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            networkResponse.reset()
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unlike the other two observers, this one uses observe, so it stays registered for the view's
     * lifecycle and handles every later emission of postLoginLiveData. It has no RESET branch, and
     * the response is not reset afterwards. On SUCCESS it constructs AccountPreferences and then
     * asks the host BaseActivity to open MainActivity through startActivityFinish.
     */
    private fun setupViewModelLogin() {
        val networkResponseReceived = accountViewModel.postLoginLiveData
        networkResponseReceived.observe(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> {
                        if (progressDialog != null) {
                            progressDialog!!.show()
                        }
                    }
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    AccountPreferences(requireActivity(), null)

                                    (context as BaseActivity).startActivityFinish(MainActivity::class.java)
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        resources.getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        networkResponse.error?.message,
                                        false
                                    ) { _, _ -> }.show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, resources.getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the selected submenu in a new SectionsActivity for result. The bundle keys match those
     * read in onCreateView, so levelIndex and viewId become the new screen's levelIndexBase and
     * viewIdBase. widgetMenu must be non-null. Its image and image_mime_type are set to null on
     * the passed object itself, so the caller's instance loses them as well.
     */
    override fun onSubmenuInNewWindowSelected(
        sectionLocation: Int,
        widgetMenu: WidgetMenu?,
        facility: Facility?,
        menuType: Int,
        levelIndex: Int,
        viewId: Int
    ) {
        val intent = Intent(context, SectionsActivity::class.java)
        widgetMenu!!.image = null
        widgetMenu.image_mime_type = null
        intent.putExtras(
            Bundle().apply {
                putInt("sectionLocation", sectionLocation)
                putParcelable("widgetMenuBase", widgetMenu)
                putParcelable("facility", facility)
                putInt("menuType", menuType)
                putInt("levelIndexBase", levelIndex)
                putInt("viewIdBase", viewId)
            }
        )
        // The outcome comes back through sectionsActivityLauncherForOnSubmenuInNewWindowSelected.
        sectionsActivityLauncherForOnSubmenuInNewWindowSelected.launch(intent)
    }

    /**
     * Keeps the toolbar in step with SectionsView. Example with levelIndexBase 2: level 1 closes
     * the activity via back() without changing the fields; level 2 sets the title and hides home;
     * level 3 sets the title and shows home.
     */
    override fun onNavigationUpdated(widgetMenu: WidgetMenu?, levelIndex: Int) {
        if (levelIndex < levelIndexBase) {
            this.back()
            return
        }
        this.widgetMenu = widgetMenu
        this.levelIndex = levelIndex

        toolbarTitleTextView.text = widgetMenu?.menu_title
        if (levelIndex == levelIndexBase) {
            toolbarHomeImageButton.visibility = View.INVISIBLE
        } else {
            toolbarHomeImageButton.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the ids for onRequestPermissionsResult, then runs the check for the facilities view.
     */
    override fun onVerifyAuthorizationStatus(sectionViewId: Int, facilitiesViewId: Int, showDialogs: Boolean) {
        this.sectionViewId = sectionViewId
        this.facilitiesViewId = facilitiesViewId

        this@SectionsFragment.verifyAuthorizationStatus(showDialogs)
    }

    /**
     * Same as the facilities variant, but for the associated-accounts view; sectionViewId is
     * overwritten here too.
     */
    override fun onVerifyAuthorizationStatusAssociatedAccounts(sectionViewId: Int, associatedAccountsViewId: Int, showDialogs: Boolean) {
        this.sectionViewId = sectionViewId
        this.associatedAccountsViewId = associatedAccountsViewId

        this.verifyAuthorizationStatusAssociatedAccounts(showDialogs)
    }

    /**
     * Shows LoginCredentialsFragment over the content frame, with the menu in its arguments and
     * this fragment as its listener. Adding the transaction to the back stack lets the back key
     * remove it. The host must be a BaseActivity for the cast to succeed.
     */
    override fun onAssociateAccountSelected(widgetMenu: WidgetMenu) {
        val loginCredentialsFragment = LoginCredentialsFragment()
        val bundle = Bundle()
        bundle.putParcelable("widgetMenu", widgetMenu)
        loginCredentialsFragment.arguments = bundle
        loginCredentialsFragment.setOnLoginCredentialsListener(this)
        (context as BaseActivity).supportFragmentManager.beginTransaction()
            .add(R.id.cronos__content_frame_layout, loginCredentialsFragment, "LoginCredentialsFragment")
            .addToBackStack(null)
            .commit()
    }

    /**
     * Called back by LoginCredentialsFragment with the entered account. This activity finishes
     * with RESULT_CODE_ASSOCIATE_ACCOUNT and the account under "account". A SectionsFragment that
     * opened this screen relays that result as RESULT_CODE_OK.
     */
    override fun onAssociateAccountLoginCredentials(account: Account) {
        val intent = Intent()
        intent.putExtras(
            Bundle().apply {
                putParcelable("account", account)
            }
        )
        requireActivity().setResult(RESULT_CODE_ASSOCIATE_ACCOUNT, intent)
        requireActivity().finish()
    }

    /**
     * Opens AssociatedAccountActivity with the selected account; associatedAccountActivityLauncher
     * closes this screen when that activity returns RESULT_CODE_OK.
     */
    override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
        val intent = Intent(context, AssociatedAccountActivity::class.java)
        intent.putExtras(
            Bundle().apply {
                putParcelable("associatedAccount", associatedAccount)
            }
        )
        associatedAccountActivityLauncher.launch(intent)
    }

    /**
     * Closes the whole activity rather than one level, returning RESULT_CODE_CLOSE with viewIdBase
     * under the key it arrived with.
     */
    private fun back() {
        val intent = Intent()
        intent.putExtras(
            Bundle().apply {
                putInt("viewIdBase", this@SectionsFragment.viewIdBase)
            }
        )
        (context as BaseActivity).setResult(RESULT_CODE_CLOSE, intent)
        (context as BaseActivity).finish()
    }

    /**
     * Decides what to show about location for the facilities list. If GPS or network location is
     * on and fine location is granted, the message is hidden. If a provider is on but permission
     * is not granted, a dialog may appear and the message is shown. If both providers are off, a
     * dialog offering location settings may appear and the message is shown. Dialogs are built
     * only when showDialogs is false.
     */
    private fun verifyAuthorizationStatus(showDialogs: Boolean) {
        val systemService = requireContext().getSystemService(Context.LOCATION_SERVICE)
        val locationManager = systemService as LocationManager
        // The builder is the receiver of with, so this.setTitle inside refers to the builder, not
        // to the fragment.
        with(AlertDialog.Builder(context)) {
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (gpsEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                val code = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                if (code == PackageManager.PERMISSION_GRANTED) {
                    sectionsView.hideActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
                } else {
                    // Android returns true here when the user has already denied the permission.
                    // True leads to a dialog that opens this app's settings; false leads to one
                    // that requests fine and coarse location.
                    val shouldProvideRationale =
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    if (!showDialogs) {
                        if (!shouldProvideRationale) {
                            // The positive answer requests both fine and coarse location.
                            // onRequestPermissionsResult matches the answer by
                            // REQUEST_CODE_LOCATION_PERMISSION.
                            this.setTitle(resources.getString(R.string.cronos__activate_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__activate_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                                    ActivityCompat.requestPermissions(
                                        requireActivity(),
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                                        REQUEST_CODE_LOCATION_PERMISSION)
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        } else {
                            // The positive answer opens this app's details screen in system
                            // settings; nothing here observes what the user does there.
                            this.setTitle(resources.getString(R.string.cronos__denied_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__denied_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:es.i2a.cronos")))
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        }
                    }
                    // Shown whether or not a dialog was built, so the message stays visible if the
                    // user declines.
                    sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
                }
            } else {
                if (!showDialogs) {
                    // The positive answer opens the system location source settings; the code here
                    // does not react when the user comes back.
                    this.setTitle(resources.getString(R.string.cronos__disabled_location_alert_title))
                        .setMessage(resources.getString(R.string.cronos__disabled_location_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
                sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
            }
        }
    }

    /**
     * Same decision and identical dialogs as verifyAuthorizationStatus. Here the message is hidden
     * or shown through the AssociatedAccounts variants, using associatedAccountsViewId.
     */
    private fun verifyAuthorizationStatusAssociatedAccounts(showDialogs: Boolean) {
        val systemService = requireContext().getSystemService(Context.LOCATION_SERVICE)
        val locationManager = systemService as LocationManager
        with(AlertDialog.Builder(context)) {
            val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            if (gpsEnabled || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                val code = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                if (code == PackageManager.PERMISSION_GRANTED) {
                    sectionsView.hideActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
                } else {
                    val shouldProvideRationale =
                        shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                    if (!showDialogs) {
                        if (!shouldProvideRationale) {
                            this.setTitle(resources.getString(R.string.cronos__activate_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__activate_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                                    ActivityCompat.requestPermissions(requireActivity(),
                                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                                        REQUEST_CODE_LOCATION_PERMISSION)
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        } else {
                            this.setTitle(resources.getString(R.string.cronos__denied_location_alert_title))
                                .setMessage(resources.getString(R.string.cronos__denied_location_alert_message))
                                .setCancelable(false)
                                .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:es.i2a.cronos")))
                                }
                                .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                                    dialog.dismiss()
                                }
                                .create()
                                .show()
                        }
                    }
                    // Shown whether or not a dialog was built, as in the facilities variant.
                    sectionsView.showActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
                }
            } else {
                if (!showDialogs) {
                    this.setTitle(resources.getString(R.string.cronos__disabled_location_alert_title))
                        .setMessage(resources.getString(R.string.cronos__disabled_location_alert_message))
                        .setCancelable(false)
                        .setPositiveButton(resources.getString(R.string.cronos__action_yes)) { dialog, which ->
                            startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        }
                        .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }
                // Both providers off: the message is shown even when no dialog was built.
                sectionsView.showActivateLocationMessageRelativeLayoutAssociatedAccounts(sectionViewId, associatedAccountsViewId)
            }
        }
    }

    /**
     * Result codes passed between nested SectionsActivity screens. RESULT_CODE_CLOSE, 0, has the
     * same value as Activity.RESULT_CANCELED, which an activity also returns when it finishes
     * without calling setResult.
     */
    companion object {
        const val RESULT_CODE_CLOSE = 0
        const val RESULT_CODE_OK = 1
        const val RESULT_CODE_ASSOCIATE_ACCOUNT = 2
        const val REQUEST_CODE_DISSASOCIATE_ACCOUNT = 3
        /**
         * Request code for the location permission request, checked in onRequestPermissionsResult.
         */
        const val REQUEST_CODE_LOCATION_PERMISSION = 4
    }
}
