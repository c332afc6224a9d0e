/*
 * Shows the invoices the ERP returns for this user, or only the open accounts, as a scrolling
 * column of cards, and reloads them every time the screen comes back to the front. onCreate builds
 * the layout in code: a status line and a button with the count of local sales on top, and the
 * card list below. onResume refreshes that count from PosDb and calls load, which asks the ERP on
 * a single background thread and posts the rows to render. render writes the status line and adds
 * one card per row, and each card's buttons hand the invoice id to ReceiptActivity.
 */
package co.dravavik.hardware.pos

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Ventas del ERP (o solo las cuentas abiertas, extra `only_open`): cada una se ve, se imprime o se
 * vuelve a abrir en la caja para modificarla o cobrarla. El botón de arriba lleva a las ventas de
 * este equipo que aún no llegan al ERP (SalesActivity).
 */
class SalesListActivity : BrandActivity() {
    /**
     * One thread, so loads run one after another in the order they were started; it is shut down
     * in onDestroy.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Colombian pesos with no decimals: a total of 12500.4 is shown rounded to 12.500, grouped as
     * the locale does.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
    private lateinit var db: PosDb
    private lateinit var status: TextView
    private lateinit var pending: Button
    private lateinit var list: LinearLayout
    /**
     * Read once from the intent; it picks the title, the status texts and the badge text, and goes
     * to the ERP query as its filter.
     */
    private var onlyOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a signed-in user the screen closes before any view or database is created, which
        // is why onResume checks the same condition before touching those fields.
        if (Session.user == null) return finish()
        onlyOpen = intent.getBooleanExtra("only_open", false)
        setTitle(if (onlyOpen) R.string.open_title else R.string.sales_list_title)
        db = PosDb(this)
        status = TextView(this).apply { textSize = 17f }
        // The outline brand style comes in through the ContextThemeWrapper.
        pending = Button(ContextThemeWrapper(this, R.style.Brand_Button_Outline), null, 0).apply {
            isAllCaps = false
            setPadding(24, 12, 24, 12)
            // On returning from SalesActivity, onResume recounts the local sales and reloads the
            // list.
            setOnClickListener { startActivity(Intent(this@SalesListActivity, SalesActivity::class.java)) }
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val top = LinearLayout(this).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            // Width 0 with weight 1 gives the status all the width the button leaves, keeping the
            // button at the right end.
            addView(status, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(pending)
        }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(top)
            addView(ScrollView(this@SalesListActivity).apply { addView(list) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        setContentView(body)
    }

    override fun onResume() {
        super.onResume()
        if (Session.user == null) return
        // Pending and rejected local sales are added together: 3 pending and 1 rejected show 4.
        pending.text = getString(R.string.sales_list_pending_button,
            db.countSales(SaleStatus.PENDING) + db.countSales(SaleStatus.REJECTED))
        load()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun load() {
        // Old cards go away at once, so no stale rows stay on screen while the new list is
        // loading.
        list.removeAllViews()
        // Demo mode never calls the ERP: the list stays empty and only the demo message is shown.
        if (TabletStore(this).demoMode) {
            status.setText(R.string.sales_list_demo)
            return
        }
        status.setText(R.string.sales_list_loading)
        val userId = Session.user!!.id
        worker.execute {
            val rows = try {
                // A missing token and a missing network both go through error() and land in the
                // catch below; every failure there becomes null, so render shows the offline text
                // whatever the actual cause was.
                val token = UserStore(this).erpToken(userId) ?: error(getString(R.string.tables_no_session))
                if (!PosSync.hasNetwork(this)) error(getString(R.string.sales_list_offline))
                InvoiceApi(TabletStore(this).erpUrl, token).list(onlyOpen, PosState.saleContext(db)?.branchId)
            } catch (e: Exception) {
                AppLog.w("pos", "Ventas del ERP: ${e.message}")
                null
            }
            // The isDestroyed check keeps a late answer from writing into the views of a screen
            // that is already gone.
            main.post { if (!isDestroyed) render(rows) }
        }
    }

    private fun render(rows: List<InvoiceApi.InvoiceRow>?) {
        // Null means the load failed; an empty list gets the "none" text; otherwise the count and
        // the summed totals, e.g. rows of 10000 and 5500 give 2 and 15.500.
        status.text = when {
            rows == null -> getString(R.string.sales_list_offline)
            rows.isEmpty() -> getString(if (onlyOpen) R.string.open_none else R.string.sales_list_none)
            else -> getString(if (onlyOpen) R.string.open_summary else R.string.sales_list_summary,
                rows.size, money.format(rows.sumOf { it.total }))
        }
        rows?.forEach { list.addView(row(it)) }
    }

    private fun row(inv: InvoiceApi.InvoiceRow): View {
        val view = layoutInflater.inflate(R.layout.item_sale, list, false)
        // An empty invoice number falls back to the id: id 42 with no number shows "42 · " and the
        // customer name.
        view.findViewById<TextView>(R.id.saleTitle).text = "${inv.number.ifEmpty { inv.id.toString() }} · ${inv.customerName}"
        view.findViewById<TextView>(R.id.saleInfo).text = "${inv.date} · ${money.format(inv.total)}"
        // Solo las cuentas abiertas llevan distintivo: su mesa, o cuenta abierta / a crédito sin mesa.
        view.findViewById<TextView>(R.id.saleBadge).apply {
            if (!inv.isDebt) visibility = View.GONE
            text = when {
                // A table number above 0 wins; without a table, the open-accounts list says there
                // is no table and the full list says the sale is on credit.
                inv.tableNumber > 0 -> getString(R.string.debt_table, inv.tableNumber)
                onlyOpen -> getString(R.string.debt_no_table)
                else -> getString(R.string.sales_list_on_credit)
            }
            background = GradientDrawable().apply { setColor(getColor(R.color.danger_red)); cornerRadius = 40f }
        }
        view.findViewById<View>(R.id.saleActions).visibility = View.VISIBLE
        view.findViewById<Button>(R.id.saleView).setOnClickListener { ReceiptActivity.open(this, inv.id) }
        view.findViewById<Button>(R.id.salePrint).setOnClickListener { ReceiptActivity.open(this, inv.id, print = true) }
        view.findViewById<Button>(R.id.saleEdit).setOnClickListener {
            // Electronic invoices only get a toast and are never opened in edit mode.
            if (inv.electronic) Toast.makeText(this, R.string.sales_list_cannot_edit, Toast.LENGTH_LONG).show()
            else ReceiptActivity.open(this, inv.id, edit = true)
        }
        return view
    }
}
