package co.dravavik.hardware.pos

import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible

import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.ErpWebActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.ScanRouter
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore

import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.floor

/**
 * Punto de venta: busca productos en la BD local y los agrega al carrito.
 *
 * Una pistola escribe como teclado en el campo de búsqueda y manda Enter al
 * final: al aceptar, si el texto es un SKU exacto de la lista se agrega el
 * producto; si no, se abre la ficha del código.
 */
class PosActivity : BrandActivity() {

    override val showBrandHeader = false

    private lateinit var db: PosDb
    private lateinit var search: EditText
    internal lateinit var status: TextView
    private lateinit var list: android.widget.GridView
    private lateinit var adapter: ProductAdapter
    private lateinit var cartButton: Button
    private lateinit var categoryBox: LinearLayout
    private var showIcons = false
    /** Categorías a mostrar en el rail, ya filtradas por el acceso del POS. */
    private var railItems: List<Category> = emptyList()
    /** null = todos los productos; si no, id de la categoría. */
    private var selectedCategory: Long? = null
    /**
     * With one thread, DB reads, syncs, requeues and catalog-order saves run strictly in submit
     * order. A long sync delays searches queued behind it.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /** Búsqueda diferida: cada tecla reagenda la consulta con un pequeño debounce. */
    private var pendingSearch: Runnable? = null
    private val main = android.os.Handler(android.os.Looper.getMainLooper())

    private lateinit var salesButton: Button

    /** COP sin centavos. */
    private val money: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = Session.user
        // The activity exits before any view or DB is set up.
        if (user == null) {
            Toast.makeText(this, R.string.web_needs_erp_user, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        setContentView(R.layout.activity_pos)
        title = getString(R.string.pos_title)

        db = PosDb(this)
        search = findViewById(R.id.posSearch)
        status = findViewById(R.id.posStatus)
        list = findViewById(R.id.posList)
        categoryBox = findViewById(R.id.posCategoryBox)

        findViewById<View>(R.id.posBack).setOnClickListener { finish() }
        findViewById<View>(R.id.posScan).setOnClickListener { openScanner() }
        findViewById<View>(R.id.posCategoryConfig).setOnClickListener {
            // Solo el admin abre la configuración de categorías.
            val ctx = PosState.saleContext(db)
            // A missing sale context is treated as non-admin. The rail button's clickable flag is
            // also set from this check in loadCategories.
            if (ctx != null && ctx.isAdmin) {
                startActivity(Intent(this, CategoryConfigActivity::class.java))
            }
        }
        adapter = ProductAdapter()
        list.adapter = adapter
        cartButton = findViewById(R.id.posCart)
        cartButton.setOnClickListener {
            startActivity(Intent(this, CheckoutActivity::class.java))
        }
        findViewById<View>(R.id.posReload).setOnClickListener {
            // Reencola toda la salida y pide un sync manual, más un tirón del catálogo.
            worker.execute {
                // The catalog sync queued right after by sync() runs on the same thread, so it
                // always starts after the requeue finishes.
                db.requeueAllNow()
                main.post { PosSync.request(this, "manual") }
            }
            sync(user.id)
        }

        search.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                pendingSearch?.let(main::removeCallbacks)
                val r = Runnable { runSearch() }
                pendingSearch = r
                // Each keystroke cancels the previous runnable, so only the text after a 120 ms
                // pause is searched. Scanner bursts therefore query once.
                main.postDelayed(r, 120)
            }
        })

        // A non-null event covers the hardware Enter a scanner sends. Returning true consumes it
        // so the IME does not handle it again.
        search.setOnEditorActionListener { _, actionId, event ->
            val submit = actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                event != null
            if (submit) { onSubmit(); true } else false
        }

        list.setOnItemClickListener { _, _, pos, _ -> onProduct(adapter.items[pos]) }
        list.setOnItemLongClickListener { _, _, pos, _ ->
            editCatalogOrder(adapter.items[pos], user.id)
        }

        // Facturas y cierre de caja se abren en la web del ERP.
        findViewById<Button>(R.id.posInvoices).setOnClickListener {
            ErpWebActivity.openInvoices(this, user.id)
        }
        findViewById<Button>(R.id.posCashClosing).setOnClickListener {
            ErpWebActivity.openCashClosing(this, user.id)
        }

        // El usuario con el que sincroniza queda en la meta de la BD.
        val syncedUser = db.meta("sync_user")
        db.putMeta("sync_user", user.id)

        // Historial de ventas.
        salesButton = findViewById(R.id.posSales)
        salesButton.setOnClickListener {
            startActivity(Intent(this, SalesListActivity::class.java))
        }
        // Solo las ventas abiertas.
        findViewById<Button>(R.id.posOpen).setOnClickListener {
            startActivity(Intent(this, SalesListActivity::class.java)
                .putExtra("only_open", true))
        }
        findViewById<Button>(R.id.posHeld).setOnClickListener {
            startActivity(Intent(this, HeldSalesActivity::class.java))
        }
        findViewById<Button>(R.id.posTables).setOnClickListener {
            startActivity(Intent(this, TablesActivity::class.java))
        }
        findViewById<Button>(R.id.posTips).setOnClickListener {
            startActivity(Intent(this, TipsReportActivity::class.java))
        }

        loadCategories()
        runSearch()

        val syncedAt = db.meta("synced_at")?.toLongOrNull()
        // The catalog counts as fresh only if all of these hold: it has products, a sync time, a
        // sale context of this user, format "4", and the last sync was at most STALE_MS (900_000
        // ms, 15 minutes) ago. Any miss runs a full sync instead of a background request.
        val fresh = db.productCount() != 0
            && syncedAt != null
            && db.meta("sale_context") != null
            // Los datos de venta son de quien sincronizó: los de otro usuario se vuelven a bajar.
            && syncedUser == user.id
            // Un catálogo de otro formato se vuelve a sincronizar aunque esté fresco.
            && db.meta("format") == CATALOG_FORMAT
            && System.currentTimeMillis() - syncedAt <= STALE_MS
        if (fresh) {
            showStatus()
            // Catálogo al día: basta con pedir un sync en segundo plano.
            PosSync.request(this, "pos-open")
        } else {
            sync(user.id)
        }
    }

    override fun onDestroy() {
        // This interrupts the running task and drops queued searches and syncs.
        worker.shutdownNow()
        super.onDestroy()
    }

    /** Preferencias locales de cada categoría (nombre e ícono). */
    private var categoryPrefs: Map<Long, CategoryPref> = emptyMap()
    /** Acceso del POS (null = sin limitar; set = los ids permitidos). */
    private var allowedCategoryIds: Set<Long>? = null

    /** Categorías con productos en la BD local. */
    private var categories: List<Category> = emptyList()

    private fun loadCategories() {
        categoryPrefs = db.categoryPrefs()
        allowedCategoryIds = db.allowedCategoryIds()
        categories = db.categoriesWithProducts()
        // Solo el admin puede entrar a configurar categorías.
        val configBtn = findViewById<TextView>(R.id.posCategoryConfig)
        val isAdmin = PosState.saleContext(db)?.isAdmin == true
        configBtn.isClickable = isAdmin
        configBtn.setTextColor(getColor(if (isAdmin) R.color.brand_blue else R.color.gray_dark))
        setVisibleCategories(categories)
    }

    /**
     * Pinta el rail con las categorías permitidas por el acceso del POS.
     */
    fun setVisibleCategories(categories: List<Category>) {
        val allowed = allowedCategoryIds
        // A null set shows everything. An empty set leaves only "All".
        val visible = if (allowed == null) categories else categories.filter { it.id in allowed }
        railItems = visible
        renderCategories()
        // Si la seleccionada dejó de estar disponible, vuelve a "Todos".
        val sel = selectedCategory
        // The first render already dropped the highlight, because the old id is not in the list.
        // Rendering again highlights "All", and the search drops the category filter.
        if (sel != null && visible.none { it.id == sel }) {
            selectedCategory = null
            renderCategories()
            runSearch()
        }
    }

    private fun renderCategories() {
        categoryBox.removeAllViews()
        // This is computed over the visible rail items, so if none has an icon, every circle,
        // including "All", is hidden.
        showIcons = railItems.any { categoryPrefs[it.id]?.icon != null }
        addCategoryView(null)
        railItems.forEach { addCategoryView(it) }
    }

    private fun addCategoryView(category: Category?) {
        val item = LayoutInflater.from(this)
            .inflate(R.layout.item_category_rail, categoryBox, false)
        // For the "All" item, a null id equals a null selection, so it is highlighted when no
        // category is chosen.
        val isSelected = category?.id == selectedCategory
        // Nombre propio si la categoría tiene preferencia; si no, su etiqueta.
        val pref = category?.let { categoryPrefs[it.id] }
        val label = when {
            category == null -> getString(R.string.pos_all_short)
            // A pref with a null name still falls back to the category label.
            pref != null -> pref.name ?: category.label
            else -> category.label
        }
        val icon = item.findViewById<TextView>(R.id.categoryIcon)
        icon.isVisible = showIcons
        // "Todos" lleva 🍽️; sin ícono configurado, la inicial del nombre.
        val explicitIcon = if (category == null) "\ud83c\udf7d\ufe0f" else pref?.icon
        icon.text = explicitIcon
            ?: label.trim().firstOrNull { it.isLetterOrDigit() }?.uppercaseChar()?.toString() ?: "?"
        icon.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Con ícono, el tinte azul; sin ícono, un color estable derivado
            // del nombre.
            setColor(
                if (explicitIcon != null) getColor(R.color.blue_tint)
                else android.graphics.Color.HSVToColor(
                    floatArrayOf(((label.hashCode() and 0x7FFFFFFF) % 360).toFloat(), 0.45f, 0.85f)
                ),
            )
        }
        val name = item.findViewById<TextView>(R.id.categoryName)
        name.text = label
        // La seleccionada va con texto blanco y fondo resaltado.
        name.setTextColor(getColor(if (isSelected) R.color.white else R.color.text_dark))
        item.setBackgroundResource(
            if (isSelected) R.drawable.bg_category_selected else R.drawable.bg_category_normal,
        )
        item.setOnClickListener { onCategoryClicked(category) }
        categoryBox.addView(item)
    }

    private fun onCategoryClicked(category: Category?) {
        val id = category?.id
        // Tapping the already selected item does not re-render or re-query.
        if (id == selectedCategory) return
        selectedCategory = id
        renderCategories()
        runSearch()
    }

    /** Abre el lector de códigos; si no hay, avisa. */
    private fun openScanner() {
        if (!launchScanner()) Toast.makeText(this, R.string.pos_scan_missing, Toast.LENGTH_LONG).show()
    }

    /**
     * A stored tax-inclusive price of 0 or below is rebuilt from its parts. For example, price
     * 10000 plus taxUnit 1900 gives 11900.
     */
    private fun priceWithTax(p: Product) =
        if (p.priceWithTax > 0.0) p.priceWithTax else p.price + p.taxUnit

    /** Busca en la BD local con el texto y la categoría actuales y pinta la lista. */
    private fun runSearch() {
        // A search or sync completion still posted when the screen closed has nothing to run on.
        if (isDestroyed) return
        val query = search.text.toString()
        val category = selectedCategory
        worker.execute {
            val t = System.nanoTime()
            val hits = db.search(query, category)
            val ms = (System.nanoTime() - t) / 1_000_000

            main.post {
                // Código solo de dígitos (pistola) con un único resultado: se
                // agrega solo, si el campo no cambió entretanto.
                if (query.isNotEmpty() && query.all { it.isDigit() } && hits.size == 1 &&
                    search.text.toString() == query
                ) {
                    addToCart(hits[0])
                    // Clearing the field fires afterTextChanged, which schedules a search with an
                    // empty query and refills the list.
                    search.setText("")
                    return@post
                }
                adapter.items = hits
                adapter.notifyDataSetChanged()
                showStatus(hits.size, ms)
            }
        }
    }

    /** Enter/submit desde el campo: un SKU exacto de la lista se agrega al carrito. */
    private fun onSubmit() {
        val code = search.text.toString().trim()
        if (code.isEmpty()) return
        // This matches only against the last completed search result, case-insensitively. It does
        // not query the DB, so a SKU filtered out by the selected category opens the card instead.
        val product = adapter.items.firstOrNull { it.sku.equals(code, ignoreCase = true) }
        if (product != null) {
            onProduct(product)
            search.setText("")
            search.requestFocus()
            return
        }
        // Sin producto en la lista: se abre la ficha del código.
        AppLog.w("pos", "Código escrito sin producto en el catálogo: $code")
        ScanRouter.openCard(this, code)
        search.setText("")
    }

    /**
     * Toque largo: cambia el orden del producto en el catálogo, solo si el
     * contexto de venta lo habilita.
     */
    private fun editCatalogOrder(product: Product, userId: String): Boolean {
        val context = PosState.saleContext(db)
        // Returning false leaves the long press unconsumed.
        if (context == null || !context.catalogOrderEnabled) return false
        BrandDialog.input(
            this,
            R.string.catalog_order_title,
            R.string.catalog_order_message,
            R.string.catalog_order_hint,
            6,
            { text ->
                if (CatalogOrder.parse(text) == null) {
                    getString(R.string.catalog_order_invalid)
                } else null
            },
            { text ->
                val order = CatalogOrder.parse(text) ?: return@input
                val token = UserStore(this).erpToken(userId) ?: return@input
                worker.execute {
                    val error = try {
                        val api = InvoiceApi(TabletStore(this).erpUrl, token)
                        CatalogOrder.save(db, api, product.id, order)
                        null
                    } catch (e: Exception) {
                        // A null exception message becomes an empty string, so error is null only
                        // on success.
                        e.message.orEmpty()
                    }
                    main.post {
                        if (error == null) {
                            Toast.makeText(this, R.string.catalog_order_saved, Toast.LENGTH_SHORT).show()
                            runSearch() // la lista toma el orden nuevo
                        } else {
                            Toast.makeText(
                                this,
                                getString(R.string.catalog_order_failed, error),
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    }
                }
            },
        )
        return true
    }

    private fun onProduct(product: Product) = addToCart(product)

    /** Una unidad más al carrito (toque o lectura). */
    private fun addToCart(product: Product) {
        PosState.cart.add(product)
        PosState.onTotalsChanged()
        val qty = PosState.cart.quantityOf(product)
        AppLog.i("pos", "Agregado: ${product.name} (${product.sku}) x$qty")
        refreshCartButton()
        // Refresca los contadores de las tarjetas.
        adapter.notifyDataSetChanged()
        search.requestFocus()
    }

    /** Badge del botón de recarga: ventas pendientes + rechazadas + clientes por revisar. */
    private fun refreshSalesButton() {
        val pending = db.countSales("pending")
        val rejected = db.countSales("rejected")
        val customersToReview = db.countCustomersToReview()
        val total = pending + rejected + customersToReview
        val badge = findViewById<TextView>(R.id.posReloadBadge)
        badge.isVisible = total > 0
        // The sum counts pending plus rejected sales plus customers to review. For example, 2 + 1
        // + 0 shows "3", and 0 hides the badge.
        badge.text = total.toString()
        // Texto de actividad del sync, solo si hay algo que mostrar.
        val activity = PosSync.activity
        // An empty activity leaves the current status line as it is.
        if (activity.isNotEmpty()) {
            status.text = activity
        }
    }

    // Registrado mientras la activity está visible.
    private val syncListener: () -> Unit = { refreshSalesButton() }
    override fun onStart() {
        super.onStart()
        PosSync.addListener(syncListener)
    }
    override fun onStop() {
        PosSync.removeListener(syncListener)
        super.onStop()
    }

    /** Visibilidad y texto de los botones de ventas retenidas, mesas y propinas. */
    private fun refreshRoleButtons() {
        val heldCount = HeldSales.all(db).size
        findViewById<Button>(R.id.posHeld).apply {
            isVisible = heldCount > 0
            text = getString(R.string.held_button, heldCount)
        }
        val context = PosState.saleContext(db)
        val tablesButton = findViewById<Button>(R.id.posTables)
        val dinein = context != null && context.tablesNumber > 0
        // The button shows for dine-in setups (tablesNumber > 0) and always for the admin.
        tablesButton.isVisible = dinein || context?.isAdmin == true
        // Con mesa activa el botón la muestra y se resalta.
        if (PosState.tableNumber > 0) {
            tablesButton.text = getString(R.string.tables_button_current, PosState.tableNumber)
            tablesButton.setBackgroundResource(R.drawable.bg_btn_confirm)
            tablesButton.setTextColor(getColor(R.color.white))
        } else {
            tablesButton.text = getString(R.string.tables_button)
            tablesButton.setBackgroundResource(R.drawable.bg_btn_outline)
            tablesButton.setTextColor(getColor(R.color.brand_blue))
        }
        // Reporte de propinas: solo si están habilitadas.
        findViewById<Button>(R.id.posTips).isVisible = context?.tipsEnabled == true
    }

    override fun onResume() {
        super.onResume()
        // Refresca lo que pudo cambiar mientras estaba en otra pantalla.
        loadCategories()
        adapter.notifyDataSetChanged()
        refreshSalesButton()
        refreshCartButton()
        refreshRoleButtons()
        // Mientras el POS está al frente, lo leído por el lector va al carrito.
        ScanRouter.handler = { code -> onScanned(code) }
    }

    override fun onPause() {
        super.onPause()
        if (ScanRouter.handler != null) {
            ScanRouter.handler = null
        }
    }

    /** Código leído: si está en el catálogo se agrega; si no, se abre su ficha. */
    private fun onScanned(code: String) {
        worker.execute {
            // This is an exact SKU lookup in the DB, independent of the typed query and the
            // selected category, unlike onSubmit.
            val product = db.bySku(code)
            main.post {
                if (product != null) {
                    addToCart(product)
                } else {
                    AppLog.w("pos", "Código leído sin producto en el catálogo: $code")
                    ScanRouter.openCard(this, code)
                }
            }
        }
    }

    private fun refreshCartButton() {
        val totals = PosState.cart.totals()
        val context = PosState.saleContext(db)
        val restaurant = context != null && context.tablesNumber > 0
        val qty = totals.totalQuantity
        // Whole quantities print without decimals: 3.0 shows "3", while 1.5 stays "1.5".
        val qtyText = if (qty == floor(qty)) qty.toLong().toString() else qty.toString()
        val table = PosState.tableNumber
        // Branch order matters. An empty cart wins over table and restaurant, and restaurant with
        // a table wins over either alone.
        cartButton.text = when {
            PosState.cart.isEmpty ->
                getString(if (restaurant) R.string.pos_cart_restaurant_empty else R.string.pos_cart_empty)
            restaurant && table > 0 ->
                getString(R.string.pos_cart_restaurant_table, table, qtyText, money.format(totals.grandTotal))
            restaurant ->
                getString(R.string.pos_cart_restaurant, qtyText, money.format(totals.grandTotal))
            table > 0 ->
                getString(R.string.pos_cart_table, table, qtyText, money.format(totals.grandTotal))
            else ->
                getString(R.string.pos_cart, qtyText, money.format(totals.grandTotal))
        }
    }

    /** Baja el catálogo; el progreso se va mostrando en la línea de estado. */
    private fun sync(userId: String) {
        status.setText(R.string.pos_syncing)
        worker.execute {
            // Progress arrives on the worker thread, so each message is posted to the main thread.
            val result = CatalogSync.run(this, userId) { message: String ->
                main.post { status.text = message }
            }
            main.post {
                if (result is CatalogSync.Result.Ok) {
                    loadCategories()
                    runSearch()
                    showStatus()
                } else if (result is CatalogSync.Result.Failed) {
                    status.text = getString(R.string.pos_sync_failed, result.message)
                }
            }
        }
    }

    private fun showStatus(shown: Int? = null, ms: Long? = null) {
        val syncedAt = db.meta("synced_at")?.toLongOrNull()
            ?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
            ?: "\u2014"
        // Search stats are added only when called after a search. A null ms shows as 0.
        val stats = if (shown != null) {
            getString(R.string.pos_search_stats, shown, ms ?: 0L)
        } else ""
        val demo = if (TabletStore(this).demoMode) {
            getString(R.string.demo_badge) + " \u00b7 "
        } else ""
        status.text = demo + getString(R.string.pos_status, db.productCount(), syncedAt) + stats
    }

    private companion object {
        /** Antigüedad máxima del último sync para no volver a bajar el catálogo al abrir. */
        const val STALE_MS = 900_000L
    }

    private inner class ProductAdapter : BaseAdapter() {
        var items: List<Product> = emptyList()

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Product = items[position]

        override fun getItemId(position: Int): Long = items[position].id

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Recycled views keep the old row's state, so every field, including qty visibility,
            // is set on each bind.
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(R.layout.item_product_card, parent, false)
            val product = items[position]
            view.findViewById<TextView>(R.id.productName).text = product.name
            view.findViewById<TextView>(R.id.productInfo).text = product.sku
            val qtyView = view.findViewById<TextView>(R.id.productQty)
            val qty = PosState.cart.quantityOf(product)
            qtyView.isVisible = qty > 0.0
            qtyView.text = if (qty == floor(qty)) qty.toLong().toString() else qty.toString()
            view.findViewById<TextView>(R.id.productPrice).text = money.format(priceWithTax(product))
            view.findViewById<View>(R.id.productTaxNote).isVisible = product.taxUnit > 0.0
            ProductImage.bind(view.findViewById<ImageView>(R.id.productImage), product)
            return view
        }
    }
}
