/*
 * Checks how customers created on the tablet reach the ERP, and how ERP customers are copied back,
 * against the test server that AppRule provides. Each test first calls ready(). It then creates
 * local customers through PosDb, starts a round with PosSync.request and polls with waitFor until
 * the local rows show the outcome. Assertions compare both sides: the server's persons, invoices
 * and conflicts, and the local sync states, ids and queued sale payloads. Two tests also drive
 * CustomerConflictsActivity and CustomerConflictActivity to check the list rows, the choices for
 * each field and the retry dialog.
 */
package co.dravavik.hardware.pos

import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import co.dravavik.hardware.AppRule
import co.dravavik.hardware.R
import co.dravavik.hardware.UserStore
import co.dravavik.hardware.click
import co.dravavik.hardware.clickButton
import co.dravavik.hardware.text
import co.dravavik.hardware.textOf
import co.dravavik.hardware.topDialog
import co.dravavik.hardware.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CustomerSyncTest {
    /**
     * Supplies the application, the test server, sign-in and the network switch that every test
     * here relies on.
     */
    @get:Rule val rule = AppRule()

    /**
     * Set only by ready(), so any test that reads db or userId before calling it fails with
     * UninitializedPropertyAccessException.
     */
    private lateinit var db: PosDb
    private lateinit var userId: String

    /**
     * Signed in, with the sale data downloaded and the sync user noted as PosActivity does on open;
     * the device's network has internet access.
     */
    private fun ready() {
        rule.online()
        userId = rule.signIn().id
        db = PosDb(rule.app)
        // Fails early if the sale-data download did not return Ok, so later failures cannot come
        // from a missing catalogue.
        assertTrue(CatalogSync.refreshSaleData(rule.app, userId) is CatalogSync.Result.Ok)
        db.putMeta("sync_user", userId)
    }

    /**
     * Acts as the ERP side (another tablet or an admin) with the signed-in user's stored ERP
     * token; the !! fails the test if no token was kept for userId.
     */
    private fun erpApi() = PosApi(rule.server.url, UserStore(rule.app).erpToken(userId)!!)

    /**
     * first throws NoSuchElementException if the server has no person with that id.
     */
    private fun person(id: Long) = rule.server.persons().first { it.getLong("id") == id }

    /**
     * With the defaults, the identification and cell equal those of ERP person 4, so syncing links
     * to her. Passing another last name or cell makes a second version of the same person.
     */
    private fun maria(last: String = "López", cell: String = "3009876543") = db.createLocalCustomer(
        "María", last, "1", "1032456789", cell, "Carrera 15 # 80-12", "maria.lopez@correo.test",
    )

    @Test
    fun roundLinksCreatedAndSameCustomersAndRewritesTheirSales() {
        ready()
        // The keyboard leaves a space after a suggested word.
        val ana = db.createLocalCustomer("Ana ", "Ruiz", "1", " 1099888777", "3201234567", "Calle 9 # 1-2", "")
        assertEquals("Ana Ruiz", ana.name)
        // Keeps María's local id from equalling Ana's when both are created in the same
        // millisecond.
        Thread.sleep(2)   // a local id is the creation time in ms
        val same = maria()
        // The sale names Ana's local id as its user; after the round that id must be replaced by
        // her new ERP id, both in the invoice and in the stored payload.
        val payload = JSONObject().put("company", 1).put("branch", 1).put("user", ana.id).put("client_uuid", "s-1")
            .put("details", org.json.JSONArray().put(JSONObject().put("element", 1).put("unit_value", 25000).put("quantity", 1)))
            .put("payments", org.json.JSONArray())
        // 29750.0 is the same price the catalogue grid shows for product 1.
        db.enqueueSale("s-1", userId, payload.toString(), false, 29750.0, ana.name, ana.id)

        PosSync.request(rule.app, "test")
        waitFor { db.sale("s-1")?.status == "sent" }

        // Ana is looked up by her trimmed identification, so a match proves the ERP received the
        // value without the leading space.
        val created = rule.server.persons().first { it.getString("identification") == "1099888777" }
        assertEquals("Ana Ruiz", created.getString("full_name"))
        assertEquals("3201234567", created.getString("cell"))
        val id = created.getLong("id")
        assertEquals(CustomerState.SYNCED, db.customerById(id)!!.syncState)
        // The local-id row is gone once the customer is stored under the ERP id, so nothing is
        // left to send twice.
        assertNull(db.customerById(ana.id))
        assertEquals(id, rule.server.invoices().single().getJSONObject("user").getLong("id"))
        assertEquals(id, JSONObject(db.sale("s-1")!!.payload).getLong("user"))
        // Same data as the ERP's María: linked to her, nothing new in the ERP.
        assertNull(db.customerById(same.id))
        assertEquals(CustomerState.SYNCED, db.customerByIdentification("1032456789")!!.also { assertEquals(4L, it.id) }.syncState)
        // The count grows by Ana alone; the link to María created no ERP person.
        assertEquals(7, rule.server.persons().size)
    }

    @Test
    fun conflictKeepsBothVersionsUntilTheErpResolvesIt() {
        ready()
        // Changing the ERP address of person 4 while the tablet changes her cell makes the two
        // versions differ in different fields, which the round reports as a conflict.
        rule.server.change("user", 4, JSONObject().put("address", "Calle 1 # 2-3"))
        val local = maria(cell = "3110000000")

        PosSync.request(rule.app, "test")
        waitFor { db.customerById(local.id)?.syncState == CustomerState.CONFLICT }

        val kept = db.customerById(local.id)!!
        assertEquals("3110000000", kept.cell)
        // remoteJson keeps the ERP version alongside the tablet's, so neither side's edit is lost
        // while the conflict is open.
        assertEquals("Calle 1 # 2-3", customerFromJson(JSONObject(kept.remoteJson)).address)
        assertEquals("3009876543", person(4).getString("cell"))
        // The conflict id stored locally is the same one the server lists, which lets a later poll
        // match the resolution.
        assertEquals(listOf(kept.conflictId), rule.server.conflicts().map { it.getLong("id") })

        // Resolved in the ERP (another tablet): the next round's poll links the local customer.
        erpApi().post(
            "app/customer-sync/resolve/",
            JSONObject().put("conflict_id", kept.conflictId).put("choices", JSONObject().put("cell", "tablet")),
        )
        // No screen is involved here: the second round's poll alone turns the local row into a
        // link to person 4, merging the tablet's cell with the ERP's address.
        PosSync.request(rule.app, "test")
        waitFor { db.customerById(local.id) == null }
        val linked = db.customerById(4)!!
        assertEquals("3110000000", linked.cell)
        assertEquals("Calle 1 # 2-3", linked.address)
        assertEquals(CustomerState.SYNCED, linked.syncState)
    }

    @Test
    fun conflictIsResolvedOnTheScreenFieldByField() {
        ready()
        rule.server.change("user", 4, JSONObject().put("address", "Calle 1 # 2-3"))
        // Last name and cell differ on the tablet and the address differs in the ERP, so three
        // fields need a choice.
        val local = maria(last = "López Gil", cell = "3110000000")
        // Set so that the test can later confirm that the selected customer is switched to the
        // linked ERP id 4.
        PosState.customer = local
        PosSync.request(rule.app, "test")
        waitFor { db.customerById(local.id)?.syncState == CustomerState.CONFLICT }

        val tray = Robolectric.buildActivity(CustomerConflictsActivity::class.java).setup().get()
        val list = tray.findViewById<ListView>(R.id.ccList)
        val row = list.adapter.getView(0, null, list)
        assertEquals(1, list.adapter.count)
        assertEquals("María López Gil · 1032456789", row.findViewById<TextView>(R.id.saleTitle).text.toString())
        assertEquals(tray.getString(R.string.cc_conflict_row), row.findViewById<TextView>(R.id.saleInfo).text.toString())
        shadowOf(list).performItemClick(0)
        val next: Intent = shadowOf(tray).nextStartedActivity
        assertEquals(CustomerConflictActivity::class.java.name, next.component!!.className)

        val controller = Robolectric.buildActivity(CustomerConflictActivity::class.java, next).setup()
        var screen = controller.get()
        assertEquals(screen.getString(R.string.cc_header, "1032456789"), screen.text(R.id.cfcHeader))
        val fields = screen.findViewById<ViewGroup>(R.id.cfcFields)
        // Finds a field's label TextView and takes the view that follows it as that field's
        // RadioGroup; first throws if no child carries the label.
        fun group(label: Int): RadioGroup {
            val i = (0 until fields.childCount).first { (fields.getChildAt(it) as? TextView)?.text == screen.getString(label) }
            return fields.getChildAt(i + 1) as RadioGroup
        }
        assertEquals("Igual en ambos: María", (fields.getChildAt(1) as TextView).text.toString())
        val address = group(R.string.cf_address)
        assertEquals("ERP: Calle 1 # 2-3", (address.getChildAt(0) as RadioButton).text.toString())
        assertEquals("Tableta: Carrera 15 # 80-12", (address.getChildAt(1) as RadioButton).text.toString())
        // For every differing field the ERP option (child 0) starts checked.
        assertEquals(listOf(true, true, true), listOf(R.string.cf_last, R.string.cf_cell, R.string.cf_address).map {
            (group(it).getChildAt(0) as RadioButton).isChecked
        })

        // Switches every field to the tablet and then sets only the address back to the ERP. The
        // expected result is tablet last name and cell with the ERP address, on both sides.
        screen.click(R.id.cfcAllTablet)
        address.getChildAt(0).performClick()
        // A recreated screen (a rotation) keeps each field's own choice.
        screen = controller.recreate().get()
        screen.click(R.id.cfcUnify)
        // Unify finishes the screen only after the work completes, so waiting for isFinishing
        // orders the assertions after the save.
        waitFor { screen.isFinishing }

        val erp = person(4)
        assertEquals(listOf("López Gil", "3110000000", "Calle 1 # 2-3"), listOf("last_name", "cell", "address").map { erp.getString(it) })
        val tablet = db.customerById(4)!!
        assertEquals(listOf("López Gil", "3110000000", "Calle 1 # 2-3"), listOf(tablet.lastName, tablet.cell, tablet.address))
        assertNull(db.customerById(local.id))
        assertEquals(4L, PosState.customer!!.id)
        // single() also proves that resolving did not open a second conflict.
        assertEquals("resolved", rule.server.conflicts().single().getString("status"))
    }

    @Test
    fun anErrorIsListedAndRetried() {
        ready()
        // A document type the ERP does not have yet is refused for good (400).
        val local = db.createLocalCustomer("Luis", "Mora", "12", "1098765", "", "", "")
        PosSync.request(rule.app, "test")
        waitFor { db.customerById(local.id)?.syncState == CustomerState.ERROR }

        val tray = Robolectric.buildActivity(CustomerConflictsActivity::class.java).setup().get()
        val list = tray.findViewById<ListView>(R.id.ccList)
        val error = db.customerById(local.id)!!.syncError
        // The server's rejection text, naming the type_document field, is kept as syncError and
        // shown in the row.
        assertTrue(error, error.contains("type_document"))
        assertEquals(
            tray.getString(R.string.cc_error_row, error),
            list.adapter.getView(0, null, list).findViewById<TextView>(R.id.saleInfo).text.toString(),
        )

        // After this document type is added in the ERP, the retry started from the dialog below is
        // accepted.
        erpApi().post("base_model_s/typedocument/", JSONObject().put("label", "NUIP"))
        shadowOf(list).performItemClick(0)
        val ask = topDialog()
        assertTrue(ask.textOf(R.id.bdMessage).startsWith("El cliente Luis Mora no se pudo enviar"))
        ask.clickButton(R.id.bdOk)
        waitFor { db.customerById(local.id) == null }
        assertEquals("1098765", db.customerByIdentification("1098765")!!.identification)
        // The tray empties once the only failed customer has been sent, and then shows its empty
        // view.
        waitFor { tray.findViewById<TextView>(R.id.ccEmpty).isShown }
    }

    @Test
    fun erpCustomersAreCopiedInPagesForOfflineSearch() {
        ready()
        val api = erpApi()
        // 520 new persons are posted so that the copy cannot fit in one page.
        repeat(520) { api.post("base_model_s/user/", JSONObject().put("first_name", "Cliente $it").put("identification", "77$it")) }

        PosSync.request(rule.app, "test")
        // Allows up to 60 s because the copy of all pages happens in a single round.
        waitFor(60_000) { PosSync.customersReady(db) }
        // 526 rows after adding 520 persons, with customers_last_id "526" marking the highest
        // copied id. The next round asks only for ids above it.
        assertEquals(526, db.customerCount())
        assertEquals("526", db.meta("customers_last_id"))
        // The lowercase query finds "Cliente 519", so the search ignores case; single() shows that
        // no other copied name matches.
        assertEquals("Cliente 519", db.searchCustomers("cliente 519").single().name)

        // The next round brings only what is new (id > last copied).
        api.post("base_model_s/user/", JSONObject().put("first_name", "Nueva").put("identification", "990"))
        PosSync.request(rule.app, "test")
        waitFor { db.customerCount() == 527 }
        assertEquals("Nueva", db.searchCustomers("990").single().name)
    }
}
