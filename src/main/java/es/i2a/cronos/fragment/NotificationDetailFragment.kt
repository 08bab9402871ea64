/*
 * Shows the details of one notification for one profile. onCreateView binds the views and reads
 * "notification_code" and "profile" from the arguments. It fills the profile header with an avatar
 * or initials, prepares a non-cancelable progress dialog, then registers the observer in
 * setupViewModel before asking PersonViewModel to fetch the notification. On LOADING the observer
 * shows the dialog; on any other status it dismisses it and reports the error, or on SUCCESS fills
 * the fields and renders the message HTML through startWebView. When the view is destroyed, a
 * NotificationListFragment found in the activity's fragment manager is asked to reload its
 * notifications.
 */
package es.i2a.cronos.fragment

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.http.SslError
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.imageview.ShapeableImageView
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageScaleType

import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.model.Profile
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.PersonViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.Locale

class NotificationDetailFragment : BaseFragment() {
    /**
     * Stays null when there are no arguments or no such key; the fetch then sends an empty string
     * instead.
     */
    private var notification_code: String? = null
    /**
     * Source of the header and of the session token; when null the header is skipped and a null
     * token is sent with the request.
     */
    private var profile: Profile? = null
    /**
     * Created once in onCreateView; the null check there lets a later onCreateView on the same
     * instance reuse it.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Assigned in onCreateView; startWebView dereferences it with !!, so it must only run after
     * the view exists.
     */
    private var webView: WebView? = null
    /**
     * Built on first access, which needs the fragment attached because of requireActivity;
     * ViewModelProvider(this) scopes it to this fragment, so it outlives configuration changes of
     * the view.
     */
    private val personViewModel: PersonViewModel by lazy {
        val viewModelFactory: ViewModelFactory = ViewModelFactory(this.requireActivity().application)
        ViewModelProvider(this, viewModelFactory).get(PersonViewModel::class.java)
    }
    /**
     * These lateinit views are written by the observer, so onCreateView must assign them before
     * setupViewModel registers it.
     */
    private lateinit var notificationLinearLayout: LinearLayout
    private lateinit var notificationDateTextView: TextView
    private lateinit var notificationTypeTextView: TextView
    private lateinit var subjectTextView: TextView
    private lateinit var notificationDateTimeTextView: TextView
    private lateinit var notificationMethodTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(
            R.layout.cronos__fragment_notification_detail,
            container,
            false
        ) as ViewGroup
        val backImageButton = view.findViewById<View>(R.id.cronos__toolbar_back_image_button) as ImageButton
        val profileLinearLayout = view.findViewById<View>(R.id.cronos__profile_linear_layout) as LinearLayout
        val photoShapeableImageView = view.findViewById<View>(R.id.cronos__avatar_shapeable_image_view) as ShapeableImageView
        val initialsTextView = view.findViewById<View>(R.id.cronos__initials_text_view) as TextView
        val fullNameTextView = view.findViewById<View>(R.id.cronos__full_name_text_view) as TextView
        notificationLinearLayout = view.findViewById(R.id.cronos__notification_linear_layout) as LinearLayout
        notificationDateTextView = view.findViewById(R.id.cronos__notification_date_text_view) as TextView
        notificationTypeTextView = view.findViewById(R.id.cronos__notification_type_text_view) as TextView
        subjectTextView = view.findViewById(R.id.cronos__subject_text_view) as TextView
        notificationDateTimeTextView = view.findViewById(R.id.cronos__notification_date_time_text_view) as TextView
        notificationMethodTextView = view.findViewById(R.id.cronos__notification_method_text_view) as TextView
        webView = view.findViewById(R.id.cronos__web_view) as WebView

        // Arguments may be null, in which case both notification_code and profile keep their null
        // defaults.
        val bundle = arguments
        if (bundle != null) {
            notification_code = bundle.getString("notification_code")

            // The stored value must be a Profile; the cast is implicit in the assignment.
            profile = bundle.getParcelable("profile")
        }

        backImageButton.setOnClickListener {
            // A null context gives null and the click does nothing; a host that is not a
            // BaseActivity would throw ClassCastException on the cast.
            val currentActivity = context as BaseActivity?
            currentActivity?.back()
        }
        backImageButton.contentDescription = getString(R.string.cronos__action_back)

        profile?.let { profile ->
            if (profile.avatar != null) {
                try {
                    ImageLoader.getInstance().displayImage(
                        "base64://data:image/jpeg;base64,${profile.avatar}",
                        photoShapeableImageView,
                        DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .resetViewBeforeLoading(true)
                            .cacheOnDisk(true)
                            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                            .bitmapConfig(Bitmap.Config.RGB_565)
                            .considerExifParams(true)
                            .build()
                    )
                } catch (ignored: Exception) {
                }

                // The photo view is made visible even if displayImage threw, since the catch above
                // does nothing.
                photoShapeableImageView.visibility = View.VISIBLE
                initialsTextView.visibility = View.GONE
            } else {
                // Requires non-null, non-empty first and last names: null throws from !! and an
                // empty string throws from substring. For "ann" and "bell" this gives "A" and
                // later "AB".
                val initialsLetter1 =
                    profile.person_firstname!!.substring(0, 1).uppercase(Locale.getDefault())
                val initialsLetter2 =
                    profile.person_lastname!!.substring(0, 1).uppercase(Locale.getDefault())
                // The view's background must be a GradientDrawable, and avatar_color must be a
                // string Color.parseColor accepts, such as "#RRGGBB"; otherwise this throws and
                // nothing here catches it.
                initialsTextView.text = initialsLetter1 + initialsLetter2
                (initialsTextView.background as GradientDrawable).setColor(
                    Color.parseColor(profile.avatar_color)
                )

                photoShapeableImageView.visibility = View.GONE
                initialsTextView.visibility = View.VISIBLE
            }
            // Positional arguments give "Ann Bell" for the example above; a null name is formatted
            // as the text "null".
            fullNameTextView.text = String.format("%1\$s %2\$s", profile.person_firstname, profile.person_lastname)

            // The header becomes visible only inside this profile block.
            profileLinearLayout.visibility = View.VISIBLE
        }

        // The dialog is non-cancelable, so only the observer's dismiss closes it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage(getString(R.string.cronos__wait))
            progressDialog!!.setCancelable(false)
        }

        // Registering first means statuses posted after the request below reach the observer,
        // including LOADING.
        setupViewModel()
        // Missing values degrade to an empty code and a null token rather than skipping the call.
        personViewModel.getNotification(AppData.getRequestServer(), notification_code ?: "", profile?.session_token)

        return view
    }

    /**
     * Runs on back navigation as well as other teardown of this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        // Only the first NotificationListFragment in the activity's fragment manager is refreshed;
        // if none is present nothing happens.
        requireActivity().supportFragmentManager.fragments.firstOrNull { it is NotificationListFragment }?.also {
            (it as? NotificationListFragment)?.getNotifications()
        }
    }

    private fun setupViewModel() {
        // Bound to viewLifecycleOwner, so the observer is removed with the view and a fresh one is
        // added on each onCreateView.
        personViewModel.getNotificationLiveData.observe(viewLifecycleOwner) { wrapper ->
            try {
                when (wrapper.status) {
                    // LOADING only shows the dialog; it is not inside the inner try, so the
                    // finally dismiss does not run for it.
                    Status.LOADING -> progressDialog?.show()

                    else -> try {
                        // The inner try/finally dismisses the dialog after every non-LOADING
                        // status, even when the SUCCESS branch throws; the outer catch then shows
                        // the generic error toast.
                        when (wrapper.status) {
                            // Unknown errors use a plain toast, whereas the next two cases build a
                            // dialog through Utils.toast with a no-op button listener.
                            Status.UNKNOWN_ERROR ->
                            Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                                .show()

                            Status.NETWORK_ERROR ->
                            Utils.toast(
                                requireActivity(),
                                getString(R.string.cronos__error_020),
                                false
                            ) { _: DialogInterface?, _: Int -> }.show()

                            // The backend message is passed as is and may be null.
                            Status.BACKEND_ERROR ->
                            Utils.toast(
                                requireActivity(),
                                wrapper.error?.message,
                                false
                            ) { _: DialogInterface?, _: Int -> }.show()

                            Status.SUCCESS -> {
                                // Null data throws here; the finally dismisses the dialog and the
                                // outer catch shows the generic error.
                                val notification = wrapper.data!!
                                // A missing date-time falls back to the current time for this
                                // label.
                                notificationDateTextView.text = Utils.getLongStringFromDate(
                                    notification.notification_date_time ?: Date()
                                )
                                // Each part is appended as ", part", so the result reads ", date,
                                // type, subject, time, recipient" with a leading comma.
                                var contentDescription = ", ${Utils.getLongStringFromDate(
                                        notification.notification_date_time ?: Date()
                                    )}"
                                // Types 1 to 13 map to string resources; any other value leaves
                                // the type text as it was and adds nothing to the description.
                                // Literals are converted with toByte because notification_type is
                                // compared as a Byte.
                                when (notification.notification_type) {
                                    1.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_cart)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_cart
                                            )}"
                                    }

                                    2.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_cart_cancellation)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_cart_cancellation
                                            )}"
                                    }

                                    3.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_cancellation_sale)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_cancellation_sale
                                            )}"
                                    }

                                    4.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_penalty)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_penalty
                                            )}"
                                    }

                                    5.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_cancellation_penalty)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_cancellation_penalty
                                            )}"
                                    }

                                    6.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_wallet_movement)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_wallet_movement
                                            )}"
                                    }

                                    7.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_verification)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_verification
                                            )}"
                                    }

                                    8.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_empty_document)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_empty_document
                                            )}"
                                    }

                                    9.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_document_pending_review)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_document_pending_review
                                            )}"
                                    }

                                    10.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_rejected_document)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_rejected_document
                                            )}"
                                    }

                                    11.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_accepted_document)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_accepted_document
                                            )}"
                                    }

                                    12.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_document_notice_expired)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_document_notice_expired
                                            )}"
                                    }

                                    13.toByte() -> {
                                        notificationTypeTextView.text =
                                            this.resources.getString(R.string.cronos__notification_type_expired_document)
                                        contentDescription += ", ${this.resources.getString(
                                                R.string.cronos__notification_type_expired_document
                                            )}"
                                    }
                                }
                                // A null subject is appended to the description as the text "null"
                                // by the string template.
                                subjectTextView.text = notification.subject
                                contentDescription += ", ${notification.subject}"
                                // Unlike the date label above, this uses !!, so a missing
                                // date-time throws here after the date label was already set to
                                // now, ending in the generic error toast.
                                notificationDateTimeTextView.text =
                                    Utils.getTimeStringFromDate(notification.notification_date_time!!)
                                contentDescription += ", ${Utils.getTimeStringFromDate(
                                        notification.notification_date_time!!
                                    )}"
                                // Method 1 shows the email and 2 the mobile number, each required
                                // non-null; other values leave the field unchanged.
                                when (notification.notification_method) {
                                    1.toByte() -> {
                                        notificationMethodTextView.text = notification.email!!
                                        contentDescription += ", ${notification.email}"
                                    }

                                    2.toByte() -> {
                                        notificationMethodTextView.text =
                                            notification.mobile_phone_number!!
                                        contentDescription +=
                                            ", ${notification.mobile_phone_number}"
                                    }
                                }
                                // A null message throws inside startWebView and ends in the outer
                                // catch's toast.
                                this.startWebView(notification.message)
                                // The description is set after loading starts, so it is missing if
                                // startWebView throws.
                                this.notificationLinearLayout.contentDescription = contentDescription
                            }
                            else -> {
                            }
                        }
                    } finally {
                        // Runs for every status handled in the inner when, including the silent
                        // else branch.
                        progressDialog?.dismiss()
                    }
                }
            } catch (ex: Exception) {
                // Catches failures from any branch, including those thrown after the finally ran.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    /**
     * Installs a new logging WebViewClient on each call, enables JavaScript and loads the message
     * HTML from memory. The client shows a wait dialog on the first resource load and dismisses it
     * when the page finishes; SSL errors cancel the load. A null message throws before anything is
     * loaded.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun startWebView(startHtmlContent: String?) {
        webView!!.webViewClient = object : WebViewClient() {
            // Belongs to this client instance only; once created it stays set, so at most one
            // dialog is shown per client.
            var progressDialogWebview: ProgressDialog? = null

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Log.i(
                    "WebView",
                    "-> Entrada en: shouldOverrideUrlLoading request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}"
                )
                Log.i("WebView", "  <- Salida: Allow")
                // Returning false lets the WebView load every navigation itself; the method only
                // logs.
                return false
            }

            override fun onLoadResource(view: WebView, url: String) {
                Log.i("WebView", "-> Entrada en: onLoadResource url: $url view.url: ${view.url}")

                // onLoadResource fires for every resource, so the null guard keeps this to a
                // single dialog.
                if (progressDialogWebview == null) {
                    progressDialogWebview = ProgressDialog(context)
                    progressDialogWebview!!.setMessage(getString(R.string.cronos__wait))
                    progressDialogWebview!!.show()
                    progressDialogWebview!!.setCancelable(false)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i(
                    "WebView",
                    "-> Entrada en: onPageStarted url: $url view.url: ${view?.url ?: ""}"
                )
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                Log.e(
                    "WebView",
                    "-> Entrada en: onReceivedError request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}"
                )
                Log.e("WebView", "  Error en la carga: error.errorCode: ${error.errorCode}")
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceResponse
            ) {
                Log.e(
                    "WebView",
                    "-> Entrada en: onReceivedHttpError request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}"
                )
                super.onReceivedHttpError(view, request, error)
            }

            @SuppressLint("WebViewClientOnReceivedSslError")
            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError
            ) {
                Log.e(
                    "WebView",
                    "-> Entrada en: onReceivedSslError error.url: ${error.url} view.url: ${view.url}"
                )
                // Cancelling rejects the page on any SSL error instead of proceeding.
                handler.cancel()
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.i("WebView", "-> Entrada en: onPageFinished url: $url view.url: ${view.url}")

                try {
                    // If onLoadResource never ran, the dialog is null and !! throws; the catch
                    // only prints the trace.
                    if (progressDialogWebview!!.isShowing) {
                        progressDialogWebview!!.dismiss()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
        }

        // Scripts inside the notification message run with this setting.
        webView!!.settings.javaScriptEnabled = true
        // Base64 keeps characters such as '#' and '%' from being treated as URL syntax by
        // loadData. For example, "<p>Hi</p>" is 9 UTF-8 bytes and becomes 12 Base64 characters.
        val base64EncodedHtmlBody =
            Base64.encodeToString(startHtmlContent!!.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
        // The "base64" encoding argument must match the encoding done above; the MIME string
        // declares UTF-8 for the decoded bytes.
        webView!!.loadData(base64EncodedHtmlBody, "text/html; charset=utf-8", "base64")
    }
}
