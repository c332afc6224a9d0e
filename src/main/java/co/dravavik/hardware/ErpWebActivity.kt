/*
 * Opens the back-end's web ERP or point of sale in a full-screen WebView. The companion's open()
 * is the entry point: it reads the user's stored ERP token, fetches the web link on a background
 * thread, and starts this activity with that link as EXTRA_URL. onCreate sets up the WebView,
 * which logs network, HTTP and JavaScript problems and clears history once sign-in is left behind.
 * Back, state saving and destroy are all passed to the same WebView.
 */
package co.dravavik.hardware

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.Toast

/** The ERP or POS web app shown inside the app. The link is obtained from
 *  the back-end with the user's ERP token (see `ErpClient.webLink`); the
 *  logged addresses are cut before the sign-in part and the query. */
class ErpWebActivity : BrandActivity() {

    private lateinit var web: WebView
    override val showBrandHeader = false

    // Set once the history has been cleared after leaving the
    // /app/enter/ sign-in page, so back can't return to it.
    private var historyCleared = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_erp_web)

        web = findViewById(R.id.erpWeb)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Appends a marker to the stock user agent, so the web app can tell requests from this
        // tablet apart from a normal browser.
        web.settings.userAgentString = web.settings.userAgentString + " DravavikTablet/1"
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, request: WebResourceRequest,
                                         error: WebResourceError) {
                AppLog.w(
                    "web", "Error de red ${error.errorCode} ${error.description} " +
                        "en ${request.url.toString().substringBefore('?')}",
                )
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest,
                                             response: WebResourceResponse) {
                AppLog.w(
                    "web", "HTTP ${response.statusCode} en " +
                        request.url.toString().substringBefore('?'),
                )
            }

            override fun onPageFinished(view: WebView, url: String) {
                // The address is cut at the sign-in path and then at the query, so
                // "…/app/enter/abc?x=1" is logged as "…" and "…/erp/?a=1" as "…/erp/".
                AppLog.i("web", "Página cargada: ${url.substringBefore("/app/enter/").substringBefore('?')}")
                // Sign-in pages return early, so clearing waits for the first page after them; the
                // flag then makes the clear happen only once.
                if ("/app/enter/" in url) return
                if (historyCleared) return
                historyCleared = true
                view.clearHistory()
            }
        }
        // Logs the page's JavaScript errors and warnings.
        web.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                if (m.messageLevel() == ConsoleMessage.MessageLevel.ERROR ||
                    m.messageLevel() == ConsoleMessage.MessageLevel.WARNING
                ) {
                    AppLog.w(
                        "web", "JS ${m.messageLevel()}: ${m.message()
                            .take(300)} (${m.sourceId().substringAfterLast('/')}:${m.lineNumber()})",
                    )
                }
                // Returning true marks every console message as handled, so levels other than
                // error and warning are dropped rather than logged.
                return true
            }
        }

        findViewById<Button>(R.id.erpWebClose).setOnClickListener { finish() }
        findViewById<View>(R.id.erpWebReload).setOnClickListener { web.reload() }

        if (savedInstanceState != null) {
            // A restored WebView is past sign-in, so the flag is set to stop onPageFinished from
            // wiping the restored back history.
            web.restoreState(savedInstanceState)
            historyCleared = true
        } else {
            val start = intent.getStringExtra(EXTRA_URL)
            // Without a link there is nothing to show; finish() closes the activity before any
            // page loads.
            if (start == null) finish()
            else {
                AppLog.i("web", "Abriendo la app web (${start.substringBefore("/app/enter/").substringBefore('?')})")
                web.loadUrl(start)
            }
        }
    }

    @Deprecated("Back navigates inside the page first")
    override fun onBackPressed() {
        // Back steps through the page history first, and only leaves the activity when none
        // remains.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the WebView's history and page into the same bundle that onCreate hands to
        // restoreState.
        web.saveState(outState)
    }

    override fun onDestroy() {
        // The WebView is destroyed before super.onDestroy so it doesn't outlive the activity.
        web.destroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_URL = "url"

        /** Opens the point of sale as the user identified by `userId`. */
        fun openPos(context: Context, userId: String) =
            open(context, userId, "/pos/")

        /** Opens the ERP as the user identified by `userId`. */
        fun openErp(context: Context, userId: String) =
            open(context, userId, "/erp/")

        /** Opens the ERP on the sales invoices list. */
        fun openInvoices(context: Context, userId: String) =
            open(context, userId, "/erp/", "/admin/billing_s/invoicesell/")

        /** Opens the ERP on the cash closing. */
        fun openCashClosing(context: Context, userId: String) =
            open(context, userId, "/erp/", "/admin/billing_s/invoicesell/closing_cash/")

        /** Opens the ERP on the customer's sheet. */
        fun openCustomer(context: Context, userId: String, customerId: Long) =
            open(context, userId, "/erp/", "/admin/base_model_s/user/$customerId/change/")

        /**
         * Works from any context by using the application context; that is why the intent needs
         * FLAG_ACTIVITY_NEW_TASK. When `next` is null, only the section path is sent to
         * ErpClient.webLink.
         */
        private fun open(context: Context, userId: String, path: String,
                         next: String? = null) {
            val app = context.applicationContext
            val ui = Handler(Looper.getMainLooper())
            // Without an ERP token for this user, the code shows a message and returns before any
            // network work starts.
            val token = UserStore(app).erpToken(userId) ?: run {
                Toast.makeText(app, R.string.web_needs_erp_user, Toast.LENGTH_LONG).show()
                return
            }
            Toast.makeText(
                app,
                if (path == "/pos/") R.string.web_opening else R.string.web_opening_erp,
                Toast.LENGTH_SHORT,
            ).show()

            Thread {
                // The network call runs off the main thread. Its result is posted back to the main
                // looper, because toasts and startActivity must run there.
                val result = ErpClient.webLink(TabletStore(app).erpUrl, token, path, next)
                ui.post {
                    result.onSuccess { url ->
                        app.startActivity(
                            Intent(app, ErpWebActivity::class.java)
                                .putExtra(EXTRA_URL, url)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                    result.onFailure {
                        // Only the section path is logged, never the token or the returned link.
                        AppLog.w("web", "No se pudo abrir $path: ${it.message}")
                        Toast.makeText(
                            app, app.getString(R.string.web_failed, it.message ?: ""),
                            Toast.LENGTH_LONG,
                        ).show()
                    }
                }
            }.start()
        }
    }
}
