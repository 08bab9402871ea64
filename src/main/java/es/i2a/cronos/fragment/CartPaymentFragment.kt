/*
 * Hosts a payment page in a WebView and turns its navigation into an order outcome. The fragment
 * reads the order code and payment URL from its arguments and loads the URL. A custom
 * WebViewClient then watches started pages, loaded resources and clicked links for the success or
 * error paths. A success path opens the result screen directly, while an error path, a failed
 * main-frame load or an HTTP error posts a cart cancellation through the view model, whose reply
 * the observer from setupViewModel turns into the result screen or an error message.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import es.i2a.cronos.R
import es.i2a.cronos.activity.CartPaymentActivity
import es.i2a.cronos.activity.CartResultActivity
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.service.AppData
import es.i2a.cronos.service.Status
import es.i2a.cronos.service.Utils
import es.i2a.cronos.viewModel.CartsViewModel
import es.i2a.cronos.viewModel.ViewModelFactory

/**
 * Expects arguments named "cart_code" and "payment_url"; startWebView asserts the URL is non-null
 * before loading it.
 */
class CartPaymentFragment  : BaseFragment() {

    private lateinit var webView: WebView

    // Valores del pedido en curso
    private var cart_code: String? = null
    /**
     * Set by the first success or error URL that processUrl handles. Several callbacks can report
     * the same URL, and later ones then return early. It is never reset, so one fragment instance
     * acts on one result.
     */
    private var resultHandled = false

    /**
     * Built lazily with this fragment as owner, so the factory only runs when setupViewModel or
     * cancelCart first touches it.
     */
    private val cartsViewModel: CartsViewModel by lazy {
        val application = requireActivity().application
        val factory = ViewModelFactory(application)
        ViewModelProvider(this, factory).get(CartsViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.cronos__fragment_cart_payment, container, false) as ViewGroup
        webView = view.findViewById(R.id.cronos__web_view)

        // A missing code leaves cart_code null, which cancelCart sends as an empty string.
        cart_code = arguments?.getString("cart_code")
        val payment_url = arguments?.getString("payment_url")

        (context as CartPaymentActivity?)?.setToolbarTitleTextView(resources.getString(R.string.cronos__cart_payment_title_text_payment))
        (context as CartPaymentActivity?)?.hideToolbarCloseImageButton()

        // WebView callbacks run after this method returns, by which time setupViewModel below has
        // registered the observer that handles cancellation replies.
        startWebView(payment_url)
        
        setupViewModel()

        return view
    }

    private fun processUrl(view: WebView, url: String) {
        Log.i("WebView","-> Entrada en: processUrl view.url: ${view.url} url: $url")
        if (url.lowercase().contains("/pagoerror".lowercase())) {
            Log.i("WebView", "  <- Salida: pagoerror")
            // The check comes after logging, so repeated callbacks for the same URL still show in
            // the log but do nothing.
            if (resultHandled) return
            resultHandled = true
            webView.alpha = 0f
            WebStorage.getInstance().deleteAllData()
            // The error branch does not leave the screen itself; the cancellation reply handled in
            // setupViewModel decides what follows.
            cancelCart()
        } else if (url.lowercase().contains("/pagook".lowercase())) {
            Log.i("WebView", "  <- Salida: pagook")
            if (resultHandled) return
            resultHandled = true
            webView.alpha = 0f
            WebStorage.getInstance().deleteAllData()

            // The extras are read from AppData before resetCartInfo runs at the end of this
            // branch, so that order must be kept.
            val intent = Intent(context, CartResultActivity::class.java)
            intent.putExtra("cart_code", cart_code)
            intent.putExtra("cart_session_token", AppData.cart_session_token)
            intent.putExtra("cart_request_server", AppData.cart_request_server)
            startActivity(intent)
            (context as BaseActivity?)?.finish()
            AppData.resetCartInfo()
        }
    }

    private fun startWebView(payment_url: String?) {
        webView.webViewClient = object : WebViewClient() {
            // Created on the first ordinary resource load and never set back to null, so once
            // dismissed it is not shown again for later loads.
            var progressDialogWebview: ProgressDialog? = null

            //Show loader on url load
            override fun onLoadResource(view: WebView, url: String) {
                Log.i("WebView", "onLoadResource url: $url view.url: ${view.url}")

                // A result URL can arrive as a subresource, so it is handled here too and loading
                // is stopped.
                if (url.lowercase().contains("/pagoerror".lowercase())) {
                    processUrl(view, url)
                    webView.stopLoading()
                    return
                } else if (url.lowercase().contains("/pagook".lowercase())  ) {
                    processUrl(view, url)
                    webView.stopLoading()
                    return
                }

                // The dialog is not cancelable, so it stays up until onPageFinished dismisses it.
                if (progressDialogWebview == null) {
                    Log.i("WebView", "onLoadResource (ProgressDialog SHOW) url: $url view.url: ${view.url}")
                    progressDialogWebview = ProgressDialog(context)
                    progressDialogWebview!!.setMessage(getString(R.string.cronos__wait))
                    progressDialogWebview!!.show()
                    progressDialogWebview!!.setCancelable(false)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i("WebView", "onPageStarted url: $url view.url: ${view?.url ?: ""}")

                // When the framework passes null, a new WebView is built only to satisfy the
                // non-null parameter, which processUrl reads for logging; a null URL becomes an
                // empty string that matches neither marker.
                processUrl(view ?: WebView(this@CartPaymentFragment.requireActivity().applicationContext), url ?: "")
            }

            // Payment result URLs are handled here; any other link opens in an external browser
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

                Log.i("WebView", "shouldOverrideUrlLoading request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}")

                val url = request.url.toString()

                if (url.lowercase().contains("/pagoerror".lowercase())) {
                    processUrl(view, url)
                } else if (url.lowercase().contains("/pagook".lowercase())) {
                    processUrl(view, url)
                } else {
                    // Any other URL goes to the system as an ACTION_VIEW intent; if no app can
                    // open it, the exception is logged and the link is dropped.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    try {
                        startActivity(intent)
                    } catch (exception: ActivityNotFoundException) {
                        Log.e("WebView", "  No app for url: $url")
                    }
                }

                Log.i("WebView", "  <- Salida: Allow")

                // Returning true for every URL means the WebView never follows a link itself:
                // result URLs only trigger processUrl and other links leave the app.
                return true
            }

            // Status response

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {

                Log.e("WebView", "onReceivedHttpError request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}")

                // Only main-frame responses count, so a failing image or script does not cancel
                // the order. A main-frame 404 gives 404 >= 300 and cancels the cart.
                if (request.isForMainFrame) {
                    val httpError = error.statusCode
                    if (httpError < 200 || httpError >= 300) {
                        webView.alpha = 0f
                        WebStorage.getInstance().deleteAllData()
                        cancelCart()
                    }
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error : WebResourceError) {

                Log.e("WebView", "onReceivedError request.url: ${request.url} request.isForMainFrame: ${request.isForMainFrame} view.url: ${view.url}")
                Log.e("WebView", "  Error en la carga: error.errorCode: ${error.errorCode}")

                // Solo el error proviene de la raíz de la carga web
                if (request.isForMainFrame) {
                    webView.alpha = 0f
                    WebStorage.getInstance().deleteAllData()
                    cancelCart()
                }
            }

            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

                Log.e("WebView", "onReceivedError failingUrl: $failingUrl view.getUrl(): ${view.url}")
                Log.i("WebView", "  Error en la carga: error code:$errorCode")

                // This overload has no main-frame flag, so the URL's extension decides instead: a
                // failure for ".../style.css" is ignored, while one for ".../checkout" hides the
                // page and cancels the cart.
                if (!failingUrl.endsWith(".css")
                        && !failingUrl.endsWith(".js")
                        && !failingUrl.endsWith(".png")
                        && !failingUrl.endsWith(".gif")
                        && !failingUrl.endsWith(".ico")) {
                    webView.alpha = 0f
                    WebStorage.getInstance().deleteAllData()
                    cancelCart()
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {

                Log.e("WebView", "onReceivedSslError error.url: ${error.url} view.url: ${view.url}")
                // Cancelling the handler refuses the connection, so the page does not load; no
                // cart cancellation is posted from here.
                handler.cancel()
            }

            // When the page is loaded
            override fun onPageFinished(view: WebView, url: String) {

                 Log.i("WebView", "onPageFinished url: $url view.url: ${view.url}")

                // Close progressbar
                try {
                    // If the page finishes before any resource load created the dialog, the !!
                    // throws and the catch below prints the stack trace instead.
                    if (progressDialogWebview!!.isShowing) {
                        Log.i("WebView", "onPageFinished (ProgressDialog DISMISS) url: $url view.url: ${view.url}")

                        progressDialogWebview!!.dismiss()

                    }
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        }

        // JavaScript is enabled before loadUrl so it applies to the first page; payment_url!!
        // throws if the argument was missing.
        webView.settings.javaScriptEnabled = true
        webView.loadUrl(payment_url!!)
    }

    private fun setupViewModel() {

        // Observing with viewLifecycleOwner stops updates once the fragment's view is destroyed.
        cartsViewModel.postCancelCartLiveData.observe(viewLifecycleOwner, Observer {
            try {
                when (it.status) {
                    Status.NETWORK_ERROR -> {
                        Log.i("WebView", "cancelCart <- Status.NETWORK_ERROR")

                        // On a network error, the toast's callback finishes the activity to leave
                        // the payment screen.
                        Utils.toast(requireActivity(), getString(R.string.cronos__error_020), false) { _, _ ->
                            requireActivity().finish()
                        }.show()
                    }
                    // Shows the backend's message, which may be null, and finishes the activity
                    // from the toast's callback, as in the network case.
                    Status.BACKEND_ERROR -> {
                        Log.i("WebView", "cancelCart <- Status.BACKEND_ERROR")
                        Utils.toast(requireActivity(), it.error?.message, false) { _, _ ->
                            requireActivity().finish()
                        }.show()
                    }
                    // Here the activity is finished right after a standard Toast is shown, without
                    // waiting for a callback.
                    Status.UNKNOWN_ERROR -> {
                        Log.i("WebView", "cancelCart <- Status.UNKNOWN_ERROR")
                        Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
                        requireActivity().finish()
                    }
                    // A successful cancellation still leads to the result screen, with the same
                    // extras in the same order as the success path in processUrl.
                    Status.SUCCESS -> {
                        Log.i("WebView", "cancelCart <- Status.SUCCESS")

                        val intent = Intent(context, CartResultActivity::class.java)
                        intent.putExtra("cart_code", cart_code)
                        intent.putExtra("cart_session_token", AppData.cart_session_token)
                        intent.putExtra("cart_request_server", AppData.cart_request_server)
                        startActivity(intent)
                        (context as BaseActivity?)?.finish()
                        AppData.resetCartInfo()
                    }
                    else -> {
                    }
                }
            } catch (exception: Exception) {
                // An exception while handling a status, such as requireActivity on a detached
                // fragment, only shows the generic error toast; the activity is not finished.
                Toast.makeText(context, getString(R.string.cronos__error_027), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun cancelCart() {
        Log.i("WebView", "cancelCart -> Post")
        // Sends the request server kept in AppData; the reply arrives through
        // postCancelCartLiveData.
        cartsViewModel.postCancelCart(AppData.cart_request_server, cart_code ?: "")
    }

}
