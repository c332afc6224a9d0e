/*
 * Lists the local customers whose sync state is conflict or error and lets the user act on each
 * one. The list is rebuilt from PosDb in onStart and again whenever PosSync notifies the
 * registered listener, between onStart and onStop. Tapping a conflict row opens
 * CustomerConflictActivity with the customer's id. Tapping an error row asks whether to retry,
 * then requeues the customer and requests a sync.
 */
package co.dravavik.hardware.pos

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R

/** Bandeja de clientes con conflicto de identificación y errores de sincronización. */
class CustomerConflictsActivity : BrandActivity() {

    private lateinit var db: PosDb
    private lateinit var list: ListView
    private lateinit var empty: TextView
    private val adapter = Rows()
    /**
     * Kept in a field so the same function object is passed to both addListener and
     * removeListener.
     */
    private val listener: () -> Unit = { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_conflicts)
        title = getString(R.string.cc_title)
        db = PosDb(this)
        list = findViewById(R.id.ccList)
        empty = findViewById(R.id.ccEmpty)
        list.adapter = adapter
        // The position indexes the adapter's current items list, which reload replaces as a whole.
        list.setOnItemClickListener { _, _, position, _ -> open(adapter.items[position]) }
    }

    override fun onStart() {
        super.onStart()
        PosSync.addListener(listener)
        // Reloads on every start, so changes made in CustomerConflictActivity show up on return.
        reload()
    }

    override fun onStop() {
        PosSync.removeListener(listener)
        super.onStop()
    }

    private fun reload() {
        adapter.items = db.customersByState(CustomerState.CONFLICT, CustomerState.ERROR)
        adapter.notifyDataSetChanged()
        // The empty-state text is shown only when neither state has any customer.
        empty.visibility = if (adapter.items.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun open(customer: Customer) {
        // Any state other than CONFLICT takes the retry path. Only ERROR rows are loaded besides
        // conflicts.
        if (customer.syncState == CustomerState.CONFLICT) {
            startActivity(
                Intent(this, CustomerConflictActivity::class.java)
                    .putExtra(CustomerConflictActivity.EXTRA_ID, customer.id),
            )
        } else {
            BrandDialog.confirm(
                this,
                getString(R.string.cc_error_ask, customer.name, customer.syncError),
                R.string.sales_retry,
            ) {
                // This runs only if the user confirms. The sync request is made after the requeue,
                // and the list is reloaded so the row's new state shows at once.
                db.requeueCustomer(customer.id)
                PosSync.request(this, "customer-retry")
                reload()
            }
        }
    }

    /**
     * Reuses the sale row layout. The title is "name · identification" and the second line holds
     * either a fixed conflict text or the stored sync error.
     */
    private inner class Rows : BaseAdapter() {
        var items: List<Customer> = emptyList()

        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        /**
         * The customer's database id serves as the stable row id.
         */
        override fun getItemId(position: Int) = items[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: layoutInflater.inflate(R.layout.item_sale, parent, false)
            val customer = items[position]
            view.findViewById<TextView>(R.id.saleTitle).text =
                "${customer.name} · ${customer.identification}"
            view.findViewById<TextView>(R.id.saleInfo).text =
                if (customer.syncState == CustomerState.CONFLICT) getString(R.string.cc_conflict_row)
                else getString(R.string.cc_error_row, customer.syncError)
            return view
        }
    }
}
