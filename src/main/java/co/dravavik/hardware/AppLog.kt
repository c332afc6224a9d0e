package co.dravavik.hardware

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registro de eventos para diagnóstico remoto.
 *
 * Qué hace:
 *  - Escribe cada evento en Logcat (TAG "DravavikHW").
 *  - Lo guarda en un archivo interno (dravavik.log).
 *  - Lo agrupa en lotes y lo envía al servidor vía POST /log.
 *  - También puede subir una imagen PNG vía POST /image.
 *
 * El envío está gobernado por el flag `logEnabled` del [TabletStore].
 */
object AppLog {
    private const val TAG = "DravavikHW"
    private const val FILE_MAX_BYTES = 1_000_000L

    private val queue = LinkedBlockingQueue<JSONObject>(2000)

    private lateinit var appContext: Context
    private lateinit var file: File
    private val clock = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val device = "${Build.MANUFACTURER} ${Build.MODEL}"

    /** Rol que se adjunta a cada evento enviado. */
    @Volatile var role: String = "?"

    private var started = false

    /** Arranca el vaciado periódico hacia el servidor. Idempotente. */
    fun init(context: Context) {
        if (started) return
        started = true
        appContext = context.applicationContext
        file = File(appContext.filesDir, "dravavik.log")
        Thread({ sendLoop() }, "AppLog-sender").apply { isDaemon = true }.start()
        i("app", "Registro iniciado. versión=${Updater.installedVersion(appContext)} " +
            "android=${Build.VERSION.RELEASE}")
    }

    fun i(tag: String, msg: String) = add("I", tag, msg, null)
    fun w(tag: String, msg: String) = add("W", tag, msg, null)
    fun e(tag: String, msg: String, t: Throwable? = null) = add("E", tag, msg, t)

    private fun add(level: String, tag: String, msg: String, t: Throwable?) {
        val full = if (t != null) "$msg | ${t.javaClass.simpleName}: ${t.message}\n${Log.getStackTraceString(t)}" else msg
        Log.println(
            when (level) {
                "E" -> Log.ERROR
                "W" -> Log.WARN
                else -> Log.INFO
            }, TAG, "$tag: $full"
        )
        if (!started) return
        val entry = JSONObject()
            .put("ts", System.currentTimeMillis())
            .put("level", level)
            .put("tag", tag)
            .put("msg", full)
            .put("role", role)
        writeFile(entry)
        queue.offer(entry) // si se llena la cola, simplemente no se envía ese evento
    }

    @Synchronized
    private fun writeFile(e: JSONObject) {
        try {
            if (file.length() > FILE_MAX_BYTES) {
                val rotated = File(file.parentFile, "dravavik.log.1")
                file.renameTo(rotated)
            }
            val ts = clock.format(Date(e.getLong("ts")))
            file.appendText("$ts ${e.getString("level")} ${e.getString("tag")}: ${e.getString("msg")}\n")
        } catch (t: Throwable) {
            // El registro en archivo jamás debe tumbar a la app
        }
    }

    /** Sube una imagen PNG al servidor. Si falla, solo se registra. */
    fun uploadImage(name: String, png: ByteArray) {
        runCatching {
            val store = TabletStore(appContext)
            if (!store.logEnabled) return
            val base = store.logUrl.trim().trimEnd('/')
            val enc = URLEncoder.encode(name, "UTF-8")
            val conn = URL("$base/image?name=$enc").openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.connectTimeout = 4000
                conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "image/png")
                conn.outputStream.use { it.write(png) }
                i("imagen", "Imagen $name enviada (${png.size} B) -> HTTP ${conn.responseCode}")
            } finally {
                conn.disconnect()
            }
        }.onFailure { w("imagen", "No se pudo enviar la imagen $name: ${it.message}") }
    }

    // Envía los eventos en lotes; logEnabled/logUrl se leen del store en cada ciclo.
    private fun sendLoop() {
        while (true) {
            val batch = mutableListOf<JSONObject>()
            batch.add(queue.take()) // bloquea hasta que haya un evento
            Thread.sleep(250)       // deja que se junte un lote
            queue.drainTo(batch, 99)

            val store = TabletStore(appContext)
            if (!store.logEnabled) continue // apagado: no enviar
            try {
                post(store.logUrl, batch)
            } catch (ex: Exception) {
                // Si falla el envío: volver a poner los eventos en la cola y esperar antes de reintentar
                batch.forEach { e -> queue.offer(e) }
                Thread.sleep(4000)
            }
        }
    }

    private fun post(baseUrl: String, batch: List<JSONObject>) {
        val body = JSONObject()
            .put("device", device)
            .put("entries", JSONArray(batch))
            .toString()
            .toByteArray(Charsets.UTF_8)
        val url = URL(baseUrl.trim().trimEnd('/') + "/log")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            if (code !in 200..299) error("HTTP $code")
        } finally {
            conn.disconnect()
        }
    }
}
