/*
 * Shows a screen where the user changes the password of one credential, identified by a credential
 * code and a session token taken from the fragment arguments. onCreateView binds the views, wires
 * the back and confirm buttons, creates a non-cancelable progress dialog, registers two LiveData
 * observers through setupViewModel and then asks AccountViewModel for the credential. When the
 * credential arrives, its identifier is shown and its password policy is turned into hint lines
 * through addValidation. Confirm checks the new password locally and posts a ChangePassword
 * request, and success pops this fragment off the back stack. Both observers show the shared
 * dialog while loading and dismiss it on any other status.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.ChangePassword
import es.i2a.cronos.model.Credential
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.NoPasteEditText
import es.i2a.cronos.service.ResultWrapper
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

class PersonDataCredentialsChangePasswordFragment : BaseFragment() {
    /**
     * Scoped to this fragment and built lazily. The first real access is in setupViewModel, after
     * the fragment is attached, so requireActivity() has an activity to return.
     */
    private val accountViewModel: AccountViewModel by lazy {
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(AccountViewModel::class.java)
    }
    /**
     * Both values stay null if there are no arguments or a key is missing. The credential code is
     * then sent as an empty string, while the token is passed on as null.
     */
    private var credentialCode: String? = null
    private var sessionToken: String? = null
    private lateinit var identifierTitleTextView: TextView
    private lateinit var identifierTextView: TextView
    private lateinit var currentPasswordEditText: EditText
    private lateinit var newPasswordEditText: EditText
    private lateinit var repeatPasswordEditText: NoPasteEditText
    private lateinit var passwordValidationsLinearLayout: LinearLayout
    /**
     * Kept on the fragment rather than the view, so the null check in onCreateView reuses one
     * dialog when the view is recreated.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreateView(
        layoutInflater: LayoutInflater,
        viewGroup: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = layoutInflater.inflate(R.layout.cronos__fragment_person_data_credentials_change_password, viewGroup, false) as ViewGroup

        val toolbarBackImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        identifierTitleTextView = view.findViewById(R.id.cronos__identifier_title_text_view)
        identifierTextView = view.findViewById(R.id.cronos__identifier_text_view)
        currentPasswordEditText = view.findViewById(R.id.cronos__current_password_edit_text)
        newPasswordEditText = view.findViewById(R.id.cronos__new_password_edit_text)
        passwordValidationsLinearLayout = view.findViewById(R.id.cronos__password_validations_linear_layout)
        repeatPasswordEditText = view.findViewById(R.id.cronos__repeat_password_edit_text)
        val confirmButton = view.findViewById<Button>(R.id.cronos__confirm_button)

        arguments?.let {
            credentialCode = it.getString("credential_code")
            sessionToken = it.getString("session_token")
        }

        // Toolbar
        toolbarBackImageButton.visibility = View.VISIBLE
        // The host must be a BaseActivity. A null context just skips the call, but any other
        // activity type fails the cast.
        toolbarBackImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }
        toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)

        toolbarTitleTextView.text = resources.getString(R.string.cronos__person_data_credentials_change_password_title)

        // Confirm
        confirmButton.setOnClickListener {
            // Local checks run in this order: empty new password, then a mismatch with the repeat
            // field. The current password is not checked here and is left to the server.
            if (Utils.stringIsNullOrEmpty(newPasswordEditText.text.toString())) {
                Utils.toast(requireActivity(), getString(R.string.cronos__person_data_credentials_change_password_password_required), false) { _, _ ->
                    newPasswordEditText.requestFocus()
                }.show()
                return@setOnClickListener
            }

            // Exact, case-sensitive comparison. For example, "abc" and "abc " count as different
            // and stop the request. The repeat field is a NoPasteEditText, so its text has to be
            // typed.
            if (newPasswordEditText.text.toString() != repeatPasswordEditText.text.toString()) {
                Utils.toast(requireActivity(), getString(R.string.cronos__person_data_credentials_change_password_password_invalid), false) { _, _ ->
                    repeatPasswordEditText.requestFocus()
                }.show()
                return@setOnClickListener
            }

            // The !! relies on the dialog having been created further down in onCreateView. That
            // is always the case before the user can tap the button.
            progressDialog!!.show()
            val changePassword = ChangePassword().apply {
                // A missing credential code is sent as an empty string rather than null.
                this.credential_code = this@PersonDataCredentialsChangePasswordFragment.credentialCode ?: ""
                this.current_password = this@PersonDataCredentialsChangePasswordFragment.currentPasswordEditText.text.toString()
                this.new_password = this@PersonDataCredentialsChangePasswordFragment.newPasswordEditText.text.toString()
            }
            // The outcome does not come back here. It arrives through postChangePasswordLiveData,
            // which is handled in setupViewModel.
            accountViewModel.postChangePassword(AppData.requestServer, sessionToken, changePassword)
        }

        // Created only once per fragment instance, with the context available at that time.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Observers are bound to viewLifecycleOwner, so they are removed when this view is
        // destroyed and must be registered after the view exists.
        setupViewModel()

        // Starts the credential load. Its states arrive through getCredentialLiveData, which fills
        // the identifier and the policy hints.
        accountViewModel.getCredential(AppData.requestServer, credentialCode ?: "", sessionToken)

        return view
    }

    private fun setupViewModel() {
        // Each SUCCESS appends policy lines to passwordValidationsLinearLayout and never clears it
        // first. A fresh view therefore starts empty, but a second success on the same view would
        // add the lines again.
        accountViewModel.getCredentialLiveData.observe(viewLifecycleOwner,
            { resource: ResultWrapper<Credential> ->
                try {
                    when (resource.status) {
                        Status.LOADING -> {
                            progressDialog?.show()
                        }
                        else -> try {
                            when (resource.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    // The backend's own message is shown as given, and it may be
                                    // null.
                                    Utils.toast(requireActivity(), resource.error?.message, false) { _, _ -> }.show()
                                }
                                Status.SUCCESS -> {
                                    val data = resource.data
                                    identifierTextView.text = data?.identifier
                                    data?.password_policy?.let { passwordPolicy ->
                                        if (passwordPolicy.min_password_length != passwordPolicy.max_password_length) {
                                            addValidation(resources.getString(R.string.cronos__password_policy_length_range, passwordPolicy.min_password_length, passwordPolicy.max_password_length))
                                        } else if (passwordPolicy.min_password_length == 1) {
                                            addValidation(resources.getString(R.string.cronos__password_policy_length_1))
                                        } else {
                                            addValidation(resources.getString(R.string.cronos__password_policy_length_n, passwordPolicy.min_password_length))
                                        }

                                        // Character-class hints appear only when complexity is
                                        // required. Each class flag is compared with == true, so a
                                        // null flag is treated as not required. Every class uses
                                        // the same three-way choice as the length hint.
                                        if (passwordPolicy.require_complexity) {
                                            if (passwordPolicy.require_lower_chars == true) {
                                                if (passwordPolicy.min_lower_chars != passwordPolicy.max_lower_chars) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_lower_chars_range, passwordPolicy.min_lower_chars, passwordPolicy.max_lower_chars))
                                                } else if (passwordPolicy.min_lower_chars == 1) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_lower_chars_1))
                                                } else {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_lower_chars_n, passwordPolicy.min_lower_chars))
                                                }
                                            }

                                            if (passwordPolicy.require_upper_chars == true) {
                                                if (passwordPolicy.min_upper_chars != passwordPolicy.max_upper_chars) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_upper_chars_range, passwordPolicy.min_upper_chars, passwordPolicy.max_upper_chars))
                                                } else if (passwordPolicy.min_upper_chars == 1) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_upper_chars_1))
                                                } else {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_upper_chars_n, passwordPolicy.min_upper_chars))
                                                }
                                            }

                                            if (passwordPolicy.require_numbers == true) {
                                                if (passwordPolicy.min_numbers != passwordPolicy.max_numbers) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_numbers_range, passwordPolicy.min_numbers, passwordPolicy.max_numbers))
                                                } else if (passwordPolicy.min_numbers == 1) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_numbers_1))
                                                } else {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_numbers_n, passwordPolicy.min_numbers))
                                                }
                                            }

                                            // Symbols come last, so the hints read in this order:
                                            // length, lower, upper, numbers, symbols.
                                            if (passwordPolicy.require_symbols == true) {
                                                if (passwordPolicy.min_symbols != passwordPolicy.max_symbols) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_symbols_range, passwordPolicy.min_symbols, passwordPolicy.max_symbols))
                                                } else if (passwordPolicy.min_symbols == 1) {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_symbols_1))
                                                } else {
                                                    addValidation(resources.getString(R.string.cronos__password_policy_symbols_n, passwordPolicy.min_symbols))
                                                }
                                            }
                                        }
                                    }
                                }
                                else -> {}
                            }
                        } finally {
                            progressDialog?.dismiss()
                        }
                    }
                } catch (e: Exception) {
                    // Also catches exceptions thrown by the LOADING branch or by the dismiss in
                    // the finally block, so a failure in this observer only shows the generic
                    // error toast.
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            })

        // Mirrors the credential observer but handles the change-password result, where only
        // SUCCESS changes the screen.
        accountViewModel.postChangePasswordLiveData.observe(viewLifecycleOwner,
            { resource: ResultWrapper<String> ->
                try {
                    when (resource.status) {
                        Status.LOADING -> {
                            progressDialog?.show()
                        }
                        else -> try {
                            when (resource.status) {
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), resource.error?.message, false) { _, _ -> }.show()
                                }
                                Status.SUCCESS -> {
                                    // Leaves the screen only on success. popBackStack is queued
                                    // and runs asynchronously, and the finally block below still
                                    // runs first.
                                    requireActivity().supportFragmentManager.popBackStack()
                                }
                                else -> {}
                            }
                        } finally {
                            // For every non-loading result the keyboard is hidden and the dialog
                            // dismissed, whether the change succeeded or failed.
                            Utils.hideKeyboard(this@PersonDataCredentialsChangePasswordFragment)

                            progressDialog?.dismiss()
                        }
                    }
                } catch (e: Exception) {
                    // Same fallback as the credential observer: any exception escaping the result
                    // handling becomes the generic error toast.
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            })
    }

    /**
     * Builds one grey 13sp text line per hint and appends it, so lines show in the order the calls
     * are made.
     */
    private fun addValidation(validationMessage: String) {
        val textView = TextView(context).apply {
            typeface = Typeface.create("sans", Typeface.NORMAL)
            setTextColor(Color.parseColor("#999999"))
            textSize = 13f
            text = validationMessage
        }
        val layoutParams = RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Only a bottom margin is set, which spaces consecutive hint lines apart. Utils.dpToPx
            // converts the 5 dp value to pixels.
            setMargins(0, 0, 0, Utils.dpToPx(5))
        }
        textView.layoutParams = layoutParams
        // Appended after any existing lines. Nothing in this class removes them.
        passwordValidationsLinearLayout.addView(textView)
    }
}
