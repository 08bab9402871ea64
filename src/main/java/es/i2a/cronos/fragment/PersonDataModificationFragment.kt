/*
 * Lets the user change either the email or the mobile phone number of a person and returns the new
 * value to the host activity. The argument bundle decides the mode once: a non-null "email"
 * selects email mode, and anything else selects mobile mode. onCreateView reads the arguments,
 * prepares the views and wires the button. The button sends the update through PersonViewModel.
 * setupViewModel reacts to the matching LiveData. On success the fragment either opens
 * PersonDataVerificationActivity, whose OK result the two launchers forward, or sets an OK result
 * with the entered value and finishes the host activity.
 */
package es.i2a.cronos.fragment

import android.app.Application
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.PersonDataVerificationActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.ContactEmail
import es.i2a.cronos.model.ContactMobilePhoneNumber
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

/**
 * Diseño Fragment que muestra la interfaz de usuario que permite modificar los datos de la persona.
 */
class PersonDataModificationFragment : BaseFragment() {

    /**
     * Created on first access, which is inside onCreateView through setupViewModel or the button
     * click, so an activity must already be attached. The ViewModel is scoped to this fragment and
     * built by ViewModelFactory from the application.
     */
    private val personViewModel: PersonViewModel by lazy {
        val application: Application = requireActivity().application
        val viewModelFactory = ViewModelFactory(application)
        ViewModelProvider(this, viewModelFactory).get(PersonViewModel::class.java)
    }

    /**
     * The argument fields stay null only when the fragment has no arguments at all. menuCode and
     * sessionToken are passed unchanged to the requests and to the verification screen.
     */
    private var menuCode: String? = null
    private var sessionToken: String? = null
    private var mobilePhoneNumber: String? = null
    /**
     * Whether this is null decides the mode for the whole screen: the title, the label, the
     * prefilled text, the length limit, the validation and which request is posted. An empty
     * string still counts as email mode.
     */
    private var email: String? = null
    /**
     * These are read only with "== true", so null and false behave the same and the verification
     * screen is skipped.
     */
    private var allowVerifyingMobilePhoneNumber: Boolean? = null
    private var allowVerifyingEmail: Boolean? = null
    /**
     * Kept in a field and built only while it is null, so one dialog serves every LOADING
     * response. It is dismissed in the observers' finally blocks.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Assigned in onCreateView before anything reads it. The click handler and both observers read
     * its current text again when they run, not a copied value.
     */
    private lateinit var personDataModificationNumberEditText: EditText

    /**
     * @suppress
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment returns the view and the framework adds it to
        // the container.
        val view = inflater.inflate(
            R.layout.cronos__fragment_person_data_modification,
            container,
            false
        )

        // Se obtienen las referencias de los controles de la vista.
        val personDataModificationBackImageButton =
            view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        // Title and label show the same string, picked by the mode below.
        val personDataModificationTitleTextView =
            view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val personDataModificationTextView =
            view.findViewById<TextView>(R.id.cronos__person_data_modification_text_view)
        personDataModificationNumberEditText =
            view.findViewById(R.id.cronos__person_data_modification_number_edit_text)
        val personDataModificationButton =
            view.findViewById<Button>(R.id.cronos__modification_button)

        // Se analizan los argumentos de la actividad, procedentes del inicador.
        if (arguments != null) {
            // getString gives null for a missing key, which leaves the field null.
            menuCode = requireArguments().getString("menu_code")
            sessionToken = requireArguments().getString("session_token")
            mobilePhoneNumber = requireArguments().getString("mobile_phone_number")
            email = requireArguments().getString("email")
            // getBoolean gives false for a missing key, so once arguments exist these two fields
            // are never null.
            allowVerifyingMobilePhoneNumber =
                requireArguments().getBoolean("allow_verifying_mobile_phone_number")
            allowVerifyingEmail = requireArguments().getBoolean("allow_verifying_email")
        }

        // Se configura el botón de retroceso.
        personDataModificationBackImageButton.visibility = View.VISIBLE
        // The host context must be a BaseActivity for this cast to succeed when back is pressed.
        personDataModificationBackImageButton.setOnClickListener {
            (context as BaseActivity).back()
        }
        personDataModificationBackImageButton.contentDescription = getString(R.string.cronos__action_back)

        // Se configura el control que muestra el título de la actividad.
        if (email != null)
            // Email mode is checked with email != null, so an empty email string still shows the
            // email title.
            personDataModificationTitleTextView.text = resources.getString(R.string.cronos__person_email)
        else
            personDataModificationTitleTextView.text = resources.getString(R.string.cronos__person_mobile_phone_number)

        // Se configuran los controles que muestra los textos de la actividad.
        if (email != null)
            personDataModificationTextView.text = resources.getString(R.string.cronos__person_email)
        else
            personDataModificationTextView.text = resources.getString(R.string.cronos__person_mobile_phone_number)
        // Prefills the field with the value being replaced. In mobile mode a null number leaves
        // the field empty.
        personDataModificationNumberEditText.setText(if (email == null) mobilePhoneNumber else email)

        // Se configura el límite de caracteres del control en función de si se modifica el email o el teléfono móvil.
        personDataModificationNumberEditText.filters =
            arrayOf<InputFilter>(InputFilter.LengthFilter(if (email != null) 100 else 15))

        // Se configura el botón de modificación de los datos.
        personDataModificationButton.setOnClickListener { _ ->

            // Se valida el email.
            if (email != null) {
                if (Utils.stringIsNullOrEmpty(personDataModificationNumberEditText.text.toString().trim { it <= ' ' }) ||
                    !Utils.isMailAddress(personDataModificationNumberEditText.text.toString().trim { it <= ' ' })) {
                    // The toast callback puts the focus back on the field so the user can correct
                    // the address.
                    Utils.toast(
                        requireActivity(),
                        getString(R.string.cronos__cart_person_email_invalid),
                        false
                    ) { _, _ ->
                        // Se situa el foco en el control de entrada de texto.
                        personDataModificationNumberEditText.requestFocus()
                    }.show()
                    // Stops the click handler so no request is posted for an invalid email.
                    return@setOnClickListener
                }
            }

            // Se envía la solicitud de modificación del email o del teléfono móvil.
            if (email != null) {
                // The sent value uses the standard whitespace trim, and the outcome arrives
                // through postPersonUpdateEmailLiveData rather than a return value.
                val contactEmail = ContactEmail()
                contactEmail.email = personDataModificationNumberEditText.text.toString().trim()
                // A null session token is sent as an empty string, while menuCode is passed even
                // when null.
                personViewModel.postPersonUpdateEmail(
                    AppData.requestServer,
                    menuCode,
                    sessionToken ?: "",
                    contactEmail
                )
            } else {
                // The mobile request is built the same way as the email one and answered through
                // postPersonUpdateMobilePhoneNumberLiveData.
                val contactMobilePhoneNumber = ContactMobilePhoneNumber()
                contactMobilePhoneNumber.mobile_phone_number =
                    personDataModificationNumberEditText.text.toString().trim()
                personViewModel.postPersonUpdateMobilePhoneNumber(
                    AppData.requestServer,
                    menuCode,
                    sessionToken ?: "",
                    contactMobilePhoneNumber
                )
            }
        }

        // Se sitúa el foco en el control de entrada de texto.
        personDataModificationNumberEditText.requestFocus()

        // Se configura el diálogo de carga de la actividad.
        if (progressDialog == null) {
            // Not cancelable, so the user cannot dismiss the dialog while a request is in flight.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Se configuran las observaciones del ViewModel.
        setupViewModel()

        // The observers are attached before this return, so they bind to the new view lifecycle.
        return view
    }

    /**
     * This is a property initializer, so registration happens while the fragment is constructed,
     * as registerForActivityResult requires. Only a result code of 1 (RESULT_CODE_OK) is handled;
     * any other code leaves this screen open. The verification screen must return extras with an
     * OK result, because the !! throws otherwise.
     */
    private val personDataVerificationEmailActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_CODE_OK) {

                // Se retornan los datos de la operación.
                val intent = Intent()
                // Forwards all of the verification screen's extras unchanged as the host
                // activity's own result.
                intent.putExtras(result.data?.extras!!)
                requireActivity().setResult(RESULT_CODE_OK, intent)
                requireActivity().finish()
            }
        }

    /**
     * Same forwarding as the email launcher, for results of the mobile phone verification.
     */
    private val personDataVerificationMobilePhoneNumberActivityLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            if (result.resultCode == RESULT_CODE_OK) {

                // Se retornan los datos de la operación.
                val intent = Intent()
                intent.putExtras(result.data?.extras!!)
                requireActivity().setResult(RESULT_CODE_OK, intent)
                requireActivity().finish()
            }
        }

    /**
     * Configuración de los [LiveData] del [ViewModel]
     * que se suscribirán a dichos datos para reflejar los cambios de datos.
     */
    private fun setupViewModel() {

        // Observed with viewLifecycleOwner, so the observer is removed when the view is destroyed.
        // Each onCreateView registers it again for the new view.
        personViewModel.postPersonUpdateEmailLiveData.observe(
            viewLifecycleOwner
        ) { response: ResultWrapper<ContactEmail?>? ->
            try {
                // A null response throws here, and the outer catch turns it into the generic error
                // toast.
                when (response!!.status) {
                    Status.LOADING -> {
                        // LOADING only shows the dialog, so it stays visible until a later status
                        // arrives.
                        progressDialog?.show()
                    }
                    else -> {
                        // The finally dismisses the dialog for every other status, including the
                        // unhandled else branch and the return@observe that starts verification.
                        try {
                            when (response.status) {
                                Status.UNKNOWN_ERROR -> {
                                    // Unlike the other errors, this uses a plain Toast with a long
                                    // duration rather than Utils.toast.
                                    Toast.makeText(
                                        context,
                                        getString(R.string.cronos__error_027),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    // The callback is empty, so closing this message does nothing
                                    // further.
                                    Utils.toast(
                                        requireActivity(),
                                        getString(R.string.cronos__error_020),
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    // The backend error message is shown as received and may be
                                    // null when the wrapper has no error.
                                    Utils.toast(
                                        requireActivity(),
                                        response.error?.message,
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    val data = response.data
                                    if (data != null) {
                                        // Verification runs only when the host allowed it and the
                                        // server reports the email as unverified. For example,
                                        // allowed with verified=false opens the verification
                                        // screen. Allowed with verified=true, or not allowed,
                                        // falls through and returns the result at once.
                                        if (allowVerifyingEmail == true && !data.verified) {
                                            val verification = Verification()
                                            verification.session_token = sessionToken ?: ""
                                            verification.verification_type = VERIFICATION_TYPE_PERSON_DATA
                                            verification.verification_method = VERIFICATION_METHOD_MESSAGE_EMAIL
                                            // Reads the field again at response time, trimmed,
                                            // rather than the value captured when the request was
                                            // sent.
                                            verification.email =
                                                personDataModificationNumberEditText.text.toString().trim()
                                            val intent = Intent(
                                                context,
                                                PersonDataVerificationActivity::class.java
                                            )
                                            val bundle = Bundle()
                                            bundle.putString("menu_code", menuCode)
                                            bundle.putString("session_token", sessionToken)
                                            // The Verification object travels as a Parcelable
                                            // under "verification", with the same menu code and
                                            // session token this fragment received.
                                            bundle.putParcelable("verification", verification)
                                            intent.putExtras(bundle)
                                            // The verification outcome comes back through
                                            // personDataVerificationEmailActivityLauncher, which
                                            // finishes the host activity only on an OK result.
                                            personDataVerificationEmailActivityLauncher.launch(
                                                intent
                                            )
                                            // Leaves only the observer lambda, so the finally
                                            // block still dismisses the dialog and no result is
                                            // set yet.
                                            return@observe
                                        }
                                    }

                                    // Se retornan los datos de la operación.
                                    val intent = Intent()
                                    // The result always carries both keys: in email mode the
                                    // mobile number is null, and the email is the untrimmed field
                                    // text.
                                    val bundle = Bundle()
                                    bundle.putString("mobile_phone_number", null)
                                    bundle.putString(
                                        "email",
                                        personDataModificationNumberEditText.text.toString()
                                    )
                                    // Falls back to false when the server sent no data.
                                    bundle.putBoolean("verified", data?.verified ?: false)
                                    intent.putExtras(bundle)
                                    // The result and finish apply to the host activity, so the
                                    // whole screen closes and the caller reads these extras with
                                    // code 1.
                                    requireActivity().setResult(RESULT_CODE_OK, intent)
                                    requireActivity().finish()
                                }
                                else -> {

                                }
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (exception: Exception) {
                // Any exception in the handling, including the forced unwrap, shows the same
                // generic error message instead of crashing.
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        // This mirrors the email observer for the mobile phone request, with the same dialog
        // handling and error statuses.
        personViewModel.postPersonUpdateMobilePhoneNumberLiveData.observe(
            viewLifecycleOwner
        ) { response: ResultWrapper<ContactMobilePhoneNumber?>? ->
            try {
                // A null response throws here and is caught below.
                when (response!!.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (response.status) {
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
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(
                                        requireActivity(),
                                        response.error?.message,
                                        false
                                    ) { _, _ ->

                                    }.show()
                                }
                                Status.SUCCESS -> {
                                    val data = response.data
                                    if (data != null) {
                                        // This works like the email branch, using
                                        // allowVerifyingMobilePhoneNumber and the mobile
                                        // verification method. For example, not allowed and
                                        // verified=false still returns the result directly with
                                        // verified false.
                                        if (allowVerifyingMobilePhoneNumber == true && !data.verified) {
                                            val verification = Verification()
                                            verification.session_token = sessionToken ?: ""
                                            verification.verification_type = VERIFICATION_TYPE_PERSON_DATA
                                            verification.verification_method = VERIFICATION_METHOD_MESSAGE_MOBILE
                                            // Reads the current, trimmed field text at response
                                            // time.
                                            verification.mobile_phone_number =
                                                personDataModificationNumberEditText.text.toString().trim()
                                            val intent = Intent(
                                                context,
                                                PersonDataVerificationActivity::class.java
                                            )
                                            val bundle = Bundle()
                                            bundle.putString("menu_code", menuCode)
                                            bundle.putString("session_token", sessionToken)
                                            bundle.putParcelable("verification", verification)
                                            intent.putExtras(bundle)
                                            // The outcome comes back through
                                            // personDataVerificationMobilePhoneNumberActivityLauncher.
                                            personDataVerificationMobilePhoneNumberActivityLauncher.launch(
                                                intent
                                            )
                                            // The finally block still runs and dismisses the
                                            // dialog.
                                            return@observe
                                        }
                                    }

                                    // Se retornan los datos de la operación.
                                    val intent = Intent()
                                    val bundle = Bundle()
                                    // The number is returned untrimmed, while the value sent to
                                    // the server and to verification was trimmed.
                                    bundle.putString(
                                        "mobile_phone_number",
                                        personDataModificationNumberEditText.text.toString()
                                    )
                                    bundle.putString("email", null)
                                    // Without data, verified is reported as false.
                                    bundle.putBoolean("verified", data?.verified ?: false)
                                    intent.putExtras(bundle)
                                    requireActivity().setResult(RESULT_CODE_OK, intent)
                                    // Finishes the host activity. The caller reads
                                    // mobile_phone_number, email (null) and verified.
                                    requireActivity().finish()
                                }
                                else -> {

                                }
                            }
                        } finally {
                            // Runs for every status other than LOADING.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (exception: Exception) {
                // Catches failures from the status handling and shows the generic error message.
                Toast.makeText(
                    context,
                    getString(R.string.cronos__error_027),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * These result codes are shared with the caller. The value 1 is both the code the launchers
     * accept from the verification screen and the code set on the host activity.
     */
    companion object {
        /**
         * Código de finalización de la actividad para cancelarla.
         */
        const val RESULT_CODE_CANCEL = 0

        /**
         * Código de finalización de la actividad con éxito.
         */
        const val RESULT_CODE_OK = 1
    }
}
