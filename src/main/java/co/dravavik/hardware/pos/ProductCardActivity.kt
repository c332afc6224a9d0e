package co.dravavik.hardware.pos

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.LoginActivity
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import java.net.URL
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONArray

/**
 * Tarjeta de un producto buscado por su código.
 *
 * Muestra todo lo relevante del producto (imagen, nombre, precio, IVA, cuentas, códigos)
 * y ofrece iniciar la venta con él. Si el código no existe en la base del POS, el botón
 * "Crear producto" abre la pantalla de alta con el código ya propagado.
 */
class ProductCardActivity : BrandActivity() {
    companion object {
        const val EXTRA_CODE = "code"
        private const val REQ_CREATE = 51
    }

    /**
     * One thread runs lookups and image downloads in the order they were submitted; onDestroy
     * interrupts whatever is still pending.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val money: NumberFormat = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 2 }

    /** Producto mostrado (null si el código no existe en la base del POS) */
    private var product: Product? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_card)
        title = getString(R.string.card_title)

        findViewById<View>(R.id.cardClose).setOnClickListener { finish() }
        findViewById<View>(R.id.cardStart).setOnClickListener { startSale() }
        findViewById<View>(R.id.cardCreate).setOnClickListener { createProduct() }

        show(intent)
    }

    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so createProduct and the re-lookup after creation use this new
        // code, not the launch code.
        setIntent(intent)
        show(intent)
    }

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    private fun show(intent: android.content.Intent) {
        val code = intent.getStringExtra(EXTRA_CODE).orEmpty()
        findViewById<TextView>(R.id.cardName).text = getString(R.string.card_searching, code)
        // Sale stays disabled while the lookup runs, so a product from an earlier code cannot be
        // sold meanwhile.
        findViewById<View>(R.id.cardStart).isEnabled = false
        findViewById<View>(R.id.cardCreate).visibility = View.GONE
        worker.execute {
            // A missing extra gives an empty code, which is still looked up and then ends in the
            // not-found view.
            val p = PosDb(this).bySku(code, false)
            main.post {
                // The card may have closed during the lookup.
                if (isDestroyed) return@post
                if (p != null) render(p) else notFound(code)
            }
        }
    }

    private fun notFound(code: String) {
        product = null
        findViewById<TextView>(R.id.cardName).text = getString(R.string.card_not_found, code)
        findViewById<TextView>(R.id.cardBody).text = getString(R.string.card_not_found_hint)
        findViewById<ImageView>(R.id.cardImage).visibility = View.GONE
        findViewById<View>(R.id.cardStart).isEnabled = false
        findViewById<TextView>(R.id.cardPrice).text = ""
        findViewById<View>(R.id.cardCreate).visibility = View.VISIBLE
    }

    /** Abre la pantalla de alta con el código de barras ya propagado */
    private fun createProduct() {
        val user = Session.user
        if (user == null) {
            Toast.makeText(this, R.string.card_login_first, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        startActivityForResult(
            Intent(this, ProductCreateActivity::class.java)
                .putExtra(EXTRA_CODE, intent.getStringExtra(EXTRA_CODE).orEmpty()),
            REQ_CREATE
        )
    }

    @Deprecated("Back from the creation screen: look the code up again")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful creation triggers a new lookup; a cancelled one leaves the not-found
        // view as it is.
        if (requestCode == REQ_CREATE && resultCode == RESULT_OK) {
            // Producto creado: se vuelve a buscar el código y se refresca la vista.
            show(intent)
        }
    }

    private fun render(p: Product) {
        product = p
        // Precio con IVA: si no viene calculado, precio + impuesto unitario
        val priceWithTax = if (p.priceWithTax > 0) p.priceWithTax else p.price + p.taxUnit
        // Malformed or non-array JSON gives an empty label, and entries without "label" add an
        // empty part.
        val taxLabel = runCatching {
            val arr = JSONArray(p.taxesJson)
            (0 until arr.length()).joinToString(", ") { arr.getJSONObject(it).optString("label") }
        }.getOrDefault("")

        findViewById<TextView>(R.id.cardName).text = p.name
        findViewById<TextView>(R.id.cardPrice).text = money.format(priceWithTax)

        val lines = listOf(
            R.string.card_sku to p.sku.ifEmpty { "—" },
            R.string.card_category to p.categoryLabel.ifEmpty { "—" },
            R.string.card_kind to p.kind.ifEmpty { "—" },
            R.string.card_unit to p.unity.ifEmpty { "—" },
            R.string.card_price to money.format(p.price),
            R.string.card_tax to money.format(p.taxUnit) +
                if (taxLabel.isNotEmpty()) "  ($taxLabel)" else "",
            R.string.card_price_with_tax to money.format(priceWithTax),
            R.string.card_income_account to p.incomeAccount.ifEmpty { "—" },
            R.string.card_id to p.id.toString(),
        )
        val desc = PosCart.plainText(p.description)
        findViewById<TextView>(R.id.cardBody).text = lines.joinToString("\n") {
            "${getString(it.first)}: ${it.second}"
        } + if (desc.isNotEmpty()) "\n\n${getString(R.string.card_description)}:\n$desc" else ""

        // La venta solo se habilita si la base del POS considera vendible el producto
        val sellable = PosDb(this).isSellable(p)
        findViewById<View>(R.id.cardStart).isEnabled = sellable
        if (!sellable) {
            // Appended after the body is set, so the warning comes last.
            findViewById<TextView>(R.id.cardBody).append("\n\n" + getString(R.string.card_not_sellable))
        }

        loadImage(p)
    }

    private fun loadImage(p: Product) {
        val img = findViewById<ImageView>(R.id.cardImage)
        val path = p.image
        if (path.isNullOrEmpty()) { img.visibility = View.GONE; return }
        // Las rutas relativas se resuelven contra la URL del ERP.
        val url = if (path.startsWith("http")) path
        else TabletStore(this).erpUrl + if (path.startsWith("/")) path else "/$path"
        worker.execute {
            // A failed download, or data that BitmapFactory cannot decode, hides the image instead
            // of failing.
            val bmp = runCatching {
                URL(url).openStream().use { BitmapFactory.decodeStream(it) }
            }.getOrNull()
            main.post {
                if (bmp != null) { img.setImageBitmap(bmp); img.visibility = View.VISIBLE }
                else img.visibility = View.GONE
            }
        }
    }

    private fun startSale() {
        val p = product ?: return
        val user = Session.user
        // Selling needs both a session user and a stored ERP token for that user, while creating a
        // product only needs the user.
        if (user == null || UserStore(this).erpToken(user.id) == null) {
            Toast.makeText(this, R.string.card_login_first, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, LoginActivity::class.java))
            return
        }
        // Totals are recomputed right after the add, before the POS screen opens; finish keeps
        // Back from returning to this card. A POS already open under the card is brought back
        // (its onResume refreshes the cart) instead of stacking a second one.
        PosState.cart.add(p)
        PosState.onTotalsChanged()
        startActivity(Intent(this, PosActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }
}
