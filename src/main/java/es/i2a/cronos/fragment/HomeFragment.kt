package es.i2a.cronos.fragment

import android.Manifest
import android.app.Activity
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.AssociatedAccountActivity
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.FacilityActivity
import es.i2a.cronos.activity.NotificationListActivity
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.AssociatedAccount
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.SectionsView
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.AppLaunch
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.FacilitiesViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

class HomeFragment :
  BaseFragment(),
  SectionsView.OnGetSectionsListener,
  SectionsView.OnGetFacilityListener,
  SectionsView.OnSubmenuInNewWindowSelectedListener,
  SectionsView.OnVerifyAuthorizationStatusListener,
  SectionsView.OnAssociatedAccountSelectedListener {

  companion object {
    const val REQUEST_CODE_LOCATION_PERMISSION = 1
  }

  private lateinit var rootView: ViewGroup
  private var progressDialog: ProgressDialog? = null
  var sectionViewId: Int = 0
  var facilitiesViewId: Int = 0
  private lateinit var notificationsRelativeLayout: RelativeLayout
  private lateinit var notificationsImageButton: ImageButton
  private lateinit var notificationsTextView: TextView
  private lateinit var toolbarCartImageButton: ImageButton
  private lateinit var cartItemsTextView: TextView
  private lateinit var sectionsView: SectionsView
  private lateinit var homeLinearLayout: LinearLayout
  private val navigationViewModel by lazy {
    val activity: Activity = requireActivity()
    val factory = ViewModelFactory(activity.application)
    ViewModelProvider(this, factory)[NavigationViewModel::class.java]
  }
  private val facilitiesViewModel by lazy {
    val activity: Activity = requireActivity()
    val factory = ViewModelFactory(activity.application)
    ViewModelProvider(this, factory)[FacilitiesViewModel::class.java]
  }
  private val personViewModel by lazy {
    val activity: Activity = requireActivity()
    val factory = ViewModelFactory(activity.application)
    ViewModelProvider(this, factory)[PersonViewModel::class.java]
  }
  /**
   * Registered as a property initializer because activity-result launchers must be registered
   * before the fragment reaches STARTED; the result callback handles no result codes.
   */
  private val sectionsActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
      when (result.resultCode) {

      }
    }
  /** Result code 1 (the account was unlinked) reloads the sections; any other keeps them. */
  private val associatedAccountActivityLauncher: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      if (it.resultCode == AssociatedAccountFragment.RESULT_CODE_DISSASOCIATE_ACCOUNT_OK) {
        sectionsView.init(2, null, null, 0, 0, false, true, false)
      }
    }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    rootView = inflater.inflate(R.layout.cronos__fragment_home, container, false) as ViewGroup
    val backImageButton: ImageButton = rootView.findViewById(R.id.cronos__toolbar_back_image_button)
    this.notificationsRelativeLayout =
      rootView.findViewById(R.id.cronos__notifications_relative_layout)
    this.notificationsImageButton =
      rootView.findViewById(R.id.cronos__notifications_image_button)
    this.notificationsTextView =
      rootView.findViewById(R.id.cronos__notifications_text_view)
    this.toolbarCartImageButton =
      rootView.findViewById(R.id.cronos__toolbar_cart_image_button)
    this.cartItemsTextView = rootView.findViewById(R.id.cronos__cart_items_text_view)
    this.homeLinearLayout = rootView.findViewById(R.id.cronos__home_linear_layout)
    val welcomeLinearLayout: LinearLayout =
      rootView.findViewById(R.id.cronos__welcome_linear_layout)
    val welcomeTextView: TextView =
      rootView.findViewById(R.id.cronos__welcome_text_view)
    // The back button is shown only when an email was provided at launch, and it finishes the
    // hosting activity rather than popping a back stack.
    if (AppLaunch.email != null) {
      backImageButton.visibility = View.VISIBLE
      backImageButton.setOnClickListener { activity?.finish() }
      backImageButton.contentDescription = getString(R.string.cronos__action_back)
    } else {
      backImageButton.visibility = View.GONE
    }
    notificationsImageButton.setOnClickListener {
      val intent = Intent(context, NotificationListActivity::class.java)
      val bundle = Bundle()
      bundle.putString("menuCode", AppData.notificationsMenuCode)
      bundle.putString("menuTitle", AppData.notificationsMenuTitle)
      intent.putExtras(bundle)
      startActivity(intent)
    }
    // INVISIBLE rather than GONE keeps the toolbar layout width stable when notifications are off;
    // a null flag is treated as disabled.
    if (AppData.notificationsEnabled == true) {
      notificationsRelativeLayout.visibility = View.VISIBLE
    } else {
      notificationsRelativeLayout.visibility = View.INVISIBLE
    }
    toolbarCartImageButton.setOnClickListener {
      // Access cart.
      startActivity(Intent(context, CartSummaryActivity::class.java))
    }

    // Recover the active account, if it exists, to obtain additional data, such as the user's name.
    val account = context?.let { AccountPreferences(it).account }
    if (account != null) {
      welcomeTextView.text = String.format(getString(R.string.cronos__home_welcome_text), account.profile?.person_firstname)
      welcomeLinearLayout.visibility = View.VISIBLE
    } else {
      welcomeLinearLayout.visibility = View.GONE
    }

    // Initialize the progress dialog.
    if (progressDialog == null) {
      progressDialog = ProgressDialog(context)
      progressDialog?.setMessage(getString(R.string.cronos__wait))
      progressDialog?.setCancelable(false)
    }

    // Adding application sections.
    this.sectionsView = SectionsView(requireActivity(), viewLifecycleOwner, null)
    // A generated id is assigned because the view is built in code and added at runtime, not
    // declared in the layout.
    sectionsView.id = View.generateViewId()
    sectionsView.setOnGetSectionsListener(this)
    sectionsView.setOnGetFacilityListener(this)
    sectionsView.setOnSubmenuInNewWindowSelectedListener(this)
    sectionsView.setOnVerifyAuthorizationStatusListener(this)
    sectionsView.setOnAssociatedAccountSelectedListener(this)
    homeLinearLayout.addView(sectionsView)
    // Must run after the listeners are set and the view is attached, since initialization may
    // immediately call back into onGetSections or onVerifyAuthorizationStatus.
    sectionsView.init(2, null, null, 0, 0, false, true, false)
    return rootView
  }

  override fun onResume() {
    super.onResume()

    // Set cart items.
    val cartItemsEmpty: Boolean = Utils.stringIsNullOrEmpty(AppData.cart_code)
    // A non-empty cart code counts as a live cart; the badge then shows AppData.cart_items, and an
    // empty code hides the badge and resets it to "0" whatever the stored count.
    if (!cartItemsEmpty) {
      cartItemsTextView.text = AppData.cart_items.toString()
      cartItemsTextView.visibility = View.VISIBLE

      // Set accesibility content description.
      val cartItemsAccesibilityData = String.format(
        "%1\$s %2\$s",
        getString(R.string.cronos__cart),
        this.resources.getString(R.string.cronos__cart_list_items, AppData.cart_items)
      )
      // Combines the cart label and the quantity phrase, for example the cart label followed by
      // the plural text for three items.
      toolbarCartImageButton.contentDescription = cartItemsAccesibilityData
    } else {
      cartItemsTextView.text = "0"
      cartItemsTextView.visibility = View.INVISIBLE

      // Set accesibility content description.
      toolbarCartImageButton.contentDescription = getString(R.string.cronos__cart)
    }

    // Set unread messages.
    val account = context?.let { AccountPreferences(it).account }
    // Unread counts are fetched only for a signed-in account; without one the badge keeps whatever
    // it showed before.
    if (account != null) {
      // Get unread notifications count.
      setupViewModelPerson()
      personViewModel.getUnreadNotificationCount(account.profile?.session_token)
    }
  }

  /**
   * Callback from SectionsView; the observer is attached first so the LiveData update from
   * getSections is not missed.
   */
  override fun onGetSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) {
    setupViewModelSections()
    navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
  }

  private fun setupViewModelSections() {
    // observeOnce attaches a single-use observer per request, so each onGetSections call must
    // register again before triggering the fetch. LOADING shows the dialog; any final status
    // resets the wrapper and dismisses the dialog in the finally block, even if handling throws.
    navigationViewModel.getSectionsLiveData.observeOnce(viewLifecycleOwner) { wrapper ->
      wrapper?.let {
        try {
          when (it.status) {
            Status.RESET -> { }
            Status.LOADING -> {
              progressDialog?.show()
            }
            else -> {
              // The inner try/finally guarantees reset() and dismiss() run after SUCCESS or any
              // error status; an exception in the handler then falls through to the outer catch
              // and shows the generic error toast.
              try {
                when (it.status) {
                  Status.SUCCESS -> {
                    sectionsView.loadSections(it.data)
                  }
                  Status.BACKEND_ERROR -> {
                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                  }
                  Status.NETWORK_ERROR -> {
                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                  }
                  Status.UNKNOWN_ERROR -> {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                  }
                  else -> { }
                }
              } finally {
                // Reset Observer.
                it.reset()
                progressDialog?.dismiss()
              }
            }
          }
        } catch (e: Exception) {
          Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  /**
   * Observer set up before the request for the same reason as onGetSections.
   */
  override fun onGetFacility(url: String?, facility_code: String, session_token: String?) {
    setupViewModelFacility()
    facilitiesViewModel.getFacility(url, facility_code, session_token)
  }

  private fun setupViewModelFacility() {
    // Same single-use observer pattern as the sections request: register before calling
    // getFacility, reset after any terminal status so a later LiveData delivery of the old result
    // is treated as RESET and ignored.
    facilitiesViewModel.getFacilityLiveData.observeOnce(viewLifecycleOwner) { wrapper ->
      wrapper?.let {
        try {
          when (it.status) {
            Status.RESET -> { }
            Status.LOADING -> {
              progressDialog?.show()
            }
            else -> {
              try {
                when (it.status) {
                  Status.SUCCESS -> {
                    val facility = it.data

                    // The cast assumes the hosting context is a BaseActivity; any other host
                    // throws ClassCastException, which the outer catch turns into the generic
                    // error toast.
                    val intent = Intent(context as BaseActivity, FacilityActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("facility_code", facility?.code)
                    bundle.putParcelable("extern_identity", facility?.extern_identity)
                    bundle.putParcelable("extern_system", facility?.extern_system)
                    intent.putExtras(bundle)
                    startActivity(intent)
                  }
                  Status.BACKEND_ERROR -> {
                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                  }
                  Status.NETWORK_ERROR -> {
                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                  }
                  Status.UNKNOWN_ERROR -> {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                  }
                  else -> { }
                }
              } finally {
                // Reset Observer.
                it.reset()
                progressDialog?.dismiss()
              }
            }
          }
        } catch (e: Exception) {
          Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  private fun setupViewModelPerson() {
    // Unlike the other observers, LOADING shows no progress dialog, so this refresh on every
    // resume runs silently; the wrapper is still reset after any final status.
    personViewModel.getUnreadNotificationCountLiveData.observeOnce(viewLifecycleOwner) { wrapper ->
      wrapper?.let {
        try {
          when (it.status) {
            Status.RESET,
            Status.LOADING -> {
            }
            else -> {
              try {
                when (it.status) {
                  Status.SUCCESS -> {
                    val unreadCount = it.data
                    // A null count is treated as zero.
                    if ((unreadCount ?: 0) > 0) {
                      notificationsTextView.text = unreadCount.toString()
                      notificationsTextView.visibility = View.VISIBLE

                      // Content description for notifications.
                      notificationsImageButton.contentDescription = this.resources.getString(R.string.cronos__accessibility_notifications, unreadCount)
                    } else {
                      notificationsTextView.text = "0"
                      notificationsTextView.visibility = View.INVISIBLE

                      notificationsImageButton.contentDescription = getString(R.string.cronos__notifications)
                    }
                  }
                  Status.BACKEND_ERROR -> {
                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                  }
                  Status.NETWORK_ERROR -> {
                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                  }
                  Status.UNKNOWN_ERROR -> {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                  }
                  else -> { }
                }
              } finally {
                it.reset()
              }
            }
          }
        } catch (e: Exception) {
          Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
        }
      }
    }
  }

  override fun onSubmenuInNewWindowSelected(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, viewId: Int) {
    val intent = Intent(context, SectionsActivity::class.java)
    // The image fields are cleared before parceling, which keeps the image data out of the Intent
    // extras passed to SectionsActivity. widgetMenu must be non-null or this throws.
    widgetMenu!!.image = null
    widgetMenu.image_mime_type = null
    val bundle = Bundle()
    bundle.putInt("sectionLocation", sectionLocation)
    bundle.putParcelable("widgetMenuBase", widgetMenu)
    bundle.putParcelable("facility", facility)
    bundle.putInt("menuType", menuType)
    bundle.putInt("levelIndexBase", levelIndex)
    bundle.putInt("viewIdBase", viewId)
    intent.putExtras(bundle)
    sectionsActivityLauncher.launch(intent)
  }

  override fun onAssociatedAccountSelected(associatedAccount: AssociatedAccount) {
    val intent = Intent(context, AssociatedAccountActivity::class.java)
    intent.putExtra("associatedAccount", associatedAccount)
    associatedAccountActivityLauncher.launch(intent)
  }

  override fun onVerifyAuthorizationStatus(sectionViewId: Int, facilitiesViewId: Int, showDialog: Boolean) {
    // The ids are stored so later permission results can target the same section and facility
    // views.
    this.sectionViewId = sectionViewId
    this.facilitiesViewId = facilitiesViewId

    // Verify location providers and permission.
    verifyAuthorizationStatus(showDialog)
  }

  private fun verifyAuthorizationStatus(showDialog: Boolean) {
    // Location counts as available when either the GPS or the network provider is enabled; the
    // fine-location permission is checked only in that case.
    val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val builder = AlertDialog.Builder(context)
    val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

    // First check if GPS or network providers is activated
    if (!gpsEnabled && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
      // Show alert dialog when only showDialog is false.
      if (!showDialog) {
        builder.setTitle(this.resources.getString(R.string.cronos__disabled_location_alert_title))
          .setMessage(this.resources.getString(R.string.cronos__disabled_location_alert_message))
          .setCancelable(false)
          .setPositiveButton(this.resources.getString(R.string.cronos__action_yes)) { _, _ ->
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
          }
          .setNegativeButton(R.string.cronos__action_no) { dialog, _ -> dialog.dismiss() }
        val alert = builder.create()
        alert.show()
      }

      // Show no location permission.
      sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
    } else {
      // Finally check if location permission is activated
      if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        // Permission granted and a provider enabled: the activate-location message is removed from
        // both views.
        sectionsView.hideActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
      } else {
        val shouldShowPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
        // Show alert dialog when only showDialog is false.
        if (!showDialog) {
          // shouldShowRequestPermissionRationale is false both before the first request and after
          // a permanent denial, so this branch may ask again; the true case sends the user to the
          // app settings screen instead.
          if (!shouldShowPermissionRationale) {
            builder.setTitle(this.resources.getString(R.string.cronos__activate_location_alert_title))
              .setMessage(this.resources.getString(R.string.cronos__activate_location_alert_message))
              .setCancelable(false)
              .setPositiveButton(this.resources.getString(R.string.cronos__action_yes)) { _, _ ->
                ActivityCompat.requestPermissions(
                  requireActivity(),
                  arrayOf<String>(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                  REQUEST_CODE_LOCATION_PERMISSION
                )
              }
              .setNegativeButton(R.string.cronos__action_no) { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
          } else {
            builder.setTitle(this.resources.getString(R.string.cronos__denied_location_alert_title))
              .setMessage(this.resources.getString(R.string.cronos__denied_location_alert_message))
              .setCancelable(false)
              .setPositiveButton(this.resources.getString(R.string.cronos__action_yes)) { _, _ ->
                val intent = Intent(
                  Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                  Uri.parse("package:es.i2a.cronos")
                )
                startActivity(intent)
              }
              .setNegativeButton(R.string.cronos__action_no) { dialog, _ -> dialog.dismiss() }
            val alert = builder.create()
            alert.show()
          }
        }

        // Show no location permission.
        sectionsView.showActivateLocationMessageRelativeLayout(sectionViewId, facilitiesViewId)
      }
    }
  }
}
