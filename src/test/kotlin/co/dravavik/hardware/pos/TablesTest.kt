/*
 * Robolectric tests of table choice: the grid of free and busy tables drawn from open bills on the
 * test server, picking one of several bills on a table, moving the bill being edited, and the
 * floor-plan designer saving to and loading from the server. ready() signs in and downloads sale
 * data with 8 tables; openBill posts an unpaid invoice straight to the ERP API. Views are found by
 * walking the activity's content view, and FloorCanvas.touch maps plan coordinates to view pixels
 * using the same fit the canvas draws with.
 */
package co.dravavik.hardware.pos

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.R
import co.dravavik.hardware.all
import co.dravavik.hardware.UserStore
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.waitFor
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Every view under the activity's content, in layout order. */
private fun Activity.allViews(): List<View> = findViewById<View>(android.R.id.content).all()

private inline fun <reified T : View> Activity.views(): List<T> = allViews().filterIsInstance<T>()

/**
 * Matches a button by its resource string; throws if none matches.
 */
private fun Activity.button(label: Int): Button = views<Button>().first { it.text.toString() == getString(label) }

@RunWith(RobolectricTestRunner::class)
class TablesTest {
    @get:Rule val rule = AppRule()

    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
    private lateinit var api: InvoiceApi

    /** The seeded admin signed in, with the sale data (8 tables) downloaded as checkout does. */
    private fun ready() {
        val id = rule.signIn().id
        assertTrue(CatalogSync.refreshSaleData(rule.app, id) is CatalogSync.Result.Ok)
        api = InvoiceApi(rule.server.url, UserStore(rule.app).erpToken(id)!!)
    }

    /** An open bill (a kitchen order: no payments) of [qty] hammers on [table]; answers the ERP's invoice. */
    private fun openBill(table: Int, qty: Int) = JSONObject(api.send("POST", "billing_s/invoicesell/", JSONObject()
        .put("user_db_id", 1).put("company", 1).put("branch", 1).put("user", 3).put("pos_table_number", table)
        .put("details", JSONArray().put(JSONObject().put("element", 1).put("unit_value", 25000).put("quantity", qty)))
        .put("payments", JSONArray())))

    /**
     * A new activity each call, so every call reloads the open bills.
     */
    private fun tables(): TablesActivity = Robolectric.buildActivity(TablesActivity::class.java).setup().get()

    /** The grid cells' texts once the open bills arrived. */
    private fun cells(a: TablesActivity, count: Int): List<String> {
        val grid = a.views<GridLayout>().single()
        // Cells appear only once the bills arrive; the cast below fails if a child is not a
        // Button.
        waitFor { grid.childCount == count }
        return (0 until count).map { (grid.getChildAt(it) as Button).text.toString() }
    }

    /** A touch at plan point ([x], [y]) of the canvas as last drawn (drawing fits the plan to the view). */
    private fun FloorCanvas.touch(action: Int, x: Int, y: Int) {
        // Drawing first makes the canvas use its current size; s is the uniform fit scale, and the
        // plan is centred. Example: a 800×600 view over a 400×400 plan gives s = 1.5, x offset
        // 100, y offset 0, so plan point (25, 25) becomes (137.5, 37.5).
        draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)))
        val s = minOf(width / plan.w.toFloat(), height / plan.h.toFloat())
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (width - plan.w * s) / 2 + x * s, (height - plan.h * s) / 2 + y * s, 0))
    }

    @Test
    fun gridShowsFreeAndBusyTablesAndPicksAFreeOne() {
        ready()
        val bill = openBill(2, 2)
        val a = tables()
        val cells = cells(a, 8)
        assertEquals("1\nLibre", cells[0])
        // A busy cell shows the open bill's total instead of "Libre".
        assertEquals("2\n" + money.format(bill.getDouble("total")), cells[1])
        assertEquals(View.VISIBLE, a.button(R.string.floor_configure).visibility)

        (a.views<GridLayout>().single().getChildAt(2) as Button).performClick()
        // Cell index 2 is table 3; a free table is picked at once and the screen closes.
        assertEquals(3, PosState.tableNumber)
        assertTrue(a.isFinishing)
    }

    @Test
    fun collectsOneOfASplitTablesBillsThenMovesItToAFreeTable() {
        ready()
        // Two bills on table 4, so tapping its cell asks which one to collect.
        val first = openBill(4, 1)
        val second = openBill(4, 3)
        val a = tables()
        cells(a, 8)
        (a.views<GridLayout>().single().getChildAt(3) as Button).performClick()
        val pick = topDialog() as AlertDialog
        assertEquals(2, pick.listView.adapter.count)
        assertEquals("Cuenta 2 · " + money.format(second.getDouble("total")), pick.listView.adapter.getItem(1))
        // Item 1 is the second bill: it loads into the till as the invoice being edited, with its
        // 3 hammers on table 4.
        shadowOf(pick).clickOnItem(1)
        waitFor { a.isFinishing }
        assertEquals(CheckoutActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(second.getLong("id"), PosState.editingInvoiceId)
        assertEquals(4, PosState.tableNumber)
        assertEquals(3.0, PosState.cart.lines.single().quantity, 0.0)

        // From checkout's table button: the bill being edited goes to table 6.
        val move = tables()
        cells(move, 8)
        (move.views<GridLayout>().single().getChildAt(5) as Button).performClick()
        waitFor { move.isFinishing }
        assertEquals(6, rule.server.invoices().first { it.getLong("id") == second.getLong("id") }.getInt("pos_table_number"))
        val after = cells(tables(), 8)
        assertEquals("4\n" + money.format(first.getDouble("total")), after[3])
        assertEquals("6\n" + money.format(second.getDouble("total")), after[5])
    }

    @Test
    fun planDrawnInTheDesignerIsSavedAndShownByTheTablesAfterARestart() {
        ready()
        val bill = openBill(2, 2)
        // Another company's plan, the only one saved so far, is neither shown nor overwritten.
        val other = JSONObject(api.send("POST", "base_model_s/company/", JSONObject().put("name", "Otra")))
        val foreign = JSONObject(api.send("POST", "base_model_s/posfloorplan/",
            JSONObject().put("corporation", other.getLong("id")).put("data", FloorPlan().toJson().toString())))
        val a = tables()
        cells(a, 8)
        a.button(R.string.floor_configure).performClick()
        val d = Robolectric.buildActivity(FloorDesignerActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        val save = d.button(R.string.floor_save)
        // Save stays disabled until the designer has loaded the current plan.
        waitFor { save.isEnabled }

        // Two tables side by side, then a zone drawn around them.
        d.button(R.string.floor_add_table_button).performClick()
        d.button(R.string.floor_add_table_button).performClick()
        d.button(R.string.floor_tool_zone).performClick()
        val canvas = d.views<FloorCanvas>().single()
        // Dragging from (25, 25) to (250, 150) draws a zone 225 wide and 125 high.
        canvas.touch(MotionEvent.ACTION_DOWN, 25, 25)
        canvas.touch(MotionEvent.ACTION_MOVE, 250, 150)
        canvas.touch(MotionEvent.ACTION_UP, 250, 150)
        assertEquals(listOf(PlanZone("z3", "Zona 1", Plan.COLORS[0], 25, 25, 225, 125)), canvas.plan.zones)
        assertTrue(d.views<android.widget.TextView>().any { it.text.toString() == "Zona 1: 2 mesas · 8 puestos" })
        // Undo removes the zone and redo puts it back before saving.
        d.button(R.string.floor_undo).performClick()
        assertTrue(canvas.plan.zones.isEmpty())
        d.button(R.string.floor_redo).performClick()
        save.performClick()
        // Waits for a second plan row and for save to become enabled again.
        waitFor { rule.server.floorPlans().size == 2 && save.isEnabled }

        // The other company's plan keeps its data and is not overwritten.
        assertEquals(foreign.getString("data"), rule.server.floorPlans().single { it.getLong("id") == foreign.getLong("id") }.getString("data"))
        val row = rule.server.floorPlans().single { it.getLong("id") != foreign.getLong("id") }
        assertEquals(1L, row.getJSONObject("corporation").getLong("id"))
        val saved = FloorPlan.parse(row.getString("data"))
        // The two added tables sit 100 apart at y 75.
        assertEquals(listOf(1 to (75 to 75), 2 to (175 to 75)), saved.tables.map { it.number to (it.x to it.y) })
        assertEquals(1, saved.zones.size)
        // Saving also sets the table count to 2, both in the ERP settings and in the local sale
        // context.
        assertEquals(2, rule.server.settings().single().getInt("pos_tables_number"))
        assertEquals(2, PosState.saleContext(PosDb(rule.app))!!.tablesNumber)

        // A new screen loads the plan back: table 2 busy with its bill, and a tap on table 1 picks it.
        val again = tables()
        waitFor { again.views<FloorCanvas>().isNotEmpty() }
        val shown = again.views<FloorCanvas>().single()
        assertEquals(saved, shown.plan)
        assertEquals(mapOf(2 to money.format(bill.getDouble("total"))), shown.busy)
        // A press on table 1 that swipes away is no tap.
        shown.touch(MotionEvent.ACTION_DOWN, 75, 75)
        shown.touch(MotionEvent.ACTION_MOVE, 400, 300)
        shown.touch(MotionEvent.ACTION_UP, 400, 300)
        assertFalse(again.isFinishing)
        shown.touch(MotionEvent.ACTION_DOWN, 75, 75)
        shown.touch(MotionEvent.ACTION_UP, 75, 75)
        assertEquals(1, PosState.tableNumber)
        assertTrue(again.isFinishing)

        // The designer opens it for editing.
        val edit = Robolectric.buildActivity(FloorDesignerActivity::class.java, Intent()).setup().get()
        waitFor { edit.button(R.string.floor_save).isEnabled }
        assertEquals(saved, edit.views<FloorCanvas>().single().plan)
    }

    @Test
    fun designerSampleKeepsItsSizesAndTableEditsRefuseAUsedNumber() {
        ready()
        val d = Robolectric.buildActivity(FloorDesignerActivity::class.java).setup().get()
        waitFor { d.button(R.string.floor_save).isEnabled }
        d.button(R.string.floor_sample).performClick()
        // Loading the sample needs a confirmation first.
        topDialog().clickButton(R.id.bdOk)
        val canvas = d.views<FloorCanvas>().single()
        assertEquals((1..8).toList(), canvas.plan.tables.map { it.number })
        // The sample's round table for six is 80 px across, fixed.
        assertEquals(Triple(80, 80, false), canvas.plan.tables[2].let { Triple(it.w, it.h, it.auto) })

        // Tap at (125, 125) shows the editor for table 1.
        canvas.touch(MotionEvent.ACTION_DOWN, 125, 125)
        canvas.touch(MotionEvent.ACTION_UP, 125, 125)
        assertTrue(d.views<android.widget.TextView>().any { it.text.toString() == "Mesa 1" })
        val number = d.views<android.widget.EditText>()[1]   // after the new table's seats
        // 2 is already used, so the field shows an error and the table keeps number 1.
        number.setText("2")
        assertEquals(d.getString(R.string.floor_number_invalid), number.error)
        assertEquals(1, canvas.plan.tables[0].number)
        number.setText("12")
        assertEquals(12, canvas.plan.tables[0].number)
        d.button(R.string.floor_duplicate).performClick()
        // The duplicate takes number 1, freed when table 1 became 12.
        assertEquals(1, canvas.plan.tables.last().number)
        d.button(R.string.floor_delete_table).performClick()
        assertEquals(8, canvas.plan.tables.size)

        // Exiting with unsaved changes asks first; confirming closes without saving any plan to
        // the server.
        d.button(R.string.floor_exit).performClick()
        assertFalse(d.isFinishing)
        topDialog().clickButton(R.id.bdOk)
        assertTrue(d.isFinishing)
        assertTrue(rule.server.floorPlans().isEmpty())
    }
}
