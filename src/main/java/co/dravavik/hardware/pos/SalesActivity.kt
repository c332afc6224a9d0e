/*
 * Shows the device's saved outbox sales and lets the cashier resend them. Each reload reads the
 * sales list and counts from PosDb into `items`, then tells the adapter to redraw. Taps on a row
 * go to onSale, and the row buttons open ReceiptActivity. The PosSync listener is added in onStart
 * and removed in onStop, so the screen refreshes after sync activity only while it is visible. The
 * send-now database write runs on a single background thread, and its follow-up runs back on the
 * UI thread.
 */
package co.dravavik.hardware.pos

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.graphics.drawable.GradientDrawable
import android.content.Intent
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

// The device's local list of sales, each row a persisted sale at its local
// status — green (sent), gray (pending), red (rejected). Sent rows expose
// View/Print/Edit actions (ReceiptActivity); rejected rows tap to confirm
// recovery (requeueSale), and the send-now button requeues everything.
class SalesActivity : BrandActivity() {
    /**
     * Single thread, so background database writes run one at a time in the order they were
     * queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private lateinit var db: PosDb
    private lateinit var list: ListView
    private lateinit var summary: TextView
    private val adapter = SalesAdapter()
    /**
     * Both the adapter and the click handler index this list, so it must always be replaced as a
     * whole by reload.
     */
    private var items: List<OutboxSale> = emptyList()

    /**
     * Colombian Spanish currency format, showing at most two decimal places.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
        maximumFractionDigits = 2
    }

    /**
     * Kept in a field so removeListener in onStop gets the same lambda instance that onStart
     * registered.
     */
    private val listener: () -> Unit = { reload() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sales)
        title = getString(R.string.sales_title)
        db = PosDb(this)
        list = findViewById(R.id.salesList)
        summary = findViewById(R.id.salesSummary)
        list.adapter = adapter

        // The requeue finishes on the worker before the sync request is made, so the sync already
        // sees the requeued rows.
        findViewById<Button>(R.id.salesSendNow).setOnClickListener {
            worker.execute {
                db.requeueAllNow()
                runOnUiThread {
                    PosSync.request(this, "manual")
                    reload()
                }
            }
        }
        // Declared lateinit near the end of the class; it must be assigned here before onStart
        // calls reload, which reads it.
        customersButton = findViewById(R.id.salesCustomers)
        customersButton.setOnClickListener {
            startActivity(Intent(this, CustomerConflictsActivity::class.java))
        }
        // The position indexes the `items` list from the latest reload, which is the same list the
        // adapter drew.
        list.setOnItemClickListener { _, _, position, _ ->
            onSale(items[position])
        }
    }

    override fun onStart() {
        super.onStart()
        PosSync.addListener(listener)
        // Reloads on every start so changes made while the screen was stopped are shown.
        reload()
    }

    override fun onStop() {
        PosSync.removeListener(listener)
        super.onStop()
    }

    override fun onDestroy() {
        // shutdownNow drops queued tasks that have not started, so a pending send-now may never
        // run once the screen is destroyed.
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun reload() {
        // The customer-review button only shows while there is something to review.
        val conflicts = db.countCustomersToReview()
        customersButton.text = getString(R.string.sales_customers_review, conflicts)
        customersButton.visibility = if (conflicts > 0) View.VISIBLE else View.GONE
        items = db.recentSales()
        adapter.notifyDataSetChanged()
        summary.text = getString(
            R.string.sales_summary,
            db.countSales(SaleStatus.PENDING),
            db.countSales(SaleStatus.REJECTED),
            PosSync.activity,
        )
    }

    private fun onSale(sale: OutboxSale) {
        // Sent sales, and any other status, do nothing here; sent sales are handled through their
        // row buttons.
        when (sale.status) {
            SaleStatus.REJECTED -> {
                // A rejected sale is only requeued after the cashier confirms.
                BrandDialog.confirm(
                    this,
                    getString(R.string.sales_rejected_ask, sale.lastError),
                    R.string.sales_retry,
                ) {
                    // Unlike send-now, this requeue runs on the UI thread inside the dialog
                    // callback.
                    db.requeueSale(sale.uuid)
                    PosSync.request(this, "retry")
                    reload()
                }
            }
            SaleStatus.PENDING -> {
                // Pending sales only show their last error, with a dash when none was recorded.
                Toast.makeText(
                    this,
                    getString(
                        R.string.sales_pending_info,
                        sale.lastError.ifEmpty { "—" },
                    ),
                    Toast.LENGTH_LONG,
                ).show()
            }
        }
    }

    private fun editSale(sale: OutboxSale) {
        ReceiptActivity.openByUuid(this, sale.uuid, edit = true)
    }

    private lateinit var customersButton: Button

    private inner class SalesAdapter : BaseAdapter() {
        override fun getCount() = items.size
        override fun getItem(position: Int) = items[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row view when one is available, so every field below must be set
            // again on each call.
            val view = convertView
                ?: layoutInflater.inflate(R.layout.item_sale, parent, false)
            val sale = items[position]
            // Any status other than sent or rejected is drawn as pending in dark gray.
            val (label, color) = when (sale.status) {
                SaleStatus.SENT -> getString(R.string.sales_status_sent, sale.invoiceNumber) to R.color.success_green
                SaleStatus.REJECTED -> getString(R.string.sales_status_rejected) to R.color.danger_red
                else -> getString(R.string.sales_status_pending) to R.color.gray_dark
            }
            view.findViewById<TextView>(R.id.saleTitle).text =
                money.format(sale.total) + " · " + sale.customerName
            val badge = view.findViewById<TextView>(R.id.saleBadge)
            badge.text = label
            // Each bind creates a new pill-shaped drawable, so recycled rows never share one
            // background.
            val bg = GradientDrawable()
            bg.setColor(getColor(color))
            bg.cornerRadius = 40f
            badge.background = bg
            // A short date and time line, plus the last error on a second line for sales not yet
            // sent.
            view.findViewById<TextView>(R.id.saleInfo).text =
                DateFormat.getDateTimeInstance(
                    DateFormat.SHORT,
                    DateFormat.SHORT,
                ).format(Date(sale.createdAt)) +
                    if (sale.status != SaleStatus.SENT && sale.lastError.isNotEmpty())
                        "\n${sale.lastError}"
                    else ""

            // Row actions apply only to sent sales.
            val actions = view.findViewById<View>(R.id.saleActions)
            actions.visibility = if (sale.status == SaleStatus.SENT) View.VISIBLE else View.GONE
            // The listeners are set again on every bind, even when the actions are hidden, so a
            // recycled row's buttons always point at its current sale.
            view.findViewById<Button>(R.id.saleView).setOnClickListener {
                ReceiptActivity.openByUuid(this@SalesActivity, sale.uuid)
            }
            view.findViewById<Button>(R.id.salePrint).setOnClickListener {
                ReceiptActivity.openByUuid(this@SalesActivity, sale.uuid, print = true)
            }
            view.findViewById<Button>(R.id.saleEdit).setOnClickListener {
                editSale(sale)
            }
            return view
        }
    }
}
