package co.dravavik.hardware.pos

import android.content.ContentValues
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Orden de catálogo de un producto (`catalog_order`).
 *
 * [parse] valida el texto que viene del campo sin tocar la UI ni la red, para que se pruebe sin el diálogo.
 */
object CatalogOrder {

    /**
     * Lee la entrada del operario. Vacío = 0. Válido = entero ≥ 0. Inválido (no numérico o negativo) = null.
     */
    fun parse(text: String): Int? {
        val t = text.trim()
        if (t.isEmpty()) return 0
        val n = t.toIntOrNull()
        // " 7 " gives 7. "-1", "abc" or a number beyond Int range gives null.
        return if (n == null || n < 0) null else n
    }

    /** Escribe el orden: PATCH del elemento en la API y luego el mismo valor en la tabla local `products`. */
    @Throws(PosApiException::class, IOException::class, JSONException::class)
    fun save(db: PosDb, api: InvoiceApi, productId: Long, value: Int) {
        // If the PATCH throws, the local row is left unchanged, so the table only gets values the
        // API accepted.
        api.patchElement(productId, JSONObject().put("catalog_order", value))
        val values = ContentValues().apply { put("catalog_order", value) }
        // If no row has this id, nothing is updated and no error is raised.
        db.writableDatabase.update("products", values, "id = ?", arrayOf(productId.toString()))
    }
}
