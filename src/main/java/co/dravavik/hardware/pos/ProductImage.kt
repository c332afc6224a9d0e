package co.dravavik.hardware.pos

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.View
import android.widget.ImageView
import co.dravavik.hardware.TabletStore
import java.net.URL
import java.util.concurrent.Executors

/**
 * Imagen de un producto en una celda reciclable: se baja en segundo plano, se guarda en memoria y
 * solo se pone si la celda sigue mostrando ese producto. Sin imagen, o si falla, se oculta.
 */
object ProductImage {
    private val cache = LruCache<String, Bitmap>(64)
    private val worker = Executors.newFixedThreadPool(2)
    private val main = Handler(Looper.getMainLooper())

    fun bind(view: ImageView, product: Product) {
        val path = product.image
        view.setImageDrawable(null)
        if (path.isNullOrEmpty()) {
            view.tag = null
            view.visibility = View.GONE
            return
        }
        // Las rutas relativas se resuelven contra la URL del ERP.
        val url = if (path.startsWith("http")) path
        else TabletStore(view.context).erpUrl + if (path.startsWith("/")) path else "/$path"
        view.tag = url
        cache.get(url)?.let { view.setImageBitmap(it); view.visibility = View.VISIBLE; return }
        worker.execute {
            val bmp = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            if (bmp != null) cache.put(url, bmp)
            main.post {
                if (view.tag != url) return@post
                if (bmp != null) { view.setImageBitmap(bmp); view.visibility = View.VISIBLE }
                else view.visibility = View.GONE
            }
        }
    }
}
