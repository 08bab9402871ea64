/*
 * Shows an external account linked to a facility and lets the user unlink it. onCreateView reads
 * the AssociatedAccount from the arguments, registers it in AppData, fills the facility header,
 * wires the observers and then posts a refresh-token request. A SUCCESS response reaches
 * showAccount, which draws the profile and adds a SectionsView; that view calls back through
 * onGetSections and onSubmenuInNewWindowSelected. Unlinking goes through a confirmation dialog:
 * with an open cart the cart is cancelled first, and only that call's success triggers the delete
 * request, whose success resets AppData and finishes the activity. All observers share one
 * ProgressDialog and are bound to viewLifecycleOwner.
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

import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.SectionsActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.AssociatedAccount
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
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.NavigationViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Locale

/**
 * Implements both SectionsView listeners so that the SectionsView built in showAccount hands
 * section loading and new-window navigation back to this fragment.
 */
class AssociatedAccountFragment : BaseFragment(), SectionsView.OnGetSectionsListener, SectionsView.OnSubmenuInNewWindowSelectedListener {

    // View
    private var progressDialog: ProgressDialog? = null

    /**
     * Assigned in onCreateView, so touching these lateinit fields before the view exists throws.
     * This layout hosts the SectionsView added in showAccount.
     */
    private lateinit var associatedAccountsLinearLayout: LinearLayout
    /**
     * Made visible only by showAccount, after a successful refresh-token response.
     */
    private lateinit var associateAccountLinearLayout: LinearLayout
    private lateinit var profileLinearLayout: LinearLayout

    private lateinit var avatarShapeableImageView: ShapeableImageView
    private lateinit var initialsTextView: TextView
    private lateinit var fullNameTextView: TextView
    private lateinit var identifierTextView: TextView
    /**
     * Null until showAccount runs; every call to showAccount builds and adds a new instance.
     */
    var sectionsView: SectionsView? = null

    /**
     * Must be passed in the arguments under the key "associatedAccount"; onCreateView and the
     * click listeners dereference it with !!, so a missing value throws.
     */
    private var associatedAccount: AssociatedAccount? = null

    /**
     * Each view model is created on first access, scoped to this fragment, so it lives as long as
     * the fragment and not only its view.
     */
    private val accountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(AccountViewModel::class.java)
    }
    private val cartsViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(CartsViewModel::class.java)
    }
    private val navigationViewModel by lazy {
        ViewModelProvider(
            this,
            ViewModelFactory(requireActivity().application))[NavigationViewModel::class.java]
    }

    /**
     * Order matters here: views are bound, the account is read and stored in AppData, the header
     * is filled, the observers are attached, and only then is the refresh-token request posted.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cronos__fragment_associated_account, container, false) as ViewGroup

        val facilityImageView: ImageView = view.findViewById(R.id.cronos__facility_image_view)
        val backImageButton: ImageButton = view.findViewById(R.id.cronos__toolbar_back_image_button)
        val moreInfoImageButton: ImageButton = view.findViewById(R.id.cronos__more_information_image_button)
        val facilityNameTextView: TextView = view.findViewById(R.id.cronos__facility_name_text_view)
        val facilityAddressTextView: TextView = view.findViewById(R.id.cronos__facility_address_text_view)
        val seeLocationLinearLayout: LinearLayout = view.findViewById(R.id.cronos__see_location_linear_layout)
        associatedAccountsLinearLayout = view.findViewById(R.id.cronos__associated_accounts_linear_layout)
        associateAccountLinearLayout = view.findViewById(R.id.cronos__associate_account_linear_layout)
        val associatedAccountLinearLayout: LinearLayout = view.findViewById(R.id.cronos__associated_account_linear_layout)
        val associatedAccountTextView: TextView = view.findViewById(R.id.cronos__associated_account_text_view)
        profileLinearLayout = view.findViewById(R.id.cronos__profile_linear_layout)
        avatarShapeableImageView = view.findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = view.findViewById(R.id.cronos__initials_text_view)
        fullNameTextView = view.findViewById(R.id.cronos__full_name_text_view)
        identifierTextView = view.findViewById(R.id.cronos__identifier_text_view)
        val disassociateAccountButton: Button = view.findViewById(R.id.cronos__disassociate_account_button)

        // Arguments are read on each view creation, so a recreated view picks up the same account
        // again.
        val bundle = this.arguments

        if (bundle != null) {
            associatedAccount = bundle.getParcelable("associatedAccount")
        }

        // Set ProgressDialog
        if (progressDialog == null) {
            // The dialog is created only once per fragment instance, because the null check keeps
            // a recreated view from making a second one. It is non-cancelable, so only the
            // observers' dismiss calls close it.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Set back listener
        backImageButton.setOnClickListener {
            // The AppData link is cleared before finishing, so the caller sees RESULT_CODE_CANCEL
            // (0) and no leftover associated account.
            AppData.resetAssociatedAccount()
            requireActivity().setResult(RESULT_CODE_CANCEL)
            requireActivity().finish()
        }

        // Hide more info button until the web is known
        moreInfoImageButton.isVisible = false

        // Clearing an existing listener before setting a new one keeps the step explicit, although
        // setOnClickListener replaces any previous listener anyway.
        if (moreInfoImageButton.hasOnClickListeners()) {
            moreInfoImageButton.setOnClickListener(null)
        }

        // Set more info listener
        moreInfoImageButton.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(associatedAccount!!.extern_system.web))
            requireContext().startActivity(intent)
        }

        // Set see location LinearLayout visibility and listener
        seeLocationLinearLayout.isVisible = false

        // Stays hidden unless the facility has a location, as checked further down.
        if (seeLocationLinearLayout.hasOnClickListeners()) {
            seeLocationLinearLayout.setOnClickListener(null)
        }

        // Open the location of the facility
        seeLocationLinearLayout.setOnClickListener {
            // Passes the facility name, address and location under the keys "name", "address" and
            // "location" to the new LocationFragment.
            val bundleLocationFragment = Bundle()
            bundleLocationFragment.putString("name", associatedAccount!!.extern_system.extern_system_name)
            bundleLocationFragment.putString("address", associatedAccount!!.extern_system.address)
            bundleLocationFragment.putParcelable("location", associatedAccount!!.extern_system.location)

            val locationFragment = LocationFragment()
            locationFragment.arguments = bundleLocationFragment

            // add rather than replace keeps this fragment underneath, and addToBackStack lets Back
            // pop the location screen to return here.
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.cronos__content_frame_layout, locationFragment, "LocationFragment")
                .addToBackStack(null)
                .commit()
        }

        // Set extern identity
        AppData.setAssociatedAccount(associatedAccount!!.extern_identity, associatedAccount!!.extern_system, requireActivity().applicationContext)

        // Display facility image when is ready
        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            // Display image when is ready
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64," + associatedAccount!!.extern_system.logo, facilityImageView, options)
        } catch (exception: Exception) {
            // Image loading errors are ignored
        }

        // Header text comes straight from the extern system with no null fallback.
        facilityNameTextView.text = associatedAccount!!.extern_system.extern_system_name
        facilityAddressTextView.text = associatedAccount!!.extern_system.address

        // Show see location when the facility has a location
        if (associatedAccount!!.extern_system.location != null) {
            // Shown only for a non-null location, so the listener above never runs without one.
            seeLocationLinearLayout.isVisible = true
        }

        // Display more information
        if (!Utils.stringIsNullOrEmpty(associatedAccount!!.extern_system.web)) {
            // A null or empty web value leaves the more-info button hidden.
            moreInfoImageButton.isVisible = true
        }

        // Set accessibility for disassociate account button
        disassociateAccountButton.contentDescription = getString(R.string.cronos__disassociate_account_disassociate_account_button)

        // Set disassociate account click listener
        disassociateAccountButton.setOnClickListener { button ->
            if (Utils.stringIsNullOrEmpty(AppData.cart_code)) {
                // With no cart code the dialog confirms a direct disassociation. With a code
                // present the else branch asks first and calls cancelCart, whose SUCCESS handler
                // then calls disassociateAccount, so the two requests always run in that order.
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(button.context.getString(R.string.cronos__disassociate_account_alert_message))
                    .setCancelable(false)
                    .setPositiveButton(button.context.getString(R.string.cronos__action_yes)) { dialog, which ->
                        disassociateAccount()
                    }
                    .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                        dialog.dismiss()
                    }
                builder.create().show()
            } else {
                val builder = AlertDialog.Builder(requireContext())
                builder.setMessage(getString(R.string.cronos__disassociate_account_cancelcart_alert_message))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.cronos__action_yes)) { dialog, which ->
                        cancelCart()
                    }
                    .setNegativeButton(R.string.cronos__action_no) { dialog, which ->
                        dialog.dismiss()
                    }
                builder.create().show()
            }
        }

        // Observers are attached before the first request is posted, so its responses have a
        // handler.
        setupViewModel()

        // The refresh body carries only the extern identity's authentication provider code. The
        // session token comes from AppData and the server from AppData.requestServer.
        val body = RefreshToken()
        body.authentication_provider_code = associatedAccount!!.extern_identity.extern_authentication_provider_code
        accountViewModel.postRefreshToken(AppData.requestServer, AppData.getSessionToken(requireContext()), body)

        return view
    }

    /**
     * All three observers follow one pattern. LOADING shows the shared dialog. Any other status is
     * handled inside a try whose finally dismisses the dialog even if the handler throws, and the
     * outer catch turns any exception into the generic error_027 toast.
     */
    private fun setupViewModel() {
        accountViewModel.postRefreshTokenLiveData.observe(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (networkResponse.status) {
                            // Only SUCCESS reveals the profile. On an error the profile and
                            // associate sections stay hidden.
                            Status.SUCCESS -> showAccount(networkResponse.data)
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ -> }.show()
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }

        // On SUCCESS the cart info is reset before disassociating, so a later tap sees an empty
        // cart code and takes the direct branch.
        cartsViewModel.postCancelCartLiveData.observe(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (networkResponse.status) {
                            Status.SUCCESS -> {
                                AppData.resetCartInfo()
                                disassociateAccount()
                            }

                            // Unlike the other observers, the network and backend errors here pass
                            // a callback that pops the fragment back stack.
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()

                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ ->
                                requireActivity().supportFragmentManager.popBackStack()
                            }.show()

                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }

        // A successful delete clears the AppData link and finishes with
        // RESULT_CODE_DISSASOCIATE_ACCOUNT_OK (1) for the caller.
        accountViewModel.deleteDisassociateAccountLiveData.observe(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> progressDialog?.show()
                    else -> try {
                        when (networkResponse.status) {
                            Status.SUCCESS -> {
                                AppData.resetAssociatedAccount()
                                requireActivity().setResult(RESULT_CODE_DISSASOCIATE_ACCOUNT_OK)
                                requireActivity().finish()
                            }

                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ -> }.show()
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Saves the account in AppData, shows the profile with either the avatar image or initials on
     * a coloured circle, then builds the SectionsView under the associated-accounts layout.
     */
    private fun showAccount(account: Account?) {
        // Set extern account
        AppData.setExternAccount(account)

        // Set associate account visibility
        associateAccountLinearLayout.isVisible = true

        // Set profile visibility
        profileLinearLayout.isVisible = true

        // Only a non-null avatar string is treated as present. Any null along account or profile
        // sends the code to the initials branch.
        var accountAvatar: String? = null

        if (account?.profile?.avatar != null) {
            accountAvatar = account.profile?.avatar
        }

        if (accountAvatar != null) {
            // Uses the same image options as the facility logo. Loading errors are ignored, but
            // the avatar view is still shown and the initials hidden.
            try {
                // Display image when is ready
                ImageLoader.getInstance().displayImage(
                    "base64://data:image/jpeg;base64," + accountAvatar,
                    avatarShapeableImageView,
                    DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .resetViewBeforeLoading(true)
                        .cacheOnDisk(true)
                        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .considerExifParams(true)
                        .build()
                )
            } catch (exception: Exception) {
                // Image loading errors are ignored
            }

            // Set avatar visibility
            avatarShapeableImageView.isVisible = true

            // Set initials visibility
            initialsTextView.isVisible = false
        } else {
            // Set initials text
            val initials1 = account?.profile?.person_firstname?.substring(0, 1)?.uppercase() ?: ""
            // Each initial is the first character uppercased, and a null name gives an empty
            // string. For example, "ana" and "lópez" give "A" and "L".
            val initials2 = account?.profile?.person_lastname?.substring(0, 1)?.uppercase() ?: ""
            // The two initials are joined with no separator, e.g. "AL". The next step casts the
            // background to GradientDrawable and fills it with avatar_color parsed by
            // Color.parseColor.
            initialsTextView.text = String.format("%1\$s%2\$s", initials1, initials2)

            // Set initials background color
            (initialsTextView.background as GradientDrawable).setColor(Color.parseColor(account?.profile?.avatar_color))

            // Set avatar visibility
            avatarShapeableImageView.isVisible = false

            // Set initials visibility
            initialsTextView.isVisible = true
        }

        // Set name text
        fullNameTextView.text = String.format("%1\$s %2\$s", account?.profile?.person_firstname, account?.profile?.person_lastname)

        // Set identifier text
        identifierTextView.text = if (!Utils.isMailAddress(account?.profile?.identifier!!.trim())) {
            account.profile?.identifier
        } else {
            account.profile?.identifier!!.lowercase(Locale.ROOT)
        }

        // Set ellipsize style
        fullNameTextView.ellipsize = TextUtils.TruncateAt.END
        // Long names and identifiers are cut with an ellipsis at the end rather than wrapped.
        identifierTextView.ellipsize = TextUtils.TruncateAt.END

        // The view gets a generated id and both listeners before init is called, so any callback
        // that init triggers reaches this fragment.
        sectionsView = SectionsView(requireActivity(), viewLifecycleOwner, null)
        sectionsView?.id = View.generateViewId()
        sectionsView?.setOnGetSectionsListener(this)
        sectionsView?.setOnSubmenuInNewWindowSelectedListener(this)
        associatedAccountsLinearLayout.addView(sectionsView)
        sectionsView?.init(3, null, null, 0, 0, false, true, false)
    }

    /**
     * Attaches the sections observer before the request, so the response to this call is handled.
     */
    override fun onGetSections(url: String, section_location: Int, menu_code: String?, facility_code: String?, menu_type: Int, session_token: String) {
        setupViewModelSections()
        navigationViewModel.getSections(url, section_location, menu_code, facility_code, menu_type, session_token)
    }

    /**
     * A RESET status is skipped without touching the dialog. Any other final status is handled,
     * then reset() is called on the response and the dialog dismissed in finally.
     */
    private fun setupViewModelSections() {
        navigationViewModel.getSectionsLiveData.observeOnce(viewLifecycleOwner) { networkResponse ->
            try {
                when (networkResponse.status) {
                    Status.LOADING -> progressDialog?.show()
                    Status.RESET -> {
                        // Do nothing
                    }

                    else -> {
                        try {
                            when (networkResponse.status) {
                                // On success the received data goes straight to the SectionsView
                                // created in showAccount.
                                Status.SUCCESS -> sectionsView?.loadSections(networkResponse.data)
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }
                                    .show()
                                Status.BACKEND_ERROR -> Utils.toast(requireActivity(), networkResponse.error?.message, false) { _, _ -> }
                                    .show()
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}
                            }
                        } finally {
                            networkResponse.reset()
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (exception: Exception) {
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Opens the submenu in a new SectionsActivity, passing the location, menu, facility, type,
     * level index and view id. The bundle keys must match what that activity reads.
     */
    override fun onSubmenuInNewWindowSelected(sectionLocation: Int, widgetMenu: WidgetMenu?, facility: Facility?, menuType: Int, levelIndex: Int, viewId: Int) {
        val intent = Intent(context, SectionsActivity::class.java)

        // Set the parameters of the content frame layout
        val bundle = Bundle()
        bundle.putInt("sectionLocation", sectionLocation)
        bundle.putParcelable("widgetMenuBase", widgetMenu)
        bundle.putParcelable("facility", facility)
        bundle.putInt("menuType", menuType)
        bundle.putInt("levelIndexBase", levelIndex)
        bundle.putInt("viewIdBase", viewId)

        intent.putExtras(bundle)
        startActivity(intent)
    }

    /**
     * The cart code falls back to an empty string when null. The dialog calls this only when the
     * code is non-empty.
     */
    private fun cancelCart() {
        cartsViewModel.postCancelCart(AppData.requestServer, AppData.cart_code ?: "")
    }

    /**
     * The session token comes from the account saved in AccountPreferences, and the system code
     * from AppData.extern_system, which onCreateView set. If extern_system is null, the !! throws.
     */
    private fun disassociateAccount() {
        val accountPreferences = AccountPreferences(requireActivity().applicationContext)
        val account = accountPreferences.account
        accountViewModel.deleteDisassociateAccount(AppData.extern_system!!.extern_system_code ?: "", account?.profile?.session_token)
    }

    /**
     * Result codes for the hosting activity: 0 has the same value as Activity.RESULT_CANCELED, and
     * 1 marks a completed disassociation.
     */
    companion object {
        const val RESULT_CODE_CANCEL = 0
        const val RESULT_CODE_DISSASOCIATE_ACCOUNT_OK = 1
    }
}
