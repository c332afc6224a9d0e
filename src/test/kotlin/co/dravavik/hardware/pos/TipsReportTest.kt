/*
 * Drives the tips report screen under Robolectric against the test server. Each test signs in,
 * posts invoices with tip percentages through InvoiceApi, opens TipsReportActivity and reads its
 * controls by their position inside the branded content's scroll view. The first test checks the
 * listed rows and the per-person split. It then filters by branch and by state, records the tips,
 * and checks on the server which invoices were marked as accounted. The second test checks that an
 * account without tip rights is turned away, and that a start date after the end date leaves the
 * shown rows alone. ready() must run before sale(), because sale() uses the api that ready() sets.
 */
package co.dravavik.hardware.pos

import android.app.DatePickerDialog
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.R
import co.dravavik.hardware.UserStore
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.waitFor
import java.text.NumberFormat
import java.time.LocalDate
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TipsReportTest {
    @get:Rule val rule = AppRule()

    /**
     * Expected amounts are formatted in Colombian pesos with at most two decimals and passed into
     * the app's own string resources, so a check fails on a wrong value rather than on wording.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 2 }
    /**
     * Set by ready(); calling sale() before ready() fails on this uninitialised lateinit.
     */
    private lateinit var api: InvoiceApi

    private fun ready(email: String = "admin@dravavik.test", password: String = "admin123") {
        val id = rule.signIn(email, password).id
        // The sale data must refresh with an Ok result before invoices are made, otherwise the
        // test stops here.
        assertTrue(CatalogSync.refreshSaleData(rule.app, id) is CatalogSync.Result.Ok)
        // The ERP token stored for the signed-in user authorises the invoice calls; a missing
        // token fails at the !! check.
        api = InvoiceApi(rule.server.url, UserStore(rule.app).erpToken(id)!!)
    }

    /** A sale of one [element] made today on [branch] with a [tip] percentage; answers the ERP's invoice. */
    private fun sale(branch: Int, element: Int, tip: Double) = JSONObject(api.send("POST", "billing_s/invoicesell/", JSONObject()
        .put("user_db_id", 1).put("company", 1).put("branch", branch).put("user", 3).put("tip_percentage", tip)
        .put("details", JSONArray().put(JSONObject().put("element", element).put("quantity", 2)))
        .put("payments", JSONArray())))

    /** The report's controls in screen order: dates, branch, state, people, search, summary, record, rows. */
    private class Screen(a: TipsReportActivity) {
        // The children of the scroll view's LinearLayout are taken in screen order, and every
        // field below depends on that order, so adding a control to the screen shifts the indexes.
        // Index 1, the second date control, is not used here.
        val parts = ((a.findViewById<ViewGroup>(R.id.brandContent).getChildAt(0) as ScrollView).getChildAt(0) as LinearLayout)
            .let { c -> (0 until c.childCount).map { c.getChildAt(it) } }
        val start = parts[0] as Button
        val branch = parts[2] as Spinner
        val state = parts[3] as Spinner
        val people = parts[4] as EditText
        val search = parts[5] as Button
        val summary = parts[6] as TextView
        val record = parts[7] as Button
        val rows = parts[8] as LinearLayout
    }

    private fun open(): Pair<TipsReportActivity, Screen> {
        // Runs the activity through Robolectric's setup() lifecycle before its views are read.
        val a = Robolectric.buildActivity(TipsReportActivity::class.java).setup().get()
        return a to Screen(a)
    }

    @Test
    fun searchesTipsByBranchAndStateThenRecordsThem() {
        ready()
        val hammers = sale(1, 1, 10.0)   // 2 × 25000 + IVA 19 % = 59500 → 5950
        val bulbs = sale(1, 6, 15.0)     // 2 × 6000 + IVA 5 % = 12600 → 1890
        // Same product and tip as the hammers sale but on branch 2, so it is expected only when
        // that branch is searched.
        val north = sale(2, 1, 10.0)
        // A zero tip: the waits below expect this invoice in no list.
        sale(1, 1, 0.0)
        val (a, s) = open()
        // The screen searches on its own when opened; two rows are the tipped branch 1 sales of
        // today, hammers and bulbs.
        waitFor { s.rows.childCount == 2 }
        assertEquals(listOf("Sede Centro", "Sede Norte"), (0 until s.branch.count).map { s.branch.getItemAtPosition(it) })
        assertEquals(a.getString(R.string.tips_row, hammers.getString("invoice"), LocalDate.now().toString(), money.format(5950.0), "10"),
            (s.rows.getChildAt(0) as TextView).text.toString())
        s.people.setText("2")
        // Tips of 5950 + 1890 = 7840 over two rows, split among two people, give 3920 each.
        assertEquals(a.getString(R.string.tips_summary, 2, money.format(7840.0), 2, money.format(3920.0)), s.summary.text.toString())

        s.branch.setSelection(1)
        // Sede Norte holds only the north sale, hence one row.
        s.search.performClick()
        waitFor { s.rows.childCount == 1 }
        s.branch.setSelection(0)
        s.state.setSelection(1)   // pendientes
        s.search.performClick()
        // Back on Sede Centro, the pending hammers and bulbs tips give two rows, after which
        // record is expected to be enabled.
        waitFor { s.rows.childCount == 2 }
        assertTrue(s.record.isEnabled)
        // Another branch picked but not searched: the report on screen is the one recorded.
        s.branch.setSelection(1)
        s.record.performClick()
        // Accepts the confirmation dialog that recording opens.
        topDialog().clickButton(R.id.bdOk)
        // Recorded in the ERP, and the pending search then shows the branch now picked.
        waitFor { s.rows.childCount == 1 }
        assertEquals(a.getString(R.string.tips_recorded), ShadowToast.getTextOfLatestToast())
        // Every invoice on the server, keyed by id, with its is_tip_accounted flag.
        val accounted = rule.server.invoices().associate { it.getLong("id") to it.getBoolean("is_tip_accounted") }
        assertTrue(accounted.getValue(hammers.getLong("id")) && accounted.getValue(bulbs.getLong("id")))
        // The north invoice stays unaccounted because recording used the searched Sede Centro
        // report, not the branch picked afterwards.
        assertFalse(accounted.getValue(north.getLong("id")))
    }

    @Test
    fun refusedWithoutTipRightsAndForADateRangeEndingBeforeItStarts() {
        // With the cashier signed in, the activity finishes during setup and leaves a refusal
        // toast.
        ready("caja@dravavik.test", "caja123")
        val cashier = Robolectric.buildActivity(TipsReportActivity::class.java).setup().get()
        assertTrue(cashier.isFinishing)
        assertEquals(cashier.getString(R.string.tips_not_allowed), ShadowToast.getTextOfLatestToast())

        // Signing in again as admin gives the rights that the rest of the test needs.
        ready()
        sale(1, 1, 10.0)
        val (a, s) = open()
        waitFor { s.rows.childCount == 1 }
        s.start.performClick()
        val picker = topDialog() as DatePickerDialog
        val tomorrow = LocalDate.now().plusDays(1)
        // DatePickerDialog counts months from zero, hence monthValue - 1.
        picker.updateDate(tomorrow.year, tomorrow.monthValue - 1, tomorrow.dayOfMonth)
        // button1 is the dialog's positive button, which applies the picked date.
        picker.clickButton(android.R.id.button1)
        assertEquals(a.getString(R.string.tips_from, tomorrow.toString()), s.start.text.toString())
        s.search.performClick()
        assertEquals(a.getString(R.string.tips_bad_range), ShadowToast.getTextOfLatestToast())
        // The refused search keeps the earlier single row on screen.
        assertEquals(1, s.rows.childCount)
    }
}
