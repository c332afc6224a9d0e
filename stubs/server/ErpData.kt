// Stand-in for the maker's ERP data and rules (tables, invoices, customer sync, accounts), kept in memory.
package co.dravavik.standin

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/** A request the ERP refuses: answered as `{"detail": message}` with [status]. */
internal class HttpError(val status: Int, message: String) : Exception(message)

/** How a relation field is served: the row of [table] it names, as `{id, key: row[src]}` or whole. */
private class Rel(val table: String, val key: String? = null, val src: String? = key, val full: Boolean = false)

/** Every member is thread-safe: one lock guards all the data. */
internal class ErpData(seed: JSONObject) {
    private val lock = Any()
    private val tables = LinkedHashMap<String, MutableList<JSONObject>>()
    private val defaults = HashMap<String, JSONObject>()
    private val required = HashMap<String, List<String>>()
    private val unique = HashMap<String, List<String>>()
    private val accounts = seed.getJSONArray("accounts").objects()
    private val choices = seed.getJSONArray("service_type_choices")
    private val numeration = seed.getJSONObject("numeration")
    private val numbering = seed.getJSONObject("invoice_numbering")
    private var nextNumber = numbering.getLong("next")
    private val tokens = HashMap<String, JSONObject>()
    private val failures = HashMap<String, Int>()
    private val codes = HashMap<String, JSONObject>()
    private val sessions = HashMap<String, JSONObject>()
    private val syncs = HashMap<String, JSONObject>()
    private val conflicts = ArrayList<JSONObject>()
    private val random = SecureRandom()

    /** The tables served under `base_model_s/`. */
    val exposed: Set<String>

    private val rels = mapOf(
        "element" to mapOf(
            "category" to Rel("category", "label", "name"), "taxes" to Rel("tax", "label"),
            "kind" to Rel("elementkind", "label"),
        ),
        "category" to mapOf("parent" to Rel("category", "label", "name")),
        "branch" to mapOf("categories" to Rel("category", "label", "name")),
        "company" to mapOf("category" to Rel("category", "label", "name"), "type_document" to Rel("typedocument", "label")),
        "user" to mapOf("type_document" to Rel("typedocument", "label"), "branch" to Rel("branch", "name")),
        "settingspercompany" to mapOf("corporation" to Rel("company")),
        "posfloorplan" to mapOf("corporation" to Rel("company")),
        "invoicesell" to mapOf(
            "user" to Rel("user", full = true), "company" to Rel("company", full = true),
            "branch" to Rel("branch", full = true),
        ),
    )

    init {
        val t = seed.getJSONObject("tables")
        for (name in t.keys()) {
            val spec = t.getJSONObject(name)
            tables[name] = spec.getJSONArray("rows").objects().toMutableList()
            spec.optJSONObject("defaults")?.let { defaults[name] = it }
            required[name] = spec.optJSONArray("required")?.strings() ?: emptyList()
            unique[name] = spec.optJSONArray("unique")?.strings() ?: emptyList()
        }
        exposed = tables.keys.toSet()
        tables["invoicesell"] = ArrayList()
    }

    // ─── Generic tables ─────────────────────────────────────────────────────

    /** Rows of [table] as the API serves them (copies). */
    fun rows(table: String): List<JSONObject> = synchronized(lock) { table(table).map { out(table, it) } }

    fun list(table: String, q: Map<String, String>, pageUrl: (Int) -> String): JSONObject = synchronized(lock) {
        var rows = table(table).map { out(table, it) }.filter { row ->
            q.all { (k, v) -> k.startsWith("_") || matches(row, k, v) }
        }
        q["_ordering"]?.split(',')?.filter { it.isNotBlank() }?.reversed()?.forEach { f ->
            val key = f.trim().removePrefix("-")
            val by = Comparator<JSONObject> { a, b -> compare(a.opt(key), b.opt(key)) }
            rows = rows.sortedWith(if (f.trim().startsWith("-")) by.reversed() else by)
        }
        val size = q["_page_size"]?.toIntOrNull()?.takeIf { it > 0 } ?: 100
        val page = q["_page"]?.toIntOrNull() ?: 1
        val from = (page - 1).toLong() * size
        if (page < 1 || (page > 1 && from >= rows.size)) throw HttpError(404, "Página inválida.")
        JSONObject()
            .put("count", rows.size)
            .put("next", if (from + size < rows.size) pageUrl(page + 1) else JSONObject.NULL)
            .put("previous", if (page > 1) pageUrl(page - 1) else JSONObject.NULL)
            .put("results", JSONArray(rows.subList(from.toInt(), min(rows.size.toLong(), from + size).toInt()).map { pick(it, q["_fields"]) }))
    }

    fun one(table: String, id: String, fields: String?): JSONObject = synchronized(lock) {
        pick(out(table, find(table, id) ?: throw HttpError(404, "No encontrado.")), fields)
    }

    /** Creates a row (id null) or changes the given fields of row [id]; answers the row as served. */
    fun save(table: String, id: String?, body: JSONObject): JSONObject = synchronized(lock) {
        val rows = table(table)
        val old = id?.let { find(table, it) ?: throw HttpError(404, "No encontrado.") }
        val known = rows.flatMap { it.keys().asSequence().toList() }.toSet() + (defaults[table]?.keys()?.asSequence()?.toSet() ?: emptySet())
        val row = JSONObject((old ?: defaults[table] ?: JSONObject()).toString())
        for (k in body.keys()) {
            if (k == "id") continue
            if (k !in known) throw HttpError(400, "Campo desconocido: $k.")
            row.put(k, body.get(k))
        }
        for (f in required.getValue(table)) {
            if (row.isNull(f) || row.optString(f).isBlank()) throw HttpError(400, "El campo $f es obligatorio.")
        }
        for (f in unique.getValue(table)) {
            val v = norm(row.opt(f))
            if (v.isNotEmpty() && rows.any { it !== old && norm(it.opt(f)) == v }) {
                throw HttpError(400, "Ya existe un registro con $f \"$v\".")
            }
        }
        rels[table]?.forEach { (f, rel) ->
            val v = row.opt(f)
            val ids = if (v is JSONArray) (0 until v.length()).map { v.get(it) } else listOf(v)
            for (ref in ids) if (norm(ref).isNotEmpty() && find(rel.table, ref) == null) {
                throw HttpError(400, "No existe $f con id ${norm(ref)}.")
            }
        }
        val saved = if (old == null) JSONObject().put("id", nextId(rows)).merge(row).also { rows.add(it) }
        else row.also { rows[rows.indexOf(old)] = it }
        out(table, saved)
    }

    private fun table(name: String) = tables[name] ?: throw HttpError(404, "No encontrado.")

    private fun nextId(rows: List<JSONObject>) = (rows.maxOfOrNull { it.optLong("id") } ?: 0L) + 1

    private fun find(table: String, id: Any?): JSONObject? =
        norm(id).takeIf { it.isNotEmpty() }?.let { key -> tables[table]?.firstOrNull { norm(it.opt("id")) == key } }

    /** A copy of [row] with its computed fields and its relations expanded. */
    private fun out(table: String, row: JSONObject): JSONObject {
        val o = JSONObject(row.toString())
        when (table) {
            "user" -> o.put("full_name", "${o.text("first_name")} ${o.text("last_name")}".trim())
            "element" -> {
                val price = o.optDouble("sell_price", 0.0)
                val tax = round2(price * (o.optJSONArray("taxes")?.let { a ->
                    (0 until a.length()).sumOf { find("tax", a.get(it))?.optDouble("percentage", 0.0) ?: 0.0 }
                } ?: 0.0) / 100)
                o.put("agent_or_sell_price", price).put("total_tax", tax).put("agent_sell_price_with_tax", round2(price + tax))
            }
            "invoicesell" -> invoiceOut(o)
        }
        rels[table]?.forEach { (f, rel) ->
            if (!o.has(f)) return@forEach
            val v = o.get(f)
            o.put(f, if (v is JSONArray) JSONArray((0 until v.length()).map { ref(rel, v.get(it)) }) else ref(rel, v))
        }
        return o
    }

    private fun ref(rel: Rel, id: Any?): Any {
        val row = find(rel.table, id) ?: return JSONObject.NULL
        if (rel.full) return out(rel.table, row)
        return JSONObject().put("id", row.get("id")).apply { if (rel.key != null) put(rel.key, row.opt(rel.src)) }
    }

    private fun pick(o: JSONObject, fields: String?): JSONObject {
        if (fields.isNullOrBlank()) return o
        return JSONObject().also { r -> fields.split(',').map { it.trim() }.filter { o.has(it) }.forEach { r.put(it, o.get(it)) } }
    }

    /** `field=v`, `field__icontains|gt|gte|lt|lte=v`; `x_id` reads relation `x`; relations compare by id. */
    private fun matches(row: JSONObject, key: String, q: String): Boolean {
        val op = key.substringAfterLast("__", "").takeIf { it in LOOKUPS } ?: ""
        val f = if (op.isEmpty()) key else key.substringBeforeLast("__")
        val raw = if (row.has(f)) row.opt(f) else if (f.endsWith("_id")) row.opt(f.removeSuffix("_id")) else null
        val v = if (raw is JSONObject) raw.opt("id") else raw
        if (v == null || v == JSONObject.NULL) return false
        return when (op) {
            "icontains" -> norm(v).contains(q, ignoreCase = true)
            "gt" -> compare(v, q) > 0
            "gte" -> compare(v, q) >= 0
            "lt" -> compare(v, q) < 0
            "lte" -> compare(v, q) <= 0
            else -> if (v is Boolean) v == (q.lowercase() in setOf("true", "1")) else compare(v, q) == 0
        }
    }

    /** Numbers compare as numbers (also against numeric text), the rest as text; null first. */
    private fun compare(a: Any?, b: Any?): Int {
        val x = if (a is JSONObject) a.opt("id") else a
        val y = if (b is JSONObject) b.opt("id") else b
        val dx = (x as? Number)?.toDouble()
        val dy = (y as? Number)?.toDouble() ?: if (dx != null && y is String) y.toDoubleOrNull() else null
        return if (dx != null && dy != null) dx.compareTo(dy) else norm(x).compareTo(norm(y))
    }

    // ─── Invoices ───────────────────────────────────────────────────────────

    /**
     * Creates (id null; idempotent on client_uuid) or updates invoice [id]: PUT ([replace]) replaces the
     * header, details and payments, PATCH changes the given fields. Answers (status, invoice as served).
     */
    fun saveInvoice(id: String?, body: JSONObject, replace: Boolean, account: JSONObject): Pair<Int, JSONObject> = synchronized(lock) {
        val rows = table("invoicesell")
        val uuid = if (body.isNull("client_uuid")) "" else body.optString("client_uuid")
        if (id == null && uuid.isNotBlank()) {
            rows.firstOrNull { it.optString("client_uuid") == uuid }?.let { return 200 to out("invoicesell", it) }
        }
        val old = id?.let { find("invoicesell", it) ?: throw HttpError(404, "No existe la factura $it.") }
        var inv = JSONObject((old ?: JSONObject()).toString())
        if (replace) INVOICE_INPUT.forEach { if (it != "client_uuid") inv.remove(it) }
        for (k in INVOICE_INPUT) if (body.has(k) && !(k == "client_uuid" && old != null)) inv.put(k, body.get(k))
        price(inv)
        if (old == null) {
            val person = find("user", account.opt("person"))?.let { out("user", it) }
            inv = JSONObject().put("id", nextId(rows)).put("invoice", numbering.getString("prefix") + nextNumber++).merge(inv)
                .put("date_transaction", LocalDateTime.now().withNano(0).toString())
                .put("user_transaction", JSONObject().put("id", account.get("id")).put("label", person?.text("full_name") ?: ""))
                .put("is_tip_accounted", false).put("electronic_code", JSONObject.NULL)
                .put("qr", JSONObject.NULL).put("numeration", JSONObject.NULL)
            rows.add(inv)
        } else {
            rows[rows.indexOf(old)] = inv
        }
        if (inv.optBoolean("send_to_dian_now") && inv.isNull("electronic_code")) {
            val cufe = MessageDigest.getInstance("SHA-384")
                .digest("${inv.get("invoice")}${inv.get("date")}${inv.get("total")}${norm(inv.opt("company"))}${norm(inv.opt("user"))}".toByteArray())
                .joinToString("") { "%02x".format(it) }
            inv.put("electronic_code", cufe).put("numeration", JSONObject(numeration.toString())).put("qr", qr(cufe))
        }
        (if (old == null) 201 else 200) to out("invoicesell", inv)
    }

    /** Checks an invoice and computes its lines, totals and debt state from the ERP's own rows. */
    private fun price(inv: JSONObject) {
        if (find("user", inv.opt("user")) == null) throw HttpError(400, "El cliente ${norm(inv.opt("user"))} no existe.")
        if (find("company", inv.opt("company")) == null) throw HttpError(400, "La empresa ${norm(inv.opt("company"))} no existe.")
        if (find("branch", inv.opt("branch")) == null) throw HttpError(400, "La sucursal ${norm(inv.opt("branch"))} no existe.")
        val details = inv.optJSONArray("details")?.objects() ?: emptyList()
        if (details.isEmpty()) throw HttpError(400, "La factura debe tener al menos un producto.")
        var sub = 0.0
        var tax = 0.0
        for (d in details) {
            val el = find("element", d.opt("element")) ?: throw HttpError(400, "El producto ${norm(d.opt("element"))} no existe.")
            val qty = d.optDouble("quantity", 0.0)
            if (!(qty > 0)) throw HttpError(400, "La cantidad de ${el.optString("name")} debe ser mayor que cero.")
            val unit = d.optDouble("unit_value", el.optDouble("sell_price", 0.0))
            val base = round2(unit * qty)
            val taxes = JSONArray()
            var lineTax = 0.0
            el.optJSONArray("taxes")?.let { ids ->
                for (i in 0 until ids.length()) {
                    val t = find("tax", ids.get(i)) ?: continue
                    val value = round2(base * t.optDouble("percentage", 0.0) / 100)
                    lineTax += value
                    taxes.put(JSONObject().put("id", t.get("id")).put("label", t.opt("label"))
                        .put("tariff_or_percentage", t.opt("percentage")).put("value", value))
                }
            }
            d.put("element", el.get("id")).put("unit_value", unit).put("quantity", qty)
                .put("unit_value_total", base).put("total_tax", round2(lineTax)).put("taxes", taxes)
            sub += base
            tax += lineTax
        }
        var paid = 0.0
        val payments = inv.optJSONArray("payments")?.objects() ?: emptyList()
        for (p in payments) {
            val m = p.opt("payment_method")
            val method = find("paymentmethod", m)
                ?: table("paymentmethod").firstOrNull { it.optString("name").equals(norm(m), ignoreCase = true) }
                ?: throw HttpError(400, "Medio de pago desconocido: ${norm(m)}.")
            p.put("payment_method", method.get("id"))
            paid += p.optDouble("value", 0.0)
        }
        val tip = round2((sub + tax) * max(0.0, inv.optDouble("tip_percentage", 0.0)) / 100)
        val total = round2(sub + tax + tip)
        inv.put("details", JSONArray(details)).put("payments", JSONArray(payments))
            .put("sub_total", round2(sub)).put("total_tax", round2(tax)).put("tip_value", tip).put("total", total)
            // Payments are whole pesos: a bill is open while they sum to less than the rounded total.
            .put("is_debt", payments.isEmpty() || paid < floor(total + 0.5))
        if (inv.isNull("date")) inv.put("date", LocalDate.now().toString())
        if (!inv.has("pos_table_number")) inv.put("pos_table_number", 0)
    }

    private fun invoiceOut(o: JSONObject) {
        o.optJSONArray("details")?.objects()?.forEach { d ->
            d.put("element", find("element", d.opt("element"))?.let { out("element", it) } ?: JSONObject.NULL)
        }
        o.optJSONArray("payments")?.objects()?.forEach { p ->
            val m = find("paymentmethod", p.opt("payment_method"))
            p.put("payment_method", JSONObject().put("id", m?.get("id")).put("label", m?.opt("name") ?: norm(p.opt("payment_method"))))
        }
        val st = o.opt("pos_service_type")
        choices.objects().firstOrNull { it.optString("value") == norm(st) }?.let { o.put("pos_service_type", JSONObject(it.toString())) }
    }

    /** Marks the tips of [branch]'s invoices dated in [start]..[end] as accounted; answers how many. */
    fun countTips(start: String, end: String, branch: String): Int = synchronized(lock) {
        table("invoicesell").filter {
            norm(it.opt("branch")) == branch && it.optString("date").take(10) in start..end &&
                it.optDouble("tip_value", 0.0) > 0 && !it.optBoolean("is_tip_accounted")
        }.onEach { it.put("is_tip_accounted", true) }.size
    }

    fun choices(): JSONObject = JSONObject().put("choices", JSONArray(choices.toString()))

    // ─── Customer sync ──────────────────────────────────────────────────────

    fun customerSync(body: JSONObject): JSONObject = synchronized(lock) {
        val uuid = body.text("client_uuid").trim()
        if (uuid.isEmpty()) throw HttpError(400, "Falta client_uuid.")
        syncs[uuid]?.let { return syncAnswer(it) }
        val ident = body.text("identification").trim()
        if (ident.isEmpty()) throw HttpError(400, "La identificación es obligatoria.")
        val person = table("user").firstOrNull { it.text("identification").trim() == ident }
        val entry = JSONObject().put("client_uuid", uuid)
        val values = JSONObject().apply { SYNC_FIELDS.forEach { put(it, body.text(it).trim()) } }
        when {
            person == null -> entry.put("status", "created")
                .put("person", save("user", null, JSONObject(values.toString()).put("identification", ident)).get("id"))
            SYNC_FIELDS.all { values.getString(it) == norm(person.opt(it)).trim() } ->
                entry.put("status", "same").put("person", person.get("id"))
            else -> {
                val c = JSONObject().put("id", conflicts.size + 1L).put("client_uuid", uuid).put("person", person.get("id"))
                    .put("tablet", values).put("status", "open")
                conflicts.add(c)
                entry.put("status", "conflict").put("person", person.get("id")).put("conflict_id", c.get("id"))
            }
        }
        syncs[uuid] = entry
        syncAnswer(entry)
    }

    fun syncStatus(uuids: List<String>): JSONArray = synchronized(lock) {
        JSONArray(uuids.map { u ->
            syncs[u]?.let { syncAnswer(it) } ?: JSONObject().put("client_uuid", u).put("status", "unknown").put("customer", JSONObject.NULL)
        })
    }

    private fun syncAnswer(e: JSONObject): JSONObject {
        val c = conflicts.firstOrNull { e.has("conflict_id") && it.get("id") == e.get("conflict_id") }
        val status = if (c?.getString("status") == "resolved") "resolved" else e.getString("status")
        return JSONObject().put("client_uuid", e.get("client_uuid")).put("status", status)
            .put("customer", customer(e.opt("person")))
            .apply { if (status == "conflict") put("conflict_id", e.get("conflict_id")) }
    }

    private fun customer(id: Any?): Any = find("user", id)?.let { pick(out("user", it), CUSTOMER_FIELDS) } ?: JSONObject.NULL

    fun resolve(body: JSONObject): JSONObject = synchronized(lock) {
        val c = conflicts.firstOrNull { norm(it.get("id")) == norm(body.opt("conflict_id")) }
            ?: throw HttpError(404, "No existe el conflicto ${norm(body.opt("conflict_id"))}.")
        if (c.getString("status") != "resolved") {
            val choices = body.optJSONObject("choices") ?: JSONObject()
            val changes = JSONObject()
            for (f in SYNC_FIELDS) when (val choice = choices.optString(f, "erp")) {
                "tablet" -> changes.put(f, c.getJSONObject("tablet").get(f))
                "erp" -> {}
                else -> throw HttpError(400, "Opción inválida para $f: $choice.")
            }
            save("user", norm(c.get("person")), changes)
            c.put("status", "resolved").put("choices", choices)
        }
        JSONObject().put("status", "resolved").put("customer", customer(c.get("person")))
    }

    fun conflicts(): List<JSONObject> = synchronized(lock) { conflicts.map { JSONObject(it.toString()) } }

    // ─── Accounts, tokens and web sessions ──────────────────────────────────

    fun login(email: String, password: String): JSONObject = synchronized(lock) {
        val key = email.trim().lowercase()
        val acc = accounts.firstOrNull { it.getString("email").equals(key, true) && it.getString("password") == password }
        if (acc == null) {
            val n = (failures[key] ?: 0) + 1
            failures[key] = n
            if (n > MAX_TRIES) throw HttpError(429, "Demasiados intentos fallidos. Intenta más tarde.")
            throw HttpError(400, "Correo o contraseña incorrectos")
        }
        failures.remove(key)
        JSONObject().put("token", issue(acc)).put("email", acc.getString("email")).put("person", personName(acc))
            .put("user_db_id", acc.get("id")).put("company", JSONObject().put("id", acc.get("company")))
    }

    fun issue(account: JSONObject): String = synchronized(lock) { secret().also { tokens[it] = account } }

    fun accountByEmail(email: String): JSONObject? = accounts.firstOrNull { it.getString("email").equals(email.trim(), true) }

    fun account(token: String?): JSONObject? = synchronized(lock) { token?.let { tokens[it] } }

    fun personName(account: JSONObject): String = synchronized(lock) {
        find("user", account.get("person"))?.let { out("user", it).text("full_name") } ?: ""
    }

    fun me(account: JSONObject): JSONObject = synchronized(lock) {
        val company = find("company", account.get("company"))
        JSONObject()
            .put("user", JSONObject().put("id", account.get("person")).put("name", personName(account)))
            .put("user_db_id", account.get("id"))
            .put("company", JSONObject().put("id", account.get("company")).put("name", company?.opt("name")))
    }

    /** A one-time sign-in link for the web app: `{base}/app/enter/<code>/?next=<next or path>`. */
    fun webLink(account: JSONObject, path: String, next: String?, base: String): String = synchronized(lock) {
        if (path != "/pos/" && path != "/erp/") throw HttpError(400, "Ruta no permitida: $path")
        if (next != null && !next.startsWith("/")) throw HttpError(400, "Destino no permitido: $next")
        val code = secret()
        codes[code] = account
        "$base/app/enter/$code/?next=" + URLEncoder.encode(next ?: path, "UTF-8")
    }

    /** Spends a sign-in code; answers the new web session id, or null for an unknown or used code. */
    fun enter(code: String): String? = synchronized(lock) {
        val acc = codes.remove(code) ?: return null
        secret().also { sessions[it] = acc }
    }

    fun session(id: String?): JSONObject? = synchronized(lock) { id?.let { sessions[it] } }

    fun customerName(id: String): String? = synchronized(lock) { find("user", id)?.let { out("user", it).text("full_name") } }

    private fun secret() = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private companion object {
        val LOOKUPS = setOf("icontains", "gt", "gte", "lt", "lte")
        const val MAX_TRIES = 5
        const val CUSTOMER_FIELDS = "id,first_name,last_name,full_name,type_document,identification,cell,address,email"
        val SYNC_FIELDS = listOf("first_name", "last_name", "type_document", "cell", "address", "email")
        val INVOICE_INPUT = listOf(
            "user_db_id", "company", "branch", "user", "date", "observation", "reference", "pos_table_number",
            "details", "retentions", "payments", "tip_percentage", "send_to_dian_now", "client_uuid",
            "pos_service_type", "pos_address", "pos_phone",
        )

        fun round2(v: Double) = floor(v * 100 + 0.5) / 100

        /** The key of a value: ids of relation objects, whole numbers without ".0", "" for null. */
        fun norm(v: Any?): String = when {
            v == null || v == JSONObject.NULL -> ""
            v is JSONObject -> norm(v.opt("id"))
            v is Number -> v.toDouble().let { d -> if (d == floor(d) && !d.isInfinite()) d.toLong().toString() else d.toString() }
            else -> v.toString()
        }

        fun JSONObject.text(key: String): String = if (isNull(key)) "" else optString(key)

        fun JSONObject.merge(o: JSONObject) = apply { for (k in o.keys()) put(k, o.get(k)) }

        fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

        fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

        /** A small SVG pattern drawn from the electronic code, in the place of the printed QR. */
        fun qr(code: String) = buildString {
            append("<svg xmlns='http://www.w3.org/2000/svg' width='84' height='84' viewBox='0 0 21 21'>")
            for (i in 0 until 441) if ((code[i % code.length].digitToInt(16) shr (i % 4)) and 1 == 1) {
                append("<rect x='${i % 21}' y='${i / 21}' width='1' height='1'/>")
            }
            append("</svg>")
        }
    }
}
