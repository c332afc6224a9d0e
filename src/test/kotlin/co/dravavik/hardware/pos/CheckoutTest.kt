/*
 * Runs the POS checkout end to end under Robolectric against the rule's ERP server. It covers cart
 * line edits, tips, tables and service type, customer search and creation online and offline, the
 * cash calculator, split payments, credit, kitchen orders, held sales, and the receipt with
 * printing. Each test starts with sale(), which signs in, syncs the catalogue into PosDb and fills
 * the shared PosState cart before launching CheckoutActivity; more() adds to that cart for a later
 * checkout. pay() opens a payment window and taps method buttons, and receipt() waits for checkout
 * to finish and builds the ReceiptActivity it started. The Printer shadow keeps job names in a
 * companion list, which start() clears.
 */
package co.dravavik.hardware.pos

import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.ErpWebActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.all
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.click
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.launch
import co.dravavik.hardware.text
import co.dravavik.hardware.textOf
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.type
import co.dravavik.hardware.waitFor
import java.net.URLDecoder
import java.text.NumberFormat
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CheckoutTest.Printer::class])
class CheckoutTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    /**
     * Set by sale(); more() and later queries use it, so sale() must run first in each test.
     */
    private lateinit var db: PosDb
    /**
     * Colombian pesos with up to two decimals, the format of the checkout totals and line totals.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 2 }
    /** Whole pesos, as the payment window and the cash calculator show them. */
    private val whole = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }

    /** The print framework's system side: it records the jobs the app hands to it (no WebView engine here). */
    @Implements(PrintManager::class)
    class Printer {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter?, attributes: PrintAttributes?): PrintJob? {
            // Records only the job name. The returned job is null, so nothing here uses a
            // PrintJob.
            jobs += name
            return null
        }
        /**
         * A companion list lives for the whole test run, which is why start() clears it before
         * each test.
         */
        companion object { val jobs = mutableListOf<String>() }
    }

    @Before fun start() {
        Printer.jobs.clear()
        // Every test starts with the ERP server reachable; the offline tests turn it off
        // themselves.
        rule.online(true)
    }

    /** Signs in, copies the catalogue into PosDb and fills the cart as PosActivity does. */
    private fun sale(vararg skus: String): CheckoutActivity {
        val user = rule.signIn()
        // The catalogue must sync successfully, otherwise bySku below would find no products. The
        // progress callback is ignored.
        assertTrue(CatalogSync.run(app, user.id) {} is CatalogSync.Result.Ok)
        db = PosDb(app)
        db.putMeta("sync_user", user.id)
        return more(*skus)
    }

    private fun more(vararg skus: String): CheckoutActivity {
        // bySku fails with !! on an unknown SKU. Adding the same SKU twice ends up as one line of
        // quantity 2.0, as the split test shows.
        skus.forEach { PosState.cart.add(db.bySku(it)!!) }
        // Notifies listeners that the cart changed, as adding items in the POS would.
        PosState.onTotalsChanged()
        return launch()
    }

    /**
     * Runs every task posted to the main looper, so posted UI updates take place before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()


    /**
     * Matches the exact label and throws if no button has it.
     */
    private fun View.button(label: String) = all().filterIsInstance<Button>().first { it.text.toString() == label }

    /**
     * Idles after the click so work the click posts has run.
     */
    private fun View.tap(label: String) { button(label).performClick(); idle() }

    private fun Dialog.root(): View = window!!.decorView

    private fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    /** Row [i] of the sale's lines (or the empty-sale text). */
    private fun CheckoutActivity.row(i: Int): View = findViewById<LinearLayout>(R.id.coLines).getChildAt(i)

    /** The split line of the payment window whose method is [name]. */
    private fun Dialog.line(name: String): View =
        findViewById<LinearLayout>(R.id.paySplit).all().first { it.id == R.id.payName && (it as TextView).text == name }.parent as View


    private fun pay(co: CheckoutActivity, button: Int, vararg methods: String): Dialog {
        co.click(button)
        val window = topDialog()
        // Each tapped method adds one split line to the window.
        methods.forEach { window.root().tap(it) }
        return window
    }

    private fun receipt(co: CheckoutActivity): ReceiptActivity {
        waitFor { co.isFinishing }
        val next = shadowOf(co).nextStartedActivity
        assertEquals(ReceiptActivity::class.java.name, next.component!!.className)
        // The receipt is built from the intent checkout started, so it gets the same extras.
        return Robolectric.buildActivity(ReceiptActivity::class.java, next).setup().get()
    }

    private fun ReceiptActivity.html(): String {
        val web = window.decorView.all().filterIsInstance<WebView>().single()
        // The receipt loads its HTML asynchronously; the shadow remembers the last
        // loadDataWithBaseURL call.
        waitFor { shadowOf(web).lastLoadDataWithBaseURL != null }
        return shadowOf(web).lastLoadDataWithBaseURL.data
    }

    private fun waitIdleSync() = waitFor {
        // Reads PosSync's private static running flag by reflection and waits until no sync is in
        // flight, so a background send does not race later assertions or reach the next test.
        PosSync::class.java.getDeclaredField("running").apply { isAccessible = true }
            .let { (it.get(null) as java.util.concurrent.atomic.AtomicBoolean).get() }.not()
    }

    @Test
    fun linesChangeQuantityTakeANoteAndAreRemoved() {
        val co = sale("HER-001", "ELE-003")
        // One plus tap takes the first line from 1 to 2.
        co.row(0).findViewById<Button>(R.id.linePlus).performClick()
        assertEquals("2", co.row(0).textOf(R.id.lineQty))

        co.row(0).findViewById<View>(R.id.lineQty).performClick()
        // A comma decimal, "1,5", is accepted and shown as "1.5".
        topDialog().findViewById<EditText>(R.id.bdInput).setText("1,5")
        topDialog().clickButton(R.id.bdOk)
        co.row(0).findViewById<View>(R.id.lineName).performClick()
        // The trailing space is trimmed from the note, which is stored as "sin mango".
        topDialog().findViewById<EditText>(R.id.bdInput).setText("sin mango ")
        topDialog().clickButton(R.id.bdOk)
        val first = co.row(0)
        assertEquals("1.5", first.textOf(R.id.lineQty))
        assertTrue(first.textOf(R.id.lineUnit).endsWith("\nsin mango"))
        assertEquals(CartLine(PosState.cart.lines[0].product, 1.5, "sin mango"), PosState.cart.lines[0])
        // The line total is the unit price times the quantity: 29750 × 1.5 = 44625.
        assertEquals(money.format(29750 * 1.5), first.textOf(R.id.lineTotal))

        // Minus on a line of quantity 1 removes that line.
        co.row(1).findViewById<Button>(R.id.lineMinus).performClick()
        assertEquals(1, PosState.cart.lines.size)
        co.row(0).findViewById<Button>(R.id.lineRemove).performClick()
        assertTrue(PosState.cart.isEmpty)
        // With an empty cart, row 0 is the empty-sale text; paying is disabled and "Productos" is
        // listed as missing.
        assertEquals(app.getString(R.string.checkout_empty_restaurant), (co.row(0) as TextView).text)
        assertFalse(co.findViewById<View>(R.id.coPaper).isEnabled)
        assertEquals(app.getString(R.string.checkout_missing, "Productos"), co.text(R.id.coMissing))
    }

    @Test
    fun tipByPercentOrAmountOnlyForAdminsWithTipsOn() {
        val co = sale("HER-001")
        assertEquals(View.VISIBLE, co.findViewById<View>(R.id.coTipRow).visibility)
        // 10 % of the pre-tip total 29750 gives a tip of 2975.
        co.findViewById<View>(R.id.coTipSuggested).tap("10 %")
        assertEquals(2975.0, PosState.cart.totals().tipValue, 0.0)
        assertEquals("2975", co.text(R.id.coTipValue))

        val amount = co.findViewById<EditText>(R.id.coTipValue)
        assertTrue(amount.requestFocus())
        amount.setText("3000")
        // The typed amount is committed by the DONE action.
        amount.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(
            app.getString(R.string.checkout_totals, money.format(25000), money.format(4750), money.format(3000), money.format(32750)),
            co.text(R.id.coTotals),
        )
        // The percentage shown is derived from the amount: 3000 / 29750 × 100 = 10.08 (29750 is
        // 25000 subtotal plus 4750 tax).
        assertEquals("10.08", co.text(R.id.coTip))

        // A cashier (not admin) neither sees nor charges a tip.
        val cashier = rule.signIn("caja@dravavik.test", "caja123")
        // The cashier needs sale data under their own id before checkout opens.
        assertTrue(CatalogSync.refreshSaleData(app, cashier.id) is CatalogSync.Result.Ok)
        val other = launch<CheckoutActivity>()
        assertEquals(View.GONE, other.findViewById<View>(R.id.coTipRow).visibility)
        other.click(R.id.coPaper)
        assertEquals(0.0, PosState.cart.totals().tipValue, 0.0)
        // Without a tip, the payment window asks for just 29750.
        assertEquals(app.getString(R.string.payment_window_total, whole.format(29750)), topDialog().textOf(R.id.payTotal))
    }

    @Test
    fun tableButtonOpensTablesAndShowsTheChosenTable() {
        val co = sale("HER-001")
        assertEquals(app.getString(R.string.checkout_table_choose), co.text(R.id.coTable))
        co.click(R.id.coTable)
        assertEquals(TablesActivity::class.java.name, shadowOf(co).nextStartedActivity.component!!.className)
        // Set directly, as picking a table in TablesActivity would.
        PosState.tableNumber = 4
        val controller = Robolectric.buildActivity(CheckoutActivity::class.java).setup()
        // The table label and title are read again on resume.
        controller.pause().resume()
        assertEquals(app.getString(R.string.checkout_table_current, 4), controller.get().text(R.id.coTable))
        assertEquals(app.getString(R.string.checkout_title_table, 4), controller.get().title)
    }

    @Test
    fun homeDeliveryIsRefusedUntilItsDataIsTyped() {
        val co = sale("HER-001")
        val spinner = co.findViewById<Spinner>(R.id.coServiceType)
        // The service types load asynchronously; index 1 is home_delivery.
        waitFor { spinner.adapter.count == 4 }
        spinner.setSelection(1)
        idle()
        assertEquals("home_delivery", PosState.serviceType)
        assertFalse(co.findViewById<View>(R.id.coPaper).isEnabled)
        // Home delivery needs phone, address and observation; each one left empty is listed and
        // keeps payment disabled.
        assertEquals(app.getString(R.string.checkout_missing, "Celular, Dirección, Observación"), co.text(R.id.coMissing))
        co.type(R.id.coPhone, "3001112233")
        co.type(R.id.coAddress, "Calle 1 # 2-3")
        // Electronic invoicing stays disabled until all three fields are typed, not just two.
        assertFalse(co.findViewById<View>(R.id.coElectronic).isEnabled)
        co.type(R.id.coObservation, "Timbre 2")
        assertTrue(co.findViewById<View>(R.id.coElectronic).isEnabled)

        pay(co, R.id.coPaper, "Efectivo").clickButton(R.id.payConfirm)
        waitFor { co.isFinishing }
        val inv = rule.server.invoices().single()
        assertEquals("home_delivery", inv.getJSONObject("pos_service_type").getString("value"))
        // The three fields reach the invoice as pos_phone, pos_address and observation.
        assertEquals("3001112233 · Calle 1 # 2-3 · Timbre 2", "${inv.get("pos_phone")} · ${inv.get("pos_address")} · ${inv.get("observation")}")
    }

    @Test
    fun customerSearchGoesLocalThenErpAndOpensInErpWeb() {
        val co = sale("HER-001")
        assertEquals("Consumidor final · 222222222222", co.text(R.id.coCustomer))
        // The generic customer has no ERP page to open, so its button is disabled.
        assertFalse(co.findViewById<View>(R.id.coOpenCustomer).isEnabled)

        co.click(R.id.coChangeCustomer)
        var dialog = topDialog()
        dialog.findViewById<EditText>(R.id.custQuery).setText("Pérez")
        var list = dialog.findViewById<ListView>(R.id.custList)
        // The search is answered asynchronously; waitFor covers the wait for its one result.
        waitFor { list.adapter?.count == 1 }
        list.performItemClick(null, 0, 0)
        assertEquals("Carlos Pérez · E654321", co.text(R.id.coCustomer))
        co.click(R.id.coOpenCustomer)
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val web = shadowOf(app).nextStartedActivity
        assertEquals(ErpWebActivity::class.java.name, web.component!!.className)
        // The ERP web screen gets a login URL whose next= leads to that customer's admin page.
        assertTrue(URLDecoder.decode(web.getStringExtra(ErpWebActivity.EXTRA_URL), "UTF-8").endsWith("next=/admin/base_model_s/user/5/change/"))

        // The ERP's answer was kept: offline, the tablet finds it.
        rule.online(false)
        co.click(R.id.coChangeCustomer)
        dialog = topDialog()
        // Offline, a lower-case query still finds the customer kept from the ERP's earlier answer.
        dialog.findViewById<EditText>(R.id.custQuery).setText("carlos")
        list = dialog.findViewById(R.id.custList)
        waitFor { list.adapter?.count == 1 }
        dialog.clickButton(R.id.custGeneric)
        assertEquals("Consumidor final · 222222222222", co.text(R.id.coCustomer))
        // The generic button goes back to the consumer customer, whose id is 3.
        assertEquals(3L, PosState.customer!!.id)
    }

    @Test
    fun customerCreatedOfflineAndTheQueuedSaleAreSentLater() {
        val co = sale("HER-001")
        val erp = rule.server.url
        rule.online(false)
        // Points the ERP at an address the test server does not serve, so requests fail even if
        // something still tries to connect.
        TabletStore(app).erpUrl = "http://127.0.0.1:1"
        co.click(R.id.coChangeCustomer)
        topDialog().findViewById<EditText>(R.id.custQuery).setText("1098765432")
        topDialog().clickButton(R.id.custCreate)
        // Creating from the search opens the form with the typed query filled in as the
        // identification.
        val form = Robolectric.buildActivity(CustomerFormActivity::class.java, shadowOf(co).nextStartedActivity).setup().get()
        assertEquals("1098765432", form.text(R.id.cfIdent))
        form.type(R.id.cfFirst, "Ana")
        form.type(R.id.cfLast, "Ríos")
        form.type(R.id.cfCell, "3001234567")
        form.click(R.id.cfSave)
        assertTrue(form.isFinishing)
        assertTrue(PosState.customer!!.isLocal)

        pay(co, R.id.coPaper, "Tarjeta").clickButton(R.id.payConfirm)
        waitFor { PosState.cart.isEmpty }
        // Offline, the sale is kept as pending and the cart is cleared, with the saved-offline
        // message for 29750.
        assertEquals(app.getString(R.string.checkout_saved_offline, money.format(29750)), topDialog().textOf(R.id.bdMessage))
        assertEquals(SaleStatus.PENDING, db.recentSales().single().status)
        // Waits for any sync attempt to end, then checks that nothing reached the server.
        waitIdleSync()
        assertTrue(rule.server.invoices().isEmpty())

        // Back online: the send-now path links the customer and posts the sale.
        rule.online(true)
        TabletStore(app).erpUrl = erp
        // Makes every queued sale due at once, so the manual request sends without waiting.
        db.requeueAllNow()
        PosSync.request(app, "manual")
        waitFor { db.recentSales().single().status == SaleStatus.SENT }
        val inv = rule.server.invoices().single()
        // The sale goes out linked to the customer created offline.
        assertEquals("1098765432", inv.getJSONObject("user").getString("identification"))
        assertEquals(29750.0, inv.getDouble("total"), 0.0)
        waitIdleSync()
    }

    @Test
    fun customerCreatedOnlineIsLinkedAndTheSaleGoesWithIt() {
        val co = sale("HER-001")
        co.click(R.id.coChangeCustomer)
        topDialog().clickButton(R.id.custCreate)
        val form = Robolectric.buildActivity(CustomerFormActivity::class.java, shadowOf(co).nextStartedActivity).setup().get()
        form.type(R.id.cfFirst, "Luis")
        form.type(R.id.cfIdent, "79111222")
        form.click(R.id.cfSave)
        // Saving online links the customer to the ERP, so it stops being local.
        waitFor { db.customerByIdentification("79111222")?.isLocal == false }
        // Waits for that sync to finish before paying, so the sale sees the linked customer.
        waitIdleSync()

        pay(co, R.id.coPaper, "Efectivo").clickButton(R.id.payConfirm)
        receipt(co)
        assertEquals("79111222", rule.server.invoices().single().getJSONObject("user").getString("identification"))
    }

    @Test
    fun cashCalculatorGivesChange() {
        val co = sale("HER-001")
        co.click(R.id.coCash)
        val dialog = topDialog()
        val grid = dialog.root().all().filterIsInstance<GridLayout>().single()
        // 20000 + 10000 = 30000 tendered against 29750.
        grid.getChildAt(CashCalc.ALL.indexOf(20_000L)).performClick()
        grid.getChildAt(CashCalc.ALL.indexOf(10_000L)).performClick()
        val result = dialog.root().all().filterIsInstance<TextView>().first { it.text.startsWith(app.getString(R.string.cash_total, "")) }
        // The change of 250 is broken into 200 × 1 and 50 × 1.
        assertTrue(result.text.toString(), result.text.endsWith(app.getString(R.string.cash_change, whole.format(250)) + "\n  ${whole.format(200)} × 1\n  ${whole.format(50)} × 1"))
        dialog.root().all().filterIsInstance<EditText>().single().setText("20000")
        // Typing 20000 replaces the tapped total, leaving 29750 − 20000 = 9750 missing.
        assertTrue(result.text.endsWith(app.getString(R.string.cash_missing, whole.format(9750))))
    }

    @Test
    fun chargeSplitLandsInErpAndTheReceiptShowsAndPrintsIt() {
        // HER-001 twice becomes one line of 2, plus ELE-003: 59500 + 6300 = 65800, then a 10 % tip
        // of 6580 gives 72380.
        val co = sale("HER-001", "HER-001", "ELE-003")
        co.findViewById<View>(R.id.coTipSuggested).tap("10 %")
        val shown = co.text(R.id.coTotals)
        val window = pay(co, R.id.coPaper, "Efectivo", "Tarjeta")
        window.line("Efectivo").findViewById<EditText>(R.id.payValue).apply { requestFocus(); setText("40000") }
        // Moving focus away commits the 40000 typed for cash.
        window.line("Tarjeta").findViewById<EditText>(R.id.payRef).requestFocus()
        idle()
        // Card gets the rest: 72380 − 40000 = 32380.
        assertEquals("32380", window.line("Tarjeta").findViewById<EditText>(R.id.payValue).text.toString())
        // The reference typed last is still focused when Confirm is tapped.
        window.line("Tarjeta").findViewById<EditText>(R.id.payRef).apply { requestFocus(); setText("VOUCHER-7") }
        window.clickButton(R.id.payConfirm)
        val ra = receipt(co)

        val inv = rule.server.invoices().single()
        assertEquals(shown, app.getString(R.string.checkout_totals, money.format(inv.getDouble("sub_total")),
            money.format(inv.getDouble("total_tax")), money.format(inv.getDouble("tip_value")), money.format(inv.getDouble("total"))))
        // ERP element ids with quantities: HER-001's two taps are sent as a single 2.0 line.
        assertEquals(listOf("1 x 2.0", "6 x 1.0"), (0 until 2).map { inv.getJSONArray("details").getJSONObject(it) }
            .map { "${it.getJSONObject("element").getLong("id")} x ${it.getDouble("quantity")}" })
        val payments = (0 until 2).map { inv.getJSONArray("payments").getJSONObject(it) }
            .map { "${it.getJSONObject("payment_method").getString("label")} ${it.getLong("value")} ${it.getString("reference")}" }
        // Cash has an empty reference; compared as a set, so the order of payments does not
        // matter.
        assertEquals(setOf("Efectivo 40000 ", "Tarjeta 32380 VOUCHER-7"), payments.toSet())
        assertFalse(inv.getBoolean("is_debt"))
        assertEquals(SaleStatus.SENT, db.recentSales().single().status)

        val html = ra.html()
        listOf("Martillo", "Bombillo", inv.getString("invoice"), "72,380", "Propina (10%)", "6,580", "9,800", "Efectivo", "Tarjeta")
            .forEach { assertTrue(it, html.contains(it)) }
        ra.window.decorView.tap(app.getString(R.string.receipt_print))
        // The print job is named after the invoice number.
        assertEquals("Factura ${inv.getString("invoice")}", Printer.jobs.single())
    }

    @Test
    fun receiptByUuidReopensTheInvoiceAndTheEditUpdatesIt() {
        val co = sale("HER-001")
        val uuid = PosState.saleUuid
        pay(co, R.id.coElectronic, "Efectivo").clickButton(R.id.payConfirm)
        val first = receipt(co)
        val created = rule.server.invoices().single()
        // Paying from the electronic button gives the invoice an electronic code.
        assertTrue(created.getString("electronic_code").isNotBlank())

        // With edit = true, the receipt reopens the invoice, finishes, and starts checkout on it.
        ReceiptActivity.openByUuid(first, uuid, edit = true)
        val ra = Robolectric.buildActivity(ReceiptActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        assertTrue(ra.html().contains(app.getString(R.string.receipt_electronic_pos_invoice)))
        waitFor { ra.isFinishing }
        assertEquals(created.getLong("id"), PosState.editingInvoiceId)
        assertEquals(CheckoutActivity::class.java.name, shadowOf(ra).nextStartedActivity.component!!.className)

        val edit = launch<CheckoutActivity>()
        edit.row(0).findViewById<Button>(R.id.linePlus).performClick()
        // No method is tapped: the only payment line then comes from the reopened invoice and
        // takes the new total, 59500 = 2 × 29750.
        pay(edit, R.id.coPaper).clickButton(R.id.payConfirm)
        receipt(edit)
        val updated = rule.server.invoices().single()
        // The edit updates the same invoice id; it does not create a second one.
        assertEquals(created.getLong("id"), updated.getLong("id"))
        assertEquals(2.0, updated.getJSONArray("details").getJSONObject(0).getDouble("quantity"), 0.0)
        assertEquals(59500L, updated.getJSONArray("payments").getJSONObject(0).getLong("value"))
        assertFalse(updated.getBoolean("is_debt"))
    }

    @Test
    fun kitchenLeavesAnOpenBillAndTheReceiptOffersTheTablesNextAccount() {
        PosState.tableNumber = 3
        val co = sale("HER-001")
        // The kitchen sends an open bill with no payments for table 3.
        co.click(R.id.coKitchen)
        waitFor { rule.server.invoices().isNotEmpty() }
        val open = rule.server.invoices().single()
        assertTrue(open.getBoolean("is_debt"))
        assertEquals(0, open.getJSONArray("payments").length())
        assertEquals(3, open.getInt("pos_table_number"))
        waitFor { PosState.cart.isEmpty }
        assertEquals(app.getString(R.string.kitchen_sent), topDialog().textOf(R.id.bdMessage))
        topDialog().clickButton(R.id.bdOk)
        assertTrue(co.isFinishing)

        // Sets table 3 again for the second account, which is built on the same db.
        PosState.tableNumber = 3
        val second = more("ELE-003")
        pay(second, R.id.coPaper, "Efectivo").clickButton(R.id.payConfirm)
        val ra = receipt(second)
        val label = app.getString(R.string.receipt_next_account, 3)
        waitFor { ra.window.decorView.all().any { it is Button && it.text == label } }
        // The receipt offers table 3's open bill. Tapping it loads that bill into the cart for
        // editing and opens checkout.
        ra.window.decorView.tap(label)
        waitFor { ra.isFinishing }
        assertEquals(CheckoutActivity::class.java.name, shadowOf(ra).nextStartedActivity.component!!.className)
        assertEquals(open.getLong("id"), PosState.editingInvoiceId)
        assertEquals("HER-001", PosState.cart.lines.single().product.sku)
        assertEquals(3, PosState.tableNumber)
    }

    @Test
    fun holdParksTheSaleAndClearsTheTill() {
        val co = sale("HER-001")
        co.type(R.id.coObservation, "para llevar")
        co.click(R.id.coHold)
        // Holding stores the lines and the observation, then clears the cart and closes checkout.
        val held = HeldSales.all(db).single()
        assertEquals("HER-001", held.lines.single().product.sku)
        assertEquals("para llevar", held.observation)
        assertTrue(PosState.cart.isEmpty)
        assertTrue(co.isFinishing)
        assertEquals(app.getString(R.string.held_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun typedAmountsCommitByDoneOrByMovingOnAndTheCorrectedSplitIsCharged() {
        val co = sale("HER-001")
        val window = pay(co, R.id.coPaper, "Efectivo", "Tarjeta")
        val confirm = window.findViewById<Button>(R.id.payConfirm)
        val value = { name: String -> window.line(name).findViewById<EditText>(R.id.payValue) }
        // DONE commits 21000, leaving 29750 − 21000 = 8750 for card.
        value("Efectivo").apply { requestFocus(); setText("21000"); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        idle()
        assertEquals("8750", value("Tarjeta").text.toString())
        assertTrue(confirm.isEnabled)

        // Above the total on one line: nothing is left for the other.
        val diff = app.getString(R.string.checkout_diff, whole.format(29750), whole.format(50000))
        value("Efectivo").apply { requestFocus(); setText("50000") }
        // Moving focus to the reference commits 50000, and card drops to 0 instead of going
        // negative.
        window.line("Tarjeta").findViewById<EditText>(R.id.payRef).requestFocus()
        idle()
        assertTrue(window.root().all().any { it is TextView && it.text == diff })
        assertFalse(confirm.isEnabled)

        // Going back to 20000 gives card 9750, the difference text disappears and Confirm is
        // enabled again.
        value("Efectivo").apply { requestFocus(); setText("20000") }
        window.line("Tarjeta").findViewById<EditText>(R.id.payRef).requestFocus()
        idle()
        assertFalse(window.root().all().any { it is TextView && it.text == diff })
        assertTrue(confirm.isEnabled)
        // A reference typed just before Confirm goes with the payment.
        window.line("Tarjeta").findViewById<EditText>(R.id.payRef).apply { requestFocus(); setText("AUT-1") }
        window.clickButton(R.id.payConfirm)
        receipt(co)
        val payments = rule.server.invoices().single().getJSONArray("payments")
        assertEquals(setOf("Efectivo 20000 ", "Tarjeta 9750 AUT-1"), (0 until payments.length()).map { payments.getJSONObject(it) }
            .map { "${it.getJSONObject("payment_method").getString("label")} ${it.getLong("value")} ${it.optString("reference")}" }.toSet())
    }

    @Test
    fun paymentsNotAddingUpAreRefusedAndCreditIsAccepted() {
        val co = sale("HER-001")
        val window = pay(co, R.id.coPaper)
        val confirm = window.findViewById<Button>(R.id.payConfirm)
        // With no payment lines, Confirm is disabled.
        assertFalse(confirm.isEnabled)
        window.root().tap("Efectivo")
        window.root().tap("Tarjeta")
        assertTrue(confirm.isEnabled)
        // More than the total on one line leaves nothing for the other, never a negative share.
        window.line("Efectivo").findViewById<EditText>(R.id.payValue).apply { requestFocus(); setText("40000"); clearFocus() }
        idle()
        // 40000 on one line leaves the other at 0, not 29750 − 40000 = −10250.
        assertEquals(listOf(0L, 40000L), PosState.payments.map { it.value })
        assertFalse(confirm.isEnabled)
        val diff = app.getString(R.string.checkout_diff, whole.format(29750), whole.format(40000))
        assertTrue(window.root().all().any { it is TextView && it.text == diff })
        // Confirm is tapped while disabled; idling shows that no invoice was sent.
        confirm.performClick()
        idle()
        assertTrue(rule.server.invoices().isEmpty())

        // Credit allows confirming without payments; the invoice is sent as a debt with an empty
        // payment list.
        window.root().tap(app.getString(R.string.checkout_credit))
        assertTrue(confirm.isEnabled)
        window.clickButton(R.id.payConfirm)
        receipt(co)
        val inv = rule.server.invoices().single()
        assertTrue(inv.getBoolean("is_debt"))
        assertEquals(0, inv.getJSONArray("payments").length())
    }
}
