/*
 * Splits the cart currently in PosState into several accounts held by a SplitPlan, one column per
 * account with the original first, and sends them all to the ERP as open accounts. Every tool
 * button changes the plan and then calls render, which throws away all the columns and rebuilds
 * them from the plan, so the plan is the only state the screen keeps. send checks the plan and the
 * sale context on the main thread and builds every invoice there. A single worker then sends them
 * in order, and on success the cart state is reset and the screen closes once the notice is
 * acknowledged. After a failure the screen stays, with the plan unchanged, so the person can try
 * again.
 */
package co.dravavik.hardware.pos

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Divide la cuenta de la caja en varias (SplitPlan): una columna por cuenta, la original primero.
 * Al confirmar, cada cuenta va al ERP como cuenta abierta (sin pagos) en la misma mesa; la
 * original actualiza la factura que se estaba modificando, si la hay.
 */
class SplitActivity : BrandActivity() {
    /**
     * One thread, so all invoices of a split go out in sequence and in order.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
    private lateinit var db: PosDb
    /**
     * Everything shown on the screen comes from here, so any change to it must be followed by
     * render.
     */
    private lateinit var plan: SplitPlan
    private lateinit var columns: LinearLayout
    private lateinit var footer: TextView
    private lateinit var confirm: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Session.user == null) return finish()
        db = PosDb(this)
        // The plan starts from the cart's lines and tip percentage as they are when the screen
        // opens.
        plan = SplitPlan(PosState.cart.lines, PosState.cart.effectiveTipPercentage())
        title = if (PosState.tableNumber > 0) getString(R.string.split_title, PosState.tableNumber)
        else getString(R.string.split_title_plain)
        columns = LinearLayout(this)
        footer = TextView(this).apply { textSize = 17f }
        // send disables this button while the upload runs and enables it again when the result
        // arrives.
        confirm = styledButton(R.string.split_confirm, R.style.Brand_Button_Confirm) { send() }
        val tools = row(
            styledButton(R.string.split_add) { plan.addAccount(); render() },
            styledButton(R.string.split_equal) { plan.equalSplit(); render() },
            styledButton(R.string.split_reset) { plan.reset(); render() },
        )
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
            addView(TextView(this@SplitActivity).apply { setText(R.string.split_hint); textSize = 16f })
            addView(tools)
            addView(HorizontalScrollView(this@SplitActivity).apply { addView(columns) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(LinearLayout(this@SplitActivity).apply {
                addView(footer, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(confirm)
            })
        }
        setContentView(body)
        // First drawing; every later change redraws through the same call.
        render()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Index 0 is always the original; the others get i + 1 as their number, so index 1 is shown as
     * account 2.
     */
    private fun name(i: Int) = if (i == 0) getString(R.string.split_original) else getString(R.string.split_account, i + 1)

    /**
     * Whole quantities lose the decimal part: 3.0 shows "3", while 1.5 stays "1.5".
     */
    private fun qty(q: Double) = if (q == Math.floor(q)) q.toLong().toString() else q.toString()

    private fun text(value: String, size: Float = 16f) = TextView(this).apply { text = value; textSize = size }

    private fun render() {
        // A full rebuild each time, so click handlers never act on a column the plan no longer
        // has.
        columns.removeAllViews()
        plan.accounts.forEachIndexed { i, lines ->
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_sale_card)
                setPadding(16, 16, 16, 16)
            }
            col.addView(text(name(i) + "\n" + getString(R.string.split_items, qty(plan.units(i))), 18f)
                .apply { setTypeface(typeface, Typeface.BOLD) })
            // An empty original and an empty new account get different hints.
            if (lines.isEmpty()) col.addView(text(getString(if (i == 0) R.string.split_none_original else R.string.split_drop_here)))
            for (line in lines) {
                col.addView(text("${qty(line.quantity)} × ${line.product.name}" +
                    if (line.description.isNotBlank()) "\n${line.description}" else ""))
                // The split-one-unit button appears only from quantity 2 up, so a line of 1.5 only
                // gets the move button.
                col.addView(row(*listOfNotNull(
                    if (line.quantity >= 2) styledButton(R.string.split_unit) { plan.splitUnit(line.id); render() } else null,
                    styledButton(R.string.split_move) { moveLine(line.id, i) },
                ).toTypedArray()))
            }
            // Each column's subtotal, taxes, tip and total come from the plan's own cart for that
            // account.
            val t = plan.cartOf(i).totals()
            col.addView(text(listOf(
                R.string.split_subtotal to t.subtotal, R.string.split_taxes to t.taxTotal,
                R.string.split_tip to t.tipValue, R.string.split_total to t.grandTotal,
            ).joinToString("\n") { (label, value) -> getString(label) + ": " + money.format(value) }))
            // Only added accounts can be deleted, and only while there are more than two, so the
            // original plus one new account always remain.
            if (i > 0 && plan.accounts.size > 2) col.addView(styledButton(R.string.btn_delete) { plan.removeAccount(i); render() })
            // Fixed 360 px columns side by side, scrolled by the HorizontalScrollView.
            columns.addView(col, LinearLayout.LayoutParams(360, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 12 })
        }
        // The footer adds up totalOf for every account and then shows either the plan's problem or
        // how many accounts are ready.
        footer.text = getString(R.string.split_totals, money.format(plan.accounts.indices.sumOf { plan.totalOf(it) })) +
            "\n" + (plan.problem()?.let(::message) ?: getString(R.string.split_ready, plan.accounts.size))
    }

    /**
     * Any problem other than an empty original gets the empty-new-account message.
     */
    private fun message(problem: SplitProblem) =
        getString(if (problem == SplitProblem.EMPTY_ORIGINAL) R.string.split_empty_original else R.string.split_empty_new)

    private fun moveLine(lineId: Int, from: Int) {
        // The dialog lists every account except the source, so its index must be mapped back
        // through targets: moving from account 1 out of three gives targets [0, 2], and the second
        // choice moves the line to 2.
        val targets = plan.accounts.indices.filter { it != from }
        BrandDialog.choose(this, getString(R.string.split_move), targets.map(::name)) {
            plan.move(lineId, targets[it])
            render()
        }
    }

    private fun send() {
        // Plan problems stop the send before any context, table or network check.
        plan.problem()?.let { BrandDialog.notice(this, message(it)); return }
        val context = PosState.saleContext(db)
        if (context == null) {
            Toast.makeText(this, R.string.checkout_no_context, Toast.LENGTH_LONG).show()
            return
        }
        // A missing customer or user ends the send without any message.
        val customer = PosState.customer ?: return
        val userId = Session.user?.id ?: return
        val table = PosState.tableNumber
        // When the branch uses tables, a split needs one; without tables, table 0 is accepted.
        if (context.tablesNumber > 0 && table <= 0) return BrandDialog.notice(this, getString(R.string.split_needs_table))
        // Network is checked only here; a loss during the upload shows up as a failure from the
        // worker.
        if (!PosSync.hasNetwork(this)) return BrandDialog.notice(this, getString(R.string.split_needs_network))
        // When an invoice is being edited, the original keeps no uuid and is sent as an update of
        // that invoice id, while new accounts always get a fresh random uuid.
        val editing = PosState.editingInvoiceId
        // Locale.US keeps the digits of the yyyy-MM-dd date in plain ASCII.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        // Cada cuenta es una cuenta abierta: sin pagos. La original conserva el uuid de la venta.
        val invoices = plan.accounts.indices.map { i ->
            InvoiceBuilder.build(
                context, plan.cartOf(i), customer.id, emptyList(), date, false,
                if (i > 0) UUID.randomUUID().toString() else if (editing == null) PosState.saleUuid else null,
                if (context.includeObservation) PosState.observation.trim() else "",
                table, PosState.serviceType, PosState.address, PosState.phone,
                if (i == 0) editing else null,
            )
        }
        // Disabled so a second tap cannot send the same accounts twice while the worker runs.
        confirm.isEnabled = false
        footer.setText(R.string.split_working)
        worker.execute {
            val failure = try {
                val token = UserStore(this).erpToken(userId) ?: error(getString(R.string.tables_no_session))
                val api = InvoiceApi(TabletStore(this).erpUrl, token)
                // The original goes first; an exception stops the loop, so accounts already
                // created before it stay on the ERP.
                invoices.forEachIndexed { i, invoice ->
                    if (i == 0 && editing != null) api.update(editing, invoice) else api.create(invoice)
                }
                null
            } catch (e: Exception) {
                AppLog.w("pos", "No se pudo dividir la cuenta: ${e.message}")
                // The failure text is the exception's message, or its toString when there is none.
                e.message ?: e.toString()
            }
            main.post {
                confirm.isEnabled = true
                if (failure != null) {
                    // render puts the footer back, replacing the "working" text with the totals
                    // and state of the plan.
                    render()
                    BrandDialog.notice(this, getString(R.string.split_failed, failure))
                    return@post
                }
                AppLog.i("pos", "Cuenta dividida en ${invoices.size} (mesa $table)")
                // The cart state is cleared only after every invoice was accepted.
                PosState.reset()
                val done = if (table > 0) getString(R.string.split_done, invoices.size, table)
                else getString(R.string.split_done_plain, invoices.size)
                // The screen closes from the notice's callback, after the person acknowledges the
                // result.
                BrandDialog.notice(this, done) { finish() }
            }
        }
    }

    /**
     * Children keep their own size with an 8 px gap after each one.
     */
    private fun row(vararg views: View) = LinearLayout(this).apply {
        views.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginEnd = 8 }) }
    }
}
