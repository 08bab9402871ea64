/*
 * Shows a screen where the user types a numeric code sent to the email or mobile number in the
 * "verification" argument, and posts the typed digits for confirmation. A code is requested when
 * the view is created and again on demand. Both calls go through a shared view model, and
 * setupViewModel observes their LiveData. While a call is loading it shows one progress dialog,
 * and any other status hides it. After a confirmed code, or a tap on back, the hosting activity
 * gets a result holding the contact value and a "verified" flag, and then finishes.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.ServicesViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

class PersonDataVerificationFragment : BaseFragment() {

    /**
     * The view model is created on first access and scoped to this fragment, with a factory built
     * from the application. The first access happens in onCreateView, so the fragment must already
     * be attached to an activity.
     */
    private val serviceViewModel: ServicesViewModel by lazy {
        val factory = ViewModelFactory(requireActivity().application)
        ViewModelProvider(this, factory).get(ServicesViewModel::class.java)
    }
    private var progressDialog: ProgressDialog? = null
    private var menuCode: String? = null
    private var sessionToken: String? = null
    /**
     * Each successful request or confirmation replaces this value. Its email field decides whether
     * titles, text and results use the email or the mobile number.
     */
    private var verification: Verification? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView: View = inflater.inflate(R.layout.cronos__fragment_person_data_verification, container, false) as ViewGroup
        val backImageButton: ImageButton = rootView.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView: TextView = rootView.findViewById(R.id.cronos__toolbar_title_text_view)
        val verificationTextView: TextView = rootView.findViewById(R.id.cronos__person_data_verification_text_view)
        val sendNewCodeTextView: TextView = rootView.findViewById(R.id.cronos__send_new_code_text_view)
        val numberEditText: EditText = rootView.findViewById(R.id.cronos__person_data_verification_number_edit_text)
        val verificationButton: Button = rootView.findViewById(R.id.cronos__verification_button)

        // The arguments are read before anything touches verification. With no arguments, or no
        // "verification" entry, verification stays null and the !! in the initial request throws.
        arguments?.let {
            menuCode = it.getString("menu_code")
            sessionToken = it.getString("session_token")
            verification = it.getParcelable("verification")
        }

        backImageButton.visibility = View.VISIBLE
        // Back also reports RESULT_CODE_OK, but with "verified" set to false. The caller can tell
        // this apart from a confirmed code only through that flag.
        backImageButton.setOnClickListener {
            val intent = Intent()
            val bundle = Bundle()
            if (verification?.email != null) {
                bundle.putString("email", verification?.email)
            } else {
                bundle.putString("mobile_phone_number", verification?.mobile_phone_number)
            }
            bundle.putBoolean("verified", false)
            intent.putExtras(bundle)
            requireActivity().setResult(RESULT_CODE_OK, intent)
            requireActivity().finish()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        titleTextView.text = resources.getString(R.string.cronos__recovery_title)
        if (verification?.email != null) {
            titleTextView.text = resources.getString(R.string.cronos__login_verification_title_email)
        } else {
            titleTextView.text = resources.getString(R.string.cronos__login_verification_title_mobile)
        }
        // The email takes precedence. The mobile number is formatted whenever the email is null,
        // even if the number is null as well.
        if (verification?.email != null) {
            val mask = getString(R.string.cronos__login_verification_email)
            val maskedEmail = String.format(mask, verification?.email)
            verificationTextView.text = maskedEmail
        } else {
            val mask = getString(R.string.cronos__login_verification_mobile)
            val maskedEmail = String.format(mask, verification?.mobile_phone_number)
            verificationTextView.text = maskedEmail
        }
        // With sign and decimal both disabled, the keyboard accepts only digits. The length filter
        // then caps the entry at 6 characters.
        numberEditText.keyListener = DigitsKeyListener.getInstance(Locale.getDefault(), false, false)
        numberEditText.filters = arrayOf(InputFilter.LengthFilter(6))
        // A resend issues the same request as the initial one. Its response reaches the same
        // observer, which replaces verification with the new data.
        sendNewCodeTextView.setOnClickListener {
            serviceViewModel.postRequestVerification(AppData.requestServer, menuCode, sessionToken ?: "", verification!!)
        }
        verificationButton.setOnClickListener {
            // Whitespace and control characters count as empty, so a blank entry, like one with
            // anything other than digits, shows the required-code message and sends nothing.
            val verificationCode = numberEditText.text.toString().trim { it <= ' ' }
            if (verificationCode == "" || !verificationCode.all { it in '0'..'9' }) {
                Utils.toast(requireActivity(), getString(R.string.cronos__login_verification_verification_code_required), false,
                    DialogInterface.OnClickListener { _, _ ->
                        numberEditText.requestFocus()
                    }).show()
                return@setOnClickListener
            }
            // The code and session token come from the latest verification, so after a resend they
            // are the values the server most recently returned.
            val newVerification = Verification()
            newVerification.verification_code = verification?.verification_code
            newVerification.session_token = verification?.session_token
            // The length filter caps input at 6 characters, so any digits-only value fits in an
            // Int.
            newVerification.verification_number = verificationCode.toInt()
            // The response arrives through postConfirmVerificationLiveData, which is handled in
            // setupViewModel.
            serviceViewModel.postConfirmVerification(AppData.requestServer, menuCode, sessionToken ?: "", newVerification)
        }

        // The dialog is built only once per fragment instance, so a recreated view reuses the
        // existing one. Since it cannot be cancelled, it blocks the screen until a non-loading
        // status dismisses it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        numberEditText.requestFocus()
        // The request fires on every view creation, before the observers are attached. Attaching
        // afterwards still works, because LiveData hands a newly active observer its latest value.
        serviceViewModel.postRequestVerification(AppData.requestServer, menuCode, sessionToken ?: "", verification!!)
        setupViewModel()

        return rootView
    }

    private fun setupViewModel() {
        // Observing through viewLifecycleOwner stops delivery once the view is destroyed. Any
        // exception thrown while handling a status falls through to the generic message in the
        // outer catch.
        serviceViewModel.postRequestVerificationLiveData.observe(viewLifecycleOwner, Observer { it ->
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        // The finally dismisses the dialog for every non-loading status, including
                        // unmatched ones. It runs even when showing a message throws, and the
                        // outer catch then reports the error.
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // The returned data becomes the source of the code and session
                                    // token sent by the next confirmation.
                                    verification = it.data
                                }
                                Status.BACKEND_ERROR -> {
                                    // The server's own error text is shown. The click listener
                                    // does nothing, so the dialog only informs the user.
                                    Utils.toast(requireActivity(), it.error?.message, false,
                                        DialogInterface.OnClickListener { _, _ ->
                                            ;
                                        }).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false,
                                        DialogInterface.OnClickListener { _, _ ->
                                            ;
                                        }).show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                    ;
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
        })
        // This observer follows the same loading and dismissal pattern as the request observer.
        // The difference is that success here ends the screen.
        serviceViewModel.postConfirmVerificationLiveData.observe(viewLifecycleOwner, Observer { it ->
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // The result is built from the returned data. So the
                                    // response's email field, not the original argument, decides
                                    // which contact key is sent back with "verified" true.
                                    verification = it.data
                                    val intent = Intent()
                                    val bundle = Bundle()
                                    if (verification?.email != null) {
                                        bundle.putString("email", verification?.email)
                                    } else {
                                        bundle.putString("mobile_phone_number", verification?.mobile_phone_number)
                                    }
                                    bundle.putBoolean("verified", true)
                                    intent.putExtras(bundle)
                                    // finish() closes the activity after the result is set, so the
                                    // caller receives this result rather than a default one.
                                    requireActivity().setResult(RESULT_CODE_OK, intent)
                                    requireActivity().finish()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), it.error?.message, false,
                                        DialogInterface.OnClickListener { _, _ ->
                                            ;
                                        }).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false,
                                        DialogInterface.OnClickListener { _, _ ->
                                            ;
                                        }).show()
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                else -> {
                                    ;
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
        })
    }

    companion object {

        /**
         * A tap on back and a confirmed code both return this value.
         */
        const val RESULT_CODE_OK = 1

        const val RESULT_CODE_CANCEL = 0

    }
}
