package co.dravavik.hardware.pos

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cliente REST del ERP: `{erpUrl}/api/{versión}/{ruta}` con el token del usuario en la cabecera
 * Authorization. Las llamadas bloquean (van siempre en hilos de trabajo). Un error de red sale
 * como IOException; una respuesta fuera de 2xx, como [PosApiException] con el texto del ERP.
 */
open class PosApi(baseUrl: String, private val token: String) {

    private val root = baseUrl.trim().trimEnd('/') + "/api/"

    /** GET de una ruta; devuelve el cuerpo tal cual. */
    fun get(path: String, params: Map<String, String> = emptyMap(), version: String = "v1"): String =
        request("GET", path, params, null, version)

    /** POST de un JSON; devuelve el cuerpo tal cual. */
    fun post(path: String, body: JSONObject): String = request("POST", path, emptyMap(), body)

    /**
     * Todas las filas de un listado, página a página (`_page`, `_page_size`), leyendo `results`
     * hasta que no hay `next`. [onProgress] recibe las filas leídas hasta el momento. Si falla
     * una página, falla todo: nunca se devuelve una lista a medias.
     */
    fun allRows(
        path: String,
        extra: Map<String, String> = emptyMap(),
        pageSize: Int = 100,
        onProgress: (Int) -> Unit = {},
    ): List<JSONObject> {
        val rows = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            val text = get(path, extra + mapOf("_page" to "$page", "_page_size" to "$pageSize")).trim()
            // Una lista sin sobre es una sola página.
            val envelope = if (text.startsWith("[")) null else JSONObject(text)
            val items = envelope?.optJSONArray("results") ?: if (envelope == null) JSONArray(text) else JSONArray()
            for (i in 0 until items.length()) rows += items.getJSONObject(i)
            onProgress(rows.size)
            val more = envelope != null && !envelope.isNull("next") && envelope.optString("next").isNotEmpty()
            if (!more || items.length() == 0) return rows
            page++
        }
    }

    protected fun request(
        method: String, path: String, params: Map<String, String>, body: JSONObject?, version: String = "v1",
    ): String {
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val url = URL(root + version + "/" + path + if (query.isEmpty()) "" else "?$query")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            try {
                conn.requestMethod = method
            } catch (e: ProtocolException) {
                // Java's HttpURLConnection refuses PATCH: it goes as POST and the ERP reads the header.
                conn.requestMethod = "POST"
                conn.setRequestProperty("X-HTTP-Method-Override", method)
            }
            if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Token $token")
            conn.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val status = conn.responseCode
            val stream = if (status in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw PosApiException(status, readable(status, text))
            return text
        } finally {
            conn.disconnect()
        }
    }

    /** El texto del error para mostrarlo: `detail`/`error`/`message`, o el primer error de campo. */
    private fun readable(status: Int, text: String): String {
        val o = runCatching { JSONObject(text) }.getOrNull()
        if (o != null) {
            for (key in listOf("detail", "error", "message")) {
                if (o.has(key) && !o.isNull(key)) return o.get(key).toString()
            }
            val field = o.keys().asSequence().firstOrNull()
            if (field != null) {
                val v = o.get(field)
                return "$field: " + if (v is JSONArray && v.length() > 0) v.get(0) else v
            }
        }
        return text.trim().take(200).ifEmpty { "HTTP $status" }
    }
}
