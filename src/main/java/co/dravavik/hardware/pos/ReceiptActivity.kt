/*
 * Shows one ERP invoice as an HTML receipt in a WebView, with buttons to print it, re-enter it on
 * the till, or close. onCreate builds the views, reads the intent flags and starts load on a
 * single background worker. Each network result is posted back to the main thread, where views and
 * the invoice field are updated. A successful load enables the buttons and then either re-enters
 * the bill at once or offers the table's next open account and prints. Both ways into the till
 * reset PosState, load the parsed bill, start CheckoutActivity and finish this screen.
 */
package co.dravavik.hardware.pos

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.view.ContextThemeWrapper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore

import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Shows an invoice fetched from the ERP, looked up by its id or by its
 * client_uuid, with buttons to print it, re-enter it on the till or close.
 */
class ReceiptActivity : BrandActivity() {

    /**
     * One worker thread, so the network tasks from load, offerNextAccount and collectNext run one
     * at a time, in the order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Worker results are posted here because views may only be changed on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var status: TextView
    private lateinit var web: WebView
    private lateinit var bar: LinearLayout
    private var printButton: Button? = null
    private var editButton: Button? = null
    /**
     * Set only when load succeeds; printReceipt and editInvoice do nothing while it is null.
     */
    private var invoice: JSONObject? = null
    /**
     * The print and edit flags fire once: load clears each flag before acting on it.
     */
    private var print = false
    private var edit = false
    private var afterSale = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no logged-in user, the screen finishes before any view is built; finish() returns
        // Unit, so it can be returned here.
        val user = Session.user ?: return finish()
        title = getString(R.string.receipt_title)

        status = TextView(this).apply {
            setPadding(dp(16), dp(10), dp(16), dp(6))
            setText(R.string.receipt_loading)
        }
        web = WebView(this).apply {
            settings.javaScriptEnabled = false
            setBackgroundColor(Color.WHITE)
        }
        // The print and edit buttons stay disabled until load has an invoice to act on.
        printButton = btn(R.string.receipt_print, R.style.Brand_Button_Confirm) { printReceipt() }.apply {
            isEnabled = false
        }
        editButton = btn(R.string.receipt_edit, R.style.Brand_Button_Outline) { editInvoice() }.apply {
            isEnabled = false
        }
        bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
            addView(printButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(8) })
            addView(editButton, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(8) })
            // This button always just finishes; EXTRA_AFTER_SALE only chooses its label.
            addView(btn(
                if (intent.getBooleanExtra(EXTRA_AFTER_SALE, false)) R.string.receipt_new_sale
                else R.string.receipt_close, R.style.Brand_Button_Outline
            ) { finish() }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginEnd = dp(8) })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(status)
            // Height 0 with weight 1 gives the WebView all the height left between the status line
            // and the button bar.
            addView(web, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
            ))
            addView(bar)
        })
        print = intent.getBooleanExtra(EXTRA_PRINT, false)
        edit = intent.getBooleanExtra(EXTRA_EDIT, false)
        afterSale = intent.getBooleanExtra(EXTRA_AFTER_SALE, false)
        // Called last because its success path writes to status, web and the buttons.
        load(user.id)
    }

    override fun onDestroy() {
        // Stops the worker, dropping queued tasks and interrupting a running one.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun load(userId: String) {
        // A missing id reads as 0 and a missing uuid as "", as with openByUuid, which sets no id.
        val id = intent.getLongExtra(EXTRA_ID, 0)
        val uuid = intent.getStringExtra(EXTRA_UUID) ?: ""
        worker.execute {
            val result = runCatching {
                // Each error() raises an exception whose message onFailure shows in the status
                // line.
                val token = UserStore(this).erpToken(userId)
                    ?: error(getString(R.string.tables_no_session))
                if (!PosSync.hasNetwork(this)) error(getString(R.string.receipt_needs_network))
                val api = InvoiceApi(TabletStore(this).erpUrl, token)
                // For example, open(ctx, 42) uses 42 as is, while openByUuid leaves id at 0 and
                // asks the ERP for the id; a null answer means the bill is not there yet.
                val resolved = id.takeIf { it > 0 } ?: api.idByClientUuid(uuid)
                    ?: error(getString(R.string.receipt_not_synced))
                api.get(resolved)
            }
            main.post {
                result.onSuccess {
                    invoice = it
                    // Log which fields the site sent for this invoice.
                    AppLog.i("pos", "Recibo de la factura ${it.optLong("id")}: " +
                        it.keys().asSequence().toList().sorted().joinToString(","))
                    // Blanks and hides the loading line so the receipt fills the screen.
                    status.text = ""
                    status.visibility = View.GONE
                    // The receipt HTML gets the ERP host: the scheme and any path are stripped
                    // from erpUrl.
                    web.loadDataWithBaseURL(
                        null,
                        Receipt.html(this, it, TabletStore(this).erpUrl
                            .substringAfter("://").substringBefore('/')),
                        "text/html", "utf-8", null
                    )
                    printButton?.isEnabled = true
                    editButton?.isEnabled = true
                    // Edit wins: when it is set, no next account is offered and no print runs.
                    if (edit) {
                        // Re-enter the bill on the till.
                        edit = false
                        editInvoice()
                    } else {
                        // After a sale, offer the table's next open account.
                        if (afterSale) offerNextAccount(userId, it)
                        if (print) {
                            // Print shortly after the page is loaded.
                            print = false
                            // Printing waits 400 ms so the WebView, which loads asynchronously,
                            // has time to lay out the page before it is turned into a print
                            // document.
                            main.postDelayed({ printReceipt() }, 400)
                        }
                    }
                }
                // On failure the buttons stay disabled and the status line shows the message.
                result.onFailure { status.text = getString(R.string.receipt_failed, it.message ?: "") }
            }
        }
    }

    /**
     * When the invoice's table still has open bills, adds a button to bring
     * the next one onto the screen.
     */
    private fun offerNextAccount(userId: String, inv: JSONObject) {
        // A missing or zero table number means no next-account button.
        val table = inv.optInt("pos_table_number", 0)
        if (table <= 0) return
        worker.execute {
            val next = runCatching {
                // Without a token this quietly yields no next account, unlike load, which reports
                // an error.
                val token = UserStore(this).erpToken(userId) ?: return@runCatching null
                InvoiceApi(TabletStore(this).erpUrl, token)
                    .openInTable(table, inv.optLong("id")).firstOrNull()
            }.onFailure {
                AppLog.w("pos", "Cuentas de la mesa: ${it.message}")
            }.getOrNull() ?: return@execute
            main.post {
                val d = resources.displayMetrics.density
                // Weight 1.4 makes this added button wider than the three weight-1 buttons.
                val button = Button(ContextThemeWrapper(this, R.style.Brand_Button_Danger), null, 0).apply {
                    text = getString(R.string.receipt_next_account, table)
                    isAllCaps = false
                    maxLines = 2
                    setPadding((16 * d).toInt(), 0, (16 * d).toInt(), 0)
                    setOnClickListener { collectNext(userId, next) }
                }
                bar.addView(button, LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f
                ))
            }
        }
    }

    /**
     * Brings the next open account of the table into the till and opens
     * checkout.
     */
    private fun collectNext(userId: String, row: InvoiceApi.InvoiceRow) {
        worker.execute {
            val loaded = runCatching {
                val token = UserStore(this).erpToken(userId)
                    ?: error(getString(R.string.tables_no_session))
                // Fetches the full bill and parses it, turning each product entry through
                // CatalogSync.toProduct.
                InvoiceLoader.parse(InvoiceApi(TabletStore(this).erpUrl, token).get(row.id)) {
                    CatalogSync.toProduct(it)
                }
            }.getOrNull()
            main.post {
                if (loaded == null) {
                    Toast.makeText(this, R.string.receipt_next_failed, Toast.LENGTH_LONG).show()
                    return@post
                }
                // The till is cleared and then loaded with the fetched bill and the generic
                // customer.
                PosState.reset()
                PosState.load(loaded, PosState.genericCustomer(PosDb(this)))
                startActivity(Intent(this, CheckoutActivity::class.java))
                finish()
            }
        }
    }

    private fun printReceipt() {
        // Before the invoice has loaded, nothing is printed.
        val inv = invoice ?: return
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // The print job is named after the invoice field, or the id when that field is missing.
        val name = "Factura ${inv.optString("invoice", inv.optString("id"))}"
        printManager.print(name, web.createPrintDocumentAdapter(name), null)
    }

    /**
     * Loads this bill into the till to be re-entered. The current sale (if
     * any) is held first, so it is not lost.
     */
    private fun editInvoice() {
        val inv = invoice ?: return
        val db = PosDb(this)
        // A parse failure shows a toast and returns before the till is touched, so the current
        // sale stays as it is.
        val loaded = runCatching { InvoiceLoader.parse(inv) { CatalogSync.toProduct(it) } }
            .getOrElse {
                Toast.makeText(this, getString(R.string.receipt_failed,
                    it.message ?: ""), Toast.LENGTH_LONG).show()
                return
            }
        // capture yields null when there is nothing to hold; otherwise the sale is stored in PosDb
        // before the reset.
        HeldSales.capture()?.let { HeldSales.add(db, it) }
        PosState.reset()
        PosState.load(loaded, PosState.genericCustomer(db))
        startActivity(android.content.Intent(this, CheckoutActivity::class.java))
        finish()
    }

    private fun btn(labelRes: Int, style: Int, onClick: () -> Unit) =
        Button(ContextThemeWrapper(this, style), null, 0).apply {
            setText(labelRes)
            isAllCaps = false
            maxLines = 1
            setPadding(dp(16), 0, dp(16), 0)
            setOnClickListener { onClick() }
        }

    /**
     * Converts dp to pixels and truncates, so 16 at density 1.5 gives 24.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val EXTRA_ID = "invoice_id"
        private const val EXTRA_UUID = "client_uuid"
        private const val EXTRA_PRINT = "print"
        private const val EXTRA_EDIT = "edit"
        private const val EXTRA_AFTER_SALE = "after_sale"

        /**
         * @param afterSale Offer the table's next open account, if any.
         */
        fun open(
            context: Context,
            invoiceId: Long,
            print: Boolean = false,
            edit: Boolean = false,
            afterSale: Boolean = false
        ) {
            // Sets no uuid, so an invoiceId of 0 or less would go to the lookup with an empty
            // uuid.
            context.startActivity(
                Intent(context, ReceiptActivity::class.java)
                    .putExtra(EXTRA_ID, invoiceId)
                    .putExtra(EXTRA_PRINT, print)
                    .putExtra(EXTRA_EDIT, edit)
                    .putExtra(EXTRA_AFTER_SALE, afterSale)
            )
        }

        // Sets no id, so load always resolves the invoice through the uuid lookup.
        fun openByUuid(
            context: Context,
            uuid: String,
            print: Boolean = false,
            edit: Boolean = false,
            afterSale: Boolean = false
        ) {
            context.startActivity(
                Intent(context, ReceiptActivity::class.java)
                    .putExtra(EXTRA_UUID, uuid)
                    .putExtra(EXTRA_PRINT, print)
                    .putExtra(EXTRA_EDIT, edit)
                    .putExtra(EXTRA_AFTER_SALE, afterSale)
            )
        }
    }
}
