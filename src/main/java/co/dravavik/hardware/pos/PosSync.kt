package co.dravavik.hardware.pos

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import co.dravavik.hardware.AppLog
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronizador de la tablet con el ERP. Funciona solo, en segundo plano:
 * - Envía las ventas pendientes.
 * - Copia los clientes del ERP a la base local.
 * - Refresca los datos de venta cada cierto tiempo y el catálogo más
 *   despacio.
 */
object PosSync {

    sealed class SendOutcome {
        data class Created(val number: String, val id: Long = 0L) : SendOutcome()
        data class Rejected(val reason: String) : SendOutcome()
        data class Later(val reason: String, val stop: Boolean) : SendOutcome()
    }

    /** Texto de la actividad en curso; vacío = inactivo. */
    @Volatile
    var activity: String = ""
        private set

    private val executor = Executors.newSingleThreadExecutor()
    private val running = AtomicBoolean(false)
    private val again = AtomicBoolean(false)
    private val main = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun addListener(l: () -> Unit) { listeners.addIfAbsent(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Listeners always run on the main thread. The copy-on-write list lets a listener remove
     * itself while the list is being walked.
     */
    private fun changed() { main.post { listeners.forEach { it() } } }

    /**
     * Pide una sincronización. Si ya hay una corriendo, solo deja anotado que
     * debe hacerse otra vuelta al terminar.
     */
    fun request(context: Context, reason: String) {
        // Only the application context is captured, so the queued work does not keep the caller's
        // context alive.
        val app = context.applicationContext
        // Only one caller starts the worker. Later callers set `again`, so the loop below makes
        // one more pass instead of queueing a second job.
        if (!running.compareAndSet(false, true)) {
            again.set(true)
            return
        }
        executor.execute {
            try {
                do {
                    // `again` is cleared before the pass, so any request made during `runOnce`
                    // triggers another pass.
                    again.set(false)
                    runOnce(app, reason)
                } while (again.get())
            } catch (t: Throwable) {
                // Se captura todo: un fallo aquí solo se registra y corta
                // esta ronda; el próximo pedido vuelve a intentar.
                AppLog.w("sync", "Sincronización falló: ${t.message}")
            } finally {
                // This runs even after a thrown error, so the idle state and `running` are always
                // restored and listeners see the change.
                activity = ""
                running.set(false)
                changed()
                // A request that came after the last check of `again` starts its own round.
                if (again.get()) request(app, reason)
            }
        }
    }

    private fun runOnce(context: Context, reason: String) {
        val tab = TabletStore(context)
        // La tablet de demostración no envía nada al ERP.
        if (tab.demoMode) return

        val db = PosDb(context)
        val user = db.meta("sync_user") ?: return
        val store = UserStore(context)
        // With no ERP token for the sync user, `api` is null. Customer steps are skipped, but
        // sales still go out because each sale uses its own user's token.
        val api = store.erpToken(user)?.let { PosApi(tab.erpUrl, it) }

        // 1) Clientes creados sin conexión: se enlazan/crean en el ERP.
        if (api != null) syncLocalCustomers(db, api)

        // 2) Ventas pendientes; si alguna pide detenerse, no se sigue.
        if (!flushSales(context, db)) return
        if (api == null) return
        db.purgeOldSent()

        val now = System.currentTimeMillis()
        try {
            // 3) Datos de venta y catálogo.
            if (now - (db.meta("sale_data_at")?.toLongOrNull() ?: 0L) > SALE_DATA_MAX_AGE) {
                activity = "Actualizando datos de venta…"; changed()
                if (CatalogSync.refreshSaleData(context, user) is CatalogSync.Result.Ok) {
                    db.putMeta("sale_data_at", now.toString())
                }
            }
            if (now - (db.meta("synced_at")?.toLongOrNull() ?: 0L) > CATALOG_MAX_AGE) {
                activity = "Actualizando catálogo…"; changed()
                // No timestamp is written here, and the progress callback is ignored.
                CatalogSync.run(context, user) {}
            }

            // 4) Clientes en segundo plano.
            syncCustomers(context, db, api)
        } catch (io: IOException) {
            // Sin red a mitad del trabajo.
            AppLog.i("sync", "Sin conexión durante la sincronización ($reason): ${io.message}")
        } catch (e: PosApiException) {
            AppLog.w("sync", "El servidor rechazó la sincronización: ${e.message}")
        }
    }

    // ─── Ventas ─────────────────────────────────────────────────────────────

    private fun flushSales(context: Context, db: PosDb): Boolean {
        val users = UserStore(context)
        val url = TabletStore(context).erpUrl
        for (sale in db.dueSales()) {
            // Una venta con un cliente local aún sin enlazar espera a que la
            // sincronización de clientes lo enlace con el ERP.
            if (sale.customerLocalId != 0L) {
                // These sales are never sent in this loop. They stay due until their customer is
                // linked.
                db.noteSale(sale.uuid, "Espera a que el cliente nuevo se sincronice con el ERP")
                continue
            }
            val token = users.erpToken(sale.userId)
            if (token == null) {
                // A missing token affects only this sale. The loop goes on with sales from other
                // users.
                db.markSaleRetry(sale.uuid, "Falta iniciar sesión con tu usuario de ventas.example")
                continue
            }
            activity = "Sincronizando ventas pendientes…"; changed()
            when (val outcome = send(PosApi(url, token), sale)) {
                is SendOutcome.Created -> {
                    db.markSaleSent(sale.uuid, outcome.number)
                    AppLog.i("sync", "Venta ${sale.uuid} enviada: ${outcome.number}")
                    changed()
                }
                is SendOutcome.Rejected -> {
                    db.markSaleRejected(sale.uuid, outcome.reason)
                    AppLog.w("sync", "Venta ${sale.uuid} rechazada: ${outcome.reason}")
                    changed()
                }
                is SendOutcome.Later -> {
                    db.markSaleRetry(sale.uuid, outcome.reason)
                    AppLog.i("sync", "Venta ${sale.uuid} queda pendiente: ${outcome.reason}")
                    changed()
                    // `send` always returns stop = true for `Later`, so the first deferred sale
                    // halts the remaining ones.
                    if (outcome.stop) return false
                }
            }
        }
        return true
    }

    /**
     * Envía una venta al ERP y clasifica la respuesta: fallos de sesión, de
     * red o del servidor quedan para reintentar; el resto se rechaza.
     */
    fun send(api: PosApi, sale: OutboxSale): SendOutcome = try {
        val response = JSONObject(
            api.post("billing_s/invoicesell/", JSONObject(sale.payload))
        )
        // `optString` gives "" for a missing key and "null" for a JSON null. Both fall back to the
        // id. For example, {"invoice": null, "id": 42} gives number "42".
        val invoice = response.optString("invoice").takeIf { it.isNotEmpty() && it != "null" }
            ?: response.optString("id")
        SendOutcome.Created(invoice, response.optLong("id", 0L))
    } catch (e: PosApiException) {
        when {
            // Session, timeout, rate-limit and server errors are retried later. Any other status,
            // such as 400 or 404, rejects the sale for good.
            e.status == 401 || e.status == 403 ->
                SendOutcome.Later("Sesión sin permiso (${e.status}): inicia sesión de nuevo", true)
            e.status == 408 || e.status == 429 || e.status >= 500 ->
                SendOutcome.Later("El servidor no pudo (${e.status}): se reintenta", true)
            else -> SendOutcome.Rejected(e.message ?: "HTTP ${e.status}")
        }
    } catch (e: IOException) {
        SendOutcome.Later("Sin conexión con el servidor", true)
    }

    // ─── Clientes ───────────────────────────────────────────────────────────

    /**
     * Envía los clientes creados sin red con su UUID local; el ERP responde
     * con el cliente enlazado o con un conflicto. Luego consulta los
     * conflictos y enlaza los que ya quedaron resueltos.
     */
    private fun syncLocalCustomers(db: PosDb, api: PosApi): Boolean = try {
        for (local in db.customersByState(CustomerState.NEW)) {
            activity = "Enviando clientes nuevos…"; changed()
            val payload = JSONObject()
                .put("client_uuid", local.localUuid)
                .put("first_name", local.firstName)
                .put("last_name", local.lastName)
                .put("type_document", local.typeDocument)
                .put("identification", local.identification)
                .put("cell", local.cell)
                .put("address", local.address)
                .put("email", local.email)
            try {
                val response = JSONObject(api.post("app/customer-sync/", payload))
                when (response.optString("status")) {
                    "conflict" -> {
                        db.markCustomerConflict(
                            local.id,
                            response.getLong("conflict_id"),
                            response.getJSONObject("customer"),
                        )
                        AppLog.i(
                            "sync",
                            "Cliente ${local.identification} en conflicto con el ERP",
                        )
                    }
                    "resolved", "same", "created" -> {
                        db.linkCustomer(
                            local.id,
                            customerFromJson(response.getJSONObject("customer")),
                        )
                        AppLog.i(
                            "sync",
                            "Cliente ${local.identification} enlazado con el ERP",
                        )
                    }
                    else -> db.markCustomerError(
                        local.id,
                        "Respuesta inesperada del ERP",
                    )
                }
                changed()
            } catch (e: PosApiException) {
                // Sesión, tiempo agotado, límite o error del servidor: se
                // corta la ronda en vez de marcar el cliente con error.
                if (e.status == 401 || e.status == 403 || e.status == 408 || e.status == 429 ||
                    e.status >= 500
                ) throw e
                db.markCustomerError(local.id, e.message ?: "HTTP ${e.status}")
                changed()
            }
        }

        val conflicted = db.customersByState(CustomerState.CONFLICT)
        if (conflicted.isNotEmpty()) {
            val response = JSONArray(
                api.get(
                    "app/customer-sync/",
                    mapOf("client_uuids" to conflicted.joinToString(",") { it.localUuid }),
                ),
            )
            for (i in 0 until response.length()) {
                val item = response.getJSONObject(i)
                // Items that are still open, or that have no customer, keep their conflict state.
                // Unknown uuids are also skipped.
                if (item.optString("status") != "resolved" || item.isNull("customer")) {
                    continue
                }
                val local = conflicted.firstOrNull {
                    it.localUuid == item.optString("client_uuid")
                } ?: continue
                db.linkCustomer(local.id, customerFromJson(item.getJSONObject("customer")))
                changed()
            }
        }
        true
    } catch (io: IOException) {
        false
    } catch (e: PosApiException) {
        // Los clientes pendientes esperan a la próxima vuelta.
        false
    }

    /**
     * La ronda de clientes. La primera corrida descarga todos (se reanuda si
     * se corta a mitad); las siguientes traen lo nuevo (id > último) y, cada
     * 24 h, recorre todo de nuevo. Página a página.
     */
    private fun syncCustomers(context: Context, db: PosDb, api: PosApi) {
        val now = System.currentTimeMillis()
        val last = db.meta("customers_full_at")?.toLongOrNull() ?: 0L
        // Si ya pasó el plazo y había una corrida completa previa, se marca
        // un nuevo recorrido. Una interrupción deja ambas marcas anteriores y
        // retoma desde customers_last_id en lugar de descargar otra vez todo.
        if (last > 0 && now - last > CUSTOMERS_REFRESH_AGE && db.meta("customers_walking") != "1") {
            db.putMeta("customers_last_id", "0")
            db.putMeta("customers_walking", "1")
        }
        val startId = db.meta("customers_last_id")?.toLongOrNull() ?: 0L
        // The first run (no `customers_full_at`) or an active walk is marked complete at the end.
        // An incremental pull only moves `customers_last_id`.
        val walkingFull = last <= 0L || db.meta("customers_walking") == "1"
        pullCustomers(context, db, api, startId, walkingFull)
    }

    private fun pullCustomers(
        context: Context,
        db: PosDb,
        api: PosApi,
        startAfterId: Long,
        completeOnEnd: Boolean,
    ) {
        var after = startAfterId
        while (true) {
            // La venta manda: si espera algún turno, se drena ya (en este
            // hilo) y luego seguimos donde estábamos.
            if (db.dueSales().isNotEmpty() && !flushSales(context, db)) return

            // Paging is keyset-based on `id__gt`, so `_page` stays at 1 and rows added during the
            // walk are not skipped.
            val params = mutableMapOf(
                "_fields" to CUSTOMER_FIELDS,
                "_ordering" to "id",
                "id__gt" to after.toString(),
                "_page" to "1",
                "_page_size" to CUSTOMER_PAGE.toString(),
            )
            val response = JSONObject(api.get("base_model_s/user/", params))
            // Página sin "results": se trata igual que una corrida
            // incompleta y la siguiente retoma.
            val rows = response.optJSONArray("results") ?: return
            val page = (0 until rows.length()).map { customerFromJson(rows.getJSONObject(it)) }
            db.upsertCustomers(page)
            if (page.isNotEmpty()) {
                // The cursor advances to the highest id seen. For example, a page with ids 1–500
                // makes the next request use `id__gt=500`.
                after = page.maxOf { it.id }
                db.putMeta("customers_last_id", after.toString())
            }
            activity = "Copiando clientes: ${db.customerCount()}"
            changed()
            // A short page ends the walk. A page of exactly 500 needs one more request, which
            // comes back empty.
            if (page.size < CUSTOMER_PAGE) break
        }
        if (completeOnEnd) {
            db.putMeta("customers_full_at", System.currentTimeMillis().toString())
            db.putMeta("customers_walking", "0")
        }
        AppLog.i("sync", "Clientes copiados: ${db.customerCount()}")
    }

    /** Indica si hay una red activa con acceso a internet. */
    fun hasNetwork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** Guarda clientes en la base local. */
    fun cacheCustomers(db: PosDb, customers: List<Customer>) {
        db.upsertCustomers(customers)
    }

    /** Indica si ya terminó al menos un recorrido completo de clientes. */
    fun customersReady(db: PosDb): Boolean =
        (db.meta("customers_full_at")?.toLongOrNull() ?: 0L) > 0L

    /**
     * 24 h = 86,400,000 ms.
     */
    private const val CUSTOMERS_REFRESH_AGE = 24 * 60 * 60_000L  // 24 h
    private const val SALE_DATA_MAX_AGE = 10 * 60_000L            // 10 min
    private const val CATALOG_MAX_AGE = 30 * 60_000L              // 30 min
    private const val CUSTOMER_PAGE = 500
}
