/*
 * Shows the external system behind one facility, lists that facility's sections, and hands an
 * associated Account back to the hosting activity. onCreateView reads the facility code from the
 * arguments, prepares the header views and attaches the observer in setupViewModel before it asks
 * FacilitiesViewModel for the facility. On a successful response that observer fills the header
 * and builds a new SectionsView. The SectionsView then calls back into onGetSections,
 * onSubmenuInNewWindowSelected or onAssociateAccountSelected. Two paths end the activity with
 * RESULT_CODE_ASSOCIATE_ACCOUNT_OK and the account in the "account" extra: a SectionsActivity
 * result and the LoginCredentialsFragment callback.
 */
package es.i2a.cronos.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.ExternSystem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.modules.SectionsView
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.service.observeOnce
import es.i2a.cronos.viewModel.FacilitiesViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Listens for three SectionsView callbacks and one LoginCredentialsFragment callback. The lateinit
 * sectionsView is assigned only after a SUCCESS facility response, so the section callbacks and
 * setupViewModelSections rely on that response having arrived first.
 */
class AssociateAccountFragment : BaseFragment(), SectionsView.OnGetSectionsListener, SectionsView.OnSubmenuInNewWindowSelectedListener, SectionsView.OnAssociateAccountSelectedListener,
        LoginCredentialsFragment.OnLoginCredentialsListener {

    private lateinit var associateAccountLinearLayout: LinearLayout
    private lateinit var externSystemRelativeLayout: RelativeLayout
    private lateinit var externSystemImageView: ImageView
    private lateinit var moreInformationImageButton: ImageButton
    private lateinit var externSystemNameTextView: TextView
    private lateinit var externSystemAddressTextView: TextView
    private lateinit var seeLocationLinearLayout: LinearLayout
    private lateinit var sectionsLinearLayout: LinearLayout
    private lateinit var sectionsView: SectionsView

    /**
     * Both observers share this dialog. Each shows it on LOADING, and each dismisses it in a
     * finally block after any other status, so a failed request does not leave it on screen.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Scoped to this fragment through ViewModelProvider(this), so it is not shared with the
     * activity or other fragments. It is built lazily on first use, which happens in
     * setupViewModel, after requireActivity() is valid.
     */
    private val facilitiesViewModel: FacilitiesViewModel by lazy {
        val application = requireActivity().application
        val factory = ViewModelFactory(application)
        ViewModelProvider(this, factory)[FacilitiesViewModel::class.java]
    }

    private val navigationViewModel: NavigationViewModel by lazy {
        val application = requireActivity().application
        val factory = ViewModelFactory(application)
        ViewModelProvider(this, factory)[NavigationViewModel::class.java]
    }

    /**
     * Taken from the "facility_code" argument. When the argument is missing, getFacility receives
     * an empty string instead.
     */
    private var facility_code: String? = null

    /**
     * Replaced on every SUCCESS response. The click listeners dereference it with !!. That holds
     * because their views stay GONE until a SUCCESS response in which externSystem is non-null and
     * has a location or a non-empty web value.
     */
    private var externSystem: ExternSystem? = null

    /**
     * Registered as a field initializer so it exists before the fragment starts, which the
     * Activity Result API requires. Only result code 2 from SectionsActivity is acted on. Any
     * other code leaves this screen open.
     */
    private val sectionsActivityLauncherForOnSubmenuInNewWindowSelected = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        when (result.resultCode) {
            2 -> {

                // Se obtiene un objeto de cuenta desde el SectionsActivity y se
                // setea como resultado de esta Activity

                val data = result.data
                val extras = data?.extras

                // If SectionsActivity returned no extras, account is null and is still forwarded
                // as a null "account" extra.
                val account: Account? = extras?.getParcelable("account")
                val intent = Intent()
                val bundle = Bundle()
                bundle.putParcelable("account", account)
                intent.putExtras(bundle)
                // The result is set on the host activity, so whoever started it receives
                // RESULT_FIRST_USER with the account. finish() then closes the whole flow.
                requireActivity().setResult(RESULT_CODE_ASSOCIATE_ACCOUNT_OK, intent)
                requireActivity().finish()
            }
            else -> {
            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Inflate the layout for this fragment
        val fragmentView = inflater.inflate(R.layout.cronos__fragment_associate_account, container, false)

        associateAccountLinearLayout = fragmentView.findViewById(R.id.cronos__associate_account_linear_layout)
        externSystemRelativeLayout = fragmentView.findViewById(R.id.cronos__extern_system_relative_layout)
        externSystemImageView = fragmentView.findViewById(R.id.cronos__extern_system_image_view)
        val toolbarBackImageButton = fragmentView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        moreInformationImageButton = fragmentView.findViewById(R.id.cronos__more_information_image_button)
        externSystemNameTextView = fragmentView.findViewById(R.id.cronos__extern_system_name_text_view)
        externSystemAddressTextView = fragmentView.findViewById(R.id.cronos__extern_system_address_text_view)
        seeLocationLinearLayout = fragmentView.findViewById(R.id.cronos__see_location_linear_layout)
        sectionsLinearLayout = fragmentView.findViewById(R.id.cronos__sections_linear_layout)

        // Arguments are optional. Without them facility_code stays null.
        val bundle = this.arguments
        if (bundle != null) {
            facility_code = bundle.getString("facility_code")
        }

        // Back ends the flow with RESULT_CANCELED and no account extra.
        toolbarBackImageButton.setOnClickListener {
            requireActivity().setResult(Activity.RESULT_CANCELED)
            requireActivity().finish()
        }

        // Both optional header actions start hidden and get their listener here. The SUCCESS
        // branch of setupViewModel is the only place that makes them visible.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }
        moreInformationImageButton.setOnClickListener {
            // Opens externSystem.web in whatever app handles ACTION_VIEW. The button is visible
            // only when web is non-empty.
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(externSystem!!.web))
            requireContext().startActivity(browserIntent)
        }

        seeLocationLinearLayout.visibility = View.GONE
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }
        seeLocationLinearLayout.setOnClickListener {
            // Se inicializa el LocationFragment metiendo en el Bundle los datos de localización
            // que se usarán para mostrar en el mapa correspondiente
            val bundle = Bundle()
            bundle.putString("name", externSystem!!.extern_system_name)
            bundle.putString("address", externSystem!!.address)
            // LocationFragment is added over the activity's content frame and put on the back
            // stack, so Back returns to this screen.
            bundle.putParcelable("location", externSystem!!.location)
            val locationFragment = LocationFragment()
            locationFragment.arguments = bundle
            // Marcamos el fragment para una futura superposición sobre el container de la Activity
            // Marcamos el fragment como añadido a la lista de navegación
            // Llevamos a cabo la transacción
            requireActivity().supportFragmentManager.beginTransaction().add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment").addToBackStack(null).commit()
        }

        // Inicializar el ProgressDialog
        if (progressDialog == null) {
            // The dialog is not cancelable, so the user cannot close it while a request is in
            // flight. The null check keeps an existing dialog when the view is recreated.
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // The observer is attached before the request is issued, so the LOADING and result
        // emissions that follow reach it.
        setupViewModel()

        val appContext: Context = requireActivity().applicationContext
        val account = AccountPreferences(appContext).account
        // The session token comes from the stored account and is null when no account is stored.
        facilitiesViewModel.getFacility(null, facility_code ?: "", account?.profile?.session_token)

        return fragmentView
    }

    private fun setupViewModel() {
        // A plain observe on viewLifecycleOwner, so every emission is handled until the view is
        // destroyed. The outer when handles LOADING. Every other status goes through the inner
        // try, whose finally dismisses the dialog.
        facilitiesViewModel.getFacilityLiveData.observe(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> if (progressDialog != null) progressDialog!!.show()
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.LOADING -> if (progressDialog != null) progressDialog!!.show()
                                Status.SUCCESS -> {

                                    // Se muestra la cabecera con los datos del sistema externo
                                    // y las secciones asociadas

                                    externSystem = networkResponse.data?.extern_system

                                    externSystemRelativeLayout.visibility = View.VISIBLE

                                    // Images are cached in memory and on disk. RGB_565 uses 2
                                    // bytes per pixel instead of 4 for ARGB_8888, which halves the
                                    // bitmap memory. IN_SAMPLE_INT downsamples by an integer
                                    // factor to fit the view.
                                    val defaultOptions = DisplayImageOptions.Builder().cacheInMemory(true).resetViewBeforeLoading(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                                            .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build()

                                    try {
                                        ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + externSystem?.logo, externSystemImageView, defaultOptions)
                                    } catch (ignore: Exception) {
                                    }

                                    externSystemNameTextView.text = externSystem?.extern_system_name
                                    externSystemAddressTextView.text = externSystem?.address
                                    if (externSystem?.location != null) {
                                        seeLocationLinearLayout.visibility = View.VISIBLE
                                    }
                                    if (!Utils.stringIsNullOrEmpty(externSystem?.web)) {
                                        moreInformationImageButton.visibility = View.VISIBLE
                                    }

                                    // Clearing first means a repeated SUCCESS replaces the old
                                    // SectionsView rather than stacking a second one below it.
                                    sectionsLinearLayout.removeAllViews()
                                    // A new SectionsView is built each time. generateViewId gives
                                    // it a unique id inside the layout.
                                    sectionsView = SectionsView(requireActivity(), viewLifecycleOwner, null)
                                    sectionsView.id = View.generateViewId()
                                    sectionsView.setOnGetSectionsListener(this@AssociateAccountFragment)
                                    sectionsView.setOnSubmenuInNewWindowSelectedListener(this@AssociateAccountFragment)
                                    sectionsView.setOnAssociateAccountSelectedListener(this@AssociateAccountFragment)
                                    sectionsLinearLayout.addView(sectionsView)

                                    // Listeners are registered and the view is added before init
                                    // runs, so any callback that init triggers, such as
                                    // onGetSections, reaches this fragment.
                                    sectionsView.init(1, null, null, 0, 0, false, true, false)
                                }
                                // The error statuses differ in message source. UNKNOWN_ERROR and
                                // NETWORK_ERROR show fixed strings, while BACKEND_ERROR shows the
                                // message from the server's error.
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }
                                            .show()
                                }
                                Status.BACKEND_ERROR -> {
                                    val error = networkResponse.error
                                    Utils.toast(requireActivity(), error?.message, false) { _, _ -> }
                                            .show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            if (progressDialog != null) progressDialog!!.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception thrown while handling a response, including from the view updates
                // above, ends in the same generic error toast.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onGetSections(
            url: String,
            section_location: Int,
            menu_code: String?,
            facility_code: String?,
            menu_type: Int,
            session_token: String,
    ) {
        // A new observer is registered right before each request, so the response to this
        // particular request is handled.
        setupViewModelSections()
        navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
    }

    private fun setupViewModelSections() {
        // RESET is skipped. After any final status the finally block calls
        // networkResponse.reset(), then dismisses the dialog.
        navigationViewModel.getSectionsLiveData.observeOnce(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.RESET -> {
                    }
                    Status.LOADING -> if (progressDialog != null) progressDialog!!.show()
                    else -> {
                        try {
                            when (networkResponse.status) {
                                Status.SUCCESS -> {
                                    // Loads the sections into the SectionsView built by the most
                                    // recent facility SUCCESS. That is the view that issued this
                                    // request.
                                    sectionsView.loadSections(networkResponse.data)
                                }
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }
                                            .show()
                                }
                                Status.BACKEND_ERROR -> {
                                    val error = networkResponse.error
                                    Utils.toast(requireActivity(), error?.message, false) { _, _ -> }
                                            .show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            networkResponse.reset()
                            if (progressDialog != null) progressDialog!!.dismiss()
                        }
                    }
                }
            } catch (e: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Packs the selected menu, facility, menu type, level index and view id into extras for
     * SectionsActivity. Launching through the registered launcher sends its result back to the
     * handler defined above.
     */
    override fun onSubmenuInNewWindowSelected(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, viewId: Int) {
        val intent = Intent(context, SectionsActivity::class.java)
        val bundle = Bundle()
        with(bundle) {
            putInt("sectionLocation", sectionLocation)
            putParcelable("widgetMenuBase", widgetMenu)
            putParcelable("facility", facility)
            putInt("menuType", menuType)
            putInt("levelIndexBase", levelIndex)
            putInt("viewIdBase", viewId)
        }
        intent.putExtras(bundle)
        sectionsActivityLauncherForOnSubmenuInNewWindowSelected.launch(intent)
    }

    /**
     * Opens LoginCredentialsFragment over the activity's content frame for the chosen widgetMenu.
     * This fragment is set as its listener, so successful credentials arrive in
     * onAssociateAccountLoginCredentials.
     */
    override fun onAssociateAccountSelected(widgetMenu: WidgetMenu) {

        // Inicializa el fragment de los datos de acceso
        val loginCredentialsFragment = LoginCredentialsFragment()

        val bundle = Bundle()
        with(bundle) {
            putParcelable("widgetMenu", widgetMenu)
        }

        loginCredentialsFragment.arguments = bundle
        loginCredentialsFragment.setOnLoginCredentialsListener(this)

        // Añade el fragment a la cola
        val fragmentTransaction = (context as BaseActivity?)!!.supportFragmentManager.beginTransaction()
        // Se añade el LoginCredentialsFragment. Marca el fragment para una futura superposición sobre el container de la Activity
        // Se marca el fragment como añadido a la lista de navegación
        // Se lleva a cabo la Transaction
        fragmentTransaction.add(R.id.cronos__content_frame_layout, loginCredentialsFragment, "LoginCredentialsFragment").addToBackStack(null).commit()
    }

    /**
     * Returns the account in the same shape as the SectionsActivity path: an "account" parcelable
     * extra with RESULT_CODE_ASSOCIATE_ACCOUNT_OK. It then finishes the activity.
     */
    override fun onAssociateAccountLoginCredentials(account: Account) {
        val intent = Intent()
        val bundle = Bundle()
        bundle.putParcelable("account", account)
        intent.putExtras(bundle)
        requireActivity().setResult(RESULT_CODE_ASSOCIATE_ACCOUNT_OK, intent)
        requireActivity().finish()
    }

    companion object {
        /**
         * RESULT_FIRST_USER is the first result code available for app-defined results.
         * RESULT_CODE_CANCEL equals RESULT_CANCELED, the code the back button sets directly.
         */
        const val RESULT_CODE_ASSOCIATE_ACCOUNT_OK = Activity.RESULT_FIRST_USER
        const val RESULT_CODE_CANCEL = Activity.RESULT_CANCELED
    }
}
