package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.PersonData
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.ArrayList

// Shows the person data of the selected profile and registers the activity result launchers
// used to modify and verify the e-mail and mobile phone number and to handle consents.
class PersonDataFragment(): BaseFragment() {

    private lateinit var progressDialog: ProgressDialog

    private lateinit var personDataScrollView: ScrollView
    private lateinit var personDataLinearLayout: LinearLayout
    private lateinit var emptyElementRelativeLayout: RelativeLayout
    private lateinit var profilesHorizontalScrollView: HorizontalScrollView
    private lateinit var profilesLinearLayout: LinearLayout

    private lateinit var personDataConsentActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataModificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataModificationEmailActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataVerificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent>
    private lateinit var personDataVerificationEmailActivityLauncher: ActivityResultLauncher<Intent>

    // View items
    private lateinit var verifyMobilePhoneNumberButton: Button
    private lateinit var modifyMobilePhoneNumberButton: Button
    private lateinit var modifyEmailButton: Button
    private lateinit var verifyEmailButton: Button
    private lateinit var initialsTextView: TextView
    private lateinit var firstNameTextView: TextView
    private lateinit var lastNameTextView: TextView
    private lateinit var documentLinearLayout: LinearLayout
    private lateinit var documentTextView: TextView
    private lateinit var birthdateLinearLayout: LinearLayout
    private lateinit var birthdateTextView: TextView
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderTextView: TextView
    private lateinit var addressLinearLayout: LinearLayout
    private lateinit var addressTextView: TextView
    private lateinit var cityLinearLayout: LinearLayout
    private lateinit var cityTextView: TextView
    private lateinit var postalCodeLinearLayout: LinearLayout
    private lateinit var postalCodeTextView: TextView
    private lateinit var avatarShapeableImageView: ImageView
    private lateinit var mobilePhoneNumberTextView: TextView
    private lateinit var mobilePhoneNumberVerifiedTextView: TextView
    private lateinit var mobilePhoneNumberVerifiedRelativeLayout: RelativeLayout
    private lateinit var emailTextView: TextView
    private lateinit var emailVerifiedTextView: TextView
    private lateinit var emailVerifiedRelativeLayout: RelativeLayout

    // Bank accounts
    private lateinit var bankAccountsContainerLinearLayout: LinearLayout
    private lateinit var bankAccountsTitleContainerTextView: TextView
    private lateinit var bankAccountsLinearLayout: LinearLayout

    // Age ranges
    private lateinit var ageRangesContainerLinearLayout: LinearLayout
    private lateinit var ageRangesTitleContainerTextView: TextView
    private lateinit var ageRangesLinearLayout: LinearLayout

    // Personal situation - Census
    private lateinit var censusedValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var censusedValidityPeriodsTitleContainerTextView: TextView
    private lateinit var censusedValidityPeriodsLinearLayout: LinearLayout

    // Personal situation - Large family
    private lateinit var largeFamilyValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var largeFamilyValidityPeriodsTitleContainerTextView: TextView
    private lateinit var largeFamilyValidityPeriodsLinearLayout: LinearLayout

    // Personal situation - Handicapped
    private lateinit var handicappedValidityPeriodsContainerLinearLayout: LinearLayout
    private lateinit var handicappedValidityPeriodsTitleContainerTextView: TextView
    private lateinit var handicappedValidityPeriodsLinearLayout: LinearLayout

    // Levels
    private lateinit var levelsContainerLinearLayout: LinearLayout
    private lateinit var levelsTitleContainerTextView: TextView
    private lateinit var levelsLinearLayout: LinearLayout

    // Favorite facilities
    private lateinit var favoriteFacilitiesTitleContainerTextView: TextView
    private lateinit var favoriteFacilitiesLinearLayout: LinearLayout

    // Consents
    private lateinit var consentsContainerLinearLayout: LinearLayout
    private lateinit var consentsTitleContainerTextView: TextView
    private lateinit var consentsLinearLayout: LinearLayout

    // Credentials
    private lateinit var credentialsTitleContainerTextView: TextView
    private lateinit var credentialsLinearLayout: LinearLayout

    // Profiles
    private lateinit var persons: ArrayList<PersonData>
    /**
     * Stays null until a profile is chosen. While null, the consent request is sent without a
     * session token.
     */
    private var selectedProfile: Profile? = null

    /**
     * Lazy, so requireActivity() only runs on first use, in a result callback. By then the
     * fragment is attached, whereas calling it during construction would throw.
     */
    private val personViewModel: PersonViewModel by lazy {
        ViewModelProvider(this,
            ViewModelFactory(requireActivity().application)
        ).get(PersonViewModel::class.java)
    }

    var menuCode: String? = null
    var menuTitle: String? = null

    /**
     * Nullable flags set from outside, presumably before the view is built. A null value is
     * distinct from false and has to be handled wherever these are read.
     */
    var allowModifyingMobilePhoneNumber: Boolean? = null
    var allowVerifyingMobilePhoneNumber: Boolean? = null
    var allowModifyingEmail: Boolean? = null
    var allowVerifyingEmail: Boolean? = null

    /**
     * Flags for the optional sections below. Each one controls one of the container layouts
     * declared above.
     */
    var showPersonBankAccounts: Boolean? = null
    var showPersonAgeRanges: Boolean? = null
    var showPersonCensusedValidityPeriods: Boolean? = null
    var showPersonLargeFamilyValidityPeriods: Boolean? = null
    var showPersonHandicappedValidityPeriods: Boolean? = null
    var showPersonLevels: Boolean? = null
    var showPersonConsents: Boolean? = null

    /**
     * All launchers are registered in the initializer because registerForActivityResult must be
     * called before the fragment reaches the STARTED state. Moving these calls into a click
     * handler or a later lifecycle callback throws at runtime.
     */
    init {
        personDataModificationMobilePhoneNumberActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                // Missing extras or a missing key yield null, which is passed on unchanged to
                // updateMobilePhoneNumber.
                val mobilePhoneNumber = result.data?.extras?.getString("mobile_phone_number")
                // A result with code 1 must carry extras, or this line throws. If the "verified"
                // key is absent, getBoolean returns false.
                val verified = result.data?.extras!!.getBoolean("verified")
                updateMobilePhoneNumber(mobilePhoneNumber, verified)
            }
        }

        // Verification results use the same keys and the same update path as modification results,
        // so both screens must return "mobile_phone_number" and "verified".
        personDataVerificationMobilePhoneNumberActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                val mobilePhoneNumber = result.data?.extras?.getString("mobile_phone_number")
                val verified = result.data?.extras!!.getBoolean("verified")
                updateMobilePhoneNumber(mobilePhoneNumber, verified)
            }
        }

        // The e-mail launchers mirror the phone launchers, using the "email" key instead of
        // "mobile_phone_number".
        personDataModificationEmailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                val email = result.data?.extras?.getString("email")
                // As with the phone result, extras are required here and a missing "verified" key
                // reads as false.
                val verified = result.data?.extras!!.getBoolean("verified")
                updateEmail(email, verified)
            }
        }

        // Verification results are applied exactly like modification results, through updateEmail.
        personDataVerificationEmailActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                val email = result.data?.extras?.getString("email")
                val verified = result.data?.extras!!.getBoolean("verified")
                updateEmail(email, verified)
            }
        }

        personDataConsentActivityLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == 1) {
                // The consent screen returns only codes, so the consent itself is fetched again
                // from the server rather than read from the result.
                val consentCode = result.data?.extras?.getString("consent_code")
                val consentTypeCode = result.data?.extras?.getString("consent_type_code")
                // The key is read exactly as spelled here, so the consent screen must put its
                // value under this same key or linkupCode stays null.
                val linkupCode = result.data?.extras?.getString("linkup_ode")
                // consentTypeCode is required and throws if absent, while consentCode, linkupCode
                // and the session token may be null when passed.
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

}
