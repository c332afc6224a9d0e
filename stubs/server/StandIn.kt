// Stand-in for the maker's servers (ERP REST API and web sign-in, log server, update server) on 127.0.0.1.
package co.dravavik.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * One in-process HTTP server that plays the ERP, the log server and the update server; point
 * `TabletStore.erpUrl`, `logUrl` and `updateUrl` at [url]. Data lives in memory, seeded from the class path
 * resource `/erp-seed.json`.
 *
 * For tests:
 * - `StandIn.start(): StandIn` (seeded from `/erp-seed.json`), `StandIn.start(seed: JSONObject): StandIn`
 * - `val url: String` = `http://127.0.0.1:<port>`; `fun stop()`
 * - `fun rows(table: String): List<JSONObject>`: copies of a table's rows as the API serves them ("user",
 *   "element", "invoicesell", "posfloorplan", "settingspercompany", "branch", "company", ...);
 *   shortcuts `persons()`, `elements()`, `invoices()`, `floorPlans()`, `settings()`
 * - `fun change(table: String, id: Long, changes: JSONObject): JSONObject`: the ERP's own staff edit a row
 *   (e.g. a customer, to make a later customer sync end in a conflict)
 * - `fun conflicts(): List<JSONObject>`: customer-sync conflicts `{id, client_uuid, person, tablet, status}`
 * - `fun logEntries(): List<JSONObject>` (each entry with its `device`), `fun images(): Map<String, ByteArray>`
 * - `fun setUpdate(versionCode: Long, apk: ByteArray)`: what `/version.json` and the APK serve
 * - `fun issueToken(email: String): String`: an ERP token for a seeded account, as `login/` would give
 */
class StandIn private constructor(seed: JSONObject) {
    private val erp = ErpData(seed)
    private val pool: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    private val logs = ArrayList<JSONObject>()
    private val images = LinkedHashMap<String, ByteArray>()
    private val media = HashMap<String, ByteArray>()
    private val apkName = seed.getJSONObject("update").getString("apk")
    @Volatile private var versionCode = seed.getJSONObject("update").getLong("versionCode")
    /**
     * Until setUpdate is called, the APK served is only these text bytes and not a valid Android
     * package archive, so a real update server's download would install while this one would be
     * rejected by the installer.
     */
    @Volatile private var apk = "stand-in apk v$versionCode".toByteArray()

    val url: String

    init {
        // Each element image path under /media/ gets a generated 32×32 single-colour PNG rather
        // than the picture stored for that element; the colour is PALETTE at floorMod of the
        // path's hashCode, so the same path always gets the same colour, and paths not under
        // /media/ are never served.
        erp.rows("element").mapNotNull { it.optString("image").takeIf { p -> p.startsWith("/media/") } }
            .forEach { media[it] = png(PALETTE[Math.floorMod(it.hashCode(), PALETTE.size)]) }
        server.executor = pool
        server.createContext("/") { handle(it) }
        server.start()
        url = "http://127.0.0.1:${server.address.port}"
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    fun rows(table: String): List<JSONObject> = erp.rows(table)
    fun persons() = rows("user")
    fun elements() = rows("element")
    fun invoices() = rows("invoicesell")
    fun floorPlans() = rows("posfloorplan")
    fun settings() = rows("settingspercompany")
    fun change(table: String, id: Long, changes: JSONObject): JSONObject = erp.save(table, id.toString(), changes)
    fun conflicts(): List<JSONObject> = erp.conflicts()
    fun logEntries(): List<JSONObject> = synchronized(logs) { logs.toList() }
    fun images(): Map<String, ByteArray> = synchronized(images) { LinkedHashMap(images) }
    fun issueToken(email: String): String = erp.issue(erp.accountByEmail(email) ?: error("No account $email"))

    fun setUpdate(versionCode: Long, apk: ByteArray) {
        this.apk = apk
        this.versionCode = versionCode
    }

    private class Res(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

    private class Req(ex: HttpExchange) {
        val method: String = (ex.requestHeaders.getFirst("X-HTTP-Method-Override")
            ?.takeIf { ex.requestMethod == "POST" } ?: ex.requestMethod).uppercase()
        val path: String = ex.requestURI.path
        val query = LinkedHashMap<String, String>().apply {
            ex.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
                put(URLDecoder.decode(it.substringBefore('='), "UTF-8"), URLDecoder.decode(it.substringAfter('=', ""), "UTF-8"))
            }
        }
        val body: ByteArray = ex.requestBody.readBytes()
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:${ex.localAddress.port}")
        val token = ex.requestHeaders.getFirst("Authorization")?.trim()?.split(' ')?.takeIf { it.size == 2 }?.get(1)
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim() }.firstOrNull { it.startsWith("sessionid=") }?.substringAfter('=')

        fun json() = if (body.isEmpty()) JSONObject() else JSONObject(String(body, Charsets.UTF_8))

        fun only(vararg methods: String) {
            if (method !in methods) throw HttpError(405, "Método $method no permitido.")
        }

        fun pageUrl(page: Int) = base + path + "?" + (query + ("_page" to page.toString())).entries
            .joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
    }

    private fun handle(ex: HttpExchange) {
        try {
            val res = try {
                route(Req(ex))
            } catch (e: HttpError) {
                json(e.status, JSONObject().put("detail", e.message))
            } catch (e: JSONException) {
                json(400, JSONObject().put("detail", "JSON inválido: ${e.message}"))
            } catch (e: Exception) {
                json(500, JSONObject().put("detail", "Error interno: $e"))
            }
            ex.responseHeaders.add("Content-Type", res.type)
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
            if (res.body.isNotEmpty()) ex.responseBody.write(res.body)
        } finally {
            ex.close()
        }
    }

    private fun json(status: Int, body: Any) = Res(status, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun route(r: Req): Res {
        val p = r.path
        return when {
            p.startsWith("/api/") -> api(r)
            p == "/log" -> {
                r.only("POST")
                val b = r.json()
                val entries = b.optJSONArray("entries") ?: throw HttpError(400, "Faltan las entradas (entries).")
                synchronized(logs) {
                    for (i in 0 until entries.length()) {
                        logs.add(JSONObject(entries.getJSONObject(i).toString()).put("device", b.optString("device")))
                    }
                }
                json(200, JSONObject().put("received", entries.length()))
            }
            p == "/image" -> {
                r.only("POST")
                val name = r.query["name"]?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "Falta el nombre (name).")
                synchronized(images) { images[name] = r.body }
                json(200, JSONObject().put("name", name).put("size", r.body.size))
            }
            p == "/version.json" -> json(200, JSONObject().put("versionCode", versionCode).put("apk", apkName))
            p == "/$apkName" -> Res(200, apk, "application/vnd.android.package-archive")
            p.startsWith("/media/") -> Res(200, media[p] ?: throw HttpError(404, "No encontrado."), "image/png")
            p.startsWith("/app/enter/") -> {
                val sid = erp.enter(p.removePrefix("/app/enter/").trimEnd('/'))
                    ?: return page(403, "Acceso denegado", "El enlace de acceso no es válido o ya se usó.")
                val next = r.query["next"]?.takeIf { it.startsWith("/") && !it.startsWith("//") } ?: "/erp/"
                Res(302, ByteArray(0), "text/html; charset=utf-8", mapOf("Location" to next, "Set-Cookie" to "sessionid=$sid; Path=/; HttpOnly"))
            }
            p == "/pos/" || p == "/erp/" || p.startsWith("/admin/") -> web(r)
            else -> throw HttpError(404, "No encontrado.")
        }
    }

    private fun api(r: Req): Res {
        val (version, rest) = Regex("^/api/(v1|v2)/(.*)$").find(r.path)?.destructured ?: throw HttpError(404, "No encontrado.")
        if (version == "v1" && rest == "login/") {
            r.only("POST")
            val b = r.json()
            return json(200, erp.login(b.optString("email"), b.optString("password")))
        }
        val account = erp.account(r.token) ?: throw HttpError(401, "Las credenciales de autenticación no son válidas.")
        if (version == "v2") {
            if (rest != "me/") throw HttpError(404, "No encontrado.")
            r.only("GET")
            return json(200, erp.me(account))
        }
        val seg = rest.trimEnd('/').split('/')
        return when {
            rest == "me/" -> throw HttpError(404, "No encontrado.")
            rest == "web-link/" -> {
                r.only("POST")
                val b = r.json()
                val next = if (b.isNull("next")) null else b.optString("next").takeIf { it.isNotBlank() }
                json(200, JSONObject().put("url", erp.webLink(account, b.optString("path"), next, r.base)))
            }
            rest == "app/customer-sync/" -> {
                r.only("GET", "POST")
                if (r.method == "POST") json(200, erp.customerSync(r.json()))
                else json(200, erp.syncStatus(r.query["client_uuids"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }))
            }
            rest == "app/customer-sync/resolve/" -> {
                r.only("POST")
                json(200, erp.resolve(r.json()))
            }
            rest == "pos/count_tips/" -> {
                r.only("GET")
                val (start, end, branch) = listOf("start_date", "end_date", "branch_id").map {
                    r.query[it]?.takeIf { v -> v.isNotBlank() } ?: throw HttpError(400, "Falta el parámetro $it.")
                }
                json(200, JSONObject().put("count", erp.countTips(start, end, branch)))
            }
            rest == "billing_s/invoicesell/service_type_choices/" -> {
                r.only("GET")
                json(200, erp.choices())
            }
            seg.size in 2..3 && seg[0] == "billing_s" && seg[1] == "invoicesell" -> table("invoicesell", seg.getOrNull(2), r, account)
            seg.size in 2..3 && seg[0] == "base_model_s" && seg[1] in erp.exposed -> table(seg[1], seg.getOrNull(2), r, account)
            else -> throw HttpError(404, "No encontrado.")
        }
    }

    private fun table(t: String, id: String?, r: Req, account: JSONObject): Res {
        val invoice = t == "invoicesell"
        return when {
            r.method == "GET" && id == null -> json(200, erp.list(t, r.query, r::pageUrl))
            r.method == "GET" -> json(200, erp.one(t, id!!, r.query["_fields"]))
            r.method == "POST" && id == null ->
                if (invoice) erp.saveInvoice(null, r.json(), false, account).let { (s, o) -> json(s, o) }
                else json(201, erp.save(t, null, r.json()))
            (r.method == "PATCH" || r.method == "PUT") && id != null ->
                json(200, if (invoice) erp.saveInvoice(id, r.json(), r.method == "PUT", account).second else erp.save(t, id, r.json()))
            else -> throw HttpError(405, "Método ${r.method} no permitido.")
        }
    }

    /** The ERP's web pages: shown to a signed-in web session, else sent to the sign-in page. */
    private fun web(r: Req): Res {
        val account = erp.session(r.cookie)
            ?: return Res(302, ByteArray(0), "text/html; charset=utf-8", mapOf("Location" to "/app/enter/"))
        val who = "Sesión de ${erp.personName(account)}"
        val customer = Regex("^/admin/base_model_s/user/([^/]+)/change/$").find(r.path)?.groupValues?.get(1)
        return when {
            r.path == "/pos/" -> page(200, "Punto de venta", who)
            r.path == "/erp/" -> page(200, "ERP", who)
            r.path == "/admin/billing_s/invoicesell/" -> page(200, "Facturas de venta", who)
            r.path == "/admin/billing_s/invoicesell/closing_cash/" -> page(200, "Cierre de caja", who)
            customer != null -> erp.customerName(customer)?.let { page(200, "Cliente: $it", who) }
                ?: page(404, "No encontrado", who)
            else -> page(404, "No encontrado", who)
        }
    }

    private fun page(status: Int, title: String, text: String): Res {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val html = "<!doctype html><html><head><meta charset='utf-8'><title>${esc(title)}</title></head>" +
            "<body><h1>${esc(title)}</h1><p>${esc(text)}</p></body></html>"
        return Res(status, html.toByteArray(), "text/html; charset=utf-8")
    }

    companion object {
        private val PALETTE = intArrayOf(0xC62828, 0x2E7D32, 0x1565C0, 0xF9A825, 0x6A1B9A, 0x00838F, 0xEF6C00, 0x4E342E)

        fun start(): StandIn = start(
            JSONObject(StandIn::class.java.getResourceAsStream("/erp-seed.json")!!.use { String(it.readBytes(), Charsets.UTF_8) }),
        )

        fun start(seed: JSONObject): StandIn = StandIn(JSONObject(seed.toString()))

        /** A 32×32 PNG of one colour, written by hand (IHDR, one IDAT, IEND). */
        private fun png(rgb: Int, size: Int = 32): ByteArray {
            val raw = ByteArrayOutputStream()
            repeat(size) {
                raw.write(0)
                repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) }
            }
            val pixels = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
            val out = ByteArrayOutputStream()
            val data = DataOutputStream(out)
            data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, bytes: ByteArray) {
                val typed = type.toByteArray() + bytes
                data.writeInt(bytes.size)
                data.write(typed)
                data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(byteArrayOf(8, 2, 0, 0, 0)).array())
            chunk("IDAT", pixels.toByteArray())
            chunk("IEND", ByteArray(0))
            return out.toByteArray()
        }
    }
}
