/*
 * Lets a logged-in user create a product or service in the ERP from the tablet and mirror it into
 * the local PosDb. onCreate leaves at once if there is no session user or the tablet is in demo
 * mode; otherwise it fills the spinners from local data and requests tax options from the ERP.
 * Network calls run on one background thread, and their results are posted back to the main thread
 * before any view is touched. On success the returned record is upserted locally and the screen
 * finishes with RESULT_OK; on failure a dialog is shown and save is enabled again.
 */
package co.dravavik.hardware.pos

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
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
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.Executors

class ProductCreateActivity : BrandActivity() {

    /**
     * One thread, so the tax load and any save requests run one after another in the order they
     * were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var db: PosDb
    private lateinit var name: EditText
    private lateinit var code: EditText
    private lateinit var price: EditText
    private lateinit var unit: EditText
    private lateinit var kind: Spinner
    private lateinit var category: Spinner
    private lateinit var taxesBox: LinearLayout
    private lateinit var save: Button

    /**
     * Category spinner position 0 is the "no category" entry, so position p maps to categories[p -
     * 1].
     */
    private var categories: List<Category> = emptyList()
    /**
     * Kept in step with taxChecks: entry i is the tax behind checkbox i.
     */
    private val taxes = mutableListOf<Pair<Long, String>>() // (id, etiqueta)
    private val taxChecks = mutableListOf<CheckBox>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // api() later dereferences Session.user with !!, so this check must come first.
        if (Session.user == null) { finish(); return }
        if (TabletStore(this).demoMode) {
            Toast.makeText(this, R.string.demo_blocked, Toast.LENGTH_LONG).show()
            finish(); return
        }
        setContentView(R.layout.activity_product_create)
        title = getString(R.string.create_title)
        db = PosDb(this)

        name = findViewById(R.id.crName)
        code = findViewById(R.id.crCode)
        price = findViewById(R.id.crPrice)
        unit = findViewById(R.id.crUnit)
        kind = findViewById(R.id.crKind)
        category = findViewById(R.id.crCategory)
        taxesBox = findViewById(R.id.crTaxes)
        save = findViewById(R.id.crSave)

        // El código recibido en el intent pre-llena el campo.
        code.setText(intent.getStringExtra(EXTRA_CODE) ?: "")

        // Position 0 is product and position 1 is service; submit maps these positions to kind ids
        // 1 and 2.
        kind.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item,
            listOf(getString(R.string.create_kind_product), getString(R.string.create_kind_service)))

        // Categorías del catálogo local.
        categories = db.categories()
        val catLabels = listOf(getString(R.string.create_no_category)) + categories.map { it.label }
        category.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, catLabels)

        findViewById<Button>(R.id.crCancel).setOnClickListener { finish() }
        save.setOnClickListener { submit() }

        loadTaxes()
    }

    /**
     * Stops queued tasks that have not started so no request begins after the screen is gone.
     */
    override fun onDestroy() { worker.shutdownNow(); super.onDestroy() }

    /**
     * Returns null when no ERP token is stored for the current user; callers then return without
     * any message.
     */
    private fun api(): PosApi? {
        val token = UserStore(this).erpToken(Session.user!!.id) ?: return null
        return PosApi(TabletStore(this).erpUrl, token)
    }

    // Impuestos del ERP; si la consulta falla se muestra un aviso sin conexión.
    private fun loadTaxes() {
        // With no token, neither tax checkboxes nor the offline notice appear.
        val api = api() ?: return
        worker.execute {
            // Any exception from the request becomes null, which shows the offline notice below.
            val rows = runCatching { api.allRows("base_model_s/tax/", mapOf("_fields" to "id,label")) }.getOrNull()
            main.post {
                if (rows == null) {
                    taxesBox.addView(TextView(this).apply { setText(R.string.create_taxes_offline) })
                    return@post
                }
                for (r in rows) {
                    val id = r.getLong("id")
                    // A missing label falls back to an empty checkbox text.
                    val label = r.optString("label", "")
                    taxes += id to label
                    val box = CheckBox(this).apply { text = label }
                    taxChecks += box
                    taxesBox.addView(box)
                }
            }
        }
    }

    private fun submit() {
        val n = name.text.toString().trim()
        if (n.isEmpty()) {
            name.error = getString(R.string.create_name_required); return
        }
        // Accepts a comma as the decimal separator, so "12,50" becomes 12.5; zero passes, while
        // negatives and text that cannot be parsed are rejected.
        val priceVal = price.text.toString().replace(',', '.').toDoubleOrNull()
        if (priceVal == null || priceVal < 0) {
            price.error = getString(R.string.create_price_required); return
        }
        val api = api() ?: return

        // kind: 1 = Producto, 2 = Servicio.
        val kindId = if (kind.selectedItemPosition == 1) 2 else 1
        // kind is sent as a string, and cost is always 0.
        val body = JSONObject()
            .put("name", n)
            .put("sku", code.text.toString().trim())
            .put("kind", kindId.toString())
            .put("sell_price", priceVal)
            .put("cost", 0)
            .put("unity", unit.text.toString().trim())
            .put("active", true)
        // Example: spinner position 2 sends the id of categories[1].
        if (category.selectedItemPosition > 0) {
            body.put("category", categories[category.selectedItemPosition - 1].id)
        }
        val taxIds = JSONArray()
        // If taxes failed to load, taxChecks is empty and an empty array is sent.
        taxChecks.forEachIndexed { i, cb -> if (cb.isChecked) taxIds.put(taxes[i].first) }
        body.put("taxes", taxIds)

        // Blocks repeat taps while the request is in flight; it is re-enabled on the main thread
        // after either outcome.
        save.isEnabled = false
        worker.execute {
            val created = try {
                // Errors from the call and from parsing the response as JSON both end up in the
                // failure branch.
                Result.success(JSONObject(api.post("base_model_s/element/", body)))
            } catch (e: Exception) {
                Result.failure<JSONObject>(e)
            }
            main.post {
                save.isEnabled = true
                created.onSuccess {
                    // Guarda el producto creado en la base local.
                    val p = CatalogSync.toProduct(it)
                    // Upserting lets the local catalog show the new item without a full sync.
                    db.upsertProduct(p)
                    AppLog.i("pos", "Producto creado: ${p.name} (${p.sku}) id=${p.id}")
                    Toast.makeText(this, getString(R.string.create_done, p.name), Toast.LENGTH_LONG).show()
                    setResult(RESULT_OK)
                    finish()
                }.onFailure {
                    AppLog.w("pos", "No se pudo crear el producto: ${it.message}")
                    // Uses an empty string when the exception has no message; the button only
                    // closes the dialog.
                    BrandDialog.confirm(this, getString(R.string.create_failed, it.message ?: ""), R.string.btn_accept) {}
                }
            }
        }
    }

    companion object {
        /**
         * Intent extra whose value pre-fills the code field, which is sent as sku.
         */
        const val EXTRA_CODE = "code"
    }
}
