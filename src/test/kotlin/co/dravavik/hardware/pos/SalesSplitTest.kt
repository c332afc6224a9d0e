/*
 * Robolectric tests of the POS sales screens: the ERP sales list and its open accounts, the
 * offline outbox, held sales, and the bill-split screen with its SplitPlan model. Most UI tests
 * call ready() first, seed invoices on the rule's test server through bill() or queue sales in
 * PosDb, then build an activity and inspect views found by walking its decor view. PosState is
 * global: tests set its cart, customer and table before building a screen and read them after a
 * tap. Background work is awaited with waitFor, and idleSync polls PosSync's private running flag
 * so server assertions see finished uploads.
 */
package co.dravavik.hardware.pos

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.R
import co.dravavik.hardware.all
import co.dravavik.hardware.UserProfile
import co.dravavik.hardware.UserStore
import co.dravavik.hardware.click
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.text
import co.dravavik.hardware.textOf
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.waitFor
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SalesSplitTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    private lateinit var user: UserProfile
    private lateinit var db: PosDb
    private lateinit var api: InvoiceApi
    /**
     * Colombian peso format with no decimals, so expected summaries such as the 59500 held-sale
     * total are built the same way the screens format them.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }

    /** Signed in with the catalogue and sale data copied as the POS does. */
    private fun ready() {
        // Sign-in comes first because the catalogue sync, the sync_user meta and the ERP token
        // lookup all use its id; the !! on the token fails the test if none was stored.
        user = rule.signIn()
        assertTrue(CatalogSync.run(app, user.id) {} is CatalogSync.Result.Ok)
        db = PosDb(app)
        db.putMeta("sync_user", user.id)
        rule.online(true)
        api = InvoiceApi(rule.server.url, UserStore(app).erpToken(user.id)!!)
    }


    /**
     * Walks the whole decor view, so dialogs' views are not included, only the activity window's.
     */
    private fun Activity.all() = window.decorView.all()
    private fun Activity.texts() = all().filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Finds the first Button whose text equals the label exactly; first throws if none matches,
     * which fails the test.
     */
    private fun View.tap(label: String) = all().filterIsInstance<Button>().first { it.text.toString() == label }.performClick()
    /**
     * After the click, waitFor is given a condition that is already true, so control passes
     * through it once before the test continues.
     */
    private fun Activity.tap(label: String) { window.decorView.tap(label); waitFor { true } }
    /**
     * Robolectric records but does not start activities, so this checks the next started intent
     * targets T and then builds T from that same intent.
     */
    private inline fun <reified T : Activity> Activity.next(): T {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(T::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    /** An ERP invoice of [qty] hammers for customer 4: paid in cash when [paid], else an open bill. */
    private fun bill(table: Int, paid: Boolean, qty: Int = 1, branch: Int = 1, electronic: Boolean = false) = api.create(JSONObject()
        .put("user_db_id", 1).put("company", 1).put("branch", branch).put("user", 4).put("pos_table_number", table)
        .put("details", JSONArray().put(JSONObject().put("element", 1).put("unit_value", 25000).put("quantity", qty)))
        .put("payments", JSONArray().apply { if (paid) put(JSONObject().put("payment_method", 1).put("value", 29750 * qty)) })
        .put("send_to_dian_now", electronic))

    /** The item_sale rows shown, by their title. */
    private fun Activity.rows() = all().filter { it.id == R.id.saleTitle }.associate { (it as TextView).text.toString() to it.parent.parent as View }

    private fun idleSync() {
        // get(null) reads a static field through reflection.
        val running = PosSync::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as AtomicBoolean
        // Waits at most 60 s until no sync is running.
        waitFor(60_000) { !running.get() }
    }


    @Test
    fun salesListShowsTheBranchInvoicesOrOnlyTheOpenOnesAndOpensEach() {
        ready()
        // Four invoices: a paid electronic one, an open bill of 2 hammers on table 3, a paid one
        // on branch 2, and an open bill with no table, which the list shows as on credit.
        val electronic = bill(0, paid = true, electronic = true)
        val table = bill(3, paid = false, qty = 2)
        bill(0, paid = true, branch = 2)
        val credit = bill(0, paid = false)

        val sales = Robolectric.buildActivity(SalesListActivity::class.java).setup().get()
        // The branch-2 invoice is left out of the total, matching the "3 ventas" header.
        val total = listOf(electronic, table, credit).sumOf { it.getDouble("total") }
        waitFor { sales.texts().contains("3 ventas · " + money.format(total)) }
        val rows = sales.rows()
        // Rows come newest first, the reverse of creation, each titled by invoice number and
        // customer 4's name.
        assertEquals(listOf(credit, table, electronic).map { it.getString("invoice") + " · María López" }, rows.keys.toList())
        val (c, t, e) = rows.values.toList()
        assertEquals("A crédito", c.findViewById<TextView>(R.id.saleBadge).text)
        assertEquals("Mesa 3", t.findViewById<TextView>(R.id.saleBadge).text)
        // A paid sale shows no badge at all.
        assertEquals(View.GONE, e.findViewById<View>(R.id.saleBadge).visibility)

        // Editing the electronic invoice is refused with a toast and starts nothing.
        e.findViewById<Button>(R.id.saleEdit).performClick()
        assertEquals(app.getString(R.string.sales_list_cannot_edit), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(sales).nextStartedActivity)
        t.findViewById<Button>(R.id.salePrint).performClick()
        shadowOf(sales).nextStartedActivity.let {
            assertEquals(table.getLong("id"), it.getLongExtra("invoice_id", 0))
            assertTrue(it.getBooleanExtra("print", false))
        }
        e.findViewById<Button>(R.id.saleView).performClick()
        assertEquals(electronic.getLong("id"), shadowOf(sales).nextStartedActivity.getLongExtra("invoice_id", 0))

        // Open accounts: collecting one re-enters it on the till through the receipt.
        val open = Robolectric.buildActivity(SalesListActivity::class.java, Intent().putExtra("only_open", true)).setup().get()
        assertEquals("Cuentas abiertas", open.title)
        // Only the two unpaid bills count here: the table bill plus the credit one.
        waitFor { open.texts().contains("2 cuentas abiertas · " + money.format(table.getDouble("total") + credit.getDouble("total"))) }
        // First row is the newest open bill, the credit one.
        val debt = open.rows().values.first()
        assertEquals("Cuenta abierta", debt.findViewById<TextView>(R.id.saleBadge).text)
        debt.findViewById<Button>(R.id.saleEdit).performClick()
        // Editing goes through ReceiptActivity, which finishes itself after loading the bill into
        // PosState and starting checkout.
        val receipt = open.next<ReceiptActivity>()
        waitFor { receipt.isFinishing }
        assertEquals(credit.getLong("id"), PosState.editingInvoiceId)
        assertEquals(CheckoutActivity::class.java.name, shadowOf(receipt).nextStartedActivity.component!!.className)
    }

    @Test
    fun outboxIsReachedFromTheSalesListSendsRetriesAndOpensTheSentSales() {
        ready()
        val context = PosState.saleContext(db)!!
        // Builds an invoice for qty hammers paid with the given method and enqueues it locally
        // under a fresh uuid; at qty 2 both the payment and the total are 59500.
        fun queue(qty: Double, method: String): String {
            val cart = PosCart().apply { add(db.bySku("HER-001")!!, qty) }
            val uuid = java.util.UUID.randomUUID().toString()
            val payload = InvoiceBuilder.build(context, cart, 4, listOf(PaymentLine(method, 29750L * qty.toLong())),
                "2025-03-01", false, uuid)
            db.enqueueSale(uuid, user.id, payload.toString(), false, 29750.0 * qty, "María López")
            return uuid
        }
        val good = queue(1.0, "1")
        // "Bono" is not yet a payment method the ERP knows, so this sale will be rejected.
        val bad = queue(2.0, "Bono")
        // A local customer flagged with an error feeds the "Clientes por revisar (1)" button
        // checked below.
        db.markCustomerError(db.createLocalCustomer("Ana", "Ruiz", "13", "55501", "", "", "").id, "Documento repetido")

        val list = Robolectric.buildActivity(SalesListActivity::class.java).setup().get()
        // The outbox button label carries the count of queued sales.
        list.tap("Por enviar (2)")
        val outbox = list.next<SalesActivity>()
        assertTrue(outbox.text(R.id.salesSummary).startsWith("Pendientes: 2 · Rechazadas: 0"))
        val listView = outbox.findViewById<ListView>(R.id.salesList)
        shadowOf(listView).performItemClick(0)
        assertEquals("Pendiente de envío. Último error: —", ShadowToast.getTextOfLatestToast())

        outbox.click(R.id.salesSendNow)
        // After sending, the good sale is gone from pending and the Bono sale is counted as
        // rejected.
        waitFor { outbox.text(R.id.salesSummary).startsWith("Pendientes: 0 · Rechazadas: 1") }
        idleSync()
        val sent = rule.server.invoices().single()
        assertEquals(good, sent.getString("client_uuid"))
        // Rows are built straight from the adapter, so they reflect its current data without a
        // layout pass.
        fun row(i: Int) = listView.adapter.getView(i, null, listView)
        // Row 0 is the rejected sale, shown without action buttons; row 1 is the sent one,
        // labelled with the ERP invoice number.
        assertEquals("Rechazada", row(0).findViewById<TextView>(R.id.saleBadge).text)
        assertEquals(View.GONE, row(0).findViewById<View>(R.id.saleActions).visibility)
        assertEquals("Enviada · " + sent.getString("invoice"), row(1).findViewById<TextView>(R.id.saleBadge).text)

        // View, print and edit the sent sale: the receipt finds it by its uuid.
        for ((button, extra) in listOf(R.id.saleView to null, R.id.salePrint to "print", R.id.saleEdit to "edit")) {
            row(1).findViewById<Button>(button).performClick()
            val intent = shadowOf(outbox).nextStartedActivity
            assertEquals(good, intent.getStringExtra("client_uuid"))
            extra?.let { assertTrue(intent.getBooleanExtra(it, false)) }
        }

        // The ERP learns the payment method; the rejected sale is retried after confirming.
        rule.server.change("paymentmethod", 4, JSONObject().put("name", "Bono"))
        shadowOf(listView).performItemClick(0)
        assertTrue(topDialog().textOf(R.id.bdMessage).startsWith("El ERP rechazó la venta: Medio de pago desconocido: Bono"))
        topDialog().clickButton(R.id.bdOk)
        waitFor { db.countSales(SaleStatus.SENT) == 2 }
        idleSync()
        assertEquals(bad, rule.server.invoices().last().getString("client_uuid"))

        val review = outbox.findViewById<Button>(R.id.salesCustomers)
        assertEquals("Clientes por revisar (1)", review.text)
        review.performClick()
        assertEquals(CustomerConflictsActivity::class.java.name, shadowOf(outbox).nextStartedActivity.component!!.className)
    }

    @Test
    fun heldSaleIsResumedParkingTheCurrentCartAndAnotherIsDeleted() {
        ready()
        // Captures a 2-hammer sale on table 4 into the held list, then clears the till and starts
        // a new one with a bulb.
        PosState.cart.add(db.bySku("HER-001")!!, 2.0)
        PosState.customer = PosState.genericCustomer(db)
        PosState.tableNumber = 4
        HeldSales.add(db, HeldSales.capture()!!)
        PosState.reset()
        PosState.cart.add(db.bySku("ELE-001")!!)

        val held = Robolectric.buildActivity(HeldSalesActivity::class.java).setup().get()
        // 2 hammers at 29750 each give 59500; "1 productos" counts cart lines, not units.
        assertTrue(held.texts().any { it.endsWith("1 productos · " + money.format(59500) + "\nConsumidor final · Mesa 4") })
        // Resuming swaps: the held hammers return to the till and the current bulb cart is parked
        // in their place.
        held.tap("Retomar")
        assertTrue(held.isFinishing)
        assertEquals(CheckoutActivity::class.java.name, shadowOf(held).nextStartedActivity.component!!.className)
        assertEquals(listOf("HER-001" to 2.0), PosState.cart.lines.map { it.product.sku to it.quantity })
        assertEquals(4, PosState.tableNumber)
        val parked = HeldSales.all(db).single()
        assertEquals("ELE-001", parked.lines.single().product.sku)

        val again = Robolectric.buildActivity(HeldSalesActivity::class.java).setup().get()
        again.tap("Eliminar")
        assertEquals("¿Eliminar esta venta en espera?", topDialog().textOf(R.id.bdMessage))
        topDialog().clickButton(R.id.bdOk)
        assertTrue(HeldSales.all(db).isEmpty())
        assertTrue(again.texts().contains("No hay ventas en espera"))
    }

    /** The split screen over a till of 3 hammers and a bulb on table 5. */
    private fun split(): SplitActivity {
        ready()
        // Till of two lines, 3 hammers and 1 bulb, on table 5, with the generic customer.
        PosState.cart.add(db.bySku("HER-001")!!, 3.0)
        PosState.cart.add(db.bySku("ELE-003")!!)
        PosState.customer = PosState.genericCustomer(db)
        PosState.tableNumber = 5
        return Robolectric.buildActivity(SplitActivity::class.java).setup().get()
    }

    /** The buttons under the line shown as [line]. */
    private fun SplitActivity.line(line: String): View {
        // Takes the first non-button text that starts with the line label, then returns the view
        // right after it in the same column.
        val label = all().first { it is TextView && it !is Button && it.text.toString().startsWith(line) }
        val column = label.parent as LinearLayout
        return column.getChildAt(column.indexOfChild(label) + 1)
    }

    /**
     * The accounts' columns are the LinearLayout placed directly inside the horizontal scroller.
     */
    private fun SplitActivity.columns() = all().filterIsInstance<LinearLayout>().first { it.parent is android.widget.HorizontalScrollView }

    @Test
    fun billIsSplitIntoOpenAccountsOnTheSameTable() {
        val a = split()
        assertEquals("Dividir cuenta · Mesa 5", a.title)
        // With nothing moved to a new account, splitting is refused with a dialog.
        a.tap("Dividir")
        assertEquals(app.getString(R.string.split_empty_new), topDialog().textOf(R.id.bdMessage))
        topDialog().clickButton(R.id.bdOk)

        a.tap("Partes iguales")
        val columns = a.columns()
        // After an equal split, the second column holds one hammer and the bulb.
        val second = columns.getChildAt(1).all().filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(listOf("1 × Martillo de uña 16 oz", "1 × Bombillo LED 9 W").all { l -> second.any { it.startsWith(l) } })
        a.tap("Empezar de nuevo")
        assertTrue(columns.getChildAt(1).all().any { (it as? TextView)?.text == app.getString(R.string.split_drop_here) })

        // "Separar una" splits one hammer off into its own line, so the label becomes "1 ×" for
        // the next step.
        a.line("3 × Martillo de uña 16 oz").tap("Separar una")
        a.line("1 × Martillo de uña 16 oz").tap("Mover a…")
        topDialog().findViewById<LinearLayout>(R.id.bdItems).tap("Cuenta 2")
        waitFor { true }
        assertTrue(a.texts().any { it.endsWith("Lista para dividir en 2 cuentas") })
        a.tap("Dividir")
        // The split runs asynchronously; runCatching covers the time when no dialog is shown yet.
        waitFor { runCatching { topDialog().textOf(R.id.bdMessage) }.getOrNull() == "Listo: 2 cuentas en la mesa 5." }

        val bills = rule.server.invoices()
        // First bill keeps 2 hammers and the bulb; the second gets the moved hammer.
        assertEquals(listOf(listOf(2.0, 1.0), listOf(1.0)), bills.map { b ->
            (0 until b.getJSONArray("details").length()).map { b.getJSONArray("details").getJSONObject(it).getDouble("quantity") }
        })
        // Both bills are unpaid debts on the same table 5, and the till is emptied.
        assertTrue(bills.all { it.getBoolean("is_debt") && it.getInt("pos_table_number") == 5 })
        assertTrue(PosState.cart.isEmpty)
        topDialog().clickButton(R.id.bdOk)
        assertTrue(a.isFinishing)
    }

    @Test
    fun splitIsRefusedWithoutTableOrNetworkAndKeepsTheTillWhenTheErpRefuses() {
        val a = split()
        a.tap("Partes iguales")
        // Taps Dividir, reads the dialog message and dismisses it.
        fun refusal(): String { a.tap("Dividir"); return topDialog().textOf(R.id.bdMessage).also { topDialog().clickButton(R.id.bdOk) } }

        // No table: refused before anything is sent.
        PosState.tableNumber = 0
        assertEquals("Elige primero la mesa", refusal())
        PosState.tableNumber = 5
        val customer = PosState.customer!!
        // Customer 999 is unknown to the ERP, so the server refuses and no invoices, partial or
        // whole, are created; the till keeps its two lines and the screen stays open.
        PosState.customer = customer.copy(id = 999)
        a.tap("Dividir")
        waitFor { runCatching { topDialog().textOf(R.id.bdMessage) }.getOrNull() == "No se pudo dividir la cuenta: El cliente 999 no existe." }
        topDialog().clickButton(R.id.bdOk)
        assertTrue(rule.server.invoices().isEmpty())
        assertEquals(2, PosState.cart.lines.size)
        assertFalse(a.isFinishing)
        PosState.customer = customer
        rule.online(false)
        assertEquals("Se necesita conexión para dividir la cuenta", refusal())
    }

    @Test
    fun splitPlanRules() {
        // Product whose id also names it and whose two price fields both take price.
        fun p(id: Long, price: Double) = Product(id, "P$id", "S$id", price, price, 0.0, "[]", "", null, "", "", null, 0, "", "")
        val dear = p(1, 10.0)
        val cheap = p(2, 5.0)
        val plan = SplitPlan(listOf(CartLine(dear, 2.0), CartLine(cheap, 1.0), CartLine(p(3, 4.0), 0.5), CartLine(p(4, 1.0), 0.0)))
        // A new plan puts the three lines with a quantity in the original account; the
        // zero-quantity line is dropped, and one empty new account is added.
        assertEquals(listOf(3, 0), plan.accounts.map { it.size })

        // Dearest units first into the lightest account; the fractional line moves whole.
        plan.equalSplit()
        // The 27 total ends as 12 (a 10 unit plus the 0.5 line worth 2) and 15 (a 10 unit plus the
        // 5 one).
        assertEquals(listOf(12.0, 15.0), plan.accounts.indices.map { plan.totalOf(it) })
        assertNull(plan.problem())

        // A removed account's lines return to the original, merged with an identical line; the last new account stays.
        plan.reset()
        plan.addAccount()
        plan.splitUnit(1)
        plan.move(plan.accounts[0][1].id, 2)
        assertEquals(SplitProblem.EMPTY_NEW_ACCOUNT, plan.problem())
        // Only the extra account can go; account 1, the last new one, and account 0, the original,
        // stay.
        assertTrue(plan.removeAccount(2))
        assertFalse(plan.removeAccount(1))
        assertFalse(plan.removeAccount(0))
        // The line moved to account 2 comes back and merges, restoring 2.0, 1.0, 0.5.
        assertEquals(listOf(2.0, 1.0, 0.5), plan.accounts[0].map { it.quantity })

        // Moving every line out empties the original.
        plan.accounts[0].map { it.id }.forEach { plan.move(it, 1) }
        assertEquals(SplitProblem.EMPTY_ORIGINAL, plan.problem())
    }
}
