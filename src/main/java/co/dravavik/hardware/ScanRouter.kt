package co.dravavik.hardware

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import co.dravavik.hardware.pos.ProductCardActivity

/**
 * Reparte los códigos del lector de barras: la pantalla que está al frente pone su [handler]
 * al reanudarse y lo quita al pausarse. Sin manejador, el código abre la ficha del producto.
 */
object ScanRouter {
    /** Receptor de la pantalla visible; se llama siempre en el hilo principal. */
    @Volatile var handler: ((String) -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())

    /** Entrega un código leído (desde cualquier hilo). */
    fun route(context: Context, code: String) {
        val clean = code.trim()
        if (clean.isEmpty()) return
        AppLog.i("lector", "Código leído: $clean")
        val app = context.applicationContext
        main.post { handler?.invoke(clean) ?: openCard(app, clean) }
    }

    /** Abre la ficha del producto con ese código. */
    fun openCard(context: Context, code: String) {
        val intent = Intent(context, ProductCardActivity::class.java)
            .putExtra(ProductCardActivity.EXTRA_CODE, code)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
