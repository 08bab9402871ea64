/*
 * Shows a screen with a toolbar and a WebView that displays either a remote page or inline HTML
 * taken from the fragment arguments "navigationTitle", "url" and "htmlContent". onCreateView reads
 * those arguments, wires the toolbar and then calls startWebView, which installs a logging
 * WebViewClient and starts the load. The client shows a blocking progress dialog once resources
 * start loading and tries to dismiss it when a page finishes. A non-empty url takes precedence
 * over htmlContent.
 */
package es.i2a.cronos.fragment

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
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
import android.widget.TextView
import es.i2a.cronos.R
import es.i2a.cronos.activity.base.BaseActivity
import es.i2a.cronos.activity.base.BaseFragment
import es.i2a.cronos.service.Utils
import java.nio.charset.StandardCharsets

class NormativeFragment : BaseFragment() {

    /**
     * Filled from the arguments in onCreateView and left null when no arguments are present.
     */
    private var navigationTitle: String? = null
    private var url: String? = null
    private var htmlContent: String? = null
    /**
     * Assigned in onCreateView before startWebView runs, since startWebView dereferences it with
     * !! throughout.
     */
    private var webView: WebView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.cronos__fragment_normative, container, false) as ViewGroup

        val toolbarTitleTextView = view.findViewById<TextView>(R.id.cronos__toolbar_title_text_view)
        val toolbarBackImageButton =
            view.findViewById<ImageButton>(R.id.cronos__toolbar_back_image_button)
        val toolbarNavigateImageButton =
            view.findViewById<ImageButton>(R.id.cronos__toolbar_navigate_image_button)
        webView = view.findViewById(R.id.cronos__web_view)

        // With no arguments, url and htmlContent both stay null, so the fragment expects callers
        // to supply at least one of url or htmlContent.
        arguments?.let {
            navigationTitle = it.getString("navigationTitle")
            url = it.getString("url")
            htmlContent = it.getString("htmlContent")
        }

        // Barra superior
        toolbarBackImageButton.visibility = View.VISIBLE
        // The host activity is expected to be a BaseActivity, and the safe call makes the click do
        // nothing while the fragment has no context.
        toolbarBackImageButton.setOnClickListener { (context as BaseActivity?)?.back() }
        toolbarBackImageButton.contentDescription = getString(R.string.cronos__action_back)

        if (!Utils.stringIsNullOrEmpty(navigationTitle)) {
            toolbarTitleTextView.text = navigationTitle
        }

        toolbarNavigateImageButton.visibility = View.INVISIBLE
        if (!Utils.stringIsNullOrEmpty(url)) {
            toolbarNavigateImageButton.contentDescription =
                getString(R.string.cronos__action_open_browser)
            toolbarNavigateImageButton.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }

        // WebView
        startWebView(url, htmlContent)

        return view
    }

    private fun startWebView(
        startUrl: String?,
        startHtmlContent: String?
    ) {
        // The anonymous client keeps its own dialog reference, so dialog state lives per client
        // and not on the fragment.
        webView!!.webViewClient = object : WebViewClient() {
            // Created lazily on the first onLoadResource and never set back to null, so later
            // resource loads on this client do not show a new dialog.
            var progressDialogWebview: ProgressDialog? = null

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                Log.i(
                    "WebView", "-> Entrada en: shouldOverrideUrlLoading request.url: " +
                            request.url + " request.isForMainFrame: " + request.isForMainFrame + " view.url: " + view.url
                )
                Log.i("WebView", "  <- Salida: Allow")
                // Returning false lets the WebView load each navigation itself instead of passing
                // it to another app.
                return false
            }

            override fun onLoadResource(view: WebView, url: String) {
                Log.i(
                    "WebView",
                    "-> Entrada en: onLoadResource url: $url view.url: ${view.url}"
                )
                // Callbacks can arrive after the fragment is detached, and requireContext and
                // getString need an attached fragment.
                if (context != null) {
                    if (progressDialogWebview == null) {
                        progressDialogWebview = ProgressDialog(requireContext())
                        progressDialogWebview!!.setMessage(getString(R.string.cronos__wait))
                        progressDialogWebview!!.show()
                        // Non-cancelable, so the user cannot dismiss the dialog with back while
                        // the page loads.
                        progressDialogWebview!!.setCancelable(false)
                    }
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                Log.i(
                    "WebView",
                    "-> Entrada en: onPageStarted url: $url view.url: ${view?.url ?: ""}"
                )
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                Log.e(
                    "WebView", "-> Entrada en: onReceivedError request.url: " +
                            request.url + " request.isForMainFrame: " + request.isForMainFrame + " view.url: " + view.url
                )
                Log.e("WebView", "  Error en la carga: error.errorCode: " + error.errorCode)
                super.onReceivedError(view, request, error)
            }

            override fun onReceivedHttpError(
                view: WebView, request: WebResourceRequest,
                error: WebResourceResponse
            ) {
                Log.e(
                    "WebView", "-> Entrada en: onReceivedHttpError request.url: " +
                            request.url + " request.isForMainFrame: " + request.isForMainFrame + " view.url: " + view.url
                )
                super.onReceivedHttpError(view, request, error)
            }

            override fun onReceivedSslError(
                view: WebView, handler: SslErrorHandler,
                error: SslError
            ) {
                Log.e(
                    "WebView", "-> Entrada en: onReceivedSslError error.url: " +
                            error.url + " view.url: " + view.url
                )
                // Cancelling stops loading any resource whose certificate failed validation
                // instead of proceeding.
                handler.cancel()
            }

            override fun onPageFinished(view: WebView, url: String) {
                Log.i(
                    "WebView",
                    "-> Entrada en: onPageFinished url: $url view.url: ${view.url}"
                )

                // The !! throws if the page finishes before any onLoadResource created the dialog,
                // and dismiss can fail once the window is gone; both cases are caught and only
                // printed.
                try {
                    if (progressDialogWebview!!.isShowing) {
                        progressDialogWebview!!.dismiss()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        webView!!.settings.javaScriptEnabled = true
        // A non-empty url wins; otherwise the inline HTML is loaded.
        if (!Utils.stringIsNullOrEmpty(startUrl)) {
            webView!!.loadUrl(startUrl!!)
        } else {
            val data = startHtmlContent!!.toByteArray(StandardCharsets.UTF_8)
            // Encoding to base64 lets loadData take the HTML without escaping characters such as
            // '#' or '%'. For example, "ñ" becomes the UTF-8 bytes C3 B1 and then "w7E=". The
            // charset in the MIME type tells the WebView how to decode those bytes.
            val base64 = Base64.encodeToString(data, Base64.DEFAULT)
            webView!!.loadData(base64, "text/html; charset=utf-8", "base64")
        }
    }
}
