package co.dravavik.hardware.pos

import android.content.Context
import co.dravavik.hardware.AppLog
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * Descarga el catálogo completo desde el ERP (`base_model_s/element`) y lo
 * guarda en la base local.
 */
object CatalogSync {

    /** Identificación del cliente comodín (consumidor final). */
    const val GENERIC_CUSTOMER_ID = "222222222222"

    /**
     * products is the number of active products stored, and millis is the wall-clock duration.
     */
    sealed class Result {
        data class Ok(val products: Int, val millis: Long) : Result()
        data class Failed(val message: String) : Result()
    }

    /** Los campos de producto que se piden al ERP. */
    private const val PRODUCT_FIELDS =
        "id,name,sku,sell_price,agent_or_sell_price,agent_sell_price_with_tax," +
            "total_tax,taxes,income_account,category,description,image," +
            "catalog_order,kind,unity,active"

    fun run(context: Context, userId: String, onProgress: (String) -> Unit): Result {
        // Demo mode seeds local data and skips the session token and every ERP request.
        if (TabletStore(context).demoMode) {
            val started = System.currentTimeMillis()
            DemoData.seed(PosDb(context))
            return Result.Ok(DemoData.PRODUCTS.size, System.currentTimeMillis() - started)
        }
        // A missing token fails before any network call is made.
        val token = UserStore(context).erpToken(userId)
            ?: return Result.Failed("Falta iniciar sesión con tu usuario de erp.example")
        val api = PosApi(TabletStore(context).erpUrl, token)
        val db = PosDb(context)
        val started = System.currentTimeMillis()
        // Any exception, whether network, JSON or an empty branch list, becomes Failed with its
        // message or class name. Meta data already saved by syncSaleData is kept.
        return try {
            onProgress("Descargando productos…")
            val rows = api.allRows(
                "base_model_s/element/",
                extra = mapOf(
                    "_for_invoices" to "true",
                    "_fields" to PRODUCT_FIELDS,
                ),
            ) { onProgress("Productos descargados: $it") }
            onProgress("Descargando categorías…")
            val categories = api.allRows(
                "base_model_s/category/",
                extra = mapOf("_fields" to "id,name,parent"),
            ).map { c ->
                Category(
                    id = c.getLong("id"),
                    label = if (c.isNull("name")) c.optString("label", "") else c.optString("name", ""),
                    parentId = c.optJSONObject("parent")?.optLong("id"),
                )
            }
            // Ajustes de venta: quedan guardados en la base local.
            onProgress("Descargando datos de venta…")
            // This must run before categoryRules, which reads the "sale_context" written here. If
            // it fails, the exception skips replaceCatalog, so the previous local catalog stays as
            // it was.
            syncSaleData(api, db)
            // Products without an "active" field count as active; only those explicitly false are
            // left out of the local catalog.
            val products = rows.filter { it.optBoolean("active", true) }.map { toProduct(it) }
            // categoryRules is evaluated before replaceCatalog starts, so a failed branch or
            // company request leaves the stored catalog unchanged.
            db.replaceCatalog(
                products,
                categories,
                categoryRules(api, db, categories),
            )
            // The elapsed time covers products, categories, sale data and category rules.
            val elapsed = System.currentTimeMillis() - started
            AppLog.i("pos", "Catálogo sincronizado: ${products.size} productos, ${categories.size} categorías en $elapsed ms")
            Result.Ok(products.size, elapsed)
        } catch (e: Exception) {
            AppLog.w("pos", "Falló la sincronización del catálogo: ${e.message}")
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Categorías permitidas según la sucursal y la empresa; null si no hay
     * contexto de venta o no hay restricción.
     */
    private fun categoryRules(api: PosApi, db: PosDb, categories: List<Category>): Set<Long>? {
        // Without a stored sale context there are no rules, and null means every category may be
        // sold.
        val context = db.meta("sale_context")?.let { JSONObject(it) } ?: return null
        val branch = JSONObject(
            api.get("base_model_s/branch/${context.getLong("branchId")}/", mapOf("_fields" to "id,categories")),
        )
        val branchIds = categoryRulesIds(branch.optJSONArray("categories"))
        val company = JSONObject(
            api.get("base_model_s/company/${context.getLong("companyId")}/", mapOf("_fields" to "id,category")),
        )
        val companyIds = categoryRulesIds(company.optJSONArray("category"))
        val parents = categories.associate { it.id to it.parentId }
        val allowed = CategoryRules.allowed(branchIds, companyIds, parents)
        AppLog.i(
            "pos",
            "Categorías que se venden: sucursal=${branchIds.size}, empresa=${companyIds.size} -> " +
                (allowed?.size?.toString() ?: "sin restricción"),
        )
        return allowed
    }

    private fun categoryRulesIds(array: JSONArray?): Set<Long> = buildSet {
        if (array == null) return@buildSet
        // The ERP may send a relation as an object with "id" or as a bare number. Any other item
        // type is ignored.
        for (i in 0 until array.length()) when (val item = array.get(i)) {
            is org.json.JSONObject -> add(item.getLong("id"))
            is Number -> add(item.toLong())
        }
    }

    /**
     * Vuelve a descargar los datos de venta (ajustes de la empresa y medios de
     * pago) sin tocar el catálogo.
     */
    fun refreshSaleData(context: Context, userId: String): Result {
        val token = UserStore(context).erpToken(userId)
            ?: return Result.Failed("Falta iniciar sesión con tu usuario de erp.example")
        return try {
            val started = System.currentTimeMillis()
            syncSaleData(PosApi(TabletStore(context).erpUrl, token), PosDb(context))
            // The product count is 0 because this path never touches the catalog.
            Result.Ok(0, System.currentTimeMillis() - started)
        } catch (e: Exception) {
            AppLog.w("pos", "Falló la descarga de datos de venta: ${e.message}")
            Result.Failed(e.message ?: e.javaClass.simpleName)
        }
    }

    /**
     * Descarga lo que se necesita para vender: el contexto de venta con los
     * ajustes del POS de la empresa, los medios de pago y el cliente comodín.
     */
    private fun syncSaleData(api: PosApi, db: PosDb) {
        // Identidad del usuario y su empresa (v2).
        val me = JSONObject(api.get("me/", version = "v2"))
        // These getters throw if "me/" lacks user, user_db_id or company, which aborts the whole
        // sync.
        val erpUserId = me.getJSONObject("user").getLong("id")
        val erpUserDbId = me.getLong("user_db_id")
        val companyId = me.getJSONObject("company").getLong("id")
        // Su fila de usuario trae la sucursal donde trabaja y si es admin.
        val userRow = JSONObject(
            api.get(
                "base_model_s/user/$erpUserId/",
                mapOf("_fields" to "id,branch,is_admin"),
            ),
        )
        // Sin sucursal asignada se toma la de menor id.
        val branchId = userRow.optJSONObject("branch")?.optLong("id", 0)?.takeIf { it != 0L }
            ?: api.allRows("base_model_s/branch/", mapOf("_fields" to "id,name"), pageSize = 50)
                .minOf { it.getLong("id") }
        // Ajustes del POS de la empresa: se toma la primera fila.
        val settings = api.allRows(
            "base_model_s/settingspercompany/",
            mapOf(
                "corporation_id" to companyId.toString(),
                "_fields" to
                    "pos_include_service_type,pos_include_address,pos_include_phone," +
                    "pos_include_observation,pos_tables_number,is_enabled_tips," +
                    "suggested_tips_percentages,catalog_order_enabled",
            ),
            pageSize = 1,
        ).firstOrNull() ?: JSONObject()
        // Stored as a JSON string. categoryRules later reads "branchId" and "companyId" back from
        // it, so those keys must keep these names.
        val context = JSONObject()
            .put("userDbId", erpUserDbId)
            .put("companyId", companyId)
            .put("branchId", branchId)
            .put("includeServiceType", settings.optBoolean("pos_include_service_type"))
            .put("includeAddress", settings.optBoolean("pos_include_address"))
            .put("includePhone", settings.optBoolean("pos_include_phone"))
            .put("includeObservation", settings.optBoolean("pos_include_observation"))
            .put("tablesNumber", settings.optInt("pos_tables_number", 0))
            .put("tipsEnabled", settings.optBoolean("is_enabled_tips"))
            .put("suggestedTips", if (settings.isNull("suggested_tips_percentages")) "" else settings.optString("suggested_tips_percentages", ""))
            .put("catalogOrderEnabled", settings.optBoolean("catalog_order_enabled"))
            .put("isAdmin", userRow.optBoolean("is_admin"))
        AppLog.i("pos", "Ajustes de venta: empresa=$companyId sucursal=$branchId vendedor=$erpUserId settings=$settings is_admin=${userRow.opt("is_admin")}")
        db.putMeta("sale_context", context.toString())
        db.putMeta("seller_name", me.getJSONObject("user").optString("name", ""))

        val methods = JSONArray()
        api.allRows(
            "base_model_s/paymentmethod/",
            extra = mapOf("active" to "True", "_fields" to "id,name"),
        ).forEach { methods.put(JSONObject().put("id", it.getLong("id")).put("name", it.optString("name", ""))) }
        // Written even when empty, so methods that were deactivated on the ERP disappear locally.
        db.putMeta("payment_methods", methods.toString())
        // Cliente comodín (ver GENERIC_CUSTOMER_ID): se guarda si existe.
        api.allRows(
            "base_model_s/user/",
            extra = mapOf(
                "identification" to GENERIC_CUSTOMER_ID,
                "_fields" to CUSTOMER_FIELDS,
            ),
            pageSize = 1,
        ).firstOrNull()?.let { db.putMeta("generic_customer", it.toString()) }
    }

    // El ERP devuelve `field: null` cuando el atributo está vacío y
    // JSONObject.optString("campo", "") NO aplica el valor por defecto en ese
    // caso (devuelve "null"), así que hay que chequear isNull por separado.
    private fun JSONObject.text(key: String): String =
        if (isNull(key)) "" else optString(key, "")

    /**
     * The price falls back from agent_or_sell_price to sell_price, then to 0.0. An empty image
     * string becomes null.
     */
    fun toProduct(o: JSONObject) = Product(
        id = o.getLong("id"),
        name = o.text("name"),
        sku = o.text("sku"),
        price = o.optDouble("agent_or_sell_price", o.optDouble("sell_price", 0.0)),
        priceWithTax = o.optDouble("agent_sell_price_with_tax", 0.0),
        taxUnit = o.optDouble("total_tax", 0.0),
        // Los impuestos se guardan como JSON tal cual.
        taxesJson = o.optJSONArray("taxes")?.toString() ?: "[]",
        incomeAccount = o.text("income_account"),
        categoryId = o.optJSONObject("category")?.optLong("id"),
        categoryLabel = o.optJSONObject("category")?.let { it.text("label") } ?: "",
        description = o.text("description"),
        image = o.text("image").takeIf { it.isNotEmpty() },
        catalogOrder = o.optInt("catalog_order", 0),
        kind = o.optJSONObject("kind")?.let { it.text("label") } ?: "",
        unity = o.text("unity"),
    )
}
