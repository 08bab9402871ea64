package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.RecoveryPassword
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Fragment that guides the user through the process of restoring his or her account password to log in to the platform.
 * The recovery process is initiated through the user's email.
 *
 * Displays an input text field for the user to enter his email address and a confirmation button to notify the action to the service.
 *
 * Responsible for invoking the ViewModel to submit the data entered by the user to the service.
 */
class RecoveryPasswordFragment : BaseFragment() {

    // ViewModel of this fragment.
    private val accountViewModel: AccountViewModel by lazy {
        // Scoped to this fragment, so the ViewModel and its LiveData survive view recreation but
        // are discarded when the fragment is destroyed.
        ViewModelProvider(this, ViewModelFactory(requireActivity().application))[AccountViewModel::class.java]
    }


    // Authentication provider code passed from the fragment that instantiates this one.
    private var authenticationProviderCode: String? = null

    // Visual component that is displayed when the request to the service is running.
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val rootView = inflater.inflate(R.layout.cronos__fragment_recovery_password, container, false) as ViewGroup

        // Represent the graphic components of the this.rootView.
        val backImageButton: ImageButton = rootView.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView: TextView = rootView.findViewById(R.id.cronos__toolbar_title_text_view)
        val emailEditText: EditText = rootView.findViewById(R.id.cronos__email_edit_text)
        val sendButton: Button = rootView.findViewById(R.id.cronos__send_link_button)

        // The authentication provider code passed from the parent fragment is obtained.
        arguments?.let {
            // Stays null when no arguments are passed or the key is absent; the request then sends
            // an empty string instead of null.
            authenticationProviderCode = it.getString("authentication_provider_code")
        }

        // The back arrow button is displayed.
        backImageButton.visibility = View.VISIBLE
        // Finishing the host activity ends the whole recovery flow rather than popping back to an
        // earlier fragment.
        backImageButton.setOnClickListener {
            (context as BaseActivity).finish()
        }

        backImageButton.contentDescription = getString(R.string.cronos__action_back)

        // Set the name of the associated to the fragment.
        titleTextView.text = resources.getString(R.string.cronos__recovery_title)

        // When the send button is pressed, if the email is not empty, the request to the service is made.
        sendButton.setOnClickListener {
            // The same trim is applied here and when building the request, so whitespace-only
            // input counts as empty and never reaches the service; trim { it <= ' ' } also strips
            // control characters, not just spaces.
            if (emailEditText.text.toString().trim { it <= ' ' } == "") {
                Utils.toast(requireActivity(), getString(R.string.cronos__recovery_email_required), false) { _, _ ->
                    emailEditText.requestFocus()
                }.show()

            } else {

                // Set up the model object with the entered email to send it to the service.
                val recoveryPassword = RecoveryPassword(emailEditText.text.toString().trim { it <= ' ' }, authenticationProviderCode ?: "")

                // The service is called to start the password recovery process.
                accountViewModel.postRecoveryPassword(
                    url = AppData.requestServer,
                    recoveryPassword = recoveryPassword
                )
            }
        }

        // Set up the progress dialog.
        if (progressDialog == null) {
            // Created once per fragment instance and reused across view recreation, because the
            // null check keeps an existing dialog.
            progressDialog = ProgressDialog(context)
            progressDialog?.setMessage(getString(R.string.cronos__wait))
            progressDialog?.setCancelable(false)
        }

        // Initialize the dialogs and observe the LiveData that are involved.
        setupViewModel()

        return rootView
    }

    /**
     * Sets the recovery password process dialogs and observe the LiveData.
     */
    private fun setupViewModel() {

        // Observes the flow of data for the recovery password process.
        accountViewModel.postRecoveryPasswordLiveData.observe(viewLifecycleOwner) { resultWrapper: ResultWrapper<String> ->
            try {
                // Only LOADING leaves the dialog showing; every other status reaches the finally
                // below, so a terminal result always dismisses it.
                when (resultWrapper.status) {
                    Status.LOADING -> {
                        // Displays the modal dialog while the service request is being made.
                        progressDialog?.show()
                    }

                    else -> {
                        // The finally runs even if a toast or the transaction throws, so the
                        // non-cancelable dialog cannot stay on screen and block the user.
                        try {
                            when (resultWrapper.status) {
                                Status.UNKNOWN_ERROR -> {
                                    // Notifies the user that an unknown error has occurred.
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }

                                Status.NETWORK_ERROR -> {
                                    // Notifies the user that the server cannot be accessed due to a network error.
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }

                                // The message comes from the server error and may be null; it is
                                // passed through unchanged.
                                Status.BACKEND_ERROR -> {
                                    // Notifies the user that a server error has occurred.
                                    Utils.toast(requireActivity(), resultWrapper.error?.message, false) { _, _ -> }.show()
                                }

                                // Replacing the content frame removes this fragment, so its
                                // observer stops with the view lifecycle and the success result is
                                // not handled twice on the same view.
                                Status.SUCCESS -> {

                                    // If the recovery process is successful, the fragment showing the result is displayed.
                                    requireActivity().supportFragmentManager.beginTransaction().replace(
                                        R.id.cronos__content_frame_layout, RecoveryPasswordSuccessFragment(), "RecoveryPasswordSuccessFragment"
                                    ).commit()
                                }

                                else -> {
                                    // Other statuses are not processed.
                                }
                            }
                        } finally {
                            // The dialog is non-cancelable, so this dismissal is the only way it
                            // closes once shown.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (exception: Exception) {

                // Notifies the user that an unknown error has occurred.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }
}
