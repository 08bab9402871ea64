/*
 * Runs a signup form for the authentication provider whose code arrives in the fragment arguments,
 * and checks the input locally before posting it. On creation the view is inflated, every widget
 * is bound, listeners and spinner adapters are set up, the two observers are registered and the
 * services request is sent. The services response picks the matching provider's signup
 * configuration and password policy, which hide unused field groups and list password hints. The
 * submit handler reads the same configuration to decide which fields to check and send. The signup
 * response either shows an error or swaps in the success screen, and one shared progress dialog
 * covers both requests.
 */
package es.i2a.cronos.fragment

import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.AuthenticationProvider
import es.i2a.cronos.model.PasswordPolicy
import es.i2a.cronos.model.Signup
import es.i2a.cronos.model.SignupConfiguration
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.NoPasteEditText
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.ServicesViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.util.Calendar
import java.util.Date

/**
 * Widget references are lateinit fields bound in onCreateView, so every handler and observer
 * assumes that method has already run. Form state that no widget keeps (chosen spinner positions,
 * the picked birth date, the loaded configuration) lives in plain fields that the listeners write
 * and the submit handler reads.
 */
class SignupFragment : BaseFragment() {

    /**
     * Read from the "authentication_provider_code" argument. It selects which provider's
     * configuration applies and is copied into the signup, where the !! requires the argument to
     * have been supplied.
     */
    private var authenticationProviderCode: String? = null

    /**
     * Created once per fragment instance and reused for both the services and the signup request.
     * It is shown on LOADING and dismissed in each observer's finally block for every other
     * status.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Created on first access, which happens in onCreateView once the fragment is attached, so
     * requireActivity has an activity to return. ViewModelProvider(this) scopes the model to this
     * fragment, and the factory receives the application.
     */
    private val serviceViewModel: ServicesViewModel by lazy {
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory).get(ServicesViewModel::class.java)
    }

    /**
     * Same lazy, fragment-scoped creation as the services model. It carries the signup post and
     * exposes its result as postSignupLiveData.
     */
    private val accountViewModel: AccountViewModel by lazy {
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory).get(AccountViewModel::class.java)
    }

    private lateinit var emailEditText: EditText
    private lateinit var repeatEmailEditText: NoPasteEditText
    private lateinit var passwordEditText: EditText

    var scrollView: ScrollView? = null
    private lateinit var confirmPasswordEditText: NoPasteEditText
    private lateinit var passwordValidationsLinearLayout: LinearLayout
    /**
     * Taken from the matching provider in the services response. It only drives the hint lines
     * added under the password field; the submit checks never read it.
     */
    var passwordPolicy: PasswordPolicy? = null
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var idDocumentLinearLayout: LinearLayout
    private lateinit var idDocumentEditText: EditText

    private lateinit var idDocumentTypeSpinner: Spinner

    /**
     * Spinner position of the document type. 0 is the blank entry meaning nothing chosen, 1 and 2
     * are the two options, and this number is sent unchanged as id_document_type.
     */
    var idDocumentTypeSelected = 0
    private lateinit var birthdateLinearLayout: LinearLayout
    private lateinit var birthdateTitleTextView: TextView
    private lateinit var birthdateContainerRelativeLayout: RelativeLayout
    private lateinit var birthdateTextView: TextView
    var dateDialogOption = 0
    /**
     * Set only by the date picker callback, together with the birthdate text. The submit handler
     * relies on that pairing when it dereferences this value after checking only the text.
     */
    var birthdayDate: Date? = null
    /**
     * These three fields hold the picker's starting date. They hold today at creation and then the
     * last picked date, so reopening the picker starts where the user left off. The month is
     * zero-based as in Calendar, for example 0 for January and 11 for December.
     */
    var year = 0
    var month = 0
    var day = 0
    private lateinit var genderLinearLayout: LinearLayout
    private lateinit var genderSpinner: Spinner
    /**
     * Gender spinner position, with 0 as the blank entry. On submit it becomes the gender byte.
     */
    var genderSelected = 0
    private lateinit var addressLinearLayout: LinearLayout
    private lateinit var addressEditText: EditText
    private lateinit var postalCodeEditText: EditText
    private lateinit var cityEditText: EditText
    private lateinit var contactLinearLayout: LinearLayout
    private lateinit var phoneNumberEditText: EditText
    private lateinit var mobilePhoneNumberEditText: EditText
    private lateinit var termsSwitch: Switch
    private lateinit var legalConditionsTextView: TextView
    private lateinit var privacyPolicyTextView: TextView
    /**
     * Null until a services SUCCESS finds the provider; while it is null, the submit handler
     * requests services again instead of checking further. When a flag is false, its field group
     * is hidden; when it is true, the field becomes mandatory and is copied into the signup.
     */
    var signupConfiguration: SignupConfiguration? = null

    /**
     * Binding comes first because every listener and both observers touch the lateinit fields. The
     * services request comes last, after the observers exist, so the form is adjusted when its
     * configuration arrives. The returned view is the inflated layout itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, as onCreateView requires; the fragment
        // manager attaches the returned view.
        val view = inflater.inflate(R.layout.cronos__fragment_signup, container, false)
        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        emailEditText = view.findViewById(R.id.cronos__email_edit_text)
        repeatEmailEditText = view.findViewById(R.id.cronos__repeat_email_edit_text)
        passwordEditText = view.findViewById(R.id.cronos__password_edit_text)
        confirmPasswordEditText = view.findViewById(R.id.cronos__confirm_password_edit_text)
        passwordValidationsLinearLayout = view.findViewById(R.id.cronos__password_validations_linear_layout)
        firstNameEditText = view.findViewById(R.id.cronos__first_name_edit_text)
        lastNameEditText = view.findViewById(R.id.cronos__last_name_edit_text)
        idDocumentLinearLayout = view.findViewById(R.id.cronos__id_document_linear_layout)
        idDocumentEditText = view.findViewById(R.id.cronos__id_document_edit_text)
        idDocumentTypeSpinner = view.findViewById(R.id.id_document_type_spinner)
        birthdateLinearLayout = view.findViewById(R.id.cronos__birthdate_linear_layout)
        birthdateTitleTextView = view.findViewById(R.id.cronos__birthdate_title_text_view)
        birthdateContainerRelativeLayout = view.findViewById(R.id.cronos__birthdate_container_relative_layout)
        birthdateTextView = view.findViewById(R.id.cronos__birthdate_text_view)
        genderLinearLayout = view.findViewById(R.id.cronos__gender_linear_layout)
        genderSpinner = view.findViewById(R.id.gender_spinner)
        addressLinearLayout = view.findViewById(R.id.cronos__address_linear_layout)
        addressEditText = view.findViewById(R.id.cronos__address_edit_text)
        postalCodeEditText = view.findViewById(R.id.cronos__postal_code_edit_text)
        cityEditText = view.findViewById(R.id.cronos__city_edit_text)
        contactLinearLayout = view.findViewById(R.id.cronos__contact_linear_layout)
        phoneNumberEditText = view.findViewById(R.id.cronos__phone_number_edit_text)
        mobilePhoneNumberEditText = view.findViewById(R.id.cronos__mobile_phone_number_edit_text)
        termsSwitch = view.findViewById(R.id.cronos__terms_switch)
        legalConditionsTextView = view.findViewById(R.id.cronos__legal_conditions_text_view)
        privacyPolicyTextView = view.findViewById(R.id.cronos__privacy_policy_text_view)
        val signupButton = view.findViewById<Button>(R.id.cronos__signup_button)
        // If the fragment has no arguments bundle, or the bundle has no such key, the code stays
        // null.
        arguments?.let {
            authenticationProviderCode = it.getString("authentication_provider_code")
        }
        backImageButton.visibility = View.VISIBLE
        backImageButton.setOnClickListener {
            // The back button closes the whole host activity instead of popping a fragment.
            // Casting to the nullable type lets a null context turn the call into a no-op.
            val parentActivity = context as BaseActivity?
            parentActivity?.finish()
        }
        // The content description gives the icon-only button an accessible label.
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        titleTextView.text = resources.getString(R.string.cronos__signup_title)

        // Only records the position. The document type is checked on submit, and only when the
        // configuration requires a document.
        idDocumentTypeSpinner.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                idDocumentTypeSelected = position
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }

        // The leading empty string makes position 0 a blank choice. When a document is required,
        // the submit handler treats position 0 as "no type chosen".
        val optionsList = ArrayList<String>()
        optionsList.add("")
        optionsList.add(resources.getString(R.string.cronos__signup_id_document_type_option1))
        optionsList.add(resources.getString(R.string.cronos__signup_id_document_type_option2))
        val dataAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            optionsList
        )
        // The adapter uses the platform's simple layouts: one for the closed spinner and one for
        // each dropdown row.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        idDocumentTypeSpinner.adapter = dataAdapter

        // One Calendar is shared by every opening of the picker, and the callback writes the
        // picked date into it. birthdayDate therefore carries the chosen date with the time of day
        // at which the view was created.
        val calendar = Calendar.getInstance()
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        day = calendar[Calendar.DAY_OF_MONTH]

        birthdateContainerRelativeLayout.setOnClickListener {
            // Runs when the user confirms a date. It updates the shared calendar, the
            // year/month/day fields used to reopen the picker, birthdayDate and the visible text,
            // all at once so they stay consistent.
            val dateSetListener =
                DatePickerDialog.OnDateSetListener { view, yearDatePicker, monthOfYear, dayOfMonth ->
                    calendar[Calendar.YEAR] = yearDatePicker
                    calendar[Calendar.MONTH] = monthOfYear
                    calendar[Calendar.DAY_OF_MONTH] = dayOfMonth
                    year = yearDatePicker
                    month = monthOfYear
                    day = dayOfMonth
                    birthdayDate = calendar.getTime()
                    // The birthdate-required check later tests this text, so this callback, beside
                    // birthdayDate, must stay the only place that sets it.
                    birthdateTextView.text = Utils.getLongStringFromDate(calendar.getTime())
                }

            // The picker opens with the stored year, month and day, which are today's date until
            // the user picks one.
            val datePickerDialog =
                DatePickerDialog(
                    requireContext(), android.R.style.Theme_Holo_Light_Dialog_MinWidth,
                    dateSetListener, year, month, day
                )
            // Caps the picker at the current moment, so a future birth date cannot be chosen.
            datePickerDialog.datePicker.maxDate = Date().time
            datePickerDialog.show()
        }

        genderSpinner.setOnItemSelectedListener(object : OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?,
                view: View,
                position: Int,
                id: Long
            ) {
                // Position 0 is the blank entry; the position is later sent as the gender byte, so
                // 1 and 2 map to the two options in genderOptions order.
                genderSelected = position
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        })

        // Same layout as the document type list: a blank first entry followed by the two localized
        // options, whose order fixes the gender number that is sent.
        val genderOptions = ArrayList<String>()
        genderOptions.add("")
        genderOptions.add(resources.getString(R.string.cronos__signup_gender_option1))
        genderOptions.add(resources.getString(R.string.cronos__signup_gender_option2))
        val genderAdapter = ArrayAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item,
            genderOptions
        )
        genderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        genderSpinner.adapter = genderAdapter

        // Returning "" drops the whole inserted chunk when any character in it is not a digit,
        // while null keeps the input unchanged. For example, typing "12" passes, but pasting
        // "12a4" inserts nothing.
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            for (i in start until end) {
                if (!Character.isDigit(source[i])) return@InputFilter ""
            }
            null
        }

        postalCodeEditText.setFilters(arrayOf<InputFilter>(filter))
        postalCodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER)
        // This call replaces the whole filter array, so the digit filter and the five-character
        // length limit are attached together here; the number input type set just above keeps the
        // keyboard to digits.
        postalCodeEditText.setFilters(arrayOf<InputFilter>(filter, InputFilter.LengthFilter(5)))
        // Checks run in a fixed order, and the first failure shows its message and returns, so
        // only one problem is reported per tap. Most messages carry a listener that requests focus
        // on the offending field. The order is email, repeated email, password, confirmation,
        // names, then the configuration-driven fields, then the terms switch. The request is sent
        // only when every check passes.
        signupButton.setOnClickListener {
            val emailStr = emailEditText.text.toString().trim()
            if (emailStr == "") {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_email_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> emailEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            val repeatEmailStr = repeatEmailEditText.text.toString().trim()
            // The empty regex matches only an empty string, so this is an emptiness test on the
            // trimmed text.
            if (repeatEmailStr.matches("".toRegex())) {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_text_email_repeat_email_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> repeatEmailEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            if (repeatEmailEditText.text.toString().trim() != emailEditText.text.toString().trim()) {
                Utils.toast(
                    requireActivity(), getString(
                        R.string.cronos__signup_text_email_repeat_email_invalid
                    ),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> repeatEmailEditText.requestFocus() }).show()
                return@setOnClickListener
            }
            // The password is never trimmed, so spaces around it count toward its length and are
            // sent exactly as typed.
            if (passwordEditText.text.toString() == "") {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_password_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> passwordEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            // Accepts lengths 4 through 64 inclusive. For example, 3 characters fail, 4 and 64
            // pass, and 65 fail.
            if (passwordEditText.text.toString().length < 4 || passwordEditText.text.toString().length > 64) {
                Utils.toast(
                    requireActivity(), getString(R.string.cronos__signup_password_length),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> passwordEditText.requestFocus() }).show()
                return@setOnClickListener
            }
            // An exact, untrimmed comparison with the password field, so a trailing space in only
            // one of them is a mismatch.
            if (confirmPasswordEditText.getText().toString() != passwordEditText.getText().toString()) {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_message_incomplete_equal_passwords),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> confirmPasswordEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            // The trimmed names checked here are the same values later copied into the signup.
            val firstNameStr = firstNameEditText.text.toString().trim()
            if (firstNameStr == "") {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_firstname_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> firstNameEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            val lastNameStr = lastNameEditText.text.toString().trim()
            if (lastNameStr == "") {
                Utils.toast(
                    requireActivity(),
                    getString(R.string.cronos__signup_lastname_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> lastNameEditText.requestFocus() }
                ).show()
                return@setOnClickListener
            }
            // The double bang relies on the services response having set the configuration; until
            // then the services are requested again instead.
            if (signupConfiguration == null) {
                serviceViewModel.getServices(AppData.getRequestServer())
                return@setOnClickListener
            }
            // When a document is required, the type is checked before the number, so a blank type
            // is reported first.
            if (signupConfiguration!!.id_document_required) {
                if (idDocumentTypeSelected == 0) {
                    Utils.toast(
                        requireActivity(), getString(
                            R.string.cronos__signup_id_document_type_required
                        ),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> idDocumentTypeSpinner.requestFocus() }).show()
                    return@setOnClickListener
                }
                // Only blank text is rejected; the document number's format is not checked here.
                val idDocumentStr = idDocumentEditText.text.toString().trim()
                if (idDocumentStr == "") {
                    Utils.toast(
                        requireActivity(), getString(
                            R.string.cronos__signup_id_document_required
                        ),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> idDocumentEditText.requestFocus() }).show()
                    return@setOnClickListener
                }
            }
            // An empty date text stands in for "no date picked", because only the picker callback
            // sets it.
            if (signupConfiguration!!.birthdate_required) {
                val birthdayStr = birthdateTextView.text.toString().trim()
                if (birthdayStr == "") {
                    Utils.toast(
                        requireActivity(), getString(R.string.cronos__signup_birthdate_required),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> birthdateTextView.requestFocus() }).show()
                    return@setOnClickListener
                }
            }
            // Position 0 is the blank entry, so only a real choice passes.
            if (signupConfiguration!!.gender_required && genderSelected == 0) {
                Utils.toast(
                    requireActivity(), getString(R.string.cronos__signup_gender_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> genderSpinner.requestFocus() }).show()
                return@setOnClickListener
            }
            // The address is checked only for blank text once trimmed.
            if (signupConfiguration!!.address_required && addressEditText.text.toString()
                    .trim() == ""
            ) {
                Utils.toast(
                    requireActivity(), getString(R.string.cronos__signup_address_required),
                    false,
                    DialogInterface.OnClickListener { dialog, which -> addressEditText.requestFocus() }).show()
                return@setOnClickListener
            }
            // Postal code and city share one flag, so both must be filled when it is set.
            if (signupConfiguration!!.postal_code_required) {
                val postalCodeStr = postalCodeEditText.text.toString().trim()
                if (postalCodeStr == "") {
                    Utils.toast(
                        requireActivity(), getString(R.string.cronos__signup_postal_code_required),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> postalCodeEditText.requestFocus() }).show()
                    return@setOnClickListener
                }
                val cityStr = cityEditText.text.toString().trim()
                if (cityStr == "") {
                    Utils.toast(
                        requireActivity(), getString(R.string.cronos__signup_city_required),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> cityEditText.requestFocus() }).show()
                    return@setOnClickListener
                }
            }
            // The landline and mobile numbers have independent flags and are checked separately,
            // each for blank text only.
            if (signupConfiguration!!.phone_number_required) {
                val phoneNumberStr = phoneNumberEditText.text.toString().trim()
                if (phoneNumberStr == "") {
                    Utils.toast(
                        requireActivity(), getString(
                            R.string.cronos__signup_phone_number_required
                        ),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> phoneNumberEditText.requestFocus() }).show()
                    return@setOnClickListener
                }
            }
            if (signupConfiguration!!.mobile_phone_number_required) {
                val mobilePhoneNumberStr = mobilePhoneNumberEditText.text.toString().trim()
                if (mobilePhoneNumberStr == "") {
                    Utils.toast(
                        requireActivity(), getString(
                            R.string.cronos__signup_mobile_phone_number_required
                        ),
                        false,
                        DialogInterface.OnClickListener { dialog, which ->
                            mobilePhoneNumberEditText.requestFocus()
                        }).show()
                    return@setOnClickListener
                }
            }
            // Checked last, after all fields. This message uses the short Utils.toast form without
            // a focus listener.
            if (!termsSwitch.isChecked) {
                Utils.toast(
                    requireActivity(), getString(
                        R.string.cronos__signup_message_terms_accept
                    )
                ).show()
                return@setOnClickListener
            }
            // Only fields whose flag is true are copied in. Every other optional field keeps
            // whatever value the Signup constructor gives it.
            val signup = Signup()
            signup.identifier = emailEditText.text.toString().trim()
            // Needs the provider code from the arguments; without it, the !! throws here.
            signup.authentication_provider_code = authenticationProviderCode!!
            signup.password = passwordEditText.text.toString()
            signup.firstname = firstNameStr
            signup.lastname = lastNameStr
            // The trimmed email fills both identifier and email.
            signup.email = emailEditText.text.toString().trim()

            // The spinner position goes out as the document type number, so 1 or 2 depending on
            // the option.
            if (signupConfiguration!!.id_document_required) {
                signup.id_document_type = idDocumentTypeSelected
                signup.id_document = idDocumentEditText.text.toString().trim()
            }
            if (signupConfiguration!!.birthdate_required) {
                // The !! relies on the birthdate text check above passing, since the picker sets
                // the text and birthdayDate together.
                signup.birthdate = Utils.getSerializedStringFromDate(birthdayDate!!)
            }
            if (signupConfiguration!!.gender_required) {
                // Spinner position 1 or 2 becomes the byte 1 or 2. Position 0 cannot reach here,
                // because the gender check rejects it when gender is required.
                signup.gender = genderSelected.toByte()
            }
            if (signupConfiguration!!.address_required) {
                signup.address = addressEditText.text.toString().trim()
            }
            if (signupConfiguration!!.postal_code_required) {
                // The digit-only filter and the five-character limit keep this value parseable as
                // an Int, so "28013" gives 28013. An empty field cannot reach here because of the
                // check above.
                signup.postal_code = Integer.parseInt(postalCodeEditText.text.toString().trim())
                signup.city = cityEditText.text.toString().trim()
            }
            if (signupConfiguration!!.phone_number_required) {
                signup.phone_number = phoneNumberEditText.text.toString().trim()
            }
            if (signupConfiguration!!.mobile_phone_number_required) {
                signup.mobile_phone_number = mobilePhoneNumberEditText.text.toString().trim()
            }
            // The result comes back through postSignupLiveData, which the observer in
            // setupViewModel handles.
            accountViewModel.postSignup(AppData.getRequestServer(), signup)
        }
        // The null check keeps one dialog for the life of the fragment instance, even if its view
        // is created again. The dialog cannot be cancelled, so the user cannot dismiss it while a
        // request is running.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }
        setupViewModel()
        // The form's required fields are unknown until this response arrives, and the submit
        // handler reads signupConfiguration, so submitting before it loads requests it again.
        serviceViewModel.getServices(AppData.getRequestServer())
        return view
    }

    //Observers
    private fun setupViewModel() {
        // The observer is bound to the view lifecycle, so updates stop when the view is destroyed.
        // Each status is handled inside try, so a failure while applying the response becomes the
        // generic error toast. The finally block hides the dialog for every status except LOADING.
        serviceViewModel.getServicesLiveData.observe(viewLifecycleOwner, { listResource ->
            try {
                when (listResource.status) {
                    Status.LOADING -> progressDialog?.show()
                    Status.SUCCESS -> {
                        // If the response has no legal conditions, the link text is hidden.
                        // Otherwise its click listener is rebuilt so that it uses this response's
                        // data.
                        if (listResource.data?.legal_conditions != null) {
                            if (legalConditionsTextView.hasOnClickListeners()) {
                                legalConditionsTextView.setOnClickListener(null)
                            }
                            legalConditionsTextView.setOnClickListener {
                                // Opens the URL through an ACTION_VIEW intent only when the URL is
                                // non-empty and the flag is true; a null flag counts as false. In
                                // every other case, NormativeFragment receives the URL and the
                                // HTML content to show.
                                if (!Utils.stringIsNullOrEmpty(listResource.data.legal_conditions.url) && listResource.data.legal_conditions.open_in_external_browser == true) {
                                    if (context != null) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(listResource.data.legal_conditions.url)
                                            )
                                        )
                                    }
                                } else {
                                    val bundle =
                                        Bundle()
                                    // NormativeFragment reads these keys from its arguments, so
                                    // the "url" and "htmlContent" names must match on both sides.
                                    bundle.putString("url", listResource.data.legal_conditions.url)
                                    bundle.putString(
                                        "htmlContent",
                                        listResource.data.legal_conditions.html_content
                                    )
                                    // Added on top of the content frame and put on the back stack,
                                    // so back returns to the form with its entries still in place.
                                    val fragment: Fragment = NormativeFragment()
                                    fragment.arguments = bundle
                                    (context as BaseActivity).supportFragmentManager
                                        .beginTransaction()
                                        .add(
                                            R.id.cronos__content_frame_layout, fragment,
                                            "NormativeFragment"
                                        )
                                        .addToBackStack(null)
                                        .commit()
                                }
                            }
                        } else {
                            // Hiding only ever happens here. A later response that does include
                            // legal conditions rebinds the listener but does not make the text
                            // visible again.
                            legalConditionsTextView.visibility = View.GONE
                        }
                        // Same handling as the legal conditions, applied to the privacy policy
                        // link.
                        if (listResource.data?.privacy_policy != null) {
                            if (privacyPolicyTextView.hasOnClickListeners()) {
                                privacyPolicyTextView.setOnClickListener(null)
                            }
                            privacyPolicyTextView.setOnClickListener {
                                if (!Utils.stringIsNullOrEmpty(listResource.data.privacy_policy.url) && listResource.data.privacy_policy.open_in_external_browser == true) {
                                    if (context != null) {
                                        startActivity(
                                            Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse(listResource.data.privacy_policy.url)
                                            )
                                        )
                                    }
                                } else {
                                    val bundle =
                                        Bundle()
                                    bundle.putString("url", listResource.data.privacy_policy.url)
                                    bundle.putString(
                                        "htmlContent",
                                        listResource.data.privacy_policy.html_content
                                    )
                                    val fragment: Fragment = NormativeFragment()
                                    fragment.arguments = bundle
                                    (context as BaseActivity).supportFragmentManager
                                        .beginTransaction()
                                        .add(
                                            R.id.cronos__content_frame_layout, fragment,
                                            "NormativeFragment"
                                        )
                                        .addToBackStack(null)
                                        .commit()
                                }
                            }
                        } else {
                            privacyPolicyTextView.visibility = View.GONE
                        }
                        // A null provider list counts as empty. Each provider whose code matches
                        // overwrites the configuration and the policy, so with duplicate codes the
                        // last one wins. With no match, both keep their previous values.
                        for (authenticationProvider in listResource.data?.authentication_providers
                            ?: ArrayList<AuthenticationProvider>()) {
                            if (authenticationProvider.authentication_provider_code == authenticationProviderCode) {
                                signupConfiguration = authenticationProvider.signup_configuration
                                passwordPolicy = authenticationProvider.password_policy
                            }
                        }

                        // With no match and no earlier value, the !! here throws and the catch
                        // below shows the generic error. Each branch only ever sets GONE, so a
                        // group hidden by one response stays hidden after later ones.
                        if (!signupConfiguration!!.id_document_required) {
                            idDocumentLinearLayout.visibility = View.GONE
                        }
                        if (!signupConfiguration!!.birthdate_required) {
                            birthdateLinearLayout.visibility = View.GONE
                        }
                        if (!signupConfiguration!!.gender_required) {
                            genderLinearLayout.visibility = View.GONE
                        }
                        if (!signupConfiguration!!.address_required) {
                            // Only the field is hidden here; its container is hidden only when the
                            // postal code group is unused too.
                            addressEditText.visibility = View.GONE
                        }
                        // Postal code and city share the flag, so they are hidden together.
                        if (!signupConfiguration!!.postal_code_required) {
                            postalCodeEditText.visibility = View.GONE
                            cityEditText.visibility = View.GONE
                        }
                        // If the address is required but the postal code is not, the container
                        // stays with only the address field. If neither is required, the whole
                        // container is hidden.
                        if (!signupConfiguration!!.address_required && !signupConfiguration!!.postal_code_required) {
                            addressLinearLayout.visibility = View.GONE
                        }
                        if (!signupConfiguration!!.phone_number_required) {
                            phoneNumberEditText.visibility = View.GONE
                        }
                        if (!signupConfiguration!!.mobile_phone_number_required) {
                            mobilePhoneNumberEditText.visibility = View.GONE
                        }
                        // Same pattern for the two phone fields and their shared contact
                        // container.
                        if (!signupConfiguration!!.phone_number_required && !signupConfiguration!!.mobile_phone_number_required) {
                            contactLinearLayout.visibility = View.GONE
                        }

                        // Each hint is appended to the validations layout, and nothing here
                        // removes earlier lines. Without a policy, no hint lines are added.
                        if (passwordPolicy != null) {
                            // The length hint uses one of three strings. Different bounds give the
                            // range form, for example 8 to 16. Equal bounds of 1 give the singular
                            // form. Any other equal bounds give the count form, so 8 and 8 shows
                            // 8.
                            if (passwordPolicy!!.min_password_length != passwordPolicy!!.max_password_length) {
                                addValidation(
                                    resources.getString(
                                        R.string.cronos__password_policy_length_range,
                                        passwordPolicy!!.min_password_length,
                                        passwordPolicy!!.max_password_length
                                    )
                                )
                            } else if (passwordPolicy!!.min_password_length == 1) {
                                addValidation(resources.getString(R.string.cronos__password_policy_length_1))
                            } else {
                                addValidation(
                                    resources.getString(
                                        R.string.cronos__password_policy_length_n,
                                        passwordPolicy!!.min_password_length
                                    )
                                )
                            }

                            // Character-class hints appear only when complexity is required, and
                            // the == true comparisons treat a null flag as false. Lower case,
                            // upper case, numbers and symbols each use the same three-way choice
                            // as the length hint.
                            if (passwordPolicy!!.require_complexity == true) {
                                if (passwordPolicy!!.require_lower_chars == true) {
                                    // For example, 1 and 3 show the range form with both numbers,
                                    // while 2 and 2 show the count form with 2.
                                    if (passwordPolicy!!.min_lower_chars != passwordPolicy!!.max_lower_chars) {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_lower_chars_range,
                                                passwordPolicy!!.min_lower_chars,
                                                passwordPolicy!!.max_lower_chars
                                            )
                                        )
                                    } else if (passwordPolicy!!.min_lower_chars == 1) {
                                        addValidation(resources.getString(R.string.cronos__password_policy_lower_chars_1))
                                    } else {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_lower_chars_n,
                                                passwordPolicy!!.min_lower_chars
                                            )
                                        )
                                    }
                                }
                                // Upper case follows the same rule; a minimum and maximum of 1
                                // picks the singular string.
                                if (passwordPolicy!!.require_upper_chars == true) {
                                    if (passwordPolicy!!.min_upper_chars != passwordPolicy!!.max_upper_chars) {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_upper_chars_range,
                                                passwordPolicy!!.min_upper_chars,
                                                passwordPolicy!!.max_upper_chars
                                            )
                                        )
                                    } else if (passwordPolicy!!.min_upper_chars == 1) {
                                        addValidation(resources.getString(R.string.cronos__password_policy_upper_chars_1))
                                    } else {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_upper_chars_n,
                                                passwordPolicy!!.min_upper_chars
                                            )
                                        )
                                    }
                                }
                                // Digits use the same range, singular and count forms.
                                if (passwordPolicy!!.require_numbers == true) {
                                    if (passwordPolicy!!.min_numbers != passwordPolicy!!.max_numbers) {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_numbers_range,
                                                passwordPolicy!!.min_numbers,
                                                passwordPolicy!!.max_numbers
                                            )
                                        )
                                    } else if (passwordPolicy!!.min_numbers == 1) {
                                        addValidation(resources.getString(R.string.cronos__password_policy_numbers_1))
                                    } else {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_numbers_n,
                                                passwordPolicy!!.min_numbers
                                            )
                                        )
                                    }
                                }
                                // Symbols use the same range, singular and count forms. This is
                                // the last hint added.
                                if (passwordPolicy!!.require_symbols == true) {
                                    if (passwordPolicy!!.min_symbols != passwordPolicy!!.max_symbols) {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_symbols_range,
                                                passwordPolicy!!.min_symbols,
                                                passwordPolicy!!.max_symbols
                                            )
                                        )
                                    } else if (passwordPolicy!!.min_symbols == 1) {
                                        addValidation(resources.getString(R.string.cronos__password_policy_symbols_1))
                                    } else {
                                        addValidation(
                                            resources.getString(
                                                R.string.cronos__password_policy_symbols_n,
                                                passwordPolicy!!.min_symbols
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    // Network failures show a fixed message with a listener that does nothing.
                    Status.NETWORK_ERROR -> Utils.toast(
                        requireActivity(),
                        getString(R.string.cronos__error_020),
                        false,
                        DialogInterface.OnClickListener { dialog, which -> })
                        .show()
                    // Backend errors show the message carried by the resource, which may be null
                    // when no error object came back.
                    Status.BACKEND_ERROR -> Utils.toast(
                        requireActivity(),
                        listResource.error?.message,
                        false,
                        DialogInterface.OnClickListener { dialog, which -> })
                        .show()
                    // Unknown errors use a plain Android Toast with the generic message instead of
                    // Utils.toast.
                    Status.UNKNOWN_ERROR -> Toast.makeText(
                        context,
                        getString(R.string.cronos__error_027),
                        Toast.LENGTH_LONG
                    ).show()
                    else -> {}
                }
            } catch (ex: Exception) {
                // Catches any exception thrown while handling the response, including a missing
                // configuration above, and reports it with the same generic message as
                // UNKNOWN_ERROR.
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // The dialog stays visible while loading
                if (listResource.status != Status.LOADING) {
                    progressDialog?.dismiss()
                }
            }
        })

        // Works like the services observer: LOADING shows the shared dialog, each error status
        // shows its message, and the finally block hides the dialog for every other status.
        accountViewModel.postSignupLiveData.observe(viewLifecycleOwner, { loginResource ->
            try {
                when (loginResource.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    // The server's message is shown as is, and the form keeps its entries so the
                    // user can correct them and tap again.
                    Status.BACKEND_ERROR -> {
                        Utils.toast(
                            requireActivity(),
                            loginResource.error?.message,
                            false,
                            DialogInterface.OnClickListener { dialog, which -> })
                            .show()
                    }
                    Status.UNKNOWN_ERROR -> {
                        Toast.makeText(
                            context,
                            getString(R.string.cronos__error_027),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    Status.NETWORK_ERROR -> {
                        Utils.toast(
                            requireActivity(),
                            getString(R.string.cronos__error_020),
                            false,
                            DialogInterface.OnClickListener { dialog, which -> })
                            .show()
                    }
                    Status.SUCCESS -> {
                        // Uses the activity's fragment manager and replaces the content without
                        // addToBackStack, so pressing back does not bring the form back.
                        requireActivity().supportFragmentManager.beginTransaction().replace(
                            R.id.cronos__content_frame_layout,
                            SignupSuccessFragment(),
                            "SignupSuccessFragment"
                        ).commit()
                    }
                    else -> {}
                }
            } catch (ex: java.lang.Exception) {
                // Any exception while handling the signup result ends up with the same generic
                // message.
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // The dialog stays visible while loading
                if (loginResource.status != Status.LOADING) {
                    progressDialog?.dismiss()
                }
            }
        })
    }

    /**
     * Builds one hint row: grey 13sp sans text with a 5dp bottom margin, appended below the
     * existing hints. The services observer calls it once for each policy rule it describes.
     */
    private fun addValidation(validationMessage: String) {
        val view = TextView(context)
        view.typeface =
            Typeface.create("sans", Typeface.NORMAL)
        view.setTextColor(Color.parseColor("#999999"))
        view.textSize = 13f
        view.text = validationMessage
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(
            0,
            0,
            0,
            Utils.dpToPx(5)
        )
        view.layoutParams = layoutParams
        // Rows are only ever added, so the hints appear in the order the observer adds them:
        // length first, then each required character class.
        passwordValidationsLinearLayout.addView(view)
    }
}
