/*
 * Runs the second step of a login, where the user types a numeric code and the screen reacts to
 * three request results from AccountViewModel. The Login read from the arguments sets the title
 * and message text. It is also what both buttons post: one asks for a new code and the other sends
 * the typed number. All three observers share one progress dialog, shown on LOADING and dismissed
 * on any other status. A successful login either opens MainActivity or, when AppData.extern_system
 * is set, starts an account association whose success goes back and informs the listener.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Context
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
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.model.Verification
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.ViewModelFactory
import java.util.Locale

class LoginVerificationFragment : BaseFragment() {
    /**
     * Stays null until onCreateView reads the "login" argument; both click handlers use login!!,
     * so a missing argument makes a click throw.
     */
    private var login: Login? = null
    /**
     * One non-cancellable dialog shared by every observer, so the user cannot dismiss it while a
     * request is running.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Built on first access, which happens in setupViewModel during onCreateView, so the activity
     * must already be attached; the store is this fragment, not the activity.
     */
    private val accountViewModel by lazy {
        val application = requireActivity().application
        val viewModelFactory = ViewModelFactory(application)
        ViewModelProvider(this, viewModelFactory).get(AccountViewModel::class.java)
    }
    /**
     * Only called after a successful association; when it is unset, that success just goes back.
     */
    private var onLoginVerificationListener: OnLoginVerificationListener? = null

    interface OnLoginVerificationListener {
        fun onAssociateAccountLoginVerification(account: Account)
    }

    fun setOnLoginVerificationListener(onLoginVerificationListener: OnLoginVerificationListener?) {
        this.onLoginVerificationListener = onLoginVerificationListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.cronos__fragment_login_verification, container, false)

        val backImageButton = view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val titleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val verifiedTextView = view.findViewById<TextView>(R.id.cronos__login_verification_text_view)
        val sendNewCodeTextView = view.findViewById<TextView>(R.id.cronos__send_new_code_text_view)
        val numberEditText = view.findViewById<EditText>(R.id.cronos__login_verification_number_edit_text)
        val verifyButton = view.findViewById<Button>(R.id.cronos__verification_button)

        // If there are no arguments, login stays null and the text below takes the mobile wording
        // with a null number.
        arguments?.let {
            login = it.getParcelable("login")
        }

        backImageButton.visibility = View.VISIBLE
        // Finishes the whole hosting activity instead of popping this fragment; the cast assumes
        // the context is a BaseActivity.
        backImageButton.setOnClickListener {
            (context as BaseActivity).finish()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)

        // Always overwritten by one of the two branches below.
        titleTextView.text = resources.getString(R.string.cronos__recovery_title)

        // Email takes priority, so when both email and mobile number are present only the email
        // wording is shown.
        val verificationEmail: String? = login?.verification?.email
        if (verificationEmail != null) {
            titleTextView.text = resources.getString(R.string.cronos__login_verification_title_email)
        } else {
            titleTextView.text = resources.getString(R.string.cronos__login_verification_title_mobile)
        }

        if (verificationEmail != null) {
            verifiedTextView.text = String.format(getString(R.string.cronos__login_verification_email), login?.verification?.email)
        } else {
            verifiedTextView.text = String.format(getString(R.string.cronos__login_verification_mobile), login?.verification?.mobile_phone_number)
        }

        // Accepts digits only, with no sign or decimal point, and the filter caps input at six
        // characters, so toInt below cannot overflow.
        numberEditText.setKeyListener(DigitsKeyListener.getInstance(Locale.getDefault(), false, false))
        numberEditText.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(6)))

        // The reply arrives on postRequestVerificationLoginLiveData, whose success replaces
        // login.verification with the server's.
        sendNewCodeTextView.setOnClickListener {
            accountViewModel.postRequestVerificationLogin(AppData.requestServer, login!!)
        }

        verifyButton.setOnClickListener {
            // Trims every character up to and including space, so input such as "  " counts as
            // empty and shows a toast that refocuses the field.
            if (numberEditText.text.toString().trim { it <= ' ' }.isEmpty()) {
                Utils.toast(requireActivity(), getString(R.string.cronos__login_verification_verification_code_required), false) { _, _ ->
                    numberEditText.requestFocus()
                }.show()
                return@setOnClickListener
            }
            // The new Verification copies only the code and session token, so the email and mobile
            // number are dropped from login after the first attempt.
            val verification = Verification()
            verification.verification_code = login?.verification?.verification_code
            verification.session_token = login?.verification?.session_token
            // Leading zeros are lost, for example "004213" is sent as 4213.
            verification.verification_number = numberEditText.text.toString().trim().toInt()
            login?.verification = verification

            // The result is handled by the postLoginLiveData observer in setupViewModel.
            accountViewModel.postLogin(AppData.requestServer, login!!)
        }

        // Keeps a single dialog when the view is recreated but the fragment instance is kept.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Must run after the dialog exists, because the observers bound here may receive a value
        // as soon as they are registered.
        setupViewModel()

        return view
    }

    private fun setupViewModel() {
        accountViewModel.postRequestVerificationLoginLiveData
            .observe(viewLifecycleOwner, Observer { wrapper ->
                try {
                    // LOADING returns before the inner try, so its finally does not dismiss the
                    // dialog that was just shown.
                    when (wrapper.status) {
                        Status.LOADING -> {
                            progressDialog?.show()
                            return@Observer
                        }
                        else -> {}
                    }

                    // Every other status reaches this block, and the finally dismisses the dialog
                    // even when a branch throws; the outer catch then shows the generic error.
                    try {
                        when (wrapper.status) {
                            Status.SUCCESS -> {
                                // A fresh verification from the server replaces the old one, so
                                // the next verify sends its code and session token.
                                login?.verification = wrapper.data
                            }
                            Status.BACKEND_ERROR -> {
                                // The backend's own message is shown as it is; when the error is
                                // null, a null text is passed.
                                Utils.toast(requireActivity() as Context, wrapper.error?.message, false) { _, _ -> }.show()
                            }
                            Status.NETWORK_ERROR -> {
                                Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            }
                            Status.UNKNOWN_ERROR -> {
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    } finally {
                        progressDialog?.dismiss()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            })

        accountViewModel.postLoginLiveData
            .observe(viewLifecycleOwner, Observer { wrapper ->
                try {
                    when (wrapper.status) {
                        Status.LOADING -> {
                            progressDialog?.show()
                            return@Observer
                        }
                        else -> {}
                    }

                    try {
                        when (wrapper.status) {
                            Status.SUCCESS -> {
                                // With an external system set, the login result is not passed to
                                // AccountPreferences; it only supplies the token fields for the
                                // association request.
                                if(AppData.extern_system != null) {
                                    val refreshToken = RefreshToken()
                                    refreshToken.session_token = wrapper.data?.profile?.session_token
                                    refreshToken.authentication_provider_code = wrapper.data?.profile?.authentication_provider_code

                                    // A null extern_system_code becomes an empty string, and the
                                    // session token comes from the account already stored in
                                    // preferences, not from this login.
                                    accountViewModel.postAssociateAccount(
                                        AppData.extern_system!!.extern_system_code ?: "",
                                        AccountPreferences(requireActivity().applicationContext).account?.profile?.session_token,
                                        refreshToken
                                    )
                                } else {
                                    // Builds AccountPreferences with the returned data, then
                                    // starts MainActivity through startActivityFinish.
                                    AccountPreferences(requireActivity().applicationContext, wrapper.data)
                                    (requireActivity() as BaseActivity).startActivityFinish(MainActivity::class.java)
                                }
                            }
                            Status.BACKEND_ERROR -> {
                                Utils.toast(requireActivity() as Context?, wrapper.error?.message, false) { _, _ -> }.show()
                            }
                            Status.NETWORK_ERROR -> {
                                Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            }
                            Status.UNKNOWN_ERROR -> {
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    } finally {
                        // Runs after any SUCCESS branch as well, including when that branch starts
                        // another request or a new activity.
                        progressDialog?.dismiss()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            })

        // Only fires after the external-system branch of the login observer posts an association.
        accountViewModel.postAssociateAccountLiveData
            .observe(viewLifecycleOwner, Observer { wrapper ->
                try {
                    when (wrapper.status) {
                        Status.LOADING -> {
                            progressDialog?.show()
                            return@Observer
                        }
                        else -> {}
                    }

                    try {
                        when (wrapper.status) {
                            Status.SUCCESS -> {
                                (requireActivity() as BaseActivity).back()
                                // Goes back before notifying; null data makes data!! throw after
                                // back() has run, which the outer catch turns into the generic
                                // toast.
                                onLoginVerificationListener?.onAssociateAccountLoginVerification(wrapper.data!!)
                            }
                            Status.BACKEND_ERROR -> {
                                Utils.toast(requireActivity() as Context?, wrapper.error?.message, false) { _, _ -> }.show()
                            }
                            Status.NETWORK_ERROR -> {
                                Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                            }
                            Status.UNKNOWN_ERROR -> {
                                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                            }
                            else -> {}
                        }
                    } finally {
                        // The dialog is dismissed here even if the listener call throws.
                        progressDialog?.dismiss()
                    }
                } catch (e: Exception) {
                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                }
            })
    }
}
