/*
 * Shows the sale held in PosState so the cashier can edit lines, tip, table, delivery data and
 * customer, then turns that sale into an invoice, a kitchen order or a held sale. onCreate binds
 * the views and listeners, and every edit writes into PosState before calling render, which
 * repaints the whole screen from PosState. Database and network work runs on one worker thread,
 * and its results are posted back to the main thread through a Handler. The invoice path runs from
 * askPayment through createInvoice, which builds the JSON with InvoiceBuilder, queues it in PosDb
 * and sends it with PosSync. onCreated then resets PosState and opens the receipt.
 */
package co.dravavik.hardware.pos

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.ErpWebActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.ScanRouter
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Revisión de la venta antes de cobrar: líneas (cantidad, precio, nota), total,
 * propina, mesa, datos de entrega y cliente. Desde aquí se cobra (factura
 * electrónica o en papel) o se manda a cocina.
 */
class CheckoutActivity : BrandActivity() {

    /**
     * Opened in onCreate and used by every render and send step, so onCreate must set it before
     * anything else reads PosState data from the tablet.
     */
    private lateinit var db: PosDb
    private lateinit var linesBox: LinearLayout
    private lateinit var totalsText: TextView
    private lateinit var tipField: EditText
    private lateinit var tipValueField: EditText
    /**
     * Says which tip field applyTip reads. It becomes true when the value field gains focus and
     * false when the percent field does or a suggested percentage is tapped.
     */
    private var tipByValue = false
    private lateinit var tipRow: View
    private lateinit var tipSuggested: LinearLayout
    private lateinit var observationField: EditText
    private lateinit var tableButton: Button
    /**
     * True only when the sale context has at least one table; it picks the restaurant titles and
     * empty-cart text.
     */
    private var restaurant = false
    private lateinit var serviceSpinner: Spinner
    /**
     * Pairs of stored value and shown label for the service-type spinner. Spinner position 0 is
     * the prompt, so choice i sits at position i + 1.
     */
    private var serviceChoices: List<Pair<String, String>> = emptyList()
    private lateinit var phoneField: EditText
    private lateinit var addressField: EditText
    /**
     * Id of the customer whose cell and address were last copied into PosState, so each customer
     * prefills the delivery fields only once.
     */
    private var prefilledFor: Long? = null
    private lateinit var customerText: TextView
    private lateinit var customerDetail: TextView
    private lateinit var openCustomerButton: Button
    private lateinit var missingText: TextView
    private lateinit var electronicButton: Button
    private lateinit var paperButton: Button

    /**
     * One background thread, so scans, searches, downloads and sends run in the order they were
     * submitted. It is shut down in onDestroy, which drops queued work.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Colombian Spanish currency format, capped at two decimals for every amount shown on this
     * screen.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO"))
        .apply { maximumFractionDigits = 2 }
    private var methods: List<PaymentMethod> = emptyList()
    /**
     * True while an invoice create or update is in flight. renderMissing keeps both pay buttons
     * disabled while it is set, which blocks a second send of the same sale.
     */
    private var sending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a logged-in user the screen closes before any view or database is touched.
        if (Session.user == null) { finish(); return }
        setContentView(R.layout.activity_checkout)

        db = PosDb(this)
        // A missing sale context counts as not a restaurant, because the comparison with true
        // fails on null.
        restaurant = PosState.saleContext(db)?.tablesNumber?.let { it > 0 } == true
        setTitle(getString(if (restaurant) R.string.checkout_title_restaurant else R.string.checkout_title))
        findViewById<TextView>(R.id.coProductsTitle).setText(
            if (restaurant) R.string.checkout_products_restaurant else R.string.checkout_products,
        )

        linesBox = findViewById(R.id.coLines)
        totalsText = findViewById(R.id.coTotals)
        tipField = findViewById(R.id.coTip)
        tipValueField = findViewById(R.id.coTipValue)
        tipRow = findViewById(R.id.coTipRow)
        tipSuggested = findViewById(R.id.coTipSuggested)
        observationField = findViewById(R.id.coObservation)
        // La observación escrita se guarda en PosState; a domicilio también es obligatoria, así que
        // cada cambio revisa los botones (una vez creados).
        observationField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                PosState.observation = s?.toString().orEmpty()
                if (::paperButton.isInitialized) renderMissing()
            }
        })
        // Restores the saved note after the watcher is attached, so the watcher writes the same
        // value back into PosState.
        observationField.setText(PosState.observation)
        tableButton = findViewById(R.id.coTable)
        tableButton.setOnClickListener {
            startActivity(Intent(this, TablesActivity::class.java))
        }
        serviceSpinner = findViewById(R.id.coServiceType)
        phoneField = findViewById(R.id.coPhone)
        addressField = findViewById(R.id.coAddress)
        // Los datos de entrega escritos se guardan en PosState.
        phoneField.addTextChangedListener(simpleWatcher { PosState.phone = it; renderMissing() })
        // Each keystroke also re-runs renderMissing, so the pay buttons enable as soon as the
        // required delivery data is typed.
        addressField.addTextChangedListener(simpleWatcher { PosState.address = it; renderMissing() })
        // Guarda la venta como pendiente y cierra la pantalla.
        findViewById<Button>(R.id.coHold).setOnClickListener {
            // capture returns null when the sale cannot be held; the toast text ties that case to
            // editing an existing invoice. In that case nothing is saved and the screen stays
            // open.
            val held = HeldSales.capture()
            if (held == null) {
                Toast.makeText(this, R.string.held_cannot_editing, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            HeldSales.add(db, held)
            // The cart is cleared only after the held copy has been stored.
            PosState.reset()
            Toast.makeText(this, R.string.held_saved, Toast.LENGTH_SHORT).show()
            finish()
        }
        // Dividir cuenta: necesita más de un ítem o unidad.
        findViewById<Button>(R.id.coDivide).setOnClickListener {
            // Example: one line with quantity 1 shows the notice, while one line with quantity 3,
            // or two lines of quantity 1 each, opens the split screen.
            val units = PosState.cart.lines.sumOf { it.quantity }
            if (PosState.cart.lines.size < 2 && units < 2) {
                BrandDialog.notice(this, getString(R.string.split_needs_items))
            } else {
                startActivity(Intent(this, SplitActivity::class.java))
            }
        }

        // Pago en efectivo.
        findViewById<Button>(R.id.coCash).setOnClickListener {
            // Cash works on the grand total rounded to a whole number by PosMath.roundInt.
            CashDialog.show(this, PosMath.roundInt(PosState.cart.totals().grandTotal))
        }

        // Must run before the first render so cached service choices fill the spinner right away.
        loadServiceChoices()

        customerText = findViewById(R.id.coCustomer)
        customerDetail = findViewById(R.id.coCustomerDetail)
        openCustomerButton = findViewById(R.id.coOpenCustomer)
        openCustomerButton.setOnClickListener { openCustomerInErp() }
        missingText = findViewById(R.id.coMissing)
        electronicButton = findViewById(R.id.coElectronic)
        paperButton = findViewById(R.id.coPaper)
        // May be empty on a fresh tablet; loadSaleData below fills it in and repaints.
        methods = PosState.paymentMethods(db)
        // Falls back to the generic customer so a sale always has a customer when one exists
        // locally.
        if (PosState.customer == null) PosState.customer = PosState.genericCustomer(db)

        // Sin medios de pago o sin contexto de venta en este tablet: se bajan del ERP.
        if (methods.isEmpty() || PosState.saleContext(db) == null) loadSaleData()

        findViewById<Button>(R.id.coChangeCustomer).setOnClickListener { chooseCustomer() }

        // Pressing Done on the keyboard commits the percent at once instead of waiting for focus
        // to leave.
        tipField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyTip(); true
            } else false
        }
        // Focus decides the tip mode: entering this field switches to percent mode, and leaving it
        // applies whatever was typed.
        tipField.setOnFocusChangeListener { _, focused ->
            if (focused) tipByValue = false else applyTip()
        }
        tipValueField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                applyTip(); true
            } else false
        }
        // Same as the percent field but switches to amount mode, so the last field touched wins.
        tipValueField.setOnFocusChangeListener { _, focused ->
            if (focused) tipByValue = true else applyTip()
        }

        electronicButton.setOnClickListener { askPayment(electronic = true) }
        paperButton.setOnClickListener { askPayment(electronic = false) }
        // Mandar a cocina: crea la factura sin pagos.
        findViewById<Button>(R.id.coKitchen).setOnClickListener { createInvoice(electronic = false, kitchen = true) }

        // Fills both tip fields from the cart before the first render.
        syncTipFields()
        render()
    }

    /** Baja los datos de venta del ERP y repinta la pantalla. */
    private fun loadSaleData() {
        // The toast appears even when no user is found and the method then returns without
        // downloading.
        Toast.makeText(this, R.string.checkout_loading_data, Toast.LENGTH_SHORT).show()
        val userId = Session.user?.id ?: return
        worker.execute {
            // Runs on the worker thread. Only the outcome is handed to the main thread, where
            // payment methods and the default customer are reloaded from the database.
            val result = CatalogSync.refreshSaleData(this, userId)
            main.post {
                when (result) {
                    is CatalogSync.Result.Ok -> {
                        methods = PosState.paymentMethods(db)
                        if (PosState.customer == null) PosState.customer = PosState.genericCustomer(db)
                        render()
                    }
                    is CatalogSync.Result.Failed ->
                        Toast.makeText(this, getString(R.string.checkout_data_failed, result.message), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Scans are routed here only while this screen is in front. onPause removes the handler
        // again.
        ScanRouter.handler = { code -> onScanned(code) }
        // Al volver de otra pantalla se repinta todo.
        if (::tableButton.isInitialized) {
            syncTipFields()
            render()
        }
        val customer = PosState.customer
        // Local or newly created customers are repainted right away, since refreshCustomerFromErp
        // below skips the network call in the cases its own guards cover.
        if (customer != null && customer.isLocal || PosState.customer?.syncState == CustomerState.NEW) renderCustomer()
        refreshCustomerFromErp()
    }

    override fun onPause() {
        super.onPause()
        // Clears the handler so scans that arrive while another screen is in front are not added
        // to this sale.
        if (ScanRouter.handler != null) ScanRouter.handler = null
    }

    // Un código leído se suma a la venta; si no está en el catálogo se abre su ficha.
    private fun onScanned(code: String) {
        worker.execute {
            // The lookup by SKU runs off the main thread, and the cart is only changed back on the
            // main thread.
            val product = db.bySku(code)
            main.post {
                if (product == null) {
                    AppLog.w("pos", "Código leído sin producto en el catálogo: $code")
                    ScanRouter.openCard(this, code)
                    return@post
                }
                // After adding the product, onTotalsChanged and render keep the totals and buttons
                // in step with the cart.
                PosState.cart.add(product)
                PosState.onTotalsChanged()
                render()
            }
        }
    }

    override fun onDestroy() {
        // Interrupts any pending search or send, and main.post callbacks that were already queued
        // can still run afterwards.
        worker.shutdownNow()
        super.onDestroy()
    }

    /**
     * Drops a zero fraction: 5.0 becomes "5", while 5.5 stays "5.5".
     */
    private fun trimNumber(value: Double): String =
        if (value == kotlin.math.floor(value)) value.toLong().toString() else value.toString()

    /** Propina editable solo si el contexto de venta la habilita. */
    private fun tipsEnabled(): Boolean = PosState.saleContext(db)?.tipsEnabled == true

    /** Aplica el campo de propina (% o valor según el campo activo) al carrito y recalcula. */
    private fun applyTip() {
        // With tips disabled, both the percent and the fixed amount are cleared, so an old tip
        // never reaches the invoice.
        if (!tipsEnabled()) {
            PosState.cart.tipPercentage = 0.0
            PosState.cart.tipAmount = null
            PosState.onTotalsChanged()
            return
        }
        if (tipByValue) {
            // Strips everything except digits, dots and commas, then turns commas into dots.
            // Example: "$ 3000" becomes 3000.0 and "1500,5" becomes 1500.5.
            val amount = tipValueField.text.toString().replace(Regex("[^0-9.,]"), "")
                .replace(',', '.').toDoubleOrNull()
            // A positive amount is stored as a fixed tip. Zero, a negative value or unparseable
            // text clears the fixed tip and also sets the percent to 0.
            PosState.cart.tipAmount = amount?.takeIf { it > 0 }
            if (amount == null || amount <= 0) PosState.cart.tipPercentage = 0.0
        } else {
            // Percent mode always clears the fixed amount, so only one of the two tip forms is
            // active.
            PosState.cart.tipAmount = null
            PosState.cart.tipPercentage = PosMath.toPercentage(
                tipField.text.toString().replace(',', '.').toDoubleOrNull(),
            )
        }
        // Totals are recalculated first, then the fields are synced and the screen repainted from
        // the new totals.
        PosState.onTotalsChanged()
        syncTipFields()
        render()
    }

    /**
     * Refleja la propina en ambos campos: el % efectivo y el valor ($) del
     * total. Nunca sobre el campo con foco (el usuario está escribiendo ahí).
     */
    private fun syncTipFields() {
        // The percent comes from effectiveTipPercentage rather than the stored percent, so a fixed
        // amount also shows its percent, rounded to two decimals.
        val totals = PosState.cart.totals()
        val pct = PosMath.round2(PosState.cart.effectiveTipPercentage())
        if (!tipField.hasFocus()) {
            // A zero tip shows as an empty field rather than "0".
            tipField.setText(if (pct > 0) trimNumber(pct) else "")
        }
        if (!tipValueField.hasFocus()) {
            tipValueField.setText(if (totals.tipValue > 0) trimNumber(totals.tipValue) else "")
        }
    }

    /**
     * Wraps a TextWatcher that passes the final text, with null read as an empty string, to the
     * given callback.
     */
    private fun simpleWatcher(onChange: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            onChange(s?.toString().orEmpty())
        }
    }

    /**
     * Opciones del tipo de servicio: primero las del caché y luego las del ERP
     * cuando hay red.
     */
    private fun loadServiceChoices() {
        // The cached JSON is parsed first, so the spinner has options offline and before the
        // network answers.
        db.meta("service_type_choices")?.let {
            serviceChoices = ExtraInfo.parseChoices(it)
        }
        val userId = Session.user?.id ?: return
        // With no user or no network, only the cached choices are used.
        if (!PosSync.hasNetwork(this)) return
        worker.execute {
            val raw = try {
                // Without a stored ERP token the result is null and nothing is cached. Request
                // errors are logged and also give null.
                UserStore(this).erpToken(userId)?.let { token ->
                    InvoiceApi(TabletStore(this).erpUrl, token).serviceTypeChoices()
                }
            } catch (e: Exception) {
                AppLog.w("pos", "Tipos de servicio: ${e.message}")
                null
            }
            raw?.let {
                // The raw response replaces the cache before the UI is updated, so the next launch
                // starts from the newest list.
                db.putMeta("service_type_choices", it)
                main.post {
                    serviceChoices = ExtraInfo.parseChoices(it)
                    renderExtras()
                }
            }
        }
    }

    /**
     * Los campos según el negocio y la mesa elegida. Los inputs solo se
     * repintan si cambiaron (no se mueve el cursor mientras se escribe); el
     * botón y el título de mesa se repintan siempre.
     */
    private fun renderExtras() {
        val ctx = PosState.saleContext(db)
        tipRow.visibility = if (ctx?.tipsEnabled == true) View.VISIBLE else View.GONE
        // Suggested tip buttons are rebuilt on every render, so each render repaints their
        // highlight for the current percent.
        tipSuggested.removeAllViews()
        val suggestions = if (ctx?.tipsEnabled == true) ctx.suggestedTipPercentages else emptyList()
        tipSuggested.visibility = if (suggestions.isEmpty()) View.GONE else View.VISIBLE
        for (pct in suggestions) {
            val button = Button(this)
            button.text = "${trimNumber(pct)} %"
            button.isAllCaps = false
            // The button whose percentage equals the cart's stored percent is fully opaque and the
            // rest are dimmed.
            button.alpha = if (PosState.cart.tipPercentage == pct) 1f else 0.55f
            button.setOnClickListener {
                // A suggestion forces percent mode and goes through applyTip like typed input.
                tipByValue = false
                tipField.setText(trimNumber(pct))
                applyTip()
                render()
            }
            button.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { setMargins(4, 4, 4, 4) }
            tipSuggested.addView(button)
        }
        observationField.visibility = if (ctx?.includeObservation == true) View.VISIBLE else View.GONE
        val hasTables = (ctx?.tablesNumber ?: 0) > 0
        tableButton.visibility = if (hasTables) View.VISIBLE else View.GONE
        // Any table number of 0 or less means no table is chosen.
        val chosen = PosState.tableNumber > 0
        tableButton.text = if (chosen) getString(R.string.checkout_table_current, PosState.tableNumber)
        else getString(R.string.checkout_table_choose)
        tableButton.setBackgroundResource(
            if (chosen) R.drawable.bg_btn_confirm else R.drawable.bg_btn_outline,
        )
        tableButton.setTextColor(getColor(if (chosen) R.color.white else R.color.brand_blue))
        // The title names the table only in restaurant mode with a table chosen; otherwise it
        // matches the titles set in onCreate.
        title = if (chosen && restaurant) getString(R.string.checkout_title_table, PosState.tableNumber)
        else getString(if (restaurant) R.string.checkout_title_restaurant else R.string.checkout_title)

        val wantsService = ctx?.includeServiceType == true
        serviceSpinner.visibility = if (wantsService) View.VISIBLE else View.GONE
        if (wantsService) {
            val labels = listOf(getString(R.string.checkout_service_type_prompt)) +
                serviceChoices.map { it.second }
            // Sin listener mientras se arma, para que la selección inicial no
            // cuente como elección del usuario.
            serviceSpinner.onItemSelectedListener = null
            serviceSpinner.adapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, labels,
            )
            // indexOfFirst gives -1 when the stored type is not in the list, so the prompt at 0 is
            // selected. Example: with choices a, b and serviceType "b", position 2 is selected.
            val selectedIndex = serviceChoices.indexOfFirst { it.first == PosState.serviceType } + 1
            serviceSpinner.setSelection(selectedIndex)
            serviceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?, position: Int, id: Long,
                ) {
                    // Choosing the prompt stores an empty service type.
                    val value = if (position <= 0) "" else serviceChoices[position - 1].first
                    // Writes and rechecks only on a real change, so reselecting the same item does
                    // nothing.
                    if (value != PosState.serviceType) {
                        PosState.serviceType = value
                        renderMissing()
                    }
                }
                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        phoneField.visibility = if (ctx?.includePhone == true) View.VISIBLE else View.GONE
        addressField.visibility = if (ctx?.includeAddress == true) View.VISIBLE else View.GONE
        // Los datos del cliente rellenan el formulario una vez por cliente.
        val customer = PosState.customer
        // Prefill is skipped while an existing invoice is being edited, so the delivery data
        // already stored in PosState is left alone. Blank or normalized-empty values leave the
        // current phone and address unchanged.
        if (PosState.editingInvoiceId == null && customer != null && prefilledFor != customer.id) {
            prefilledFor = customer.id
            ExtraInfo.normalizeNA(customer.cell).takeIf { it.isNotBlank() }?.let { PosState.phone = it }
            ExtraInfo.normalizeNA(customer.address).takeIf { it.isNotBlank() }?.let { PosState.address = it }
        }
        // setText runs only when the text differs, which keeps the cursor still while the user
        // types; the watcher would otherwise run again.
        if (phoneField.text.toString() != PosState.phone) phoneField.setText(PosState.phone)
        if (addressField.text.toString() != PosState.address) addressField.setText(PosState.address)
    }

    private fun render() {
        // renderExtras runs first because it can copy the customer's phone and address into
        // PosState, which renderMissing then checks.
        renderExtras()
        renderLines()
        renderTotals()
        renderCustomer()
        renderMissing()
        // Guarded so render can run safely even before the tip views are bound.
        if (::tipValueField.isInitialized) syncTipFields()
    }

    private fun renderLines() {
        // Rows are rebuilt from scratch each time, so every listener captures the current line
        // object.
        linesBox.removeAllViews()
        for (line in PosState.cart.lines) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_cart_line, linesBox, false)
            ProductImage.bind(row.findViewById(R.id.lineImage), line.product)
            row.findViewById<TextView>(R.id.lineName).text = line.product.name
            row.findViewById<TextView>(R.id.lineUnit).text =
                getString(R.string.checkout_unit_price_taxed, money.format(PosState.cart.unitWithTax(line.product)))
            if (line.description.isNotBlank()) {
                row.findViewById<TextView>(R.id.lineUnit).append("\n${line.description}")
            }
            row.findViewById<TextView>(R.id.lineName).setOnClickListener {
                BrandDialog.input(
                    this,
                    R.string.checkout_line_note_title,
                    R.string.checkout_line_note_message,
                    R.string.checkout_line_note_hint,
                    200,
                    { null },
                    { text: String ->
                        PosState.cart.setDescription(line.product, text.trim())
                        render()
                    },
                )
            }
            row.findViewById<TextView>(R.id.lineQty).text = trimNumber(line.quantity)
            row.findViewById<TextView>(R.id.lineTotal).text =
                money.format(PosState.cart.unitWithTax(line.product) * line.quantity)
            // Minus sends quantity - 1, so from 1 it sends 0; the remove button sends 0 directly.
            // What setQuantity does with 0 is left to the cart.
            row.findViewById<Button>(R.id.lineMinus).setOnClickListener { change(line.product, line.quantity - 1) }
            row.findViewById<Button>(R.id.linePlus).setOnClickListener { change(line.product, line.quantity + 1) }
            row.findViewById<Button>(R.id.lineRemove).setOnClickListener { change(line.product, 0.0) }
            row.findViewById<TextView>(R.id.lineQty).setOnClickListener {
                BrandDialog.input(
                    this,
                    R.string.checkout_qty_title,
                    R.string.checkout_qty_note,
                    R.string.checkout_qty_hint,
                    8,
                    { text: String ->
                        if (text.replace(',', '.').toDoubleOrNull() == null) getString(R.string.checkout_qty_hint)
                        else null
                    },
                    { text: String ->
                        text.replace(',', '.').toDoubleOrNull()?.let { change(line.product, it) }
                    },
                )
            }
            linesBox.addView(row)
        }
        // An empty cart shows a single text row, restaurant or retail wording, in place of the
        // lines.
        if (PosState.cart.isEmpty) {
            linesBox.addView(TextView(this).apply {
                setText(if (restaurant) R.string.checkout_empty_restaurant else R.string.checkout_empty)
                setPadding(0, 16, 0, 16)
            })
        }
    }

    /**
     * Every quantity change goes through the cart, then onTotalsChanged, then a full render, so
     * totals, tip fields and pay buttons stay consistent.
     */
    private fun change(product: Product, quantity: Double) {
        PosState.cart.setQuantity(product, quantity)
        PosState.onTotalsChanged()
        render()
    }

    private fun renderTotals() {
        // Subtotal, tax, tip and grand total all come from one totals() call, so the four figures
        // match each other.
        val totals = PosState.cart.totals()
        totalsText.text = getString(
            R.string.checkout_totals,
            money.format(totals.subtotal),
            money.format(totals.taxTotal),
            money.format(totals.tipValue),
            money.format(totals.grandTotal),
        )
    }

    private fun renderCustomer() {
        val customer = PosState.customer
        customerText.text = if (customer == null) getString(R.string.checkout_no_customer)
        else "${customer.name} · ${customer.identification}"
        // Example: document type "CC" and identification "900" give "CC 900 · cell · address ·
        // email", with empty parts left out. The type label falls back to the raw type code when
        // it is empty.
        customerDetail.text = if (customer == null) "" else listOf(
            listOf(customer.typeDocumentLabel.ifEmpty { customer.typeDocument }, customer.identification)
                .filter { it.isNotEmpty() }.joinToString(" "),
            customer.cell,
            customer.address,
            customer.email,
        ).filter { it.isNotEmpty() }.joinToString(" · ")
        customerDetail.visibility =
            if (customerDetail.text.isEmpty()) View.GONE else View.VISIBLE
        // Opening in the ERP needs a customer that exists there, so local customers and the one
        // with that fixed identification keep the button disabled.
        openCustomerButton.isEnabled = customer != null &&
            !customer.isLocal &&
            customer.identification != CatalogSync.GENERIC_CUSTOMER_ID
    }

    private fun openCustomerInErp() {
        val customer = PosState.customer ?: return
        if (!PosSync.hasNetwork(this)) {
            Toast.makeText(this, R.string.customer_open_offline, Toast.LENGTH_LONG).show()
            return
        }
        // Relies on Session.user being set, as onCreate requires.
        ErpWebActivity.openCustomer(this, Session.user!!.id, customer.id)
    }

    /** Completa silenciosamente los datos del cliente editados en el ERP. */
    private fun refreshCustomerFromErp() {
        val current = PosState.customer ?: return
        // Skips the customer with that fixed identification and the offline case. Every other
        // customer is fetched by id with only the listed fields.
        if (current.identification == CatalogSync.GENERIC_CUSTOMER_ID || !PosSync.hasNetwork(this)) return
        worker.execute {
            val fresh = try {
                val token = UserStore(this).erpToken(Session.user!!.id) ?: return@execute
                val response = PosApi(TabletStore(this).erpUrl, token).get(
                    "base_model_s/user/${current.id}/",
                    mapOf(
                        "_fields" to CUSTOMER_FIELDS,
                    ),
                )
                // Any parse or network failure, or a missing token, ends the task quietly without
                // changing anything.
                customerFromJson(JSONObject(response))
            } catch (_: Exception) {
                null
            } ?: return@execute
            // Only a changed record is written to the database and shown.
            if (fresh != current) {
                db.upsertCustomers(listOf(fresh))
                main.post {
                    // The result is applied only if the same customer is still selected, so a slow
                    // reply cannot replace a customer chosen meanwhile.
                    if (PosState.customer?.id == fresh.id) {
                        PosState.customer = fresh
                        renderCustomer()
                    }
                }
            }
        }
    }

    private fun renderMissing() {
        // Combines the sale's own missing items with the delivery data the context asks for. Any
        // entry disables both invoice buttons.
        val missing = InvoiceBuilder.missingForSale(PosState.cart, PosState.customer?.id)
        // Datos de entrega que pide el contexto de venta.
        val context = PosState.saleContext(db)
        val deliveryMissing = context?.let {
            ExtraInfo.missingForDelivery(
                it, PosState.serviceType, PosState.phone, PosState.address, PosState.observation,
            )
        } ?: emptyList()
        val allMissing = missing + deliveryMissing
        missingText.visibility = if (allMissing.isEmpty()) View.GONE else View.VISIBLE
        // The text is set even when hidden; only visibility depends on the list being empty.
        missingText.text = getString(R.string.checkout_missing, allMissing.joinToString(", "))
        // Both the missing list and the sending flag must allow it, so a send in flight keeps the
        // buttons off even when all data is present.
        val canSend = allMissing.isEmpty() && !sending
        electronicButton.isEnabled = canSend
        paperButton.isEnabled = canSend
    }

    // ── Cliente ──────────────────────────────────────────────────────────────

    private fun chooseCustomer() {
        val view = layoutInflater.inflate(R.layout.dialog_customer, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        val queryField = view.findViewById<EditText>(R.id.custQuery)
        val list = view.findViewById<ListView>(R.id.custList)
        val hint = view.findViewById<TextView>(R.id.custHint)
        // Holds the rows behind the list, so a tap on index i picks found[i].
        var found: List<Customer> = emptyList()
        // Every search bumps this counter and remembers its own value. A result that comes back
        // after a newer search has started is dropped, so the list always matches the current
        // text.
        var generation = 0   // descarta búsquedas que ya no coinciden con el texto

        fun search() {
            val query = queryField.text.toString().trim()
            val myGeneration = ++generation
            // An empty query also bumps the counter, which cancels the display of any search still
            // running.
            if (query.isEmpty()) {
                found = emptyList()
                list.adapter = null
                hint.setText(R.string.checkout_cust_hint)
                return
            }
            hint.setText(R.string.checkout_cust_searching)
            // Base local primero (rápido y sin red); si no hay nada, consulta el
            // ERP y guarda lo que encontró para la próxima vez.
            worker.execute {
                val local = db.searchCustomers(query)
                // The ERP is asked only when nothing matched locally, the query has at least 3
                // characters and there is network. A failure logs a warning and falls back to the
                // local results.
                val fromErp = if (local.isNotEmpty() || query.length < 3 || !PosSync.hasNetwork(this)) null else try {
                    val token = UserStore(this).erpToken(Session.user!!.id)
                        ?: throw IllegalStateException("Sin sesión")
                    val filters = mutableMapOf(
                        "_fields" to CUSTOMER_FIELDS,
                    )
                    // Solo dígitos: busca por identificación; si no, por nombre.
                    if (query.all { it.isDigit() }) {
                        filters["identification__icontains"] = query
                    } else {
                        filters["full_name__icontains"] = query
                    }
                    val rows = PosApi(TabletStore(this).erpUrl, token)
                        .allRows("base_model_s/user/", filters, 20)
                        .map(PosState::toCustomer)
                    // Rows found in the ERP are stored locally so the next search finds them
                    // without network.
                    db.upsertCustomers(rows)
                    rows
                } catch (e: Exception) {
                    AppLog.w("pos", "Búsqueda de clientes en el ERP falló: ${e.message}")
                    null
                }
                val results = fromErp ?: local
                main.post {
                    if (myGeneration != generation) return@post
                    found = results
                    list.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_2,
                        android.R.id.text1,
                        found.map {
                            "${it.name}\n${listOf(it.identification, it.cell)
                                .filter { part -> part.isNotEmpty() }.joinToString(" · ")}"
                        },
                    )
                    hint.setText(
                        when {
                            found.isNotEmpty() -> ""
                            // With no results, the hint says the customer copy is still running
                            // while the customer list is not ready; otherwise it reports no match.
                            !PosSync.customersReady(db) ->
                                getString(R.string.customer_copy_running, db.customerCount())
                            else -> getString(R.string.checkout_cust_none)
                        },
                    )
                }
            }
        }

        queryField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else false
        }
        // Every keystroke starts a search; the generation check above keeps only the latest one.
        queryField.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                search()
            }
        })
        view.findViewById<Button>(R.id.custSearch).setOnClickListener { search() }
        view.findViewById<Button>(R.id.custGeneric).setOnClickListener {
            // Picking the generic customer does nothing when none is stored locally, but the
            // dialog still closes.
            PosState.genericCustomer(db)?.let { PosState.customer = it; render() }
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.custCreate).setOnClickListener {
            val typed = queryField.text.toString().trim()
            startActivity(Intent(this, CustomerFormActivity::class.java).apply {
                // A typed query made only of digits is passed as the identification for the new
                // customer form.
                if (typed.isNotEmpty() && typed.all { it.isDigit() }) putExtra(CustomerFormActivity.EXTRA_IDENT, typed)
            })
            dialog.dismiss()
        }
        view.findViewById<Button>(R.id.custCancel).setOnClickListener { dialog.dismiss() }
        list.setOnItemClickListener { _, _, index, _ ->
            PosState.customer = found[index]
            render()
            dialog.dismiss()
        }
        // Resizes the dialog when the keyboard opens so the result list stays visible.
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        dialog.show()
        queryField.requestFocus()
    }

    // ── Pago y creación ──────────────────────────────────────────────────────

    private fun askPayment(electronic: Boolean) {
        // Applies the tip first so the payment window works with the final total.
        applyTip()
        PaymentWindow(this, methods) { createInvoice(electronic) }.show()
    }

    private fun createInvoice(electronic: Boolean, kitchen: Boolean = false) {
        // Commits any tip still being typed, since the focus-change listener may not have fired.
        // applyTip re-splits the payments evenly, so the split confirmed in the payment window is
        // put back when the total did not move.
        val confirmed = PosState.payments
        val before = PosState.cart.totals().grandTotal
        applyTip()
        if (PosState.cart.totals().grandTotal == before) PosState.payments = confirmed
        // Without a customer the send stops silently; without a context it shows a message. A
        // customer created on the tablet may already be linked by PosSync, which swaps its local row
        // for the ERP's: the sale then goes with that one instead of waiting for a link that is done.
        val customer = PosState.customer?.let { c ->
            if (c.isLocal && db.customerById(c.id) == null) db.customerByIdentification(c.identification) ?: c else c
        } ?: return
        val context = PosState.saleContext(db)
        if (context == null) {
            Toast.makeText(this, R.string.checkout_no_context, Toast.LENGTH_LONG).show()
            return
        }
        val userId = Session.user?.id ?: return
        // Se congela antes de que PosState.reset() limpie el total.
        val sale = PosState.saleUuid
        val total = PosState.cart.totals().grandTotal

        // Demo mode shows the total and clears the sale without saving or sending anything.
        if (TabletStore(this).demoMode) {
            val message = getString(R.string.demo_sale_done, money.format(total))
            PosState.reset()
            BrandDialog.notice(this, message, R.string.checkout_new_sale) { finish() }
            return
        }

        val invoice = InvoiceBuilder.build(
            context,
            PosState.cart,
            customer.id,
            if (kitchen) emptyList() else PosState.payments,
            SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date()),
            electronic,
            sale,
            if (context.includeObservation) PosState.observation.trim() else "",
            PosState.tableNumber,
            PosState.serviceType,
            PosState.address,
            PosState.phone,
            PosState.editingInvoiceId,
        )
        // Editar una pendiente la actualiza en el ERP (no crea otra factura).
        PosState.editingInvoiceId?.let { invoiceId ->
            updateExisting(invoiceId, invoice, userId, electronic, total, kitchen)
            return
        }
        // Primero queda registrada en este tablet: si no hay red, la venta no se pierde.
        db.enqueueSale(
            sale, userId, invoice.toString(), electronic, total,
            customer.name, if (customer.isLocal) customer.id else 0L,
        )
        // Set before the send starts and repainted at once, so both invoice buttons go disabled
        // until the outcome arrives.
        sending = true
        renderMissing()
        worker.execute {
            val token = UserStore(this).erpToken(userId)
            val outcome = when {
                // Local customers, a missing token and no network are all deferred without a
                // request; only the last two pass true as the second argument. A real send reads
                // the queued row back by sale id.
                customer.isLocal -> PosSync.SendOutcome.Later(
                    "Cliente nuevo: se envía cuando se sincronice con el ERP", false,
                )
                token == null -> PosSync.SendOutcome.Later(
                    "Falta iniciar sesión con tu usuario de erp.example", true,
                )
                !PosSync.hasNetwork(this) -> PosSync.SendOutcome.Later(
                    "Sin conexión", true,
                )
                else -> PosSync.send(
                    PosApi(TabletStore(this).erpUrl, token),
                    db.sale(sale)!!,
                )
            }
            main.post {
                sending = false
                when (outcome) {
                    is PosSync.SendOutcome.Created -> {
                        // On success the queued sale is marked sent with the ERP number, and
                        // onCreated resets the sale and opens the receipt.
                        db.markSaleSent(sale, outcome.number)
                        onCreated(outcome.number, electronic, total, outcome.id, sale, kitchen)
                    }
                    is PosSync.SendOutcome.Rejected -> {
                        // El ERP dio una respuesta final y no hay nada que reintentar.
                        db.discardSale(sale)
                        AppLog.w("pos", "No se pudo crear la factura: ${outcome.reason}")
                        renderMissing()
                        BrandDialog.notice(
                            this,
                            getString(R.string.checkout_failed, outcome.reason),
                        )
                    }
                    is PosSync.SendOutcome.Later -> {
                        // A deferred sale stays queued with its reason, the cart is cleared, and a
                        // sync is requested so it goes out once conditions allow.
                        db.markSaleRetry(sale, outcome.reason)
                        AppLog.i("pos", "Venta guardada para enviar después: ${outcome.reason}")
                        val message = getString(R.string.checkout_saved_offline, money.format(total))
                        PosState.reset()
                        PosSync.request(this, "sale-saved")
                        BrandDialog.notice(
                            this, message, R.string.checkout_new_sale,
                            { finish() },
                        )
                    }
                }
            }
        }
    }

    /** Actualiza la factura que se estaba editando. */
    private fun updateExisting(
        invoiceId: Long,
        invoice: JSONObject,
        userId: String,
        electronic: Boolean,
        total: Double,
        kitchen: Boolean = false,
    ) {
        // Actualizar una factura ya creada en el ERP no pasa por la cola: tiene
        // que confirmarse al momento (la respuesta trae el número definitivo).
        if (!PosSync.hasNetwork(this)) {
            // Offline, the edit is refused before anything is changed and the cart stays as it is.
            BrandDialog.notice(this, getString(R.string.checkout_edit_needs_network))
            return
        }
        // Uses the same sending flag as new invoices, so the buttons stay off during the update.
        sending = true
        renderMissing()
        worker.execute {
            val result = try {
                val token = UserStore(this).erpToken(userId)
                    ?: throw IllegalStateException("Sin sesión")
                val updated = InvoiceApi(TabletStore(this).erpUrl, token).update(invoiceId, invoice)
                // Errors, including a missing token, become a failed Result and are handled on the
                // main thread.
                Result.success(updated)
            } catch (e: Exception) {
                Result.failure(e)
            }
            main.post {
                sending = false
                result.onSuccess {
                    // The number comes from the response's invoice field. An empty value or the
                    // text "null" falls back to the invoice id.
                    val number = it.optString("invoice").takeIf { n -> n.isNotEmpty() && n != "null" }
                    // Passes the edited invoice id and an empty uuid, so the receipt opens by id
                    // when that id is positive.
                    onCreated(number ?: invoiceId.toString(), electronic, total, invoiceId, "", kitchen)
                }
                result.onFailure { e ->
                    renderMissing()
                    // On failure the cart and editing state are kept, so the user can retry.
                    BrandDialog.notice(this, getString(R.string.checkout_failed, e.message ?: ""))
                }
            }
        }
    }

    private fun onCreated(
        number: String,
        electronic: Boolean,
        totalValue: Double,
        invoiceId: Long,
        uuid: String,
        kitchen: Boolean = false,
    ) {
        AppLog.i("pos", "Factura creada: $number (electrónica=$electronic, cocina=$kitchen) total=$totalValue")
        // The sale is cleared before any screen opens, so returning here starts a new empty sale.
        PosState.reset()
        if (kitchen) {
            // A cocina no se cobra: no se abre el recibo.
            BrandDialog.notice(this, getString(R.string.kitchen_sent), R.string.kitchen_new) { finish() }
            return
        }
        // A positive invoice id opens the receipt by id; otherwise it looks the receipt up by the
        // sale uuid.
        if (invoiceId > 0) ReceiptActivity.open(this, invoiceId, afterSale = true)
        else ReceiptActivity.openByUuid(this, uuid, afterSale = true)
        // Closes this screen in both cases once the receipt has been started.
        finish()
    }
}
