/*
 * Shows the restaurant's tables and routes a tap on one to the right action. Each resume loads the
 * open invoices and the saved floor plan on one background thread, then posts back to the main
 * thread to draw either the designed canvas or a grid of buttons. openTables and plan are replaced
 * only on the main thread, just before render, and onTable reads them to decide what a tap does. A
 * free table is picked and any invoice being edited is moved to it. A table with one bill opens
 * checkout, and a table with several bills asks which one to open.
 */
package co.dravavik.hardware.pos

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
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
 * The restaurant floor plan.
 *
 * Tapping a free table picks it (or moves the invoice being edited to it); tapping an
 * occupied one reopens its invoice for checkout.
 *
 * Show the configured plan when the admin has designed one, hide the plan and
 * show the invoice-derived grid otherwise.
 */
class TablesActivity : BrandActivity() {

    /**
     * Created in onCreate and read for the sale context on every load and for the generic customer
     * when a bill is opened.
     */
    private lateinit var db: PosDb
    private lateinit var status: TextView
    private lateinit var designButton: Button
    private lateinit var holder: FrameLayout
    private lateinit var grid: GridLayout

    /**
     * Refreshed from the sale context on every load, and zero or less means no tables are
     * configured.
     */
    private var total = 0
    /**
     * Read once in onCreate and passed to FloorApi.load, falling back to 0 when there is no sale
     * context.
     */
    private var companyId = 0L
    private var isAdmin = false
    private val canvas by lazy { FloorCanvas(this) }

    /**
     * A single thread runs the network calls one at a time, in the order they were submitted.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Shows totals as Colombian-peso currency with no decimal places.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }

    /**
     * Holds one entry per open bill, so a table with split accounts appears once for each bill.
     */
    private var openTables: List<InvoiceApi.OpenTable> = emptyList()

    /** What the admin drew. Empty means "no plan configured". */
    private var plan: FloorPlan = FloorPlan()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // token() asserts Session.user is non-null, so the screen closes before anything can reach
        // that call.
        if (Session.user == null) {
            finish()
            return
        }
        setTitle(getString(R.string.tables_title))

        db = PosDb(this)
        val context = PosState.saleContext(db)
        total = context?.tablesNumber ?: 0
        companyId = context?.companyId ?: 0L
        // Only the admin can redesign the plan. The screen otherwise shows what exists.
        isAdmin = context?.isAdmin == true

        status = TextView(this).apply { setPadding(16, 12, 16, 8) }
        holder = FrameLayout(this)

        grid = GridLayout(this).apply {
            columnCount = 4
            setPadding(8, 8, 8, 8)
        }

        // Built with a themed context so the outline style applies, with minimum sizes zeroed to
        // keep it compact in the header row.
        designButton = Button(ContextThemeWrapper(this, R.style.Brand_Button_Outline), null, 0).apply {
            setText(R.string.floor_configure)
            isAllCaps = false
            textSize = 13f
            maxLines = 1
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            setPadding(24, 10, 24, 10)
            setOnClickListener { startActivity(Intent(this@TablesActivity, FloorDesignerActivity::class.java)) }
            // Hidden until render() shows it for admins.
            visibility = View.GONE
        }

        // Canvas taps go through the same onTable path as grid cells.
        canvas.onTapTable = { onTable(it.number) }

        // The button shares a row with the status message above the plan.
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(0, 0, 12, 0)
        }
        // A width of 0 with weight 1 lets the status text take the leftover width while the button
        // keeps its wrapped size.
        header.addView(status, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(designButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        layout.addView(header)
        // The holder takes the remaining height, and the scrolling grid below it only wraps its
        // content.
        layout.addView(holder, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        layout.addView(ScrollView(this).apply { addView(grid) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        setContentView(layout)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back from the designer or from checkout redraws with
        // fresh data.
        load()
    }

    override fun onDestroy() {
        // Stops the worker so tasks still waiting in the queue never run after the screen is gone.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Returns null when no ERP token is stored for the user, and api() then returns null as well.
     */
    private fun token(): String? = UserStore(this).erpToken(Session.user!!.id)

    private fun api(): InvoiceApi? = token()?.let { InvoiceApi(TabletStore(this).erpUrl, it) }

    private fun load() {
        val fresh = PosState.saleContext(db)
        total = fresh?.tablesNumber ?: 0
        // Admins carry on even with no tables configured so that render can still show them the
        // design button.
        if (total <= 0 && !isAdmin) {
            status.setText(R.string.tables_none_configured)
            return
        }
        // Demo mode skips the network and draws a sample plan sized by total, with no open tables.
        if (TabletStore(this).demoMode) {
            openTables = emptyList()
            plan = Plan.sample(total)
            render()
            return
        }
        status.setText(R.string.tables_loading)
        worker.execute {
            // A null here means the tables could not be fetched, either because there is no token
            // or because the call failed.
            val tables = try {
                api()?.openTables() ?: throw IllegalStateException(getString(R.string.tables_no_session))
            } catch (e: Exception) {
                AppLog.w("pos", "Mesas: ${e.message}")
                null
            }
            var saved: FloorPlan? = null
            try {
                // Only the plan half of the pair that load returns is kept.
                token()?.let { saved = FloorApi(TabletStore(this).erpUrl, it).load(companyId).second }
            } catch (e: Exception) {
                // The plan is secondary: the grid still works without it.
                AppLog.w("pos", "Plano: ${e.message}")
            }
            main.post {
                // A failed table fetch leaves the previous openTables and plan in place, while a
                // failed plan fetch alone still renders the grid.
                if (tables == null) {
                    status.setText(R.string.tables_offline)
                    return@post
                }
                openTables = tables
                plan = saved ?: FloorPlan()
                render()
            }
        }
    }

    private fun render() {
        // Shows the current table number, or a dash when none is set or it is 0.
        status.text = getString(R.string.tables_hint,
            (PosState.tableNumber.takeIf { it > 0 }?.toString() ?: "—"))

        designButton.visibility = if (isAdmin) View.VISIBLE else View.GONE

        val placed = plan.tables.map { it.number }.toSet()

        // Only an admin with no tables and no plan reaches this point, and they see an empty grid
        // beside the design button.
        if (plan.tables.isEmpty() && total <= 0) {
            holder.removeAllViews()
            showGrid(emptyList())
            status.setText(R.string.tables_none_configured)
            return
        }

        if (plan.tables.isEmpty()) {
            // No map designed: the count alone still gives something to tap.
            holder.removeAllViews()
            // The cells come from the configured count paired with whatever open invoices match.
            showGrid(Tables.grid(total, openTables))
            return
        }

        canvas.plan = plan
        val byNumber = openTables.groupBy { it.number }
        // Labels each busy table with the sum of its bills, so bills of 30000 and 15000 show as
        // 45000 followed by " · 2 cuentas".
        canvas.busy = byNumber.mapValues { (_, open) ->
            val sum = open.sumOf { it.total }
            money.format(sum) + if (open.size > 1) " · ${open.size} cuentas" else ""
        }
        canvas.mode = CanvasMode.VIEW
        canvas.current = PosState.tableNumber
        // The canvas is attached only once, and later renders reuse it.
        if (canvas.parent == null) holder.addView(canvas, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        canvas.invalidate()

        // Tables that are open but the admin drew no shape for must stay reachable.
        val extra = openTables.filter { it.number !in placed }.distinctBy { it.number }.map { it.number to it }
        showGrid(extra)
        if (extra.isNotEmpty()) status.append("  ·  " + getString(R.string.floor_unplaced, extra.size))
    }

    /**
     * Free cells show the free label at full opacity, while busy cells show a total at 70%
     * opacity. A width of 0 with weight 1 splits the four columns evenly.
     */
    private fun showGrid(tables: List<Pair<Int, InvoiceApi.OpenTable?>>) {
        grid.removeAllViews()
        for ((number, open) in tables) {
            val cell = Button(this).apply {
                isAllCaps = false
                gravity = Gravity.CENTER
                text = "$number\n" + (open?.let { money.format(it.total) } ?: getString(R.string.tables_free))
                alpha = if (open == null) 1f else 0.7f
                setOnClickListener { onTable(number) }
            }
            val params = GridLayout.LayoutParams().apply {
                width = 0
                height = GridLayout.LayoutParams.WRAP_CONTENT
                columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                setMargins(6, 6, 6, 6)
            }
            grid.addView(cell, params)
        }
    }

    private fun onTable(number: Int) {
        // Collects every bill on that table, because split accounts share one number.
        val open = openTables.filter { it.number == number }
        when {
            open.isEmpty() -> pick(number)
            open.size == 1 -> collect(open[0])
            // Split accounts on one table: make the waiter choose which bill to open.
            else -> AlertDialog.Builder(this)
                .setTitle(getString(R.string.split_pick_title, number))
                .setItems(open.mapIndexed { i, t -> getString(R.string.split_account_label, i + 1, money.format(t.total)) }.toTypedArray()) { _, i -> collect(open[i]) }
                .setNegativeButton(R.string.btn_cancel, null)
                .show()
        }
    }

    private fun pick(number: Int) {
        // The chosen number is stored first. With no invoice being edited it simply becomes the
        // table for a new sale and the screen closes.
        PosState.tableNumber = number
        val invoiceId = PosState.editingInvoiceId
        if (invoiceId == null) {
            finish()
            return
        }
        worker.execute {
            val ok = try {
                (api() ?: error(getString(R.string.tables_no_session))).setTable(invoiceId, number)
                true
            } catch (e: Exception) {
                AppLog.w("pos", "No se pudo mover la mesa: ${e.message}")
                false
            }
            main.post {
                // On failure the screen stays open and shows a toast.
                if (ok) finish() else
                    Toast.makeText(this, R.string.tables_move_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun collect(open: InvoiceApi.OpenTable) {
        status.setText(R.string.tables_loading)
        worker.execute {
            val loaded = try {
                val api = api() ?: throw IllegalStateException(getString(R.string.tables_no_session))
                // Fetches the invoice by id and parses it, turning each line into a product with
                // CatalogSync.toProduct.
                InvoiceLoader.parse(api.get(open.invoiceId)) { CatalogSync.toProduct(it) }
            } catch (e: Exception) {
                AppLog.w("pos", "No se pudo abrir la mesa ${open.number}: ${e.message}")
                null
            }
            main.post {
                if (loaded == null) {
                    status.setText(R.string.tables_offline)
                    return@post
                }
                // Loads the bill with the generic customer, and finishing this screen removes the
                // floor plan from the back stack behind checkout.
                PosState.load(loaded, PosState.genericCustomer(db))
                startActivity(Intent(this, CheckoutActivity::class.java))
                finish()
            }
        }
    }
}
