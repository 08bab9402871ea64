/*
 * Shows a login form for the authentication provider carried by a WidgetMenu argument, checks the
 * typed identifier and password, and posts them through AccountViewModel. The result comes back
 * through LiveData observers registered in setupViewModel, which onCreateView calls after the
 * progress dialog exists. A pending verification pushes LoginVerificationFragment. Otherwise, when
 * AppData.extern_system is null, the response goes to AccountPreferences and MainActivity starts.
 * When it is set, the new session is associated with the stored account, and the resulting Account
 * reaches OnLoginCredentialsListener either directly or through the verification fragment's
 * callback.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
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
import es.i2a.cronos.activity.MainActivity
import es.i2a.cronos.activity.RecoveryPasswordActivity
import es.i2a.cronos.activity.SignupActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Account
import es.i2a.cronos.model.Login
import es.i2a.cronos.model.RefreshToken
import es.i2a.cronos.model.WidgetMenu
import es.i2a.cronos.service.AccountPreferences
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.AccountViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Implements OnLoginVerificationListener so that, in the extern-system flow, a verification
 * finished in LoginVerificationFragment is handled by onAssociateAccountLoginVerification.
 */
class LoginCredentialsFragment : BaseFragment(), LoginVerificationFragment.OnLoginVerificationListener {
    /**
     * Read from the "widgetMenu" parcelable argument in onCreateView. When it is null, both links
     * stay hidden, the title is empty and logins are posted with a null provider code.
     */
    private var widgetMenu: WidgetMenu? = null

    /**
     * Views
     */
    private lateinit var emailEditText: EditText
    /**
     * Assigned in onCreateView. The observers also read both fields to rebuild the Login for
     * verification, so they must be set before any result arrives.
     */
    private lateinit var passwordEditText: EditText

    /**
     * Dialogs
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Listener
     */
    private var onLoginCredentialsListener: OnLoginCredentialsListener? = null

    /**
     * View models
     */
    private val accountViewModel by lazy {
        // Built on first access, which is the observer setup in onCreateView. requireActivity
        // throws if the fragment is not attached at that point.
        ViewModelProvider(this, ViewModelFactory(requireActivity().application)).get(AccountViewModel::class.java)
    }

    /**
     * Receives the associated Account after the extern-system association succeeds, whether that
     * happens here or after verification.
     */
    interface OnLoginCredentialsListener {
        fun onAssociateAccountLoginCredentials(account: Account)
    }

    /**
     * Null is allowed. Association results then only go back without notifying anyone.
     */
    fun setOnLoginCredentialsListener(onLoginCredentialsListener: OnLoginCredentialsListener?) {
        this.onLoginCredentialsListener = onLoginCredentialsListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.cronos__fragment_login_credentials, container, false) as ViewGroup

        val backImageButton: ImageButton = view.findViewById(R.id.cronos__toolbar_back_image_button)
        val titleTextView: TextView = view.findViewById(R.id.cronos__toolbar_title_text_view)
        emailEditText = view.findViewById(R.id.cronos__email_edit_text)
        passwordEditText = view.findViewById(R.id.cronos__password_edit_text)
        val recoveryPasswordTextView: TextView = view.findViewById(R.id.cronos__recovery_password_text_view)
        val signupTextView: TextView = view.findViewById(R.id.cronos__register_text_view)
        val loginButton: Button = view.findViewById(R.id.cronos__login_button)

        // The !! cannot fail here because the null check comes first.
        if (arguments != null) {
            widgetMenu = arguments!!.getParcelable("widgetMenu")
        }

        backImageButton.setOnClickListener {
            (context as BaseActivity?)?.back()
        }

        backImageButton.contentDescription = getString(R.string.cronos__action_back)
        titleTextView.ellipsize = TextUtils.TruncateAt.END
        // A null menu leaves the title empty. Long titles are cut at the end.
        titleTextView.text = widgetMenu?.menu_title

        // Type 1 handles recovery and signup inside the app, type 6 through external URLs
        when (widgetMenu?.authentication_provider?.authentication_type) {
            // Type 1 shows each link only from its allow flag, because its clicks open in-app
            // activities that need nothing but the provider code.
            1.toByte() -> {
                recoveryPasswordTextView.visibility = if (widgetMenu?.authentication_provider?.allow_recovery_password == true) View.VISIBLE else View.GONE
                signupTextView.visibility = if (widgetMenu?.authentication_provider?.allow_signup == true) View.VISIBLE else View.GONE
            }
            // Type 6 also needs a non-empty URL, because its click opens that URL. For example,
            // allow_signup true with an empty signup_url still hides the signup link.
            6.toByte() -> {
                recoveryPasswordTextView.visibility = if (widgetMenu != null) {
                    if (widgetMenu?.authentication_provider?.allow_recovery_password == true) {
                        if (!Utils.stringIsNullOrEmpty(widgetMenu?.authentication_provider?.recovery_password_url)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else {
                        View.GONE
                    }
                } else {
                    View.GONE
                }

                signupTextView.visibility = if (widgetMenu != null) {
                    if (widgetMenu?.authentication_provider?.allow_signup == true) {
                        if (!Utils.stringIsNullOrEmpty(widgetMenu?.authentication_provider?.signup_url)) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    } else {
                        View.GONE
                    }
                } else {
                    View.GONE
                }
            }
            else -> {
                // Any other type, or a null menu or provider, hides both links, so their click
                // listeners never run.
                recoveryPasswordTextView.visibility = View.GONE
                signupTextView.visibility = View.GONE
            }
        }

        recoveryPasswordTextView.setOnClickListener {
            // Dispatches on the same type as the visibility rules. Types other than 1 and 6 do
            // nothing.
            when (widgetMenu?.authentication_provider?.authentication_type) {
                1.toByte() -> {
                    val intent = Intent(context, RecoveryPasswordActivity::class.java)
                    val bundle = Bundle()

                    // The !! holds because matching 1 means the safe-call chain found a menu and a
                    // provider; a null anywhere would yield null, which does not match.
                    bundle.putString("authentication_provider_code", widgetMenu!!.authentication_provider!!.authentication_provider_code)

                    intent.putExtras(bundle)

                    startActivity(intent)
                }
                6.toByte() -> {
                    val intent = Intent(Intent.ACTION_VIEW)

                    // Reached only when the link is visible, and for type 6 that requires a
                    // non-empty recovery_password_url.
                    intent.data = Uri.parse(widgetMenu?.authentication_provider?.recovery_password_url)

                    startActivity(intent)
                }
            }
        }

        signupTextView.setOnClickListener {
            when (widgetMenu?.authentication_provider?.authentication_type) {
                1.toByte() -> {
                    val intent = Intent(context, SignupActivity::class.java)
                    val intentBundle = Bundle()

                    // Same reasoning as the recovery branch: type 1 proves that the menu and
                    // provider are non-null.
                    intentBundle.putString("authentication_provider_code", widgetMenu!!.authentication_provider!!.authentication_provider_code)

                    intent.putExtras(intentBundle)

                    startActivity(intent)
                }
                6.toByte() -> {
                    val intent = Intent(Intent.ACTION_VIEW)

                    // Visible only when signup_url is non-empty.
                    intent.data = Uri.parse(widgetMenu?.authentication_provider?.signup_url)

                    startActivity(intent)
                }
            }
        }

        loginButton.setOnClickListener {
            when {
                // The identifier is checked first and trimmed of every character up to a space,
                // including control characters. For example, "  user@x " becomes "user@x", and "
                // " counts as empty.
                emailEditText.text.toString().trim { it <= ' ' } == "" -> {
                    // The callback passed to Utils.toast moves focus back to the empty identifier
                    // field.
                    Utils.toast(requireActivity(), getString(R.string.cronos__login_identifier_required), false) { _, _ ->
                        emailEditText.requestFocus()
                    }.show()
                }
                // The password is compared untrimmed, so a password of only spaces passes this
                // check and is sent as typed.
                passwordEditText.text.toString() == "" -> {
                    Utils.toast(requireActivity(), getString(R.string.cronos__login_password_required), false) { _, _ ->
                        passwordEditText.requestFocus()
                    }.show()
                }
                else -> {
                    // The last argument is null here. The verification path rebuilds this Login
                    // with the verification value from the response in that place.
                    val login = Login(
                        emailEditText.text.toString().trim { it <= ' ' },
                        passwordEditText.text.toString(),
                        null,
                        widgetMenu?.authentication_provider?.authentication_provider_code,
                        null
                    )

                    // Only starts the request. The outcome arrives through postLoginLiveData in
                    // setupViewModel.
                    accountViewModel.postLogin(AppData.requestServer, login)
                }
            }
        }

        // Created only once per fragment instance and reused if the view is recreated. It is not
        // cancelable, so the user cannot dismiss it while a request runs; the observers dismiss
        // it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Runs on every view creation. Observers bound to viewLifecycleOwner are removed when the
        // view is destroyed, so they do not pile up.
        setupViewModel()

        return view
    }

    private fun setupViewModel() {
        // LOADING shows the dialog. Every other status is handled inside try/finally, so the
        // dialog is dismissed even when handling throws. The outer catch turns any exception into
        // the generic error toast.
        accountViewModel.postLoginLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (it.status) {
                                Status.SUCCESS -> {
                                    // The presence of an extern system decides between a normal
                                    // login into MainActivity and associating this login with an
                                    // account already stored.
                                    when (AppData.extern_system) {
                                        null -> {
                                            // A pending verification is completed in its own fragment
                                            if (it.data?.verification != null) {
                                                // Copies the current field contents together with
                                                // the returned verification, so the verification
                                                // fragment receives the same credentials that were
                                                // just posted.
                                                val login = Login(
                                                    emailEditText.text.toString().trim { it <= ' ' },
                                                    passwordEditText.text.toString(),
                                                    null,
                                                    widgetMenu?.authentication_provider?.authentication_provider_code,
                                                    it.data!!.verification
                                                )

                                                val bundle = Bundle()
                                                bundle.putParcelable("login", login)

                                                // No listener is set in this branch. The
                                                // verification fragment is left to finish the login
                                                // on its own.
                                                val loginVerificationFragment = LoginVerificationFragment()
                                                loginVerificationFragment.arguments = bundle

                                                (context as BaseActivity).supportFragmentManager
                                                    .beginTransaction()
                                                    .add(R.id.cronos__content_frame_layout, loginVerificationFragment, "LoginVerificationFragment")
                                                    .addToBackStack(null)
                                                    .commit()
                                            } else {
                                                // With no verification pending, the whole login
                                                // response goes to AccountPreferences before
                                                // MainActivity starts through startActivityFinish.
                                                AccountPreferences(requireActivity().applicationContext, it.data)

                                                (requireActivity() as BaseActivity).startActivityFinish(MainActivity::class.java)
                                            }
                                        }
                                        else -> {
                                            // A pending verification is completed in its own fragment
                                            if (it.data?.verification != null) {
                                                val login = Login(
                                                    emailEditText.text.toString().trim { it <= ' ' },
                                                    passwordEditText.text.toString(),
                                                    null,
                                                    widgetMenu?.authentication_provider?.authentication_provider_code,
                                                    it.data!!.verification
                                                )

                                                val bundle = Bundle()
                                                bundle.putParcelable("login", login)

                                                val loginVerificationFragment = LoginVerificationFragment()
                                                loginVerificationFragment.arguments = bundle
                                                // Unlike the branch without an extern system, this
                                                // registers this fragment, so the verified account
                                                // comes back through
                                                // onAssociateAccountLoginVerification.
                                                loginVerificationFragment.setOnLoginVerificationListener(this)

                                                (context as BaseActivity).supportFragmentManager
                                                    .beginTransaction()
                                                    .add(R.id.cronos__content_frame_layout, loginVerificationFragment, "LoginVerificationFragment")
                                                    .addToBackStack(null)
                                                    .commit()
                                            } else {
                                                // Associates the logged account with the stored account of the extern system
                                                accountViewModel.postAssociateAccount(
                                                    AppData.extern_system!!.extern_system_code ?: "",
                                                    AccountPreferences(requireActivity().applicationContext).account?.profile?.session_token,
                                                    RefreshToken().also { token ->
                                                        token.session_token = it.data?.profile?.session_token
                                                        // The RefreshToken carries the session token and
                                                        // provider code of the login just made. The second
                                                        // argument is the session token of the account
                                                        // already held in AccountPreferences. The extern
                                                        // code falls back to an empty string when it is
                                                        // null.
                                                        token.authentication_provider_code = it.data?.profile?.authentication_provider_code
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                                // Unknown errors show the generic message for a long time.
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    // The empty callback means closing this message has no
                                    // follow-up action.
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    // The backend's own message is shown and may be null.
                                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
                                }
                                else -> {
                                }
                            }
                        } finally {
                            // Also covers statuses the when ignores, so the dialog never stays
                            // open after a non-LOADING result.
                            progressDialog?.dismiss()
                        }
                    }
                }
            } catch (exception: Exception) {
                // Also catches failures inside the handlers, such as the !! on a missing
                // verification response or a failed cast of the context.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }

        // Same status pattern as the login observer, for the result of postAssociateAccount.
        accountViewModel.postAssociateAccountLiveData.observe(viewLifecycleOwner) {
            try {
                when (it.status) {
                    Status.LOADING -> {
                        progressDialog?.show()
                    }
                    else -> {
                        try {
                            when (it.status) {
                                // Goes back first and then notifies the listener. A SUCCESS with
                                // null data throws at the !! and ends in the generic error toast.
                                Status.SUCCESS -> {
                                    (requireActivity() as BaseActivity).back()

                                    if (onLoginCredentialsListener != null) {
                                        onLoginCredentialsListener!!.onAssociateAccountLoginCredentials(it.data!!)
                                    }
                                }
                                Status.UNKNOWN_ERROR -> {
                                    Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                                }
                                Status.NETWORK_ERROR -> {
                                    Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ -> }.show()
                                }
                                Status.BACKEND_ERROR -> {
                                    Utils.toast(requireActivity(), it.error?.message, false) { _, _ -> }.show()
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
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Called by LoginVerificationFragment in the extern-system flow. It mirrors the association
     * success handling above.
     */
    override fun onAssociateAccountLoginVerification(account: Account) {
        (requireActivity() as BaseActivity).back()

        if (onLoginCredentialsListener != null) {
            onLoginCredentialsListener!!.onAssociateAccountLoginCredentials(account)
        }
    }
}
