/*
 * Displays the personal record returned for one account profile, and lets the user change or
 * verify its mobile number and email, open consents and change credential passwords. onCreateView
 * binds the views, reads the feature flags from the arguments, builds the profile strip, attaches
 * the view-model observers and fires the first search. The search result arrives through
 * postPersonDataSearchLiveData and is drawn by loadPerson, which reads only the first element of
 * persons. Child screens report back through the launchers registered in init: contact changes are
 * patched in place by updateEmail and updateMobilePhoneNumber, while a consent change triggers
 * getConsent, whose LiveData result rewrites a single consent row. selectedProfile supplies the
 * session token to every request and child screen, so it must be set before getPersonSearch runs.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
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
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.PersonDataConsentActivity
import es.i2a.cronos.activity.PersonDataModificationActivity
import es.i2a.cronos.activity.PersonDataVerificationActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Consent
import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.model.ContactMobilePhoneNumber
import es.i2a.cronos.model.DOCUMENT_TYPE_CIF
import es.i2a.cronos.model.DOCUMENT_TYPE_NIE
import es.i2a.cronos.model.DOCUMENT_TYPE_NIF
import es.i2a.cronos.model.DOCUMENT_TYPE_OTR
import es.i2a.cronos.model.DOCUMENT_TYPE_PAS
import es.i2a.cronos.model.GENDER_FEMALE
import es.i2a.cronos.model.GENDER_MALE
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.PersonSearch
import es.i2a.cronos.model.Profile
import es.i2a.cronos.model.VERIFICATION_METHOD_MESSAGE_EMAIL
import es.i2a.cronos.model.VERIFICATION_METHOD_MESSAGE_MOBILE
import es.i2a.cronos.model.VERIFICATION_TYPE_PERSON_DATA
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Vista de los datos de la persona
 *
 * Shows the person data of the selected profile, with optional sections switched on or off by
 * fragment arguments, and launches the modification and verification screens for the mobile phone
 * number and email. It registers the activity result launchers used to modify and verify the
 * e-mail and mobile phone number and to handle consents.
 */
class PersonDataFragment : BaseFragment() {

    // region State properties
    private var menuTitle: String? = null
    /**
     * Read from the "menuCode" argument and forwarded as "menu_code" to every modification and
     * verification screen launched from here. It is null when the fragment has no arguments, and
     * is then passed on as null.
     */
    private var menuCode: String? = null
    /**
     * Profile whose session_token goes into every search, consent request and child-screen bundle.
     * onCreateView sets it to the account's own profile, or loadAuthorizedProfiles sets it to the
     * row at the chosen position. loadAuthorizedProfiles clears it first, so it is null only
     * between those two steps or when no row matches the requested position.
     */
    private var selectedProfile: Profile? = null
    /**
     * Result list of the last successful search. Only index 0 is ever read. loadPerson renders it,
     * the button listeners read the current contact values from it, and the update methods write
     * new contact values into it. All of them therefore see whatever the latest search stored,
     * plus any in-place patches.
     */
    private var persons: ArrayList<PersonData>? = null
    /**
     * Shared by both observers: shown on LOADING and dismissed in each observer's finally block.
     * It is created once in onCreateView and kept for as long as this fragment instance lives,
     * even if the view is recreated.
     */
    private var progressDialog: ProgressDialog? = null

    // Modification, verification and visibility flags
    private var allowModifyingMobilePhoneNumber: Boolean? = false
    /**
     * Every flag in this group is assigned from Bundle.getBoolean, which yields false for a
     * missing key. A flag left out of the arguments therefore hides its button or section. The
     * fields are nullable, so they are always tested with == true or != true rather than used
     * directly as conditions.
     */
    private var allowVerifyingMobilePhoneNumber: Boolean? = false
    private var allowModifyingEmail: Boolean? = false
    private var allowVerifyingEmail: Boolean? = false
    /**
     * Each show flag decides in loadPerson whether its section container becomes VISIBLE and is
     * filled, or becomes GONE and stays empty from the last clear. Credentials and favorite
     * facilities have no flag and are always drawn.
     */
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
    /**
     * Holds one row per profile. loadAuthorizedProfiles empties and refills it on every selection,
     * so its children always match the account's current profile list.
     */
    private var profilesLinearLayout: LinearLayout? = null
    /**
     * Scrolled back to the top whenever another profile is tapped, so the new person's data starts
     * at its beginning.
     */
    private var personDataScrollView: ScrollView? = null
    /**
     * Swapped with emptyElementRelativeLayout: hidden when a search returns an empty list, and
     * shown again at the start of every search by getPersonSearch.
     */
    private lateinit var personDataLinearLayout: LinearLayout
    /**
     * After loadPerson, only one of this view and initialsTextView is visible, chosen by whether
     * the person has an avatar.
     */
    private lateinit var avatarShapeableImageView: ImageView
    private lateinit var initialsTextView: TextView
    /**
     * The document, birthdate, gender, address, postal code and city containers are only ever set
     * VISIBLE in loadPerson, never hidden, so a field that was null keeps the container's layout
     * visibility and shows a dash.
     */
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

    /**
     * The mobile and email groups from here are written both by loadPerson and by the two update
     * methods. A change to how either row looks must be made in both places to stay consistent.
     */
    private lateinit var mobilePhoneNumberTextView: TextView
    private lateinit var modifyMobilePhoneNumberButton: Button
    /**
     * Container for the verified label and the verify button. It is hidden whenever there is no
     * number, so the verify button can only show when a number exists.
     */
    private lateinit var mobilePhoneNumberVerifiedRelativeLayout: RelativeLayout
    private lateinit var mobilePhoneNumberVerifiedTextView: TextView
    private lateinit var verifyMobilePhoneNumberButton: Button
    private lateinit var emailTextView: TextView
    private lateinit var modifyEmailButton: Button
    private lateinit var emailVerifiedTextView: TextView
    /**
     * Email counterpart of the mobile verification row, with the same rule of being hidden when
     * there is no email.
     */
    private lateinit var emailVerifiedRelativeLayout: RelativeLayout
    private lateinit var verifyEmailButton: Button
    private lateinit var credentialsTitleContainerTextView: TextView
    /**
     * Every list container below is emptied by getPersonSearch and only appended to by loadPerson,
     * so each search redraws its lists from scratch instead of adding to the old rows.
     */
    private lateinit var credentialsLinearLayout: LinearLayout
    /**
     * Section wrappers named ContainerLinearLayout are the views toggled by the show flags. The
     * inner LinearLayouts receive the rows.
     */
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
    /**
     * Children are added in the same order as persons[0].consents, with nothing else between them.
     * This lets the consent observer find a row by its index in that list.
     */
    private lateinit var consentsLinearLayout: LinearLayout
    private lateinit var favoriteFacilitiesTitleContainerTextView: TextView
    private lateinit var favoriteFacilitiesLinearLayout: LinearLayout
    /**
     * Empty-result view shown by the search observer when the list is empty, and hidden again by
     * getPersonSearch.
     */
    private var emptyElementRelativeLayout: RelativeLayout? = null

    /**
     * The launchers are assigned in init and used by the button and row listeners. Each one maps a
     * child screen's result back into this fragment.
     */
    private lateinit var personDataModificationEmailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataModificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>

    private lateinit var personDataVerificationEmailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataVerificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataConsentActivityLauncher: ActivityResultLauncher<Intent>
    // endregion

    /**
     * Lazy, so requireActivity() only runs on first use, in onCreateView. By then the
     * fragment is attached, whereas calling it during construction would throw.
     */
    private val personViewModel: PersonViewModel by lazy {
        ViewModelProvider(this,
            ViewModelFactory(requireActivity().application)
        ).get(PersonViewModel::class.java)
    }

    /**
     * registerForActivityResult must be called before the fragment reaches the CREATED state, so
     * all five launchers are registered during construction rather than in onCreateView. Their
     * callbacks run later, when a child activity finishes.
     */
    init {
        // Result of the modification screen for the mobile number. Only RESULT_CODE_OK is acted
        // on; any other result, such as the user backing out, leaves the shown number unchanged.
        personDataModificationMobilePhoneNumberActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == PersonDataModificationFragment.RESULT_CODE_OK) {
                // The new number and its verified state come back as extras. The number may be
                // absent, which updateMobilePhoneNumber stores as an empty string.
                val mobilePhoneNumber = result.data?.extras?.getString("mobile_phone_number")
                val verified = result.data?.extras!!.getBoolean("verified")
                // Patches persons[0] and the mobile row in place instead of running a new search,
                // so the other sections stay as they are.
                updateMobilePhoneNumber(mobilePhoneNumber, verified)
            }
        }

        // The verification screen returns the same keys as the modification screen, so both
        // results go through updateMobilePhoneNumber.
        personDataVerificationMobilePhoneNumberActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == PersonDataVerificationFragment.RESULT_CODE_OK) {
                // The number is read back from the result rather than reused from persons, so
                // whatever the child screen reports is what gets shown.
                val mobilePhoneNumber = result.data?.extras?.getString("mobile_phone_number")
                val verified = result.data?.extras!!.getBoolean("verified")
                updateMobilePhoneNumber(mobilePhoneNumber, verified)
            }
        }

        // Same flow as the mobile launchers, for the email address, with results routed to
        // updateEmail.
        personDataModificationEmailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == PersonDataModificationFragment.RESULT_CODE_OK) {
                val email = result.data?.extras?.getString("email")
                val verified = result.data?.extras!!.getBoolean("verified")
                updateEmail(email, verified)
            }
        }

        // The email verification result uses the same "email" and "verified" keys as the email
        // modification result.
        personDataVerificationEmailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == PersonDataVerificationFragment.RESULT_CODE_OK) {
                val email = result.data?.extras?.getString("email")
                val verified = result.data?.extras!!.getBoolean("verified")
                updateEmail(email, verified)
            }
        }

        // Consent screen result. The fragment does not read the new state from the extras; it asks
        // the server for that consent again through getConsent and lets the getConsentLiveData
        // observer update the matching row.
        personDataConsentActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == PersonDataConsentFragment.RESULT_CODE_OK) {
                // These are the same three keys the consent row listener puts into the launch
                // bundle. Only consent_type_code is asserted non-null below, while the consent and
                // linkup codes may be null.
                val consentCode = result.data?.extras?.getString("consent_code")
                val consentTypeCode = result.data?.extras?.getString("consent_type_code")
                val linkupCode = result.data?.extras?.getString("linkup_code")
                // The request uses selectedProfile's current session token, which is the token the
                // consent screen was opened with unless another profile was selected in between.
                personViewModel.getConsent(
                    AppData.getRequestServer(),
                    consentCode,
                    linkupCode,
                    consentTypeCode!!,
                    selectedProfile?.session_token
                )
            }
        }
    }

    /**
     * setupViewModel and getPersonSearch come last because the search needs selectedProfile and
     * the rendering needs every lateinit view bound. Calling them earlier would touch
     * uninitialised properties.
     */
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
        // Unlike most views here it is nullable, yet every use asserts it non-null, so the layout
        // must contain this id.
        emptyElementRelativeLayout = rootView.findViewById(R.id.cronos__empty_element_relative_layout)

        // Get arguments passed to fragment
        val bundle = arguments
        // With no arguments every flag keeps its false default, so the modify and verify buttons
        // and all flagged sections stay hidden, and the toolbar title is null.
        if (bundle != null) {
            // Set fragment menu code and title
            menuCode = bundle.getString("menuCode")
            // The title is shown unchanged in the toolbar; nothing else reads it.
            menuTitle = bundle.getString("menuTitle")
            // Get phone number and email modification and verification value
            allowModifyingMobilePhoneNumber = bundle.getBoolean("allowModifyingMobilePhoneNumber")
            // The verify flags also decide what the modification screen receives as
            // allow_verifying_*, not only the visibility of the verify buttons here.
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
            // The back arrow is shown, and finishes the hosting activity, whenever the host is any
            // activity other than one whose simple class name is MainActivity. There it is
            // INVISIBLE, so it still takes its space. The test compares class-name strings, so
            // renaming that activity class changes which branch runs.
            backImageButton.visibility = View.VISIBLE
            backImageButton.setOnClickListener {
                (context as BaseActivity).finish()
            }
            // Gives screen readers a label for an icon-only button.
            backImageButton.contentDescription = getString(R.string.cronos__action_back)
        } else {
            backImageButton.visibility = View.INVISIBLE
        }
        // Set fragment title
        toolbarTextView.text = menuTitle
        // Set mobile phone number modification and verification listeners
        modifyMobilePhoneNumberButton.setOnClickListener {
            // Opens the modification screen with the current number from persons[0], or an empty
            // string when there is none or no search has succeeded yet, plus whether that screen
            // may offer verification. A null flag is sent as false.
            val intent = Intent(context, PersonDataModificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            bundle.putString("mobile_phone_number", persons?.get(0)?.person?.mobile_phone_number?.mobile_phone_number ?: "")
            bundle.putBoolean("allow_verifying_mobile_phone_number", allowVerifyingMobilePhoneNumber ?: false)
            intent.putExtras(bundle)
            // The result comes back to the mobile modification launcher registered in init.
            personDataModificationMobilePhoneNumberActivityLauncher.launch(intent)
        }
        verifyMobilePhoneNumberButton.setOnClickListener {
            // Builds a Verification describing a person-data check sent by mobile message.
            // session_token becomes an empty string when no profile is selected, whereas the
            // bundle's session_token extra below stays null in that case.
            val verification = Verification()
            verification.session_token = selectedProfile?.session_token ?: ""
            verification.verification_type = VERIFICATION_TYPE_PERSON_DATA
            verification.verification_method = VERIFICATION_METHOD_MESSAGE_MOBILE
            // Left null when there is no number, although the verify button is only visible when a
            // number exists.
            verification.mobile_phone_number = persons?.get(0)?.person?.mobile_phone_number?.mobile_phone_number
            val intent = Intent(context, PersonDataVerificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            // The whole object goes under "verification", alongside the menu code and the token as
            // a plain string.
            bundle.putParcelable("verification", verification)
            intent.putExtras(bundle)
            personDataVerificationMobilePhoneNumberActivityLauncher.launch(intent)
        }
        // Set email modification and verification listeners
        modifyEmailButton.setOnClickListener {
            // Email counterpart of the mobile modification listener, sending the current address
            // or an empty string and the email verify flag.
            val intent = Intent(context, PersonDataModificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            bundle.putString("email", persons?.get(0)?.person?.email?.email ?: "")
            bundle.putBoolean("allow_verifying_email", allowVerifyingEmail ?: false)
            intent.putExtras(bundle)
            personDataModificationEmailActivityLauncher.launch(intent)
        }
        verifyEmailButton.setOnClickListener {
            // Email counterpart of the mobile verification listener; only the method constant and
            // the email field differ.
            val verification = Verification()
            verification.session_token = selectedProfile?.session_token ?: ""
            verification.verification_type = VERIFICATION_TYPE_PERSON_DATA
            verification.verification_method = VERIFICATION_METHOD_MESSAGE_EMAIL // Email
            verification.email = persons?.get(0)?.person?.email?.email
            val intent = Intent(context, PersonDataVerificationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("menu_code", menuCode)
            bundle.putString("session_token", selectedProfile?.session_token)
            bundle.putParcelable("verification", verification)
            intent.putExtras(bundle)
            personDataVerificationEmailActivityLauncher.launch(intent)
        }
        // Created only once per fragment instance; a recreated view reuses the existing dialog. It
        // is not cancelable, so the user cannot close it while a request runs, and it closes only
        // through the observers' dismiss calls.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }
        // Check if we have authorized profiles
        val account = AppData.getAccount(requireContext())
        // An account with at least one authorized profile gets the horizontal profile strip,
        // starting at position 0, which is the account's own profile. Otherwise the strip is
        // hidden and the own profile is used directly; in that branch the account is asserted
        // non-null.
        if (account?.authorized_profiles != null && account.authorized_profiles!!.size > 0) {
            loadAuthorizedProfiles(account, 0)
            profilesHorizontalScrollView?.visibility = View.VISIBLE
        } else {
            selectedProfile = account!!.profile
            profilesHorizontalScrollView?.visibility = View.GONE
        }

        // Observers are attached before the search is fired; both use viewLifecycleOwner, which
        // exists only from onCreateView onward.
        setupViewModel()
        getPersonSearch()
        return rootView
    }

    /**
     * Attaches two observers to viewLifecycleOwner, so they are removed when the view is destroyed
     * and a recreated view adds fresh ones without piling up duplicates. Both follow the same
     * pattern: LOADING shows the dialog, and every other status is handled inside try/finally, so
     * the dialog is dismissed whichever branch runs. An outer catch turns any exception, including
     * one thrown while rendering, into the generic error toast.
     */
    @SuppressLint("UseCompatLoadingForDrawables", "ClickableViewAccessibility")
    private fun setupViewModel() {
        // Carries search results as a ResultWrapper whose status drives the branches below.
        val postPersonSearchLiveData = personViewModel.postPersonDataSearchLiveData
        postPersonSearchLiveData.observe(viewLifecycleOwner, Observer { wrapper: ResultWrapper<List<PersonData>?>? ->
            try {
                // A null wrapper throws here and ends in the outer catch, giving the generic error
                // toast.
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null)
                            progressDialog!!.show()
                    }
                    else -> {
                        try {
                            when (wrapper.status!!){
                                // Network failures show a fixed message; backend errors show the
                                // message the wrapper carries, which may be null.
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false){dialog, which -> }.show()

                                Status.BACKEND_ERROR -> Utils.toast(requireActivity(), wrapper.error?.message, false){dialog, which -> }.show()
                                Status.SUCCESS -> {
                                    // The cast expects the view model to deliver an ArrayList. The
                                    // list is kept in persons so later button taps and result
                                    // callbacks read the same data the screen shows.
                                    persons = wrapper.data as ArrayList<PersonData>?

                                    if (persons?.size == 0){
                                        // Only an empty list switches to the empty view.
                                        // getPersonSearch reverses this switch before the next
                                        // request.
                                        emptyElementRelativeLayout!!.visibility = View.VISIBLE
                                        personDataLinearLayout.visibility = View.GONE
                                    }
                                    else
                                        loadPerson()
                                }
                                // SUCCESS, NETWORK_ERROR, BACKEND_ERROR and UNKNOWN_ERROR each get
                                // a reaction; any other non-loading status does nothing except
                                // close the dialog.
                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}
                            }
                        } finally {
                            // Runs for every non-loading status, so a render failure in loadPerson
                            // cannot leave the modal dialog open.
                            if (progressDialog != null)
                                progressDialog!!.dismiss()
                        }
                    }
                }

            } catch (ex: Exception){
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })

        // Receives the result of the getConsent call made after the consent screen returns. It
        // rewrites only the consented text of the matching row instead of redrawing the whole
        // list.
        val getConsentLiveData = personViewModel.getConsentLiveData
        getConsentLiveData.observe(viewLifecycleOwner, Observer { wrapper: ResultWrapper<Consent?>? ->
            try {
                when (wrapper!!.status) {
                    Status.LOADING -> {
                        if (progressDialog != null)
                            progressDialog!!.show()
                    }
                    else -> {
                        try {
                            // Same status handling as the search observer, for a single Consent.
                            when (wrapper?.status!!){
                                Status.NETWORK_ERROR -> Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false){dialog, which -> }.show()
                                Status.BACKEND_ERROR -> Utils.toast(requireActivity(), wrapper.error?.message, false){dialog, which -> }.show()
                                Status.SUCCESS -> {
                                    val consent: Consent? = wrapper.data
                                    // Index of the row to update, counted while scanning
                                    // persons[0].consents.
                                    var position = 0

                                    // Find the row of the consent that was returned
                                    for (currentConsent in persons?.get(0)?.consents ?: emptyList()) {
                                        // A row matches either by consent_code or, failing that,
                                        // by both consent type code and linkup code, and the loop
                                        // stops at the first match. With consents [A, B, C] and a
                                        // returned consent equal to B, A fails both checks,
                                        // position becomes 1, and the loop breaks at B.
                                        if (currentConsent.consent_code == consent?.consent_code) break

                                        if ((currentConsent.consent_type?.consent_type_code == consent?.consent_type?.consent_type_code) && (currentConsent.linkup_code == consent?.linkup_code)) break

                                        // Counts only rows that did not match, so after the loop
                                        // position is the index of the first matching row.
                                        position++
                                    }

                                    // Relies on consentsLinearLayout holding exactly one child per
                                    // consent, in list order. If no consent matches, position
                                    // equals the list size, there is no child at that index, and
                                    // the cast below throws into the outer catch.
                                    val row = consentsLinearLayout.getChildAt(position)
                                    val consentedTextView : TextView? = (row as LinearLayout).findViewById(R.id.cronos__consented_text_view)

                                    // Same three-way text as loadPerson: yes, no, or a dash when
                                    // consented is null. The row's content description is not
                                    // rebuilt here, so it keeps the text written when the list was
                                    // drawn.
                                    if (consent?.consented != null){
                                        if (consent.consented!!){
                                            consentedTextView!!.text = resources.getString(R.string.cronos__action_yes)
                                        } else{
                                            consentedTextView!!.text = resources.getString(R.string.cronos__action_no)
                                        }
                                    }else{
                                        consentedTextView!!.text = "-"
                                    }
                                }

                                Status.UNKNOWN_ERROR -> Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                else -> {}

                            }
                        } finally {
                            if (progressDialog != null)
                                progressDialog!!.dismiss()
                        }
                    }
                }

            } catch (ex: Exception){
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Rebuilds the profile strip with the account's own profile at position 0 followed by its
     * authorized profiles in order, marks the row at selectedProfilePosition, and stores that
     * profile in selectedProfile. With two authorized profiles the rows get tags 0, 1 and 2, and
     * passing 2 selects the second authorized profile. A position outside that range selects no
     * row and leaves selectedProfile null.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun loadAuthorizedProfiles(account: Account, selectedProfilePosition: Int) {
        // Cleared first so a stale selection cannot survive the rebuild; the loop sets it again
        // when it reaches the matching position.
        selectedProfile = null

        // Each selection rebuilds the whole strip, so old rows, listeners and colours are
        // discarded here.
        profilesLinearLayout!!.removeAllViews()

        var position = 0

        val profiles: ArrayList<Profile> = ArrayList()
        // Both account.profile and authorized_profiles are asserted non-null; onCreateView only
        // calls this after checking authorized_profiles, and the row listener reuses the same
        // account.
        profiles.add(account.profile!!)

        for (authorized_profile in account.authorized_profiles!!) {
            profiles.add(authorized_profile)
        }

        for (profile in profiles) {
            val layoutInflater: LayoutInflater = requireActivity().layoutInflater
            // Inflated with a null parent, so the row's root layout attributes are not applied,
            // and addView gives it default layout params.
            val rowView: View = layoutInflater.inflate(R.layout.cronos__row_profile, null)

            val profileAvatarShapeableImageView: ShapeableImageView = rowView.findViewById(R.id.cronos__profile_avatar_shapeable_image_view)
            val profileInitialsTextView: TextView = rowView.findViewById(R.id.cronos__profile_initials_text_view)
            val profileFirstnameTextView: TextView = rowView.findViewById(R.id.cronos__profile_first_name_text_view)

            if (profile.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64," + profile.avatar,
                        profileAvatarShapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (ignore: Exception) {
                }
                // Any exception from displayImage is ignored, and the image view is shown either
                // way.
                profileAvatarShapeableImageView.visibility = View.VISIBLE
                profileInitialsTextView.visibility = View.GONE
            } else {
                // Initials are the upper-cased first letters of the first and last names, so a
                // first name starting with "a" and a last name starting with "r" give "AR". Both
                // names must be non-null and non-empty, since substring(0, 1) needs at least one
                // character.
                val initials = profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault()) + profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                profileInitialsTextView.text = initials

                // The background is cast to GradientDrawable so that only its fill colour changes
                // per profile. avatar_color goes through Color.parseColor, which accepts forms
                // such as #RRGGBB.
                val background = profileInitialsTextView.background
                (background as GradientDrawable).setColor(Color.parseColor(profile.avatar_color))

                profileAvatarShapeableImageView.visibility = View.GONE
                profileInitialsTextView.visibility = View.VISIBLE
            }

            profileFirstnameTextView.text = profile.person_firstname
            // The first name doubles as the row's accessibility label.
            rowView.contentDescription = profile.person_firstname

            // Scrolls the data back to the top, rebuilds the strip with the tapped row's tag as
            // the selected position, and only then searches. This order matters because
            // getPersonSearch reads selectedProfile, which the rebuild has just set.
            rowView.setOnClickListener {
                personDataScrollView?.scrollTo(0, 0)
                loadAuthorizedProfiles(account, it.tag as Int)
                getPersonSearch()
            }

            // The tag is the row's index in profiles; the click listener reads it back as an Int.
            rowView.tag = position

            // The selected row gets black text and isSelected true, which lets selector drawables
            // in the row layout react; the others get grey text.
            if (selectedProfilePosition == position) {
                selectedProfile = profile
                profileFirstnameTextView.setTextColor(Color.BLACK)
                rowView.isSelected = true
            } else {
                profileFirstnameTextView.setTextColor(ContextCompat.getColor(requireActivity().applicationContext, R.color.cronos__grey_555))
                rowView.isSelected = false
            }

            profilesLinearLayout!!.addView(rowView)

            position++
        }
    }

    /**
     * Clears every list container and restores the data layout before issuing the search, so
     * loadPerson, which only appends rows, starts from empty containers. The result reaches the
     * postPersonDataSearchLiveData observer in setupViewModel, not this method.
     */
    private fun getPersonSearch() {
        credentialsLinearLayout.removeAllViews()
        bankAccountsLinearLayout.removeAllViews()
        ageRangesLinearLayout.removeAllViews()
        censusedValidityPeriodsLinearLayout.removeAllViews()
        largeFamilyValidityPeriodsLinearLayout.removeAllViews()
        handicappedValidityPeriodsLinearLayout.removeAllViews()
        levelsLinearLayout.removeAllViews()
        consentsLinearLayout.removeAllViews()
        favoriteFacilitiesLinearLayout.removeAllViews()

        // Undoes a previous empty result so the layout is ready for new data. If the new search is
        // also empty, the observer switches back.
        emptyElementRelativeLayout!!.visibility = View.GONE
        personDataLinearLayout.visibility = View.VISIBLE


        // The same session token is set on the PersonSearch body and also passed as its own
        // argument.
        val search = PersonSearch()
        search.session_token = selectedProfile?.session_token

        // When the fragment is detached the request is skipped, but the containers have already
        // been cleared.
        if (context != null){
            personViewModel.postPersonSearch(AppData.requestServer, selectedProfile?.session_token, search)
        }
    }

    /**
     * Renders persons[0] into the bound views: avatar or initials, identity and address fields,
     * the mobile and email rows with their buttons, credentials, the flagged sections and
     * favourite facilities. It only appends list rows, so it relies on getPersonSearch having
     * cleared the containers. Each list either adds one inflated row per item, hiding the last
     * row's separator, or adds a code-built no-results row when the list is null or empty.
     */
    @Throws(ParseException::class)
    private fun loadPerson() {
        // Same choice as the profile rows: an avatar loads into the image view, and otherwise
        // initials on a coloured circle are shown.
        if (persons!![0].person?.avatar != null) {
            try {
                val imageLoader: ImageLoader = ImageLoader.getInstance()
                // Same loader options as the profile strip, applied to the person's own avatar.
                imageLoader.displayImage(
                    "base64://" + "data:image/jpeg;base64," + persons!![0].person?.avatar,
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
            } catch (e: Exception) {
            }
            avatarShapeableImageView.visibility = View.VISIBLE
            initialsTextView.visibility = View.GONE
        } else {
            // Same initials rule as the profile strip: the upper-cased first letter of firstname
            // followed by that of lastname, both required to be non-empty.
            initialsTextView.text = StringBuilder().append(
                persons!![0].person?.firstname!!.substring(0, 1)
                    .uppercase(Locale.getDefault())
            )
                .append(
                    persons!![0].person?.lastname!!.substring(0, 1)
                        .uppercase(Locale.getDefault())
                )
                .toString()
            val initialsDrawable: GradientDrawable =
                initialsTextView.background as GradientDrawable
            // The colour comes from the person record, not from the profile, so it can differ from
            // the strip's circle.
            initialsDrawable.setColor(Color.parseColor(persons!![0].person?.avatar_color))
            avatarShapeableImageView.visibility = View.GONE
            initialsTextView.visibility = View.VISIBLE
        }
        // id_document_type is converted to a byte and compared against the document-type constants
        // in turn. A value matching none of them gives an empty label.
        if (persons!![0].person?.id_document_type != null) {
            documentLinearLayout.visibility = View.VISIBLE
            val documentTypeString =
                if (persons!![0].person?.id_document_type?.toByte() == DOCUMENT_TYPE_NIF) {
                    context?.resources?.getString(R.string.cronos__person_document_type_Nif) ?: ""
                } else if (persons!![0].person?.id_document_type?.toByte() == DOCUMENT_TYPE_NIE) {
                    context?.resources?.getString(R.string.cronos__person_document_type_Nie) ?: ""
                } else if (persons!![0].person?.id_document_type?.toByte() == DOCUMENT_TYPE_PAS) {
                    context?.resources?.getString(R.string.cronos__person_document_type_Pas) ?: ""
                } else if (persons!![0].person?.id_document_type?.toByte() == DOCUMENT_TYPE_CIF) {
                    context?.resources?.getString(R.string.cronos__person_document_type_Cif) ?: ""
                } else if (persons!![0].person?.id_document_type?.toByte() == DOCUMENT_TYPE_OTR) {
                    context?.resources?.getString(R.string.cronos__person_document_type_Otr) ?: ""
                } else {
                    ""
                }
            // Formats as label, space, number: a label L and document D give "L D", an unknown
            // type gives " D", and a missing document gives "L ".
            documentTextView.text = String.format(
                "%1\$s %2\$s",
                documentTypeString,
                persons!![0].person?.id_document ?: ""
            )
        } else {
            // Without a document type the number is not shown at all, even if id_document is set.
            documentTextView.text = "-"
        }
        firstNameTextView.text = persons!![0].person?.firstname
        lastNameTextView.text = persons!![0].person?.lastname
        // Utils.getLongStringFromDateString turns the stored string into display text. The ?: ""
        // only satisfies the type, since the value was checked non-null just above.
        if (persons!![0].person?.birthdate != null) {
            birthdateLinearLayout.visibility = View.VISIBLE
            birthdateTextView.text =
                Utils.getLongStringFromDateString(
                    persons!![0].person?.birthdate ?: ""
                )
        } else {
            birthdateTextView.text = "-"
        }
        // Only the male and female constants map to a label. Any other value shows an empty text
        // rather than a dash.
        if (persons!![0].person?.gender != null) {
            genderLinearLayout.visibility = View.VISIBLE
            val genderString =
                if (persons!![0].person?.gender?.toByte() == GENDER_MALE) {
                    context?.resources?.getString(R.string.cronos__person_data_gender_option1) ?: ""
                } else if (persons!![0].person?.gender?.toByte() == GENDER_FEMALE) {
                    context?.resources?.getString(R.string.cronos__person_data_gender_option2) ?: ""
                } else {
                    ""
                }
            genderTextView.text = genderString
        } else {
            genderTextView.text = "-"
        }
        // Address, postal code and city are each optional and fall back to a dash independently,
        // so a partial address shows the parts that exist.
        if (persons!![0].person?.address?.address != null) {
            addressLinearLayout.visibility = View.VISIBLE
            addressTextView.text = persons!![0].person?.address?.address
        } else {
            addressTextView.text = "-"
        }
        if (persons!![0].person?.address?.postal_code != null) {
            postalCodeLinearLayout.visibility = View.VISIBLE
            // postal_code is turned into text with toString, so its model type need not be a
            // String.
            postalCodeTextView.text =
                (if (persons!![0].person?.address?.postal_code != null) persons!![0].person?.address?.postal_code else "").toString()
        } else {
            postalCodeTextView.text = "-"
        }
        if (persons!![0].person?.address?.city != null) {
            cityLinearLayout.visibility = View.VISIBLE
            cityTextView.text = persons!![0].person?.address?.city
        } else {
            cityTextView.text = "-"
        }
        // Falls back to a dash only when the number is null; an empty string is shown as it is.
        mobilePhoneNumberTextView.text =
            persons!![0].person?.mobile_phone_number?.mobile_phone_number ?: "-"
        // A verified number gets the verified label in the success colour; anything else,
        // including a null flag, gets the not-verified label in the danger colour.
        if (persons!![0].person?.mobile_phone_number?.verified == true) {
            mobilePhoneNumberVerifiedTextView.text =
                context?.resources?.getString(R.string.cronos__verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.cronos__success
                )
            )
        } else {
            mobilePhoneNumberVerifiedTextView.text =
                context?.resources?.getString(R.string.cronos__not_verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.cronos__danger
                )
            )
        }
        // The modify button depends only on the argument flag, not on whether a number exists.
        modifyMobilePhoneNumberButton.visibility = if (allowModifyingMobilePhoneNumber != true) View.GONE else View.VISIBLE
        // With no number the whole verification row is hidden. Otherwise it shows, and the verify
        // button appears only when verifying is allowed and the number is not yet verified.
        // Allowed true with verified false gives VISIBLE; allowed true with verified true, or
        // allowed false, gives GONE.
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.mobile_phone_number?.mobile_phone_number)) {
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.GONE
        } else {
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.VISIBLE
            verifyMobilePhoneNumberButton.visibility =
                if (allowVerifyingMobilePhoneNumber != true || allowVerifyingMobilePhoneNumber == true && persons!![0].person?.mobile_phone_number?.verified == true) View.GONE else View.VISIBLE
        }
        // The email row follows exactly the same rules as the mobile row above, using the email
        // flags and fields.
        emailTextView.text = persons!![0].person?.email?.email ?: "-"
        if (persons!![0].person?.email?.verified == true) {
            emailVerifiedTextView.text =
                context?.resources?.getString(R.string.cronos__verified)
            emailVerifiedTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.cronos__success
                )
            )
        } else {
            emailVerifiedTextView.text =
                context?.resources?.getString(R.string.cronos__not_verified)
            emailVerifiedTextView.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.cronos__danger
                )
            )
        }
        modifyEmailButton.visibility = if (allowModifyingEmail != true) View.GONE else View.VISIBLE
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.email?.email)) {
            emailVerifiedRelativeLayout.visibility = View.GONE
        } else {
            emailVerifiedRelativeLayout.visibility = View.VISIBLE
            verifyEmailButton.visibility =
                if (allowVerifyingEmail != true || allowVerifyingEmail == true && persons!![0].person?.email?.verified == true) View.GONE else View.VISIBLE
        }
        // Credentials are drawn regardless of the flags. Each row's content description joins
        // label strings and values in display order with no separators between them.
        if ((persons!![0].credentials?.size ?: 0) > 0) {
            for (credential in persons!![0].credentials!!) {
                val credentialAsLayout: View = requireActivity().layoutInflater
                    .inflate(R.layout.cronos__credential, null)
                val authenticationProviderNameTextView: TextView =
                    credentialAsLayout.findViewById(R.id.cronos__authentication_provider_name_text_view)
                val identifierTextView: TextView =
                    credentialAsLayout.findViewById(R.id.cronos__identifier_text_view)
                val changePasswordButton: Button =
                    credentialAsLayout.findViewById(R.id.cronos__change_password_button)
                val separatorView: View =
                    credentialAsLayout.findViewById(R.id.cronos__separator_view)
                var itemContentDescription = ""
                // The label resources are concatenated directly with the values, so any spacing
                // has to live in the strings themselves.
                itemContentDescription += resources.getString(R.string.cronos__credential_authentication_provider_name)
                authenticationProviderNameTextView.text =
                    credential.authentication_provider_name
                itemContentDescription += credential.authentication_provider_name
                itemContentDescription += resources.getString(R.string.cronos__credential_identifier)
                identifierTextView.text = credential.identifier
                itemContentDescription += credential.identifier
                // The change-password button shows only for credentials that allow it; others hide
                // it and get no listener.
                if (credential.allow_change_password) {
                    changePasswordButton.visibility = View.VISIBLE
                    changePasswordButton.setOnClickListener { view: View ->
                        val personDataCredentialsChangePasswordFragmentBundle =
                            Bundle()
                        personDataCredentialsChangePasswordFragmentBundle.putString(
                            "credential_code",
                            credential.credential_code
                        )
                        personDataCredentialsChangePasswordFragmentBundle.putString(
                            "session_token",
                            selectedProfile?.session_token
                        )
                        val personDataCredentialsChangePasswordFragment =
                            PersonDataCredentialsChangePasswordFragment()
                        personDataCredentialsChangePasswordFragment.arguments =
                            personDataCredentialsChangePasswordFragmentBundle
                        // Adds the change-password fragment on top of this one in
                        // cronos__content_frame_layout instead of replacing it, so this fragment
                        // and its view stay underneath. addToBackStack lets the back button pop
                        // it. Its only arguments are the credential code and the session token.
                        requireActivity().supportFragmentManager
                            .beginTransaction()
                            .add(
                                R.id.cronos__content_frame_layout,
                                personDataCredentialsChangePasswordFragment,
                                "PersonDataCredentialsChangePasswordFragment"
                            )
                            .addToBackStack(null)
                            .commit()
                    }
                } else {
                    changePasswordButton.visibility = View.GONE
                }
                // Compares by identity with the last element, so the separator is hidden only on
                // the final row: with three credentials, rows one and two keep it.
                if (credential === persons!![0].credentials!![persons!![0].credentials!!.size - 1]) {
                    separatorView.visibility = View.GONE
                }
                credentialAsLayout.contentDescription = itemContentDescription
                credentialsLinearLayout.addView(credentialAsLayout)
            }
        } else {
            // Builds the no-results row in code: a centred, wrap-content vertical LinearLayout
            // holding a RelativeLayout with start and end margins from Utils.dpToPx(16), an info
            // icon in a 24-unit box at the start, and the message text placed after it. The same
            // block is repeated for each list section below.
            val linearLayout = LinearLayout(context)
            var layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
            linearLayout.layoutParams = layoutParams
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.clipToOutline = true
            val relativeLayout = RelativeLayout(context)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams!!.setMargins(
                Utils.dpToPx(16),
                0,
                Utils.dpToPx(16),
                0
            )
            layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
            relativeLayout.layoutParams = layoutParams
            relativeLayout.clipToOutline = true
            val iconLinearLayout = LinearLayout(context)
            // A generated id is needed because the text view is placed END_OF this box, and
            // RelativeLayout rules refer to siblings by id.
            iconLinearLayout.id = View.generateViewId()
            val iconLinearLayoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            // Start and end margins separate the icon from the row edge and from the text.
            iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
            iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
            iconLinearLayout.layoutParams = iconLinearLayoutParams
            iconLinearLayout.orientation = LinearLayout.VERTICAL
            val iconImageView = ImageView(context)
            iconImageView.id = View.generateViewId()
            iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            iconImageView.clipToOutline = true
            iconImageView.layoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            val textView = TextView(context)
            textView.typeface = Typeface.create("sans", Typeface.NORMAL)
            textView.setTextColor(Color.parseColor("#555555"))
            textView.textSize = 16f
            textView.text = resources.getString(R.string.cronos__filter_result_no_results)
            val textViewLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            // Top and bottom margins give the text row its height, since the outer layouts wrap
            // their content.
            textViewLayoutParams.setMargins(
                0,
                Utils.dpToPx(16),
                Utils.dpToPx(16),
                Utils.dpToPx(16)
            )
            textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            textViewLayoutParams.addRule(RelativeLayout.END_OF, iconLinearLayout.id)
            textView.layoutParams = textViewLayoutParams
            iconImageView.setImageDrawable(resources.getDrawable(R.drawable.outline_info_black_24))
            textView.text = resources.getString(R.string.cronos__filter_result_no_results)
            // Nesting order: icon into its box, then the box and the text into the RelativeLayout,
            // that into the outer layout, and the outer layout into the section.
            iconLinearLayout.addView(iconImageView)
            relativeLayout.addView(iconLinearLayout)
            relativeLayout.addView(textView)
            linearLayout.addView(relativeLayout)
            credentialsLinearLayout.addView(linearLayout)
        }
        // Drawn only with showPersonBankAccounts. Otherwise the container is GONE and its inner
        // layout stays empty from the last clear.
        if (showPersonBankAccounts == true) {
            bankAccountsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].bank_accounts?.size ?: 0) > 0) {
                for (bankAccount in persons!![0].bank_accounts!!) {
                    val bankAccountAsLayout: View =
                        requireActivity().layoutInflater.inflate(
                            R.layout.cronos__bank_account,
                            null
                        )
                    val accountNumberTextView: TextView =
                        bankAccountAsLayout.findViewById(R.id.cronos__account_number_text_view)
                    val bicLinearLayout: LinearLayout =
                        bankAccountAsLayout.findViewById(R.id.cronos__bic_linear_layout)
                    val bicTextView: TextView =
                        bankAccountAsLayout.findViewById(R.id.cronos__bic_text_view)
                    val holderTextView: TextView =
                        bankAccountAsLayout.findViewById(R.id.cronos__holder_text_view)
                    val separatorView: View =
                        bankAccountAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    itemContentDescription += resources.getString(R.string.cronos__bank_account_account_number)
                    // The account number is shown in its formatted form, and that form is also
                    // what goes into the description.
                    accountNumberTextView.text = bankAccount.formatted_account_number
                    itemContentDescription += bankAccount.formatted_account_number
                    itemContentDescription += resources.getString(R.string.cronos__bank_account_bic)
                    // The BIC is optional. Without it its row is hidden, and only its label, with
                    // no value, ends up in the description.
                    if (bankAccount.bic != null) {
                        bicLinearLayout.visibility = View.VISIBLE
                        bicTextView.text = bankAccount.bic
                        itemContentDescription += bankAccount.bic
                    } else {
                        bicLinearLayout.visibility = View.GONE
                    }
                    itemContentDescription += resources.getString(R.string.cronos__bank_account_holder)
                    // holder is a plain Boolean shown as yes or no, and the same word is appended
                    // to the description.
                    val bankAccountHolderString =
                        if (bankAccount.holder) resources.getString(R.string.cronos__action_yes) else resources.getString(
                            R.string.cronos__action_no
                        )
                    holderTextView.text = bankAccountHolderString
                    itemContentDescription += bankAccountHolderString
                    // Same identity test as the credentials: only the last bank account loses its
                    // separator.
                    if (bankAccount === persons!![0].bank_accounts!![persons!![0].bank_accounts!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    bankAccountAsLayout.contentDescription = itemContentDescription
                    bankAccountsLinearLayout.addView(bankAccountAsLayout)
                }
            } else {
                // Same no-results row as the credentials section, added to the bank accounts
                // container.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                bankAccountsLinearLayout.addView(linearLayout)
            }
        } else {
            bankAccountsContainerLinearLayout.visibility = View.GONE
        }
        // Age ranges are drawn only with showPersonAgeRanges. Each row shows just the range name,
        // with its label and value as the description.
        if (showPersonAgeRanges == true) {
            ageRangesContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].age_ranges?.size ?: 0) > 0) {
                for (ageRange in persons!![0].age_ranges!!) {
                    val ageRangeAsLayout: View =
                        requireActivity().layoutInflater.inflate(
                            R.layout.cronos__age_range,
                            null
                        )
                    val ageRangeNameTextView: TextView =
                        ageRangeAsLayout.findViewById(R.id.cronos__age_range_name_text_view)
                    val separatorView: View =
                        ageRangeAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    itemContentDescription += resources.getString(R.string.cronos__age_range_name)
                    ageRangeNameTextView.text =
                        ageRange.age_range_name
                    itemContentDescription += ageRange.age_range_name
                    // The last age range, found by identity, has no separator.
                    if (ageRange === persons!![0].age_ranges!![persons!![0].age_ranges!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    ageRangeAsLayout.contentDescription = itemContentDescription
                    ageRangesLinearLayout.addView(ageRangeAsLayout)
                }
            } else {
                // The no-results row for age ranges is identical to the one for credentials.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                ageRangesLinearLayout.addView(linearLayout)
            }
        } else {
            ageRangesContainerLinearLayout.visibility = View.GONE
        }
        // Censused validity periods are drawn only with showPersonCensusedValidityPeriods. Each
        // row shows an optional number, the period type name, and start and optional end dates.
        if (showPersonCensusedValidityPeriods == true) {
            censusedValidityPeriodsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].censused_validity_periods?.size ?: 0) > 0) {
                for (censusedValidityPeriod in persons!![0].censused_validity_periods!!) {
                    val censusedValidityPeriodAsLayout: View =
                        requireActivity().layoutInflater.inflate(
                            R.layout.cronos__censused_validity_period,
                            null
                        )
                    val numberLinearLayout: LinearLayout =
                        censusedValidityPeriodAsLayout.findViewById(
                            R.id.cronos__number_linear_layout
                        )
                    val numberTextView: TextView =
                        censusedValidityPeriodAsLayout.findViewById(R.id.cronos__number_text_view)
                    val censusedValidityPeriodTextTextView: TextView =
                        censusedValidityPeriodAsLayout.findViewById(R.id.cronos__censused_validity_period_type_name_text_view)
                    val separatorView: View =
                        censusedValidityPeriodAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    // The number row and its label in the description appear only when a number is
                    // present.
                    if (censusedValidityPeriod.number != null) {
                        numberLinearLayout.visibility = View.VISIBLE
                        itemContentDescription += resources.getString(R.string.cronos__censused_validity_period_number)
                        numberTextView.text = censusedValidityPeriod.number!!
                        itemContentDescription += censusedValidityPeriod.number
                    } else {
                        numberLinearLayout.visibility = View.GONE
                    }
                    itemContentDescription += resources.getString(R.string.cronos__censused_validity_period_type_name)
                    censusedValidityPeriodTextTextView.text =
                        censusedValidityPeriod.censused_validity_period_type_name
                    itemContentDescription += censusedValidityPeriod.censused_validity_period_type_name
                    // start_date is always parsed, while ending_date is parsed and shown only when
                    // present. Without an end date, the end-date views keep their layout text.
                    val startDate: Date =
                        Utils.getDateFromSerializedString(censusedValidityPeriod.start_date)
                    // SimpleDateFormat without an explicit locale uses the device's default
                    // locale. "EEEE" gives the full weekday name in that language, and "dd MMM
                    // yyyy" gives a two-digit day, the short month name and a four-digit year.
                    val startDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                    val startDateWeekDayString = startDateWeekDayStringFormat.format(startDate)
                    val startDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                    val startDateDayMonthYearString =
                        startDateDayMonthYearStringFormat.format(startDate)
                    val startDateWeekDayTextView: TextView =
                        censusedValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_week_day_text_view)
                    startDateWeekDayTextView.text = startDateWeekDayString
                    val startDateDayMonthYearTextView: TextView =
                        censusedValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_day_month_year_text_view)
                    startDateDayMonthYearTextView.text = startDateDayMonthYearString
                    if (censusedValidityPeriod.ending_date != null) {
                        val endingDate: Date =
                            Utils.getDateFromSerializedString(censusedValidityPeriod.ending_date!!)
                        val endingDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                        val endingDateWeekDayString = endingDateWeekDayStringFormat.format(endingDate)
                        val endingDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                        val endingDateDayMonthYearString =
                            endingDateDayMonthYearStringFormat.format(endingDate)
                        val endingDateWeekDayTextView: TextView =
                            censusedValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_week_day_text_view)
                        endingDateWeekDayTextView.text = endingDateWeekDayString
                        val endingDateDayMonthYearTextView: TextView =
                            censusedValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_day_month_year_text_view)
                        endingDateDayMonthYearTextView.text = endingDateDayMonthYearString
                    }
                    // The last period, found by identity, has no separator.
                    if (censusedValidityPeriod === persons!![0].censused_validity_periods!![persons!![0].censused_validity_periods!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    // The dates are shown but not added to the content description.
                    censusedValidityPeriodAsLayout.contentDescription = itemContentDescription
                    censusedValidityPeriodsLinearLayout.addView(censusedValidityPeriodAsLayout)
                }
            } else {
                // The no-results row for censused periods matches the one for credentials.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                censusedValidityPeriodsLinearLayout.addView(linearLayout)
            }
        } else {
            censusedValidityPeriodsContainerLinearLayout.visibility = View.GONE
        }
        // Large family validity periods mirror the censused periods, showing the large family type
        // name instead of the period type name.
        if (showPersonLargeFamilyValidityPeriods == true) {
            largeFamilyValidityPeriodsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].large_family_validity_periods?.size ?: 0) > 0) {
                for (largeFamilyValidityPeriod in persons!![0].large_family_validity_periods!!) {
                    val largeFamilyValidityPeriodAsLayout: View =
                        requireActivity().layoutInflater.inflate(
                            R.layout.cronos__large_family_validity_period,
                            null
                        )
                    val numberLinearLayout: LinearLayout =
                        largeFamilyValidityPeriodAsLayout.findViewById(
                            R.id.cronos__number_linear_layout
                        )
                    val numberTextView: TextView =
                        largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__number_text_view)
                    val largeFamilyValidityPeriodTypeNameTextView: TextView =
                        largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__large_family_type_name_text_view)
                    val separatorView: View =
                        largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    // Here too the number and its label are included only when present.
                    if (largeFamilyValidityPeriod.number != null) {
                        numberLinearLayout.visibility = View.VISIBLE
                        itemContentDescription += resources.getString(R.string.cronos__large_family_validity_period_number)
                        numberTextView.text = largeFamilyValidityPeriod.number!!
                        itemContentDescription += largeFamilyValidityPeriod.number
                    } else {
                        numberLinearLayout.visibility = View.GONE
                    }
                    itemContentDescription += resources.getString(R.string.cronos__large_family_validity_period_type_name)
                    largeFamilyValidityPeriodTypeNameTextView.text =
                        largeFamilyValidityPeriod.large_family_type_name
                    itemContentDescription += largeFamilyValidityPeriod.large_family_type_name
                    // Same date handling as the censused periods: a required start date and an
                    // optional end date, both in the default locale.
                    val startDate: Date =
                        Utils.getDateFromSerializedString(largeFamilyValidityPeriod.start_date)
                    val startDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                    val startDateWeekDayString = startDateWeekDayStringFormat.format(startDate)
                    val startDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                    val startDateDayMonthYearString =
                        startDateDayMonthYearStringFormat.format(startDate)
                    val startDateWeekDayTextView: TextView =
                        largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_week_day_text_view)
                    startDateWeekDayTextView.text = startDateWeekDayString
                    val startDateDayMonthYearTextView: TextView =
                        largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_day_month_year_text_view)
                    startDateDayMonthYearTextView.text = startDateDayMonthYearString
                    if (largeFamilyValidityPeriod.ending_date != null) {
                        val endingDate: Date =
                            Utils.getDateFromSerializedString(largeFamilyValidityPeriod.ending_date!!)
                        val endingDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                        val endingDateWeekDayString = endingDateWeekDayStringFormat.format(endingDate)
                        val endingDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                        val endingDateDayMonthYearString =
                            endingDateDayMonthYearStringFormat.format(endingDate)
                        val endingDateWeekDayTextView: TextView =
                            largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_week_day_text_view)
                        endingDateWeekDayTextView.text = endingDateWeekDayString
                        val endingDateDayMonthYearTextView: TextView =
                            largeFamilyValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_day_month_year_text_view)
                        endingDateDayMonthYearTextView.text = endingDateDayMonthYearString
                    }
                    if (largeFamilyValidityPeriod === persons!![0].large_family_validity_periods!![persons!![0].large_family_validity_periods!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    largeFamilyValidityPeriodAsLayout.contentDescription =
                        itemContentDescription
                    largeFamilyValidityPeriodsLinearLayout.addView(
                        largeFamilyValidityPeriodAsLayout
                    )
                }
            } else {
                // The no-results row for large family periods matches the other sections.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                largeFamilyValidityPeriodsLinearLayout.addView(linearLayout)
            }
        } else {
            largeFamilyValidityPeriodsContainerLinearLayout.visibility = View.GONE
        }
        // Handicapped validity periods follow the same pattern, adding a companion type name that
        // is shown and included in the description.
        if (showPersonHandicappedValidityPeriods == true) {
            handicappedValidityPeriodsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].handicapped_validity_periods?.size ?: 0) > 0) {
                for (handicappedValidityPeriod in persons!![0].handicapped_validity_periods!!) {
                    val handicappedValidityPeriodAsLayout: View =
                        requireActivity().layoutInflater.inflate(
                            R.layout.cronos__handicapped_validity_period,
                            null
                        )
                    val numberLinearLayout: LinearLayout =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__number_linear_layout)
                    val numberTextView: TextView =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__number_text_view)
                    val handicappedTypeNameTextView: TextView =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__handicapped_type_name_text_view)
                    val companionTypeNameTextView: TextView =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__companion_type_name_text_view)
                    val separatorView: View =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    if (handicappedValidityPeriod.number != null) {
                        numberLinearLayout.visibility = View.VISIBLE
                        itemContentDescription += resources.getString(R.string.cronos__handicapped_validity_period_number)
                        numberTextView.text = handicappedValidityPeriod.number!!
                        itemContentDescription += handicappedValidityPeriod.number
                    } else {
                        numberLinearLayout.visibility = View.GONE
                    }
                    itemContentDescription += resources.getString(R.string.cronos__handicapped_validity_period_handicapped_type_name)
                    handicappedTypeNameTextView.text =
                        handicappedValidityPeriod.handicapped_type_name
                    itemContentDescription += handicappedValidityPeriod.handicapped_type_name
                    itemContentDescription += resources.getString(R.string.cronos__handicapped_validity_period_companion_type_name)
                    // The companion type name is shown without a null check, so a missing value
                    // leaves the view empty while its label is still added to the description.
                    companionTypeNameTextView.text =
                        handicappedValidityPeriod.companion_type_name
                    itemContentDescription += handicappedValidityPeriod.companion_type_name
                    // Same start and optional end date handling as the other period sections.
                    val startDate: Date =
                        Utils.getDateFromSerializedString(handicappedValidityPeriod.start_date)
                    val startDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                    val startDateWeekDayString = startDateWeekDayStringFormat.format(startDate)
                    val startDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                    val startDateDayMonthYearString =
                        startDateDayMonthYearStringFormat.format(startDate)
                    val startDateWeekDayTextView: TextView =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_week_day_text_view)
                    startDateWeekDayTextView.text = startDateWeekDayString
                    val startDateDayMonthYearTextView: TextView =
                        handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__start_date_day_month_year_text_view)
                    startDateDayMonthYearTextView.text = startDateDayMonthYearString
                    if (handicappedValidityPeriod.ending_date != null) {
                        val endingDate: Date =
                            Utils.getDateFromSerializedString(handicappedValidityPeriod.ending_date!!)
                        val endingDateWeekDayStringFormat = SimpleDateFormat("EEEE")
                        val endingDateWeekDayString = endingDateWeekDayStringFormat.format(endingDate)
                        val endingDateDayMonthYearStringFormat = SimpleDateFormat("dd MMM yyyy")
                        val endingDateDayMonthYearString =
                            endingDateDayMonthYearStringFormat.format(endingDate)
                        val endingDateWeekDayTextView: TextView =
                            handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_week_day_text_view)
                        endingDateWeekDayTextView.text = endingDateWeekDayString
                        val endingDateDayMonthYearTextView: TextView =
                            handicappedValidityPeriodAsLayout.findViewById(R.id.cronos__ending_date_day_month_year_text_view)
                        endingDateDayMonthYearTextView.text = endingDateDayMonthYearString
                    }
                    if (handicappedValidityPeriod === persons!![0].handicapped_validity_periods!![persons!![0].handicapped_validity_periods!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    handicappedValidityPeriodAsLayout.contentDescription =
                        itemContentDescription
                    handicappedValidityPeriodsLinearLayout.addView(
                        handicappedValidityPeriodAsLayout
                    )
                }
            } else {
                // The no-results row for handicapped periods matches the other sections.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                handicappedValidityPeriodsLinearLayout.addView(linearLayout)
            }
        } else {
            handicappedValidityPeriodsContainerLinearLayout.visibility = View.GONE
        }
        // Levels are drawn only with showPersonLevels. The level date goes through
        // Utils.getLongStringFromDateString twice, once for the text and once for the description,
        // so both read the same.
        if (showPersonLevels == true) {
            levelsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].levels?.size ?: 0) > 0) {
                for (level in persons!![0].levels!!) {
                    val levelAsLayout: View =
                        requireActivity().layoutInflater.inflate(R.layout.cronos__level, null)
                    val dateTextView: TextView =
                        levelAsLayout.findViewById(R.id.cronos__date_text_view)
                    val programNameTextView: TextView =
                        levelAsLayout.findViewById(R.id.cronos__program__name_text_view)
                    val levelNameTextView: TextView =
                        levelAsLayout.findViewById(R.id.cronos__level_name_text_view)
                    val separatorView: View =
                        levelAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    itemContentDescription += resources.getString(R.string.cronos__level_date)
                    dateTextView.text = Utils.getLongStringFromDateString(level.date)
                    itemContentDescription += Utils.getLongStringFromDateString(level.date)
                    itemContentDescription += resources.getString(R.string.cronos__level_program_name)
                    programNameTextView.text = level.program_name
                    itemContentDescription += level.program_name
                    itemContentDescription += resources.getString(R.string.cronos__level_level_name)
                    levelNameTextView.text = level.level_name
                    itemContentDescription += level.level_name
                    // The last level, found by identity, has no separator.
                    if (level === persons!![0].levels!![persons!![0].levels!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    levelAsLayout.contentDescription = itemContentDescription
                    levelsLinearLayout.addView(levelAsLayout)
                }
            } else {
                // The no-results row for levels matches the other sections.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                levelsLinearLayout.addView(linearLayout)
            }
        } else {
            levelsContainerLinearLayout.visibility = View.GONE
        }
        // Consents are drawn only with showPersonConsents. Each row can be clicked to open the
        // consent screen, and rows are added in list order with nothing else in the container,
        // which the consent observer relies on to find a row by index.
        if (showPersonConsents == true) {
            consentsContainerLinearLayout.visibility = View.VISIBLE
            if ((persons!![0].consents?.size ?: 0) > 0) {
                for (consent in persons!![0].consents!!) {
                    val consentAsLayout: View =
                        requireActivity().layoutInflater.inflate(R.layout.cronos__consent, null)
                    val companyNameTextView: TextView =
                        consentAsLayout.findViewById(R.id.cronos__company_name_text_view)
                    val linkupTypeTextView: TextView =
                        consentAsLayout.findViewById(R.id.cronos__linkup_type_text_view)
                    val consentTypeNameTextView: TextView =
                        consentAsLayout.findViewById(R.id.cronos__consent_type_name_text_view)
                    val consentedTextView: TextView =
                        consentAsLayout.findViewById(R.id.cronos__consented_text_view)
                    val separatorView: View =
                        consentAsLayout.findViewById(R.id.cronos__separator_view)
                    var itemContentDescription = ""
                    itemContentDescription += resources.getString(R.string.cronos__consent_company_name)
                    // company_name and consent_type_name fall back to empty strings when the
                    // consent type or the field is missing.
                    val consentCompanyNameString: String =
                        consent.consent_type?.company_name ?: ""
                    companyNameTextView.text = consentCompanyNameString
                    itemContentDescription += consentCompanyNameString
                    itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type)
                    // linkup_type is compared as a byte against codes 1 to 5, each choosing its
                    // own label. Any other code adds neither text nor description, so the view
                    // keeps its layout text and the description goes straight to the next label.
                    if (consent.consent_type?.linkup_type?.toByte() == 0x01.toByte()) {
                        linkupTypeTextView.text =
                            resources.getString(R.string.cronos__consent_linkup_type_user)
                        itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type_user)
                    } else if (consent.consent_type?.linkup_type?.toByte() == 0x02.toByte()) {
                        linkupTypeTextView.text =
                            resources.getString(R.string.cronos__consent_linkup_type_teacher)
                        itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type_teacher)
                    } else if (consent.consent_type?.linkup_type?.toByte() == 0x03.toByte()) {
                        linkupTypeTextView.text =
                            resources.getString(R.string.cronos__consent_linkup_type_referee)
                        itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type_referee)
                    } else if (consent.consent_type?.linkup_type?.toByte() == 0x04.toByte()) {
                        linkupTypeTextView.text =
                            resources.getString(R.string.cronos__consent_linkup_type_profesional_recognitions)
                        itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type_profesional_recognitions)
                    } else if (consent.consent_type?.linkup_type?.toByte() == 0x05.toByte()) {
                        linkupTypeTextView.text =
                            resources.getString(R.string.cronos__consent_linkup_type_profesional_advice)
                        itemContentDescription += resources.getString(R.string.cronos__consent_linkup_type_profesional_advice)
                    }
                    itemContentDescription += resources.getString(R.string.cronos__consent_consent_type_name)
                    val consentTypeNameString: String =
                        consent.consent_type?.consent_type_name ?: ""
                    consentTypeNameTextView.text = consentTypeNameString
                    itemContentDescription += consentTypeNameString
                    itemContentDescription += resources.getString(R.string.cronos__consent_consented)
                    // Three states: true shows yes, false shows no, and null shows a dash. The
                    // consent observer repeats this rule when one row is refreshed.
                    if (consent.consented != null) {
                        if (consent.consented == true) {
                            consentedTextView.text =
                                resources.getString(R.string.cronos__action_yes)
                            itemContentDescription += resources.getString(R.string.cronos__action_yes)
                        } else {
                            consentedTextView.text =
                                resources.getString(R.string.cronos__action_no)
                            itemContentDescription += resources.getString(R.string.cronos__action_no)
                        }
                    } else {
                        consentedTextView.text = "-"
                        itemContentDescription += "-"
                    }
                    // Sends the consent, type and linkup codes and the session token. The result
                    // comes back to personDataConsentActivityLauncher in init, which fetches this
                    // consent again.
                    consentAsLayout.setOnClickListener { view: View? ->
                        val consentTypes =
                            persons!![0].consents
                        val consentActivityIntent =
                            Intent(context, PersonDataConsentActivity::class.java)
                        val consentActivityBundle = Bundle()
                        consentActivityBundle.putString("consent_code", consent.consent_code)
                        consentActivityBundle.putString(
                            "consent_type_code",
                            consent.consent_type?.consent_type_code
                        )
                        consentActivityBundle.putString("linkup_code", consent.linkup_code)
                        consentActivityBundle.putString(
                            "session_token",
                            selectedProfile?.session_token
                        )
                        consentActivityIntent.putExtras(consentActivityBundle)
                        personDataConsentActivityLauncher!!.launch(consentActivityIntent)
                    }
                    // The last consent, found by identity, has no separator.
                    if (consent === persons!![0].consents!![persons!![0].consents!!.size - 1]) {
                        separatorView.visibility = View.GONE
                    }
                    consentAsLayout.contentDescription = itemContentDescription
                    consentsLinearLayout.addView(consentAsLayout)
                }
            } else {
                // The no-results row for consents matches the other sections; with it in place,
                // the container no longer holds one child per consent.
                val linearLayout = LinearLayout(context)
                var layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                linearLayout.layoutParams = layoutParams
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.clipToOutline = true
                val relativeLayout = RelativeLayout(context)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams!!.setMargins(
                    Utils.dpToPx(16),
                    0,
                    Utils.dpToPx(16),
                    0
                )
                layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
                relativeLayout.layoutParams = layoutParams
                relativeLayout.clipToOutline = true
                val iconLinearLayout = LinearLayout(context)
                iconLinearLayout.id = View.generateViewId()
                val iconLinearLayoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
                iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
                iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
                iconLinearLayout.layoutParams = iconLinearLayoutParams
                iconLinearLayout.orientation = LinearLayout.VERTICAL
                val iconImageView = ImageView(context)
                iconImageView.id = View.generateViewId()
                iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                iconImageView.clipToOutline = true
                iconImageView.layoutParams =
                    RelativeLayout.LayoutParams(
                        Utils.dpToPx(24),
                        Utils.dpToPx(24)
                    )
                val textView = TextView(context)
                textView.typeface = Typeface.create("sans", Typeface.NORMAL)
                textView.setTextColor(Color.parseColor("#555555"))
                textView.textSize = 16f
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                val textViewLayoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
                )
                textViewLayoutParams.setMargins(
                    0,
                    Utils.dpToPx(16),
                    Utils.dpToPx(16),
                    Utils.dpToPx(16)
                )
                textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
                textViewLayoutParams.addRule(
                    RelativeLayout.END_OF,
                    iconLinearLayout.id
                )
                textView.layoutParams = textViewLayoutParams
                iconImageView.setImageDrawable(
                    resources.getDrawable(
                        R.drawable.outline_info_black_24
                    )
                )
                textView.text = resources.getString(R.string.cronos__filter_result_no_results)
                iconLinearLayout.addView(iconImageView)
                relativeLayout.addView(iconLinearLayout)
                relativeLayout.addView(textView)
                linearLayout.addView(relativeLayout)
                consentsLinearLayout.addView(linearLayout)
            }
        } else {
            consentsContainerLinearLayout.visibility = View.GONE
        }
        // Favourite facilities are always drawn. Each becomes a card built in code: a
        // ConstraintLayout of height Utils.dpToPx(100) with a rounded border, the logo filling it,
        // a black overlay at 0.3 alpha, and the name and address in white on top.
        if ((persons!![0].favorite_facilities?.size ?: 0) > 0) {
            for (favoriteFacility in persons!![0].favorite_facilities!!) {
                val favoriteFacilityAsLayout = LinearLayout(requireContext())
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The casts below work because
                // LinearLayout.LayoutParams extends MarginLayoutParams.
                val linearLayoutParams = LinearLayout.LayoutParams(-1, -2)
                favoriteFacilityAsLayout.layoutParams = linearLayoutParams
                favoriteFacilityAsLayout.orientation = LinearLayout.VERTICAL
                (favoriteFacilityAsLayout.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
                    Utils.dpToPx(16)
                (favoriteFacilityAsLayout.layoutParams as ViewGroup.MarginLayoutParams).marginEnd =
                    Utils.dpToPx(16)
                (favoriteFacilityAsLayout.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    Utils.dpToPx(10)
                val itemConstraintLayout = ConstraintLayout(requireContext())
                // Fixed card height; the logo, overlay and text area are all sized against it.
                val itemConstraintLayoutParams = ConstraintLayout.LayoutParams(-1, Utils.dpToPx(100))
                itemConstraintLayout.layoutParams = itemConstraintLayoutParams
                val itemConstraintLayoutOutlineDrawable = GradientDrawable()
                // Corner radius and a one-pixel stroke draw the card outline, and clipToOutline
                // crops the children to that rounded shape.
                itemConstraintLayoutOutlineDrawable.cornerRadius = Utils.dpToPx(4).toFloat()
                itemConstraintLayoutOutlineDrawable.setStroke(1, Color.parseColor("#d9d8d9"))
                itemConstraintLayout.background = itemConstraintLayoutOutlineDrawable
                itemConstraintLayout.clipToOutline = true
                val linkupContentTopBottomMarginDp = Utils.dpToPx(12)
                val linkupContentStartEndMarginDp = Utils.dpToPx(16)
                val linkupContentLogoWidthHeightDp = Utils.dpToPx(34)
                val linkupContentImageWidthHeightDp = Utils.dpToPx(50)
                val linkupContentLogoHeightSecondImageHeightLinkupDp = Utils.dpToPx(76)
                // Frame around the logo. Its own GradientDrawable gets the same corner radius
                // further down, so the logo is clipped to rounded corners too.
                val imageMaskFrameConstraintLayout = LinearLayout(context)
                // Every child positioned by ConstraintSet needs an id, because constraints are
                // stored by view id.
                imageMaskFrameConstraintLayout.id = ConstraintLayout.generateViewId()
                val imageMaskFrameConstraintLayoutParams = LinearLayout.LayoutParams(-1, -2)
                imageMaskFrameConstraintLayout.layoutParams = imageMaskFrameConstraintLayoutParams
                imageMaskFrameConstraintLayout.orientation = LinearLayout.VERTICAL
                val imageMaskFrameOutlineDrawable = GradientDrawable()
                imageMaskFrameConstraintLayout.background = imageMaskFrameOutlineDrawable
                imageMaskFrameConstraintLayout.clipToOutline = true
                val linkupImageView = ShapeableImageView(context)
                linkupImageView.id = ConstraintLayout.generateViewId()
                val options = DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .resetViewBeforeLoading(true)
                    .cacheOnDisk(true)
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .bitmapConfig(Bitmap.Config.RGB_565)
                    .considerExifParams(true)
                    .build()
                val imageLoader: ImageLoader = ImageLoader.getInstance()
                // The logo is loaded as base64 JPEG data with the same options as the avatars.
                imageLoader.displayImage(
                    "base64://" + "data:image/jpeg;base64," + favoriteFacility.logo,
                    linkupImageView,
                    options
                )
                linkupImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageMaskFrameConstraintLayout.addView(linkupImageView)
                itemConstraintLayout.addView(imageMaskFrameConstraintLayout)
                // Configured twice: the later settings further down, bold and white with up to
                // four lines, replace these normal grey ones, so the name ends up bold white.
                val linkupLinkupTypeTextView = TextView(context)
                linkupLinkupTypeTextView.id = ConstraintLayout.generateViewId()
                linkupLinkupTypeTextView.text = favoriteFacility.name
                linkupLinkupTypeTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                linkupLinkupTypeTextView.textSize = 14f
                linkupLinkupTypeTextView.setTextColor(Color.parseColor("#555555"))
                linkupLinkupTypeTextView.ellipsize = TextUtils.TruncateAt.END
                val linkupImageViewLayoutParams =
                    LinearLayout.LayoutParams(-1, Utils.dpToPx(100))
                // The logo takes the full card width and the same height as the card.
                linkupImageView.layoutParams = linkupImageViewLayoutParams
                val frameLinearLayout = LinearLayout(context)
                frameLinearLayout.id = ConstraintLayout.generateViewId()
                val frameLinearLayoutParams = LinearLayout.LayoutParams(-1, -1)
                frameLinearLayout.layoutParams = frameLinearLayoutParams
                frameLinearLayout.orientation = LinearLayout.VERTICAL
                // Capa oscura semitransparente sobre el logo para que el texto blanco se lea
                frameLinearLayout.setBackgroundColor(Color.BLACK)
                // Alpha applies to the whole overlay view, turning solid black into a translucent
                // shade over the logo.
                frameLinearLayout.alpha = 0.3f
                imageMaskFrameOutlineDrawable.cornerRadius =
                    Utils.dpToPx(4).toFloat()
                itemConstraintLayout.addView(frameLinearLayout)
                // Height 0 in a ConstraintLayout means match constraints. Once pinned to the
                // card's top and bottom with margins, this text area fills the card minus those
                // margins.
                val linkupTextContentLinearLayout = ConstraintLayout(requireContext())
                linkupTextContentLinearLayout.id = ConstraintLayout.generateViewId()
                val linkupTextContentLinearLayoutParams =
                    ConstraintLayout.LayoutParams(-1, 0)
                linkupTextContentLinearLayout.layoutParams = linkupTextContentLinearLayoutParams
                itemConstraintLayout.addView(linkupTextContentLinearLayout)
                val linkupLinkupTypeTextViewLayoutParams =
                    ConstraintLayout.LayoutParams(-1, -2)
                linkupLinkupTypeTextView.layoutParams = linkupLinkupTypeTextViewLayoutParams
                linkupLinkupTypeTextView.typeface = Typeface.create("sans", Typeface.BOLD)
                linkupLinkupTypeTextView.textSize = 14f
                linkupLinkupTypeTextView.setTextColor(Color.parseColor("#ffffff"))
                linkupLinkupTypeTextView.maxLines = 4
                linkupLinkupTypeTextView.gravity = Gravity.START
                val linkupFacilityAddressTextView = TextView(context)
                val linkupFacilityAddressTextViewLayoutParams =
                    ConstraintLayout.LayoutParams(-1, -2)
                linkupFacilityAddressTextView.layoutParams =
                    linkupFacilityAddressTextViewLayoutParams
                linkupFacilityAddressTextView.id = ConstraintLayout.generateViewId()
                linkupFacilityAddressTextView.text = favoriteFacility.address
                linkupFacilityAddressTextView.typeface = Typeface.create("sans", Typeface.NORMAL)
                linkupFacilityAddressTextView.textSize = 12f
                linkupFacilityAddressTextView.setTextColor(Color.parseColor("#ffffff"))
                linkupFacilityAddressTextView.gravity = Gravity.START
                linkupFacilityAddressTextView.maxLines = 4
                linkupFacilityAddressTextView.justificationMode = 1
                linkupFacilityAddressTextView.ellipsize = TextUtils.TruncateAt.END
                // Both text views must already be children before a ConstraintSet is cloned from
                // this layout, since clone only sees existing children.
                linkupTextContentLinearLayout.addView(linkupFacilityAddressTextView)
                linkupTextContentLinearLayout.addView(linkupLinkupTypeTextView)
                // clone copies the current constraints of each child of the layout, connect edits
                // the copy, and applyTo writes it back. The same set object is later cloned again
                // from the text area, which drops the card's constraints before the second round.
                val linkupContentConstraintSet = ConstraintSet()
                linkupContentConstraintSet.clone(itemConstraintLayout)
                // The logo frame is pinned to all four card edges with no margin, so it fills the
                // card.
                linkupContentConstraintSet.connect(
                    imageMaskFrameConstraintLayout.id,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    0
                )
                linkupContentConstraintSet.connect(
                    imageMaskFrameConstraintLayout.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    0
                )
                linkupContentConstraintSet.connect(
                    imageMaskFrameConstraintLayout.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    0
                )
                linkupContentConstraintSet.connect(
                    imageMaskFrameConstraintLayout.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0
                )
                // The text area is pinned to all four card edges with margins from Utils.dpToPx:
                // 12 above and below, 16 at the start and end.
                linkupContentConstraintSet.connect(
                    linkupTextContentLinearLayout.id,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    linkupContentTopBottomMarginDp
                )
                linkupContentConstraintSet.connect(
                    linkupTextContentLinearLayout.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    linkupContentStartEndMarginDp
                )
                linkupContentConstraintSet.connect(
                    linkupTextContentLinearLayout.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    linkupContentStartEndMarginDp
                )
                linkupContentConstraintSet.connect(
                    linkupTextContentLinearLayout.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    linkupContentTopBottomMarginDp
                )
                // Applying here fixes the card's children before the set is reused for the text
                // area.
                linkupContentConstraintSet.applyTo(itemConstraintLayout)
                linkupContentConstraintSet.clone(linkupTextContentLinearLayout)
                // The name is pinned to the top and both sides of the text area, and the address
                // to the bottom and both sides, so the two sit at opposite ends.
                linkupContentConstraintSet.connect(
                    linkupLinkupTypeTextView.id,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP,
                    0
                )
                linkupContentConstraintSet.connect(
                    linkupLinkupTypeTextView.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    0
                )
                linkupContentConstraintSet.connect(
                    linkupLinkupTypeTextView.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    0
                )
                linkupContentConstraintSet.connect(
                    linkupFacilityAddressTextView.id,
                    ConstraintSet.START,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.START,
                    0
                )
                linkupContentConstraintSet.connect(
                    linkupFacilityAddressTextView.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END,
                    0
                )
                linkupContentConstraintSet.connect(
                    linkupFacilityAddressTextView.id,
                    ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.BOTTOM,
                    0
                )
                linkupContentConstraintSet.applyTo(linkupTextContentLinearLayout)
                // The card goes into its margin wrapper, and the wrapper into the section, giving
                // the 16 side and 10 bottom spacing between cards.
                favoriteFacilityAsLayout.addView(itemConstraintLayout)
                favoriteFacilitiesLinearLayout.addView(favoriteFacilityAsLayout)
            }
        } else {
            // This no-results row differs from the others: its RelativeLayout also has a bottom
            // margin of Utils.dpToPx(16), and its text has no top or bottom margin.
            val linearLayout = LinearLayout(context)
            var layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
            linearLayout.layoutParams = layoutParams
            linearLayout.orientation = LinearLayout.VERTICAL
            linearLayout.clipToOutline = true
            val relativeLayout = RelativeLayout(context)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams!!.setMargins(
                Utils.dpToPx(16),
                0,
                Utils.dpToPx(16),
                Utils.dpToPx(16)
            )
            layoutParams!!.gravity = Gravity.CENTER_HORIZONTAL
            relativeLayout.layoutParams = layoutParams
            relativeLayout.clipToOutline = true
            val iconLinearLayout = LinearLayout(context)
            iconLinearLayout.id = View.generateViewId()
            val iconLinearLayoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            iconLinearLayoutParams.setMarginStart(Utils.dpToPx(16))
            iconLinearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            iconLinearLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
            iconLinearLayoutParams.setMarginEnd(Utils.dpToPx(10))
            iconLinearLayout.layoutParams = iconLinearLayoutParams
            iconLinearLayout.orientation = LinearLayout.VERTICAL
            val iconImageView = ImageView(context)
            iconImageView.id = View.generateViewId()
            iconImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            iconImageView.clipToOutline = true
            iconImageView.layoutParams = RelativeLayout.LayoutParams(
                Utils.dpToPx(24),
                Utils.dpToPx(24)
            )
            val textView = TextView(context)
            textView.typeface = Typeface.create("sans", Typeface.NORMAL)
            textView.setTextColor(Color.parseColor("#555555"))
            textView.textSize = 16f
            textView.text = resources.getString(R.string.cronos__filter_result_no_results)
            val textViewLayoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )
            textViewLayoutParams.setMargins(
                0,
                0,
                Utils.dpToPx(16),
                0
            )
            textViewLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
            textViewLayoutParams.addRule(
                RelativeLayout.END_OF,
                iconLinearLayout.id
            )
            textView.layoutParams = textViewLayoutParams
            iconImageView.setImageDrawable(
                resources.getDrawable(
                    R.drawable.outline_info_black_24
                )
            )
            textView.text = resources.getString(R.string.cronos__filter_result_no_results)
            iconLinearLayout.addView(iconImageView)
            relativeLayout.addView(iconLinearLayout)
            relativeLayout.addView(textView)
            linearLayout.addView(relativeLayout)
            favoriteFacilitiesLinearLayout.addView(linearLayout)
        }
    }

    /**
     * Stores the email and its verified state on the first person and refreshes the email row.
     */
    private fun updateEmail(email: String?, verified: Boolean) {
        // Creates the contact object when the person had no email yet, so the fields below have
        // somewhere to go. If person itself is null, the model writes are skipped but the views
        // still update.
        if (persons!![0].person?.email == null) {
            persons!![0].person?.email = ContactEmail()
        }
        // Null is stored as an empty string, and the visibility check below then treats it like a
        // missing email.
        persons!![0].person?.email?.email = email ?: ""
        persons!![0].person?.email?.verified = verified

        // Text UI
        emailTextView.text = if (Utils.stringIsNullOrEmpty(email)) "-" else email
        // Same label and colour rule as loadPerson, but driven by the verified value passed in
        // rather than by the model.
        if (verified) {
            emailVerifiedTextView.text = context?.resources?.getString(R.string.cronos__verified)
            emailVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__success))
        } else {
            emailVerifiedTextView.text = context?.resources?.getString(R.string.cronos__not_verified)
            emailVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
        }

        // Visibility of the verification row and button
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.email?.email)) {
            // No email hides the whole verification row, including the verify button.
            emailVerifiedRelativeLayout.visibility = View.GONE
        } else {
            emailVerifiedRelativeLayout.visibility = View.VISIBLE
            // Visible only when verifying is allowed and the new state is unverified. The modify
            // button is left as loadPerson set it.
            verifyEmailButton.visibility = if (allowVerifyingEmail == true && !verified) View.VISIBLE else View.GONE
        }
    }

    /**
     * Stores the mobile phone number and its verified state on the first person and refreshes
     * the mobile phone number row.
     */
    private fun updateMobilePhoneNumber(mobilePhoneNumber: String?, verified: Boolean) {
        // Creates the contact object when the person had no mobile number yet. A null person skips
        // the model writes while the views below still change.
        if (persons!![0].person?.mobile_phone_number == null) {
            persons!![0].person?.mobile_phone_number = ContactMobilePhoneNumber()
        }
        // Null becomes an empty string, which the visibility check below treats as no number.
        persons!![0].person?.mobile_phone_number?.mobile_phone_number = mobilePhoneNumber ?: ""
        persons!![0].person?.mobile_phone_number?.verified = verified

        // Text UI
        mobilePhoneNumberTextView.text = if (Utils.stringIsNullOrEmpty(mobilePhoneNumber)) "-" else mobilePhoneNumber
        // The verified label and colour follow the verified value passed in, matching the rule
        // used in loadPerson.
        if (verified) {
            mobilePhoneNumberVerifiedTextView.text = context?.resources?.getString(R.string.cronos__verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__success))
        } else {
            mobilePhoneNumberVerifiedTextView.text = context?.resources?.getString(R.string.cronos__not_verified)
            mobilePhoneNumberVerifiedTextView.setTextColor(ContextCompat.getColor(requireContext(), R.color.cronos__danger))
        }

        // Visibility of the verification row and button
        if (Utils.stringIsNullOrEmpty(persons!![0].person?.mobile_phone_number?.mobile_phone_number)) {
            // No number hides the whole verification row, including the verify button.
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.GONE
        } else {
            mobilePhoneNumberVerifiedRelativeLayout.visibility = View.VISIBLE
            // Visible only when verifying is allowed and the number is not verified. A freshly
            // verified number therefore hides the button at once.
            verifyMobilePhoneNumberButton.visibility = if (allowVerifyingMobilePhoneNumber == true && !verified) View.VISIBLE else View.GONE
        }
    }
}
