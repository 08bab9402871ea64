package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import es.i2a.cronos.R
import es.i2a.cronos.activity.PersonDataModificationActivity
import es.i2a.cronos.activity.PersonDataVerificationActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AppData

/**
 * Shows the person data of the selected profile, with optional sections switched on or off by
 * fragment arguments, and launches the modification and verification screens for the mobile phone
 * number and email.
 */
class PersonDataFragment : BaseFragment() {

    // region State properties
    private var menuTitle: String? = null
    /**
     * menuCode is forwarded as "menu_code" to every modification and verification screen.
     */
    private var menuCode: String? = null
    private var selectedProfile: Profile? = null
    /**
     * persons holds the loaded person data. Only the entry at index 0 is read by the button
     * listeners.
     */
    private var persons: ArrayList<PersonData>? = null
    private var progressDialog: ProgressDialog? = null

    // Modification, verification and visibility flags
    private var allowModifyingMobilePhoneNumber: Boolean? = false
    private var allowVerifyingMobilePhoneNumber: Boolean? = false
    private var allowModifyingEmail: Boolean? = false
    private var allowVerifyingEmail: Boolean? = false
    private var showPersonBankAccounts: Boolean? = false
    private var showPersonAgeRanges: Boolean? = false
    private var showPersonCensusedValidityPeriods: Boolean? = false
    private var showPersonLargeFamilyValidityPeriods: Boolean? = false
    private var showPersonHandicappedValidityPeriods: Boolean? = false
    private var showPersonLevels: Boolean? = false
    private var showPersonConsents: Boolean? = false
    //endregion

    //region View properties
    private var profilesHorizontalScrollView: HorizontalScrollView? = null
    private var profilesLinearLayout: LinearLayout? = null
    private var personDataScrollView: ScrollView? = null
    /**
     * These lateinit views are all assigned in onCreateView. Reading any of them earlier throws.
     */
    private lateinit var personDataLinearLayout: LinearLayout
    private lateinit var avatarShapeableImageView: ImageView
    private lateinit var initialsTextView: TextView
    private lateinit var documentLinearLayout: LinearLayout
    private lateinit var documentTextView: TextView
    private lateinit var firstNameTextView: TextView
    private lateinit var lastNameTextView: TextView
    private lateinit var birthdateLinearLayout: LinearLayout
    private lateinit var birthdateTextView: TextView
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    private lateinit var addressLinearLayout: LinearLayout
    private lateinit var addressTextView: TextView
    private lateinit var postalCodeLinearLayout: LinearLayout
    private lateinit var postalCodeTextView: TextView
    private lateinit var cityLinearLayout: LinearLayout
    private lateinit var cityTextView: TextView

    private lateinit var mobilePhoneNumberTextView: TextView
    private lateinit var modifyMobilePhoneNumberButton: Button
    private lateinit var mobilePhoneNumberVerifiedRelativeLayout: RelativeLayout
    private lateinit var mobilePhoneNumberVerifiedTextView: TextView
    private lateinit var verifyMobilePhoneNumberButton: Button
    private lateinit var emailTextView: TextView
    private lateinit var modifyEmailButton: Button
    private lateinit var emailVerifiedTextView: TextView
    private lateinit var emailVerifiedRelativeLayout: RelativeLayout
    private lateinit var verifyEmailButton: Button
    private lateinit var credentialsTitleContainerTextView: TextView
    private lateinit var credentialsLinearLayout: LinearLayout
    private lateinit var bankAccountsContainerLinearLayout: LinearLayout
    private lateinit var bankAccountsTitleContainerTextView: TextView
    private lateinit var bankAccountsLinearLayout: LinearLayout
    private lateinit var ageRangesContainerLinearLayout: LinearLayout
    private lateinit var ageRangesTitleContainerTextView: TextView
    private lateinit var ageRangesLinearLayout: LinearLayout
    private lateinit var censusedValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var censusedValidityPeriodsTitleContainerTextView: TextView
    private lateinit var censusedValidityPeriodsLinearLayout: LinearLayout
    private lateinit var largeFamilyValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var largeFamilyValidityPeriodsTitleContainerTextView: TextView
    private lateinit var largeFamilyValidityPeriodsLinearLayout: LinearLayout
    private lateinit var handicappedValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var handicappedValidityPeriodsTitleContainerTextView: TextView
    private lateinit var handicappedValidityPeriodsLinearLayout: LinearLayout
    private lateinit var levelsContainerLinearLayout: LinearLayout
    private lateinit var levelsTitleContainerTextView: TextView
    private lateinit var levelsLinearLayout: LinearLayout
    private lateinit var consentsContainerLinearLayout: LinearLayout
    private lateinit var consentsTitleContainerTextView: TextView
    private lateinit var consentsLinearLayout: LinearLayout
    private lateinit var favoriteFacilitiesTitleContainerTextView: TextView
    private lateinit var favoriteFacilitiesLinearLayout: LinearLayout
    private var emptyElementRelativeLayout: RelativeLayout? = null

    /**
     * One launcher per screen and field, so each activity result can be told apart by the launcher
     * that started it.
     */
    private lateinit var personDataModificationEmailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataModificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>

    private lateinit var personDataVerificationEmailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataVerificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>
    // endregion

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val rootView = inflater.inflate(R.layout.cronos__fragment_person_data, container, false) as ViewGroup
        val backImageButton = rootView.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        profilesHorizontalScrollView = rootView.findViewById(R.id.cronos__profiles_horizontal_scroll_view)
        val toolbarTextView = rootView.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        profilesLinearLayout = rootView.findViewById(R.id.cronos__profiles_linear_layout)
        personDataScrollView = rootView.findViewById(R.id.cronos__person_data_scroll_view)
        personDataLinearLayout = rootView.findViewById(R.id.cronos__person_data_linear_layout)
        avatarShapeableImageView = rootView.findViewById(R.id.cronos__avatar_shapeable_image_view)
        initialsTextView = rootView.findViewById(R.id.cronos__initials_text_view)
        documentLinearLayout = rootView.findViewById(R.id.cronos__document_linear_layout)
        documentTextView = rootView.findViewById(R.id.cronos__document_text_view)
        firstNameTextView = rootView.findViewById(R.id.cronos__first_name_text_view)
        lastNameTextView = rootView.findViewById(R.id.cronos__last_name_text_view)
        birthdateLinearLayout = rootView.findViewById(R.id.cronos__birthdate_linear_layout)
        birthdateTextView = rootView.findViewById(R.id.cronos__birthdate_text_view)
        genderLinearLayout = rootView.findViewById(R.id.cronos__gender_linear_layout)
        genderTextView = rootView.findViewById(R.id.cronos__gender_text_view)
        addressLinearLayout = rootView.findViewById(R.id.cronos__address_linear_layout)
        addressTextView = rootView.findViewById(R.id.cronos__address_text_view)
        postalCodeLinearLayout = rootView.findViewById(R.id.cronos__postal_code_linear_layout)
        postalCodeTextView = rootView.findViewById(R.id.cronos__postal_code_text_view)
        cityLinearLayout = rootView.findViewById(R.id.cronos__city_linear_layout)
        cityTextView = rootView.findViewById(R.id.cronos__city_text_view)

        mobilePhoneNumberTextView = rootView.findViewById(R.id.cronos__mobile_phone_number_text_view)
        modifyMobilePhoneNumberButton = rootView.findViewById(R.id.cronos__modify_mobile_phone_number_button)
        mobilePhoneNumberVerifiedRelativeLayout = rootView.findViewById(R.id.cronos__mobile_phone_number_verified_relative_layout)
        mobilePhoneNumberVerifiedTextView = rootView.findViewById(R.id.cronos__mobile_phone_number_verified_text_view)
        verifyMobilePhoneNumberButton = rootView.findViewById(R.id.cronos__verify_mobile_phone_number_button)
        emailTextView = rootView.findViewById(R.id.cronos__email_text_view)
        modifyEmailButton = rootView.findViewById(R.id.cronos__modify_email_button)
        emailVerifiedTextView = rootView.findViewById(R.id.cronos__email_verified_text_view)
        emailVerifiedRelativeLayout = rootView.findViewById(R.id.cronos__email_verified_relative_layout)
        verifyEmailButton = rootView.findViewById(R.id.cronos__verify_email_button)
        credentialsTitleContainerTextView = rootView.findViewById(R.id.cronos__credentials_title_container_text_view)
        credentialsLinearLayout = rootView.findViewById(R.id.cronos__credentials_linear_layout)
        bankAccountsContainerLinearLayout = rootView.findViewById(R.id.cronos__bank_accounts_container_linear_layout)
        bankAccountsTitleContainerTextView = rootView.findViewById(R.id.cronos__bank_accounts_title_container_text_view)
        bankAccountsLinearLayout = rootView.findViewById(R.id.cronos__bank_accounts_linear_layout)
        ageRangesContainerLinearLayout = rootView.findViewById(R.id.cronos__age_ranges_container_linear_layout)
        ageRangesTitleContainerTextView = rootView.findViewById(R.id.cronos__age_ranges_title_container_text_view)
        ageRangesLinearLayout = rootView.findViewById(R.id.cronos__age_ranges_linear_layout)
        censusedValidityPeriodsContainerLinearLayout = rootView.findViewById(R.id.cronos__censused_validity_periods_container_linear_layout)
        censusedValidityPeriodsTitleContainerTextView = rootView.findViewById(R.id.cronos__censused_validity_periods_title_container_text_view)
        censusedValidityPeriodsLinearLayout = rootView.findViewById(R.id.cronos__censused_validity_periods_linear_layout)
        largeFamilyValidityPeriodsContainerLinearLayout = rootView.findViewById(R.id.cronos__large_family_validity_periods_container_linear_layout)
        largeFamilyValidityPeriodsTitleContainerTextView = rootView.findViewById(R.id.cronos__large_family_validity_periods_title_container_text_view)
        largeFamilyValidityPeriodsLinearLayout = rootView.findViewById(R.id.cronos__large_family_validity_periods_linear_layout)
        handicappedValidityPeriodsContainerLinearLayout = rootView.findViewById(R.id.cronos__handicapped_validity_periods_container_linear_layout)
        handicappedValidityPeriodsTitleContainerTextView = rootView.findViewById(R.id.cronos__handicapped_validity_periods_title_container_text_view)
        handicappedValidityPeriodsLinearLayout = rootView.findViewById(R.id.cronos__handicapped_validity_periods_linear_layout)
        levelsContainerLinearLayout = rootView.findViewById(R.id.cronos__levels_container_linear_layout)
        levelsTitleContainerTextView = rootView.findViewById(R.id.cronos__levels_title_container_text_view)
        levelsLinearLayout = rootView.findViewById(R.id.cronos__levels_linear_layout)
        consentsContainerLinearLayout = rootView.findViewById(R.id.cronos__consents_container_linear_layout)
        consentsTitleContainerTextView = rootView.findViewById(R.id.cronos__consents_title_container_text_view)
        consentsLinearLayout = rootView.findViewById(R.id.cronos__consents_linear_layout)
        favoriteFacilitiesTitleContainerTextView = rootView.findViewById(R.id.cronos__favorite_facilities_title_container_text_view)
        favoriteFacilitiesLinearLayout = rootView.findViewById(R.id.cronos__favorite_facilities_linear_layout)
        emptyElementRelativeLayout = rootView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Get arguments passed to fragment
        val bundle = arguments
        // Bundle.getBoolean returns false for a missing key, so after this block every flag is
        // non-null. With no arguments at all, the flags keep their false defaults and menuCode and
        // menuTitle stay null.
        if (bundle != null) {
            // Set fragment menu code and title
            menuCode = bundle.getString("menuCode")
            menuTitle = bundle.getString("menuTitle")
            // Get phone number and email modification and verification value
            allowModifyingMobilePhoneNumber = bundle.getBoolean("allowModifyingMobilePhoneNumber")
            allowVerifyingMobilePhoneNumber = bundle.getBoolean("allowVerifyingMobilePhoneNumber")
            allowModifyingEmail = bundle.getBoolean("allowModifyingEmail")
            allowVerifyingEmail = bundle.getBoolean("allowVerifyingEmail")
            // Show or hide bank accounts
            showPersonBankAccounts = bundle.getBoolean("showPersonBankAccounts")
            // Show or hide age ranges
            showPersonAgeRanges = bundle.getBoolean("showPersonAgeRanges")
            // Show or hide censused validity periods
            showPersonCensusedValidityPeriods = bundle.getBoolean("showPersonCensusedValidityPeriods")
            // Show or hide large family validity periods
            showPersonLargeFamilyValidityPeriods = bundle.getBoolean("showPersonLargeFamilyValidityPeriods")
            // Show or hide handicapped validity periods
            showPersonHandicappedValidityPeriods = bundle.getBoolean("showPersonHandicappedValidityPeriods")
            // Show or hide levels
            showPersonLevels = bundle.getBoolean("showPersonLevels")
            // Show or hide consents
            showPersonConsents = bundle.getBoolean("showPersonConsents")
        }

        // Set back button listener
        if ((context as BaseActivity).javaClass.simpleName != "MainActivity") {
            backImageButton.visibility = View.VISIBLE
            backImageButton.setOnClickListener {
                (context as BaseActivity).finish()
            }
            // The content description is set only when the button is visible and usable.
            backImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the toolbar, so the title
            // stays in the same place in both cases.
            backImageButton.visibility = View.INVISIBLE
        }
        // Set fragment title
        toolbarTextView.text = menuTitle
        // Set mobile phone number modification and verification listeners
        modifyMobilePhoneNumberButton.setOnClickListener {
            val intent = Intent(context, PersonDataModificationActivity::class.java)
            val bundle = Bundle()
            // Extras for the launched activities use snake_case keys, while this fragment's own
            // arguments use camelCase. The receiving activities read these exact names.
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            // Uses the first entry of persons. Any null link in the chain sends an empty string
            // instead of null.
            bundle.putString("mobile_phone_number", persons?.get(0)?.person?.mobile_phone_number?.mobile_phone_number ?: "")
            // Tells the modification screen whether it may offer verification after a change,
            // defaulting to false.
            bundle.putBoolean("allow_verifying_mobile_phone_number", allowVerifyingMobilePhoneNumber ?: false)
            intent.putExtras(bundle)
            // The launcher is lateinit, so it must be assigned before this click can happen.
            // Otherwise Kotlin throws UninitializedPropertyAccessException.
            personDataModificationMobilePhoneNumberActivityLauncher.launch(intent)
        }
        verifyMobilePhoneNumberButton.setOnClickListener {
            val verification = Verification()
            // Falls back to an empty token here, while the bundle below passes selectedProfile's
            // token through unchanged, which may be null.
            verification.session_token = selectedProfile?.session_token ?: ""
            // The same verification_type is used for phone and email. Only verification_method
            // tells the two apart.
            verification.verification_type = 3
            verification.verification_method = 2
            verification.mobile_phone_number = persons?.get(0)?.person?.mobile_phone_number?.mobile_phone_number
            val intent = Intent(context, PersonDataVerificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            bundle.putParcelable("verification", verification)
            intent.putExtras(bundle)
            personDataVerificationMobilePhoneNumberActivityLauncher.launch(intent)
        }
        // Set email modification and verification listeners
        modifyEmailButton.setOnClickListener {
            val intent = Intent(context, PersonDataModificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            // Sends an empty string when no email is known, so the modification screen always
            // receives a non-null value.
            bundle.putString("email", persons?.get(0)?.person?.email?.email ?: "")
            bundle.putBoolean("allow_verifying_email", allowVerifyingEmail ?: false)
            intent.putExtras(bundle)
            personDataModificationEmailActivityLauncher.launch(intent)
        }
        verifyEmailButton.setOnClickListener {
            val verification = Verification()
            verification.session_token = selectedProfile?.session_token ?: ""
            verification.verification_type = 3
            verification.verification_method = 1 // Email
            verification.email = persons?.get(0)?.person?.email?.email
            val intent = Intent(context, PersonDataVerificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            bundle.putParcelable("verification", verification)
            intent.putExtras(bundle)
            personDataVerificationEmailActivityLauncher.launch(intent)
        }
        // The dialog is created only once, even if the view is recreated. It is not cancelable, so
        // the user cannot dismiss it while a request is running.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }
        // Check if we have authorized profiles
        val account = AppData.getAccount(requireContext())
        // Authorized profiles are shown in the horizontal strip with the one at index 0 selected
        // first. Otherwise the strip is hidden and the account's own profile is used.
        if (account?.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView?.visibility = View.VISIBLE
        } else {
            // Only reached when there are no authorized profiles. The account must exist here,
            // because the non-null assertion throws if getAccount returned null.
            selectedProfile = account!!.profile
            profilesHorizontalScrollView?.visibility = View.GONE
        }

        // The view model is set up before the person search starts, so the search runs with the
        // model already in place.
        setupViewModel()
        getPersonSearch()
        return rootView
    }

}
