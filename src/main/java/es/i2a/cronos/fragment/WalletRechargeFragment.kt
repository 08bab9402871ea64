/*
 * Shows one facility's wallet-recharge screen: the facility header, an optional row of profiles to
 * recharge for, and one tappable row per recharge type fetched from the server. onCreateView binds
 * the views, reads the arguments and wires the header actions, then calls setupViewModel and load
 * in that order. load fills the header and asks WalletViewModel for the recharge types. The
 * observers in setupViewModel build the type rows and react to a cart lock sent through
 * LockViewModel. The selectedProfile field is set by loadAuthorizedProfiles and read by the row
 * click handlers, which either lock a cart or open the conditions fragment.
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
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.CartSummaryActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Cart
import es.i2a.cronos.model.CartItem
import es.i2a.cronos.model.Facility
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.WalletRechargeType
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.I2AAPI
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.LockViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import es.i2a.cronos.viewModel.WalletViewModel

import java.util.Locale

/**
 * Nearly all state is held in fields because the LiveData observers and the click listeners run
 * long after onCreateView returns.
 */
class WalletRechargeFragment : BaseFragment() {
    /**
     * Menu code from the arguments, sent with every server call and passed on to the conditions
     * fragment; an empty string is sent when it is null.
     */
    private var menu_code: String? = null

    /**
     * Facility from the arguments; load() and the location and web handlers dereference it with
     * !!, so the arguments must carry it.
     */
    private var facility: Facility? = null

    /**
     * Chooses whether the back button finishes the host activity or only pops back; it stays null
     * when there are no arguments, which counts as not true.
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

    private lateinit var walletRechargeTypesLinearLayout: LinearLayout

    // Other.
    private var progressDialog: ProgressDialog? = null

    /**
     * Created lazily on first use, scoped to this fragment through the shared ViewModelFactory; it
     * supplies the recharge-type list.
     */
    private val walletViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[WalletViewModel::class.java]
    }

    /**
     * Same factory and scope as walletViewModel; it sends the cart lock and reports its outcome.
     */
    private val lockViewModel by lazy {
        val application = requireActivity().application
        ViewModelProvider(this, ViewModelFactory(application))[LockViewModel::class.java]
    }

    /**
     * Profile highlighted in the profile row, used for the session token and the conditions
     * bundle; null until loadAuthorizedProfiles picks one.
     */
    private var selectedProfile: Profile? = null

    /**
     * Binds views, reads arguments and wires listeners, then runs setupViewModel before load so
     * the observers are in place before load starts the request.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val controlView = inflater.inflate(R.layout.cronos__fragment_wallet_recharge, container, false) as ViewGroup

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

        walletRechargeTypesLinearLayout = controlView.findViewById(R.id.cronos__wallet_recharge_types_linear_layout)

        // Parameters.
        arguments?.let {
            // Bundle.getBoolean gives false when the key is absent, so once arguments exist
            // backToHome is never null.
            menu_code = it.getString("menu_code")
            facility = it.getParcelable<Facility>("facility")

            backToHome = it.getBoolean("backToHome")
        }

        // Attach listeners.
        backImageButton.setOnClickListener {
            if (backToHome == true) {
                (context as BaseActivity?)?.finish()
            } else {
                (context as BaseActivity?)?.back()
            }
        }

        // Hidden by default; load() shows it only when the facility has a non-empty web value.
        moreInformationImageButton.visibility = View.GONE
        if (moreInformationImageButton.hasOnClickListeners()) {
            moreInformationImageButton.setOnClickListener(null)
        }

        moreInformationImageButton.setOnClickListener {
            // Opens the facility's web value with an ACTION_VIEW intent, so it is handled by
            // whatever app accepts that URI.
            requireContext().startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(facility!!.web)))
        }

        // Hidden by default; load() shows it only when the facility has a location.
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

            // The location fragment is added on top of this one rather than replacing it, and the
            // back stack entry lets back return here.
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
            // The normative page is given a title and a URL built from the server, menu code,
            // facility code and session token, with empty strings for missing codes.
            normativeBundle.putString("navigationTitle", resources.getString(R.string.cronos__normative))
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

        // The dialog is built once per fragment instance and reused by both observers and the
        // type-1 click handler; it cannot be cancelled by the user.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        setupViewModel()

        load()

        return controlView
    }

    /**
     * Registers two observers bound to the view lifecycle: recharge-type results build the rows,
     * and lock results open the cart summary.
     */
    private fun setupViewModel() {
        walletViewModel.getWalletRechargeTypesLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    // LOADING shows the dialog and returns early, so the finally that dismisses it
                    // only runs for a final status.
                    Status.LOADING -> {
                        progressDialog?.show()
                        return@observe
                    }
                    else -> try {
                        when (it.status) {
                            // Each failure status gets its own message; BACKEND_ERROR shows the
                            // server's error text.
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> {
                                // Old rows are cleared so a repeated SUCCESS does not stack
                                // duplicate rows.
                                walletRechargeTypesLinearLayout.removeAllViews()

                                // A null data list is read as empty, leaving the section with no
                                // rows.
                                for (walletRechargeType in it.data ?: listOf<WalletRechargeType>()) {
                                    @SuppressLint("InflateParams")
                                    val walletRechargeTypeView = requireActivity().layoutInflater.inflate(R.layout.cronos__wallet_recharge_type, null)
                                    val walletRechargeTypeImageView = walletRechargeTypeView.findViewById<ImageView>(R.id.cronos__wallet_recharge_type_image_view)
                                    val walletRechargeTypeNameTextView = walletRechargeTypeView.findViewById<TextView>(R.id.cronos__wallet_recharge_type_name_text_view)

                                    // Every type row shows the same wallet icon; only the name
                                    // differs.
                                    walletRechargeTypeImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_account_balance_wallet_black_24))
                                    walletRechargeTypeNameTextView.text = walletRechargeType.wallet_recharge_type_name

                                    // Each listener keeps its own walletRechargeType; a
                                    // recharge_type other than 1 or 2 makes the tap do nothing.
                                    walletRechargeTypeView.setOnClickListener {
                                        // Type 1 locks a cart directly; type 2 opens the recharge conditions.
                                        if (walletRechargeType.recharge_type == 1.toByte()) {
                                            val cart = Cart()
                                            cart.facility_code = facility?.code
                                            // The cart code already stored in AppData is reused,
                                            // so the new item joins the current cart when one
                                            // exists.
                                            cart.cart_code = AppData.cart_code

                                            val account = AppData.getAccount(context)
                                            // Uses the selected profile's token, or the account
                                            // holder's own profile when none is selected; the
                                            // token is null when there is no stored account.
                                            val sessionToken = account?.let { ( selectedProfile ?: it.profile )?.session_token }

                                            val cartItem = CartItem()
                                            cartItem.session_token = sessionToken
                                            cartItem.wallet_recharge_type_code = walletRechargeType.wallet_recharge_type_code

                                            // The add goes through a safe call, so the item is
                                            // only added when the Cart's items list is non-null.
                                            cart.items?.add(cartItem)

                                            progressDialog!!.show()

                                            // Despite its name this holds the facility code, which
                                            // is the value sent to postCartLockWalletRecharge.
                                            val cartCode = facility?.code ?: ""
                                            lockViewModel.postCartLockWalletRecharge(
                                                AppData.getRequestServer(),
                                                cartCode,
                                                menu_code ?: "",
                                                AppData.getSessionToken(requireContext()),
                                                cart
                                            )
                                        } else if (walletRechargeType.recharge_type == 2.toByte()) {
                                            val walletRechargeConditionsBundle = Bundle()
                                            walletRechargeConditionsBundle.putString("menu_code", menu_code)
                                            walletRechargeConditionsBundle.putParcelable("facility", facility)
                                            // The selected profile is passed even when null, for
                                            // example when the account has no authorized profiles.
                                            walletRechargeConditionsBundle.putParcelable("profile", selectedProfile)
                                            walletRechargeConditionsBundle.putParcelable("wallet_recharge_type", walletRechargeType)

                                            val walletRechargeConditionsFragment = WalletRechargeConditionsFragment()
                                            walletRechargeConditionsFragment.arguments = walletRechargeConditionsBundle

                                            // Unlike the location and normative screens, the
                                            // conditions fragment replaces this one; the back
                                            // stack still allows returning.
                                            this.requireActivity().supportFragmentManager
                                                .beginTransaction()
                                                .replace(R.id.cronos__content_frame_layout, walletRechargeConditionsFragment, walletRechargeConditionsFragment.javaClass.simpleName)
                                                .addToBackStack(null)
                                                .commit()
                                        }
                                    }

                                    // Rows are appended in the order the server returned them.
                                    walletRechargeTypesLinearLayout.addView(walletRechargeTypeView)
                                }
                            }
                            else -> { }
                        }
                    } finally {
                        // The dialog is dismissed for every final status, even when the branch
                        // above throws.
                        progressDialog?.dismiss()
                    }
                }
            } catch (exception: Exception) {
                // Any exception while handling a result, including one from building rows, ends in
                // the generic error message.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }

        // Handles the cart lock sent by a type-1 tap; its status flow matches the recharge-type
        // observer.
        lockViewModel.postCartLockWalletRechargeLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                        return@observe
                    }
                    else -> try {
                        when (it.status) {
                            Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            }.show()
                            Status.BACKEND_ERROR -> Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            }.show()
                            Status.SUCCESS -> {
                                // Stores the facility code, the returned cart code (or an empty
                                // string) and the returned item count (or 0), so the app's cart
                                // state follows the lock.
                                AppData.setCartInfoOrIncrementCartItems(facility?.code, it.data?.cart_code ?: "", it.data?.items?.count() ?: 0, requireActivity().applicationContext)

                                val cartSummaryActivityIntent = Intent(context, CartSummaryActivity::class.java)
                                // The cart summary is started first, then the host activity is
                                // finished so back from the summary does not return to this
                                // screen.
                                startActivity(cartSummaryActivityIntent)

                                (context as BaseActivity?)?.finish()
                            }
                            else -> { }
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
     * Rebuilds the whole profile row and highlights the entry at position; taps call it again with
     * the tapped index, so selection is always redrawn from scratch.
     */
    private fun loadAuthorizedProfiles(account: Account, position: Int) {
        // Cleared first so an out-of-range position leaves no profile selected.
        selectedProfile = null

        profilesLinearLayout.removeAllViews()

        val profiles = mutableListOf<Profile>()
        // The account holder's own profile is always index 0 and must be non-null; authorized
        // profiles follow from index 1. For example, with two authorized profiles, tapping index 2
        // selects the second of them.
        profiles.add(account.profile!!)
        profiles.addAll(account.authorized_profiles ?: listOf<Profile>())

        for ((index, profile) in profiles.withIndex()) {
            @SuppressLint("InflateParams")
            val authorizedProfileView = requireActivity().layoutInflater.inflate(R.layout.cronos__row_profile, null)

            val avatarShapeableImageView = authorizedProfileView.findViewById<ShapeableImageView>(R.id.cronos__profile_avatar_shapeable_image_view)
            val avatarInitialsTextView = authorizedProfileView.findViewById<TextView>(R.id.cronos__profile_initials_text_view)
            val firstNameTextView = authorizedProfileView.findViewById<TextView>(R.id.cronos__profile_first_name_text_view)

            if (profile.avatar != null) {
                val imageUri = "base64://data:image/jpeg;base64," + profile.avatar

                val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build()

                try {
                    // Display errors are swallowed, so a failed avatar just leaves the view reset
                    // and blank.
                    ImageLoader.getInstance().displayImage(imageUri, avatarShapeableImageView, options)
                }
                catch (exception: Exception) {
                    /* Nothing! */
                }

                // Exactly one of image and initials is visible per profile.
                avatarShapeableImageView.visibility = View.VISIBLE
                avatarInitialsTextView.visibility = View.GONE
            }
            else {
                // Two initials, e.g. "ana" and "ruiz" give "AR". A null or empty name part adds
                // nothing.
                avatarInitialsTextView.text = (profile.person_firstname?.take(1)?.uppercase(Locale.ROOT) ?: "") + (profile.person_lastname?.take(1)?.uppercase(Locale.ROOT) ?: "")

                (avatarInitialsTextView.background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))

                avatarShapeableImageView.visibility = View.GONE
                avatarInitialsTextView.visibility = View.VISIBLE
            }
            // The first name also serves as the content description for accessibility services.
            firstNameTextView.text = profile.person_firstname
            authorizedProfileView.contentDescription = profile.person_firstname

            authorizedProfileView.setOnClickListener {
                val account = AppData.getAccount(context)

                if (account != null) {
                    // Reads back the index stored as the view's tag below; tags are set before any
                    // tap can happen.
                    val authorizedProfileSelectedPosition = it.tag as Int
                    loadAuthorizedProfiles(account, authorizedProfileSelectedPosition)
                }
            }

            // Matches the profile's position in the combined list, so it lines up with the
            // position argument.
            authorizedProfileView.tag = index

            // Highlighted with black text and the selected state; every other entry gets grey
            // text.
            if (position == index) {
                selectedProfile = profile

                firstNameTextView.setTextColor(Color.BLACK)
                authorizedProfileView.isSelected = true
            } else {
                firstNameTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__grey_555))
                authorizedProfileView.isSelected = false
            }

            // Entries are appended in list order, so the account holder always appears first.
            profilesLinearLayout.addView(authorizedProfileView)
        }
    }

    /**
     * Resets the screen from the facility argument; when the facility is available it fills the
     * profiles and starts the recharge-type request, whose result arrives through setupViewModel.
     */
    @SuppressLint("SetTextI18n")
    private fun load() {
        selectedProfile = null

        // Cleared up front so rows from an earlier run are gone before the new request completes.
        walletRechargeTypesLinearLayout.removeAllViews()

        val options = DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .resetViewBeforeLoading(true)
            .cacheOnDisk(true)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .considerExifParams(true)
            .build()

        try {
            // The logo uses the same base64 URI form as avatars; a null logo still builds a URI,
            // and any exception is ignored.
            ImageLoader.getInstance().displayImage("base64://data:image/jpeg;base64,${facility?.logo}", facilityImageView, options)
        }
        catch (exception: Exception) {
            /* Nothing! */
        }

        facilityNameTextView.text = facility?.name
        facilityAddressTextView.text = facility?.address

        // Only turns the view on; it stays GONE from onCreateView when there is no location.
        if (facility!!.location != null) {
            seeLocationLinearLayout.visibility = View.VISIBLE
        }

        if (!Utils.stringIsNullOrEmpty(facility!!.web)) {
            moreInformationImageButton.visibility = View.VISIBLE
        }

        // Only an explicit false counts as unavailable; null is treated as available. An
        // unavailable facility shows its availability text, hides the rest, and sends no request.
        if (facility?.available == false) {
            alertDangerContainerLinearLayout.visibility = View.VISIBLE
            alertDangerTextView.text = facility?.availability

            normativeLinearLayout.visibility = View.GONE

            profilesHorizontalScrollView.visibility = View.GONE

            walletRechargeTypesLinearLayout.visibility = View.GONE
        }
        else {
            alertDangerContainerLinearLayout.visibility = View.GONE

            normativeLinearLayout.visibility = View.VISIBLE

            val account = AppData.getAccount(context)

            // The profile row appears only when the account has at least one authorized profile;
            // otherwise selectedProfile stays null and type-1 taps fall back to the holder's
            // token.
            if (account != null && account.authorized_profiles != null && account.authorized_profiles!!.isNotEmpty()) {
                // Position 0 selects the account holder at first.
                loadAuthorizedProfiles(account, 0)

                profilesHorizontalScrollView.visibility = View.VISIBLE
            }
            else {
                profilesHorizontalScrollView.visibility = View.GONE
            }

            walletRechargeTypesLinearLayout.visibility = View.VISIBLE

            // The result is delivered to the getWalletRechargeTypesLiveData observer, which shows
            // the dialog while loading and builds the rows on success.
            walletViewModel.getWalletRechargeTypes(
                AppData.getRequestServer(),
                facility?.code ?: "",
                menu_code ?: "",
                AppData.getSessionToken(requireContext())
            )
        }
    }
}
