/*
 * Resolves one customer sync conflict by comparing the tablet row with the ERP copy stored in its
 * remoteJson and posting the operator's per-field picks to the ERP. onCreate finds the local row
 * among conflict-state customers, parses the remote copy, and adds one radio pair to groups for
 * each field whose values differ. unify reads those groups into a choices object and posts it on
 * the single worker thread. On the main thread it then either links the returned customer to the
 * local row and refreshes the POS state, or shows the error. The sending flag blocks a second
 * submission until the first one has returned.
 */
package co.dravavik.hardware.pos

import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Resolves one customer sync conflict field by field:
 * per differing field the operator picks the ERP value or the tablet value,
 * defaulting to the ERP's; fields that already match collapse to a note; the
 * choices are sent to the ERP, whose resolved customer is linked to the
 * local row.
 */
class CustomerConflictActivity : BrandActivity() {

    companion object {
        /**
         * Intent extra that carries the local customer id; when it is absent, the lookup searches
         * for id 0.
         */
        const val EXTRA_ID = "local_id"
    }

    private lateinit var db: PosDb
    private lateinit var local: Customer
    private lateinit var remote: Customer
    /**
     * Changed only on the main thread. It becomes true when a request is dispatched and false when
     * the UI callback runs, whether the request succeeded or failed.
     */
    private var sending = false
    /**
     * Holds entries only for fields whose values differ; unify treats a field with no entry as an
     * ERP choice.
     */
    private val groups = mutableMapOf<String, RadioGroup>()
    /**
     * A single thread runs resolve requests one at a time; onDestroy shuts it down.
     */
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * This order sets both the on-screen order and the keys sent in choices. Identification is not
     * a choosable field; it only appears in the header.
     */
    private val fields = listOf(
        "first_name" to R.string.cf_first,
        "last_name" to R.string.cf_last,
        "type_document" to R.string.cf_type,
        "cell" to R.string.cf_cell,
        "address" to R.string.cf_address,
        "email" to R.string.cf_email,
    )

    /**
     * Any key not matched above returns the email, so a new field key must be added here as well.
     */
    private fun value(c: Customer, key: String): String = when (key) {
        "first_name" -> c.firstName
        "last_name" -> c.lastName
        "type_document" -> c.typeDocument
        "cell" -> c.cell
        "address" -> c.address
        else -> c.email
    }

    private fun display(key: String, v: String): String = when {
        v.isEmpty() -> getString(R.string.cc_empty)
        // The type renders with its name, not its code.
        key == "type_document" -> documentTypeName(v)
        else -> v
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_conflict)
        setTitle(getString(R.string.cc_title))
        db = PosDb(this)

        val localId = intent.getLongExtra(EXTRA_ID, 0)
        // Only conflict-state rows are searched. If the id is not among them, the activity
        // finishes before any field is built.
        val found = db.customersByState(CustomerState.CONFLICT).firstOrNull { it.id == localId } ?: run {
            finish()
            return
        }
        local = found
        remote = customerFromJson(JSONObject(local.remoteJson))
        findViewById<TextView>(R.id.cfcHeader).text =
            getString(R.string.cc_header, local.identification)

        val container = findViewById<LinearLayout>(R.id.cfcFields)
        for ((key, labelRes) in fields) {
            val tabletValue = value(local, key)
            val erpValue = value(remote, key)
            container.addView(TextView(this).apply {
                text = getString(labelRes)
                setTextColor(getColor(R.color.brand_blue))
                textSize = 15f
                setPadding(0, 18, 0, 2)
            })
            // Values are compared after normalize, not raw, so pairs that normalize to the same
            // string get a note instead of a choice.
            if (normalize(tabletValue) == normalize(erpValue)) {
                // Matching values get a note, no control.
                container.addView(TextView(this).apply {
                    text = getString(R.string.cc_same, display(key, erpValue))
                    setTextColor(getColor(R.color.gray_dark))
                    textSize = 14f
                })
            } else {
                val group = RadioGroup(this).apply {
                    orientation = RadioGroup.VERTICAL
                    addView(RadioButton(this@CustomerConflictActivity).apply {
                        // The first button is the ERP value, the second the tablet value. Each
                        // group has its own pair of ids (1001/1002, then 1003/1004, ...), so a
                        // recreated screen restores each group's own choice.
                        id = 1001 + 2 * groups.size
                        text = getString(R.string.cc_erp_value, display(key, erpValue))
                        textSize = 15f
                    })
                    addView(RadioButton(this@CustomerConflictActivity).apply {
                        id = 1002 + 2 * groups.size
                        text = getString(R.string.cc_tablet_value, display(key, tabletValue))
                        textSize = 15f
                    })
                    // Preselects the ERP button, so an untouched group resolves to "erp".
                    check(getChildAt(0).id) // default: the ERP value
                }
                groups[key] = group
                container.addView(
                    group, ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                )
            }
        }

        findViewById<Button>(R.id.cfcAllErp).setOnClickListener {
            // Both bulk buttons touch only the existing groups, using child 0 for ERP and child 1
            // for tablet.
            groups.values.forEach { it.check(it.getChildAt(0).id) }
        }
        findViewById<Button>(R.id.cfcAllTablet).setOnClickListener {
            groups.values.forEach { it.check(it.getChildAt(1).id) }
        }
        findViewById<Button>(R.id.cfcUnify).setOnClickListener { unify() }
    }

    private fun unify() {
        if (sending) return
        if (!PosSync.hasNetwork(this)) {
            Toast.makeText(this, R.string.cc_needs_network, Toast.LENGTH_LONG).show()
            return
        }

        val choices = JSONObject()
        for ((key, _) in fields) {
            // A field counts as "tablet" only if its group exists and its second button is
            // checked. For example, a matching email has no group, so it is sent as "erp".
            val tablet = groups[key]?.let { it.checkedRadioButtonId == it.getChildAt(1).id } ?: false
            choices.put(key, if (tablet) "tablet" else "erp")
        }

        // Set before dispatch, so a second tap returns at the sending check above.
        sending = true
        worker.execute {
            val outcome: Result<Customer> = try {
                val store = UserStore(this)
                // A missing token or a null session user throws inside the try, so it becomes a
                // failure result and its message appears in the dialog.
                val token = store.erpToken(Session.user!!.id)
                    ?: error("Sin sesión")
                val url = TabletStore(this).erpUrl
                val result = PosApi(url, token).post(
                    "app/customer-sync/resolve/",
                    JSONObject()
                        .put("conflict_id", local.conflictId)
                        .put("choices", choices),
                )
                // The response must contain a "customer" object; if that key is missing, the
                // exception turns into a failure result.
                Result.success(customerFromJson(JSONObject(result).getJSONObject("customer")))
            } catch (e: Exception) {
                Result.failure(e)
            }
            // The database link, the POS state change, the toast and finish all run back on the
            // main thread.
            runOnUiThread {
                sending = false
                outcome.onSuccess { resolved ->
                    db.linkCustomer(local.id, resolved)
                    AppLog.i("pos", "Cliente ${resolved.identification} unificado con el ERP")
                    val cur = PosState.customer
                    // If the open sale uses this local customer, the sale switches to the resolved
                    // ERP record.
                    if (cur != null && cur.id == local.id) PosState.customer = resolved
                    PosSync.request(this, "customer-unified")
                    Toast.makeText(this, R.string.cc_done, Toast.LENGTH_LONG).show()
                    finish()
                }.onFailure {
                    // On failure the screen stays open, and sending has already been reset, so the
                    // operator can press unify again.
                    BrandDialog.confirm(
                        this,
                        getString(R.string.cc_failed, it.message ?: ""),
                        R.string.btn_accept,
                    ) { }
                }
            }
        }
    }

    override fun onDestroy() {
        // Stops the worker and tries to interrupt any request still in flight.
        worker.shutdownNow()
        super.onDestroy()
    }
}
