/*
 * Drives PosActivity and the screens it opens, under Robolectric, against AppRule's test server.
 * ready() signs in, launches the POS and waits for the first download to show 11 products. Tests
 * then type, scan and tap grid cells, rail entries and top-bar buttons, and check the grid, the
 * category rail, the cart text, the started intents and the server records. Background work is
 * awaited with waitFor polls, the main looper is advanced with idle(), and waitSyncIdle reads
 * PosSync's running flag so assertions do not fall in the middle of a round. The cart lives in the
 * shared PosState object, which qty() reads.
 */
package co.dravavik.hardware.pos

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.children
import androidx.core.widget.doAfterTextChanged
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.ErpWebActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.all
import co.dravavik.hardware.ScanRouter
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.click
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.launch
import co.dravavik.hardware.text
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.type
import co.dravavik.hardware.waitFor
import java.text.NumberFormat
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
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
class PosCatalogTest {
    @get:Rule val rule = AppRule()

    /**
     * Each access builds a new PosDb on the application.
     */
    private val db get() = PosDb(rule.app)

    /**
     * Runs the main-looper tasks that fall due within ms. A 150 ms idle is what these tests give
     * the search box to run its delayed filter.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The POS of a signed-in person, once its first full catalogue download is shown. */
    private fun ready(email: String? = null): PosActivity {
        // "caja123" is used as the password for any email passed in, as with the cashier account
        // below.
        if (email == null) rule.signIn() else rule.signIn(email, "caja123")
        val pos = launch<PosActivity>()
        waitFor { pos.names().size == 11 && pos.text(R.id.posStatus).startsWith("11 productos") }
        return pos
    }

    private val PosActivity.grid get() = findViewById<GridView>(R.id.posList)
    /**
     * Reads the adapter rather than the visible cells, so it lists every filtered product even
     * when it is scrolled off screen.
     */
    private fun PosActivity.names() = (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Product).name }
    private fun PosActivity.rail() =
        findViewById<LinearLayout>(R.id.posCategoryBox).children.map { it.findViewById<TextView>(R.id.categoryName) }.toList()
    /**
     * null when the product has no cart line, which distinguishes not added from a quantity.
     */
    private fun qty(productId: Long) = PosState.cart.lines.firstOrNull { it.product.id == productId }?.quantity
    /**
     * Formats as Colombian pesos with no decimals, so the expected text matches the labels on
     * screen.
     */
    private fun money(v: Double) = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }.format(v)

    /** The background sync round started by the screen has ended. */
    private fun waitSyncIdle() {
        // Reads the private static field running by reflection (get(null)); renaming that field
        // breaks this helper only at run time.
        val running = PosSync::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as AtomicBoolean
        waitFor { !running.get() }
    }

    private fun Activity.started(): Intent {
        var next: Intent? = null
        // nextStartedActivity consumes the intent it returns, so each call to started() yields the
        // next activity started after the previous one.
        waitFor { shadowOf(this).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    @Test
    fun openingDownloadsTheCatalogueWithProgressAndAFreshOneOnlySyncsInTheBackground() {
        rule.signIn()
        /** Opens the POS noting every text its status line shows. */
        fun open(seen: MutableList<String>): PosActivity {
            // The text watcher is attached after create but before start, so it records the status
            // texts of the first download from the start.
            val controller = Robolectric.buildActivity(PosActivity::class.java).create()
            controller.get().findViewById<TextView>(R.id.posStatus).doAfterTextChanged { seen += it.toString() }
            return controller.start().postCreate(null).resume().visible().get()
        }
        val seen = mutableListOf<String>()
        val pos = open(seen)
        waitFor { pos.names().size == 11 && pos.text(R.id.posStatus).startsWith("11 productos") }

        // 12 products are downloaded but the grid shows 11, because the inactive saw is left out.
        assertTrue(seen.toString(), "Productos descargados: 12" in seen && "Descargando categorías…" in seen)
        assertEquals(listOf("Todos", "Eléctricos", "Herramientas", "Herramientas manuales", "Pinturas"), pos.rail().map { it.text.toString() })
        // The inactive saw is downloaded but left out; the service without category is sold.
        assertNull(db.bySku("HER-004", false))
        assertEquals("Corte de madera", db.bySku("SER-001")!!.name)
        assertEquals(true, PosState.saleContext(db)!!.catalogOrderEnabled)

        // Opened again within 15 minutes: the local catalogue as it is, and a background round.
        rule.server.change("element", 1, JSONObject().put("name", "Martillo nuevo"))
        val seenAgain = mutableListOf<String>()
        open(seenAgain)
        // Waits for the background round that this opening starts before checking that the local
        // name stayed the same.
        waitFor { db.meta("sale_data_at") != null }
        waitSyncIdle()
        assertEquals("Martillo de uña 16 oz", db.bySku("HER-001")!!.name)
        assertTrue(seenAgain.toString(), seenAgain.none { it.startsWith("Descargando") })
    }

    @Test
    fun searchFiltersAsYouTypeWithNamePrefixFirst() {
        val pos = ready()
        pos.type(R.id.posSearch, "pin")
        idle(150)
        waitFor { pos.names().size == 2 }
        // The product whose name starts with "pin" comes before the other match.
        assertEquals(listOf("Pintura vinilo blanco", "Brocha 2 pulgadas"), pos.names())
        assertTrue(pos.text(R.id.posStatus).contains("2 resultados"))

        // A search still waiting when its screen closes is dropped with the screen.
        val closing = Robolectric.buildActivity(PosActivity::class.java).setup()
        closing.get().type(R.id.posSearch, "bro")
        closing.pause().stop().destroy()
        idle(150)
    }

    @Test
    fun codesFromEnterWedgeAndScannerFillTheCartOrOpenTheCard() {
        // Gives product 6 a digits-only code before sign-in, so the first download already carries
        // it.
        rule.server.change("element", 6, JSONObject().put("sku", "7701234500017"))
        val pos = ready()
        val search = pos.findViewById<EditText>(R.id.posSearch)

        search.setText("ele-001")
        // The lowercase "ele-001" adds product 4, so the code match ignores case, and the box is
        // cleared for the next scan.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        idle()
        assertEquals(1.0, qty(4))
        assertEquals("", search.text.toString())

        // A keyboard-wedge scanner types digits only: the single hit goes in by itself.
        search.setText("7701234500017")
        idle(150)
        waitFor { qty(6) == 1.0 }
        assertEquals("", search.text.toString())

        // The factory scanner's code reaches the visible POS through ScanRouter.
        ScanRouter.route(rule.app, "HER-001")
        waitFor { qty(1) == 1.0 }
        // The cart now holds three units, products 4, 6 and 1, and its button shows that count
        // with the formatted total.
        assertEquals(pos.getString(R.string.pos_cart_restaurant, "3", money(262150.0)), pos.text(R.id.posCart))

        // An unknown code opens ProductCardActivity with the code as an extra, instead of filling
        // the cart.
        ScanRouter.route(rule.app, "NO-EXISTE")
        val card = pos.started()
        assertEquals(ProductCardActivity::class.java.name, card.component!!.className)
        assertEquals("NO-EXISTE", card.getStringExtra(ProductCardActivity.EXTRA_CODE))
        search.setText("XYZ-9")
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        assertEquals("XYZ-9", pos.started().getStringExtra(ProductCardActivity.EXTRA_CODE))
    }

    @Test
    fun adminConfiguresCategoriesKeptAcrossDownloadsAndTheRailFollows() {
        // The controller is built before sign-in but set up only after it, so the screen opens as
        // the signed-in admin.
        val controller = Robolectric.buildActivity(PosActivity::class.java)
        val userId = rule.signIn().id
        val pos = controller.setup().get()
        waitFor { pos.names().size == 11 }
        pos.click(R.id.posCategoryConfig)
        val cfg = Robolectric.buildActivity(CategoryConfigActivity::class.java, pos.started()).setup().get()
        // Digs into the configuration's layout: the list of category rows is the first child of
        // the first child of brandContent.
        val list = (cfg.findViewById<ViewGroup>(R.id.brandContent).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        fun name(label: String) = list.children.mapNotNull { it.findViewById<TextView>(R.id.categoryName) }
            .first { it.text.startsWith(label) }
        fun row(label: String) = name(label).parent as View
        // Taps dialog item i and runs the main looper so the choice takes effect before the next
        // step.
        fun pick(i: Int) { topDialog().findViewById<LinearLayout>(R.id.bdItems).getChildAt(i).performClick(); idle() }

        // Each row tap opens a dialog whose numbered items are the configuration actions; the two
        // assertions below give the resulting labels.
        row("Pinturas").performClick(); pick(1)
        row("Eléctricos").performClick(); pick(2)
        topDialog().findViewById<EditText>(R.id.bdInput).setText("Iluminación")
        topDialog().clickButton(R.id.bdOk)
        row("Iluminación").performClick(); pick(3); pick(2)
        assertEquals("Iluminación (Eléctricos) · Visible", name("Iluminación").text.toString())
        assertEquals("Pinturas · Oculta", name("Pinturas").text.toString())

        // A full download runs after the configuration to show that the hidden, renamed and
        // regrouped categories survive it.
        assertTrue(CatalogSync.run(rule.app, userId) {} is CatalogSync.Result.Ok)
        // Pausing and resuming the POS makes it rebuild the rail from the new configuration.
        controller.pause().resume()
        val rail = pos.rail()
        // Pinturas is hidden and Eléctricos now shows as Iluminación.
        assertEquals(listOf("Todos", "Iluminación", "Herramientas", "Herramientas manuales"), rail.map { it.text.toString() })
        val icons = pos.findViewById<LinearLayout>(R.id.posCategoryBox).children.map { it.findViewById<TextView>(R.id.categoryIcon) }.toList()
        assertEquals("\u26a1", icons[1].text.toString())
        assertEquals("H", icons[2].text.toString())
        assertTrue(icons[2].isShown)
        // "Herramientas" brings its subcategory too; back on "Todos" the hidden Pinturas' two are gone.
        (pos.rail()[2].parent as View).performClick()
        // Five products: those of Herramientas together with its subcategory Herramientas
        // manuales.
        waitFor { pos.names().size == 5 }
        assertTrue(pos.names().containsAll(listOf("Martillo de uña 16 oz", "Cinta métrica 5 m")))
        (pos.rail()[0].parent as View).performClick()
        // Nine products: the 11 of the first download less the two of the hidden Pinturas.
        waitFor { pos.names().size == 9 }
    }

    @Test
    fun cashierAfterTheAdminSellsWithOwnSaleDataAndCannotOpenTheCategoryConfiguration() {
        // Moves user 2 to branch 2 on the server before anyone signs in, so the cashier's later
        // sale data carries that branch.
        rule.server.change("user", 2, JSONObject().put("branch", 2))
        rule.online()
        // The admin opens the POS first, so the cashier afterwards must get sale data of their
        // own.
        ready()
        Session.logout()
        rule.signIn("caja@dravavik.test", "caja123")
        val pos = launch<PosActivity>()
        waitFor { pos.text(R.id.posStatus).contains("sincronizado") }
        assertFalse(pos.findViewById<View>(R.id.posCategoryConfig).isClickable)
        pos.click(R.id.posCategoryConfig)
        // Tapping the category-config button as a cashier starts no activity.
        assertNull(shadowOf(pos).nextStartedActivity)

        PosState.cart.add(db.bySku("HER-001")!!)
        val co = launch<CheckoutActivity>()
        assertEquals(View.GONE, co.findViewById<View>(R.id.coTipRow).visibility)
        co.click(R.id.coPaper)
        // Picks the payment method button labelled "Efectivo" among all the views of the top
        // dialog.
        topDialog().window!!.decorView.all().first { it is Button && it.text == "Efectivo" }.performClick()
        topDialog().clickButton(R.id.payConfirm)
        waitFor { rule.server.invoices().isNotEmpty() }
        val inv = rule.server.invoices().single()
        // Branch id, user_db_id and tip are joined into one string so that a failure shows all
        // three: branch 2, user 8, no tip.
        assertEquals("2 8 0.0", "${inv.getJSONObject("branch").getLong("id")} ${inv.getLong("user_db_id")} ${inv.getDouble("tip_value")}")
    }

    @Test
    fun gridShowsImagesPricesAndQuantitiesAndTheCartButtonFollows() {
        val pos = ready()
        val grid = pos.grid
        // A GridView holds only its visible children, so the adapter position is shifted by
        // firstVisiblePosition to get the child view.
        fun cell(i: Int) = grid.getChildAt(i - grid.firstVisiblePosition)
        // Waits until the first cell's image has loaded, so its drawable is not null.
        waitFor { grid.childCount > 0 && cell(0).findViewById<ImageView>(R.id.productImage).drawable != null }
        assertEquals("Martillo de uña 16 oz", cell(0).findViewById<TextView>(R.id.productName).text.toString())
        assertEquals(money(29750.0), cell(0).findViewById<TextView>(R.id.productPrice).text.toString())
        assertTrue(cell(0).findViewById<View>(R.id.productTaxNote).isShown)
        // Equal width and height: the cells are square.
        assertEquals(cell(0).width, cell(0).height)

        // Two taps on the first cell give it quantity 2, and the cart shows 59500, that is 2 ×
        // 29750.
        grid.performItemClick(cell(0), 0, 1)
        grid.performItemClick(cell(0), 0, 1)
        idle()
        waitFor { cell(0).findViewById<View>(R.id.productQty).isShown }
        assertEquals("2", cell(0).findViewById<TextView>(R.id.productQty).text.toString())
        assertEquals(pos.getString(R.string.pos_cart_restaurant, "2", money(59500.0)), pos.text(R.id.posCart))
    }

    @Test
    fun longPressSavesTheCatalogueOrderInTheErpAndLocallyAndRefusesAnInvalidOne() {
        val pos = ready()
        val grid = pos.grid
        // Calls the long-click listener directly with the drill's adapter position and its id 4.
        grid.onItemLongClickListener.onItemLongClick(grid, null, pos.names().indexOf("Taladro percutor 650 W"), 4)
        val dialog = topDialog()
        val input = dialog.findViewById<EditText>(R.id.bdInput)
        // A negative order is refused: the field shows catalog_order_invalid and the dialog stays
        // open.
        input.setText("-2")
        dialog.clickButton(R.id.bdOk)
        assertEquals(pos.getString(R.string.catalog_order_invalid), input.error?.toString())
        assertTrue(dialog.isShowing)

        input.setText("0")
        dialog.clickButton(R.id.bdOk)
        // With order 0 saved, the drill sorts last in the grid.
        waitFor { pos.names().last() == "Taladro percutor 650 W" }
        assertEquals(0, rule.server.elements().first { it.getLong("id") == 4L }.getInt("catalog_order"))
        assertEquals(0, db.bySku("ELE-001")!!.catalogOrder)
        assertEquals(pos.getString(R.string.catalog_order_saved), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reloadRequeuesSalesSyncsAndDownloadsTheCatalogueAndTheBadgeCounts() {
        val userId = rule.signIn().id
        val sale = JSONObject().put("company", 1).put("branch", 1).put("user", 3).put("client_uuid", "late-1")
            .put("details", org.json.JSONArray().put(JSONObject().put("element", 1).put("unit_value", 25000).put("quantity", 1)))
            .put("payments", org.json.JSONArray())
        // One sale is queued and marked for retry, and another is rejected, so the reload badge
        // counts two.
        db.enqueueSale("late-1", userId, sale.toString(), false, 29750.0, "Consumidor final")
        db.markSaleRetry("late-1", "Sin conexión con el servidor")
        db.enqueueSale("bad-1", userId, "{}", false, 0.0, "Consumidor final")
        db.markSaleRejected("bad-1", "La factura debe tener al menos un producto.")
        val pos = launch<PosActivity>()
        waitFor { pos.names().size == 11 }
        assertEquals("2", pos.text(R.id.posReloadBadge))

        rule.server.change("element", 1, JSONObject().put("name", "Martillo nuevo"))
        pos.click(R.id.posReload)
        waitFor { db.sale("late-1")?.status == "sent" && "Martillo nuevo" in pos.names() }
        waitSyncIdle()
        idle()
        // After the reload only the rejected sale is left, so the badge shows 1, and the server
        // holds only the retried invoice.
        assertEquals("1", pos.text(R.id.posReloadBadge))
        assertEquals("late-1", rule.server.invoices().single().getString("client_uuid"))

        // Without the ERP the reload says so and the catalogue stays.
        TabletStore(rule.app).erpUrl = "http://127.0.0.1:9"
        pos.click(R.id.posReload)
        waitFor { pos.text(R.id.posStatus).startsWith(pos.getString(R.string.pos_sync_failed, "")) }
        waitSyncIdle()
        // The failed reload leaves all 11 local products in place.
        assertEquals(11, db.productCount())
    }

    @Test
    fun productCardStartsASaleAndCreatesAnUnknownProductInTheErp() {
        val userId = rule.signIn().id
        // The catalogue is downloaded without opening the POS, so that the card lookups run
        // against local data.
        assertTrue(CatalogSync.run(rule.app, userId) {} is CatalogSync.Result.Ok)
        fun cardFor(code: String) = launch<ProductCardActivity>(
            Intent(rule.app, ProductCardActivity::class.java).putExtra(ProductCardActivity.EXTRA_CODE, code),
        )
        // A card closed during its lookup goes no further.
        val closed = Robolectric.buildActivity(ProductCardActivity::class.java,
            Intent(rule.app, ProductCardActivity::class.java).putExtra(ProductCardActivity.EXTRA_CODE, "ELE-001")).create()
        closed.destroy()
        (ProductCardActivity::class.java.getDeclaredField("worker").apply { isAccessible = true }.get(closed.get())
            as ExecutorService).awaitTermination(15, TimeUnit.SECONDS)
        idle()
        val card = cardFor("ELE-001")
        waitFor { card.findViewById<ImageView>(R.id.cardImage).drawable != null }
        assertEquals("Taladro percutor 650 W", card.text(R.id.cardName))
        assertTrue(card.text(R.id.cardBody).contains("IVA 19%"))
        // Start adds the product to the cart, opens the POS with FLAG_ACTIVITY_CLEAR_TOP and
        // finishes the card.
        card.click(R.id.cardStart)
        assertEquals(1.0, qty(4))
        val pos = shadowOf(card).nextStartedActivity
        assertEquals(PosActivity::class.java.name, pos.component!!.className)
        assertTrue(pos.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertTrue(card.isFinishing)

        val unknown = cardFor("NEW-777")
        waitFor { unknown.findViewById<View>(R.id.cardCreate).isShown }
        // For an unknown code, the create button shows and start stays disabled until the product
        // exists.
        assertFalse(unknown.findViewById<View>(R.id.cardStart).isEnabled)
        unknown.click(R.id.cardCreate)
        val request = shadowOf(unknown).nextStartedActivityForResult
        val create = launch<ProductCreateActivity>(request.intent)
        val taxes = create.findViewById<LinearLayout>(R.id.crTaxes)
        // Waits until the three tax checkboxes have loaded.
        waitFor { taxes.childCount == 3 }
        assertEquals("NEW-777", create.text(R.id.crCode))

        create.click(R.id.crSave)
        assertEquals(create.getString(R.string.create_name_required), create.findViewById<EditText>(R.id.crName).error?.toString())
        create.type(R.id.crName, "Llave inglesa 10")
        create.click(R.id.crSave)
        assertEquals(create.getString(R.string.create_price_required), create.findViewById<EditText>(R.id.crPrice).error?.toString())
        // Neither failed save reached the server: it still holds its 12 elements, the 11 sold and
        // the inactive saw.
        assertEquals(12, rule.server.elements().size)

        create.type(R.id.crPrice, "41000")
        (taxes.getChildAt(0) as CheckBox).isChecked = true
        // Spinner position 2 corresponds to category id 1, which the created element is checked to
        // carry.
        create.findViewById<Spinner>(R.id.crCategory).setSelection(2)
        create.click(R.id.crSave)
        waitFor { create.isFinishing }
        val made = rule.server.elements().single { it.optString("sku") == "NEW-777" }
        assertEquals("Llave inglesa 10", made.getString("name"))
        assertEquals(41000.0, made.getDouble("sell_price"), 0.0)
        assertEquals(1L, made.getJSONObject("category").getLong("id"))
        assertEquals(1L, made.getJSONArray("taxes").getJSONObject(0).getLong("id"))
        // The created product is stored locally under the id the ERP gave it.
        assertEquals(made.getLong("id"), db.bySku("NEW-777", false)!!.id)

        // Delivering RESULT_OK to the card makes it look the code up again, after which it shows
        // the new product and enables start.
        shadowOf(unknown).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitFor { unknown.text(R.id.cardName) == "Llave inglesa 10" }
        assertTrue(unknown.findViewById<View>(R.id.cardStart).isEnabled)
    }

    @Test
    fun demoModeSellsTheSampleCatalogueWithoutNetwork() {
        rule.signIn()
        // Demo mode with an unreachable ERP: the 20 sample products and their categories appear
        // with no network.
        TabletStore(rule.app).apply { demoMode = true; erpUrl = "http://127.0.0.1:9" }
        val pos = launch<PosActivity>()
        waitFor { pos.names().size == 20 }
        assertTrue(pos.text(R.id.posStatus).startsWith("DEMO · 20 productos"))
        assertEquals(listOf("Todos", "Bebidas", "Entradas", "Fuertes", "Pizzas", "Postres"), pos.rail().map { it.text.toString() })

        val create = Robolectric.buildActivity(ProductCreateActivity::class.java).create().get()
        // In demo mode the create screen finishes itself during create and shows the demo_blocked
        // toast.
        assertTrue(create.isFinishing)
        assertEquals(create.getString(R.string.demo_blocked), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun topBarButtonsOpenTheirScreens() {
        val pos = ready()
        // Clicks a button and waits for the intent of the activity it starts.
        fun opens(id: Int): Intent { pos.click(id); return pos.started() }
        val sales = opens(R.id.posSales)
        assertEquals(SalesListActivity::class.java.name, sales.component!!.className)
        assertFalse(sales.getBooleanExtra("only_open", false))
        val open = opens(R.id.posOpen)
        assertEquals(SalesListActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("only_open", false))
        assertEquals(HeldSalesActivity::class.java.name, opens(R.id.posHeld).component!!.className)
        assertEquals(TablesActivity::class.java.name, opens(R.id.posTables).component!!.className)
        assertEquals(TipsReportActivity::class.java.name, opens(R.id.posTips).component!!.className)
        assertEquals(CheckoutActivity::class.java.name, opens(R.id.posCart).component!!.className)
        val invoices = opens(R.id.posInvoices)
        assertEquals(ErpWebActivity::class.java.name, invoices.component!!.className)
        // The invoices and cash-closing buttons both open ErpWebActivity; they are told apart by
        // text found in their extras.
        assertTrue(invoices.extras.toString().contains("invoicesell"))
        assertTrue(opens(R.id.posCashClosing).extras.toString().contains("closing_cash"))
    }
}
