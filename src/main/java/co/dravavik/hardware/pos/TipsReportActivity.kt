/*
 * Shows the tips collected on invoices for a date range, a branch and an accounting status, and
 * lets the user mark them as counted through `pos/count_tips/`. onCreate builds every view in code
 * and closes the screen when there is no user, no configured POS or tips are disabled.
 * loadBranches fills the branch spinner and then starts the first reload. reload fetches the
 * invoices and turns them into rows through TipsReport. Network work runs on the worker and
 * results return to the UI through the main handler, and record sends the filters kept in `shown`,
 * not the ones the controls show now.
 */
package co.dravavik.hardware.pos

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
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
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Informe de propinas recaudadas.
 *
 * Filtra las facturas por rango de fechas, sucursal y estado; el cálculo vive en
 * [TipsReport] y el registro se hace con `pos/count_tips/`.
 */
class TipsReportActivity : BrandActivity() {

    /**
     * A single thread, so branch loads, reloads and records run one at a time in the order they
     * are queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Worker results are posted here because views may only be touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private lateinit var db: PosDb
    private lateinit var startButton: Button
    private lateinit var endButton: Button
    private lateinit var branchSpinner: Spinner
    private lateinit var statusSpinner: Spinner
    private lateinit var people: EditText
    private lateinit var summary: TextView
    private lateinit var list: LinearLayout
    private lateinit var recordButton: Button

    /**
     * Start and end are kept as yyyy-MM-dd strings, the same form the date picker writes and the
     * API receives.
     */
    private val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Amounts are shown as Colombian pesos with at most two decimals.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
        maximumFractionDigits = 2
    }

    private var start = iso.format(Date())
    private var end = iso.format(Date())
    /**
     * Pairs of branch id and name, in the same order as the spinner items, so the selected
     * position gives the id.
     */
    private var branches = emptyList<Pair<Long, String>>()
    private var rows = emptyList<TipsReport.Row>()
    /** The filters of the report on screen, which record() marks, whatever the controls show now. */
    private var shown = emptyMap<String, String>()

    /**
     * Each pair holds the filter value sent to the server and its label, in the order of the
     * status spinner items.
     */
    private val statuses = listOf(
        TipsReport.ALL to R.string.tips_status_all,
        TipsReport.NOT_ACCOUNTED to R.string.tips_status_pending,
        TipsReport.ACCOUNTED to R.string.tips_status_accounted,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // api() later reads Session.user with `!!`, so the screen closes early when nobody is
        // logged in.
        if (Session.user == null) {
            finish()
            return
        }
        title = getString(R.string.tips_title)
        db = PosDb(this)

        // Sin POS configurado no hay nada que informar.
        val ctx = PosState.saleContext(db) ?: run {
            Toast.makeText(this, R.string.tips_not_allowed, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        // A missing POS context and disabled tips end the screen with the same message.
        if (!ctx.tipsEnabled) {
            Toast.makeText(this, R.string.tips_not_allowed, Toast.LENGTH_LONG).show()
            finish()
            return
        }

        startButton = Button(this).apply { setOnClickListener { pickDate(true) } }
        endButton = Button(this).apply { setOnClickListener { pickDate(false) } }
        branchSpinner = Spinner(this)
        statusSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(
                this@TipsReportActivity,
                android.R.layout.simple_spinner_dropdown_item,
                statuses.map { getString(it.second) },
            )
        }
        // The head count starts at 1 and is read only by TipsReport.peopleCount when the summary
        // is drawn.
        people = EditText(this).apply {
            setText("1")
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine()
            hint = getString(R.string.tips_people)
        }
        summary = TextView(this).apply {
            textSize = 16f
            setPadding(0, 16, 0, 16)
        }
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        recordButton = Button(this).apply {
            setText(R.string.tips_record)
            setOnClickListener { confirmRecord() }
        }

        val searchButton = Button(this).apply {
            setText(R.string.tips_search)
            setOnClickListener { reload() }
        }
        // Each edit redraws the summary, so the per-person share changes without a new query.
        people.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = renderSummary()
        })

        setContentView(
            ScrollView(this).apply {
                addView(
                    LinearLayout(this@TipsReportActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(24, 16, 24, 16)
                        listOf(
                            startButton,
                            endButton,
                            branchSpinner,
                            statusSpinner,
                            people,
                            searchButton,
                            summary,
                            recordButton,
                            list,
                        ).forEach(::addView)
                    },
                )
            },
        )

        // No reload here: reload returns while the branch list is empty, so the first search
        // starts once the branches arrive.
        renderDates()
        loadBranches()
    }

    override fun onDestroy() {
        // Stops the worker, dropping queued loads when the screen closes.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Returns null when the user has no ERP token. loadBranches treats that as offline, while
     * reload and record hit `!!`, whose exception their catch turns into the offline or failure
     * message.
     */
    private fun api(): PosApi? {
        val token = UserStore(this).erpToken(Session.user!!.id) ?: return null
        return PosApi(TabletStore(this).erpUrl, token)
    }

    private fun renderDates() {
        startButton.text = getString(R.string.tips_from, start)
        endButton.text = getString(R.string.tips_to, end)
    }

    /**
     * The dialog opens on the stored date, or today if it cannot be parsed. Its zero-based month
     * is raised by one, so month 0 is written as 01. A new date is not searched until the search
     * button is pressed.
     */
    private fun pickDate(isStart: Boolean) {
        val calendar = Calendar.getInstance().apply {
            time = iso.parse(if (isStart) start else end) ?: Date()
        }
        DatePickerDialog(
            this,
            { _, year, month, day ->
                val value = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                if (isStart) start = value else end = value
                renderDates()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH),
        ).show()
    }

    // --- datos (workers) --------------------------------------------------------------------

    private fun loadBranches() {
        worker.execute {
            val values = try {
                api()?.allRows(
                    "base_model_s/branch/",
                    mapOf("_fields" to "id,name"),
                    100,
                )?.map { it.getLong("id") to it.optString("name", "") }
            } catch (e: Exception) {
                AppLog.w("pos", "Sucursales: ${e.message}")
                null
            }
            // values is null after an error or without a token. The spinner then stays empty and
            // no report is loaded.
            main.post {
                if (values == null) {
                    Toast.makeText(this, R.string.tips_offline, Toast.LENGTH_LONG).show()
                    return@post
                }
                branches = values
                branchSpinner.adapter = ArrayAdapter(
                    this,
                    android.R.layout.simple_spinner_dropdown_item,
                    values.map { it.second },
                )
                // Arranca en la sucursal del POS configurado.
                val posBranch = PosState.saleContext(db)?.branchId
                // indexOfFirst gives -1 when the POS branch is not in the list or there is no
                // context, and the first branch stays selected.
                val index = values.indexOfFirst { it.first == posBranch }
                if (index >= 0) branchSpinner.setSelection(index)
                reload()
            }
        }
    }

    /**
     * Gives an empty string when the spinner has no items, since position -1 finds no pair.
     */
    private fun selectedBranch(): String =
        branches.getOrNull(branchSpinner.selectedItemPosition)?.first?.toString().orEmpty()

    private fun selectedStatus(): String = statuses[statusSpinner.selectedItemPosition].first

    private fun reload() {
        // Un rango de fechas invertido se rechaza antes de ir al servidor.
        val problems = TipsReport.blockers(start, end, selectedBranch(), TipsReport.NOT_ACCOUNTED)
        // Only the date range entry is acted on here. Other entries do not stop the search.
        if ("invalid_date_range" in problems) {
            Toast.makeText(this, R.string.tips_bad_range, Toast.LENGTH_LONG).show()
            return
        }
        // Without a branch nothing is queried and no message is shown.
        if (selectedBranch().isEmpty()) return

        summary.setText(R.string.tips_loading)
        val status = selectedStatus()
        val params = buildMap {
            put("date__gte", start)
            put("date__lte", end)
            put("branch", selectedBranch())
            // For ALL the status filter is left out, so counted and pending invoices both come
            // back.
            if (status != TipsReport.ALL) put("is_tip_accounted", status)
        }

        worker.execute {
            val records = try {
                TipsReport.rows(api()!!.allRows("billing_s/invoicesell/", params, 100))
            } catch (e: Exception) {
                AppLog.w("pos", "Informe de propinas: ${e.message}")
                null
            }
            main.post {
                if (records == null) {
                    summary.setText(R.string.tips_offline)
                    return@post
                }
                // Rows and `shown` change together and only on success. After a failure the old
                // list stays, but the summary shows the offline text.
                rows = records
                shown = params
                renderList()
                renderSummary()
            }
        }
    }

    private fun renderList() {
        list.removeAllViews()
        for (row in rows) {
            list.addView(
                TextView(this).apply {
                    text = getString(
                        R.string.tips_row,
                        row.number,
                        row.date,
                        money.format(row.tip),
                        trim(row.percentage),
                    ) + if (row.accounted) "  ✓" else ""
                    setPadding(0, 8, 0, 8)
                },
            )
        }
    }

    /**
     * Whole values drop the decimal part: 10.0 gives "10", while 12.5 stays "12.5".
     */
    private fun trim(value: Double) = if (value == Math.floor(value)) value.toLong().toString() else value.toString()

    /**
     * The total of the loaded rows is shared by the head count. The record button needs no
     * blockers for the current controls and at least one row.
     */
    private fun renderSummary() {
        val total = TipsReport.total(rows)
        val head = TipsReport.peopleCount(people.text.toString())
        summary.text = getString(
            R.string.tips_summary,
            rows.size,
            money.format(total),
            head,
            money.format(TipsReport.perPerson(total, head)),
        )
        // El registro exige un informe válido y cuentas a la vista.
        recordButton.isEnabled =
            TipsReport.blockers(start, end, selectedBranch(), selectedStatus()).isEmpty() &&
                rows.isNotEmpty()
    }

    private fun confirmRecord() {
        // The dates come from the last successful search, because those are what record sends.
        val message = getString(R.string.tips_record_confirm, shown["date__gte"], shown["date__lte"])
        BrandDialog.confirm(this, message, R.string.tips_record) { record() }
    }

    private fun record() {
        // Disabled while the request runs. reload or renderSummary sets it again once the result
        // arrives.
        recordButton.isEnabled = false
        worker.execute {
            val problem = try {
                // The response body is ignored. The request counts as done when no exception is
                // thrown.
                api()!!.get(
                    "pos/count_tips/",
                    mapOf(
                        "start_date" to shown.getValue("date__gte"),
                        "end_date" to shown.getValue("date__lte"),
                        "branch_id" to shown.getValue("branch"),
                    ),
                )
                null
            } catch (e: Exception) {
                // A failure without a message is still reported, as "error".
                e.message ?: "error"
            }
            // On success the report is reloaded, so the counted marks and the button follow the
            // server. On failure only the summary and button are redrawn.
            main.post {
                Toast.makeText(
                    this,
                    if (problem == null) getString(R.string.tips_recorded) else getString(R.string.tips_record_failed, problem),
                    Toast.LENGTH_LONG,
                ).show()
                // Tras registrar se recarga el informe.
                if (problem == null) reload() else renderSummary()
            }
        }
    }
}
