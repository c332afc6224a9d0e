/*
 * Holds a point-of-sale sale in progress so it can be set aside and resumed later. The sale covers
 * cart lines, tip, customer, payments, table and delivery fields. capture reads the shared
 * PosState into a HeldSale, and restore resets PosState and writes a HeldSale back into it. toJson
 * and fromJson convert sales to and from JSON, and all, add and remove keep every held sale as one
 * JSON array string under a single PosDb meta key. Each add or remove reads the whole list,
 * changes it and writes all of it back.
 */
package co.dravavik.hardware.pos

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pedidos anotados (held sales) — snapshot del carrito guardado en la base de datos.
 */
object HeldSales {
    /**
     * Meta key for the single JSON array string that holds every held sale.
     */
    private const val KEY = "held_sales"

    /**
     * Null categoryId and image are written as JSONObject.NULL so productFromJson can detect them
     * with isNull; taxesJson goes under the key "taxes".
     */
    fun productToJson(p: Product): JSONObject = JSONObject()
        .put("id", p.id).put("name", p.name).put("sku", p.sku)
        .put("price", p.price).put("priceWithTax", p.priceWithTax)
        .put("taxUnit", p.taxUnit).put("taxes", p.taxesJson)
        .put("incomeAccount", p.incomeAccount)
        .put("categoryId", p.categoryId ?: JSONObject.NULL)
        .put("categoryLabel", p.categoryLabel).put("description", p.description)
        .put("image", p.image ?: JSONObject.NULL)
        .put("catalogOrder", p.catalogOrder)
        .put("kind", p.kind).put("unity", p.unity)

    /**
     * Only id is required, since getLong throws if it is missing. Other fields fall back to
     * org.json opt defaults: empty string, NaN for optDouble, 0 for optInt, and "[]" for taxes.
     */
    fun productFromJson(o: JSONObject): Product = Product(
        id = o.getLong("id"), name = o.optString("name"), sku = o.optString("sku"),
        price = o.optDouble("price"), priceWithTax = o.optDouble("priceWithTax"),
        taxUnit = o.optDouble("taxUnit"), taxesJson = o.optString("taxes", "[]"),
        incomeAccount = o.optString("incomeAccount"),
        categoryId = if (o.isNull("categoryId")) null else o.getLong("categoryId"),
        categoryLabel = o.optString("categoryLabel"), description = o.optString("description"),
        image = if (o.isNull("image")) null else o.getString("image"),
        catalogOrder = o.optInt("catalogOrder"),
        kind = o.optString("kind"), unity = o.optString("unity")
    )

    /**
     * Tip is stored under "tip" and table number under "table"; fromJson reads these same short
     * keys.
     */
    fun toJson(h: HeldSale): JSONObject = JSONObject()
        .put("id", h.id).put("savedAt", h.savedAt).put("tip", h.tipPercentage)
        .put("lines", JSONArray().apply {
            h.lines.forEach {
                put(JSONObject().put("product", productToJson(it.product))
                    .put("qty", it.quantity).put("description", it.description))
            }
        })
        .put("customer", h.customer?.toJson() ?: JSONObject.NULL)
        .put("payments", JSONArray().apply {
            h.payments.forEach {
                put(JSONObject().put("method", it.method).put("value", it.value)
                    .put("reference", it.reference).put("changed", it.changed))
            }
        })
        .put("table", h.tableNumber).put("serviceType", h.serviceType)
        .put("address", h.address).put("phone", h.phone).put("observation", h.observation)

    /**
     * id, lines and payments are required, because getString and getJSONArray throw when they are
     * absent; all() catches that failure. A missing payment value reads as 0 and a missing qty as
     * NaN.
     */
    fun fromJson(o: JSONObject): HeldSale = HeldSale(
        id = o.getString("id"), savedAt = o.optLong("savedAt"),
        lines = (0 until o.getJSONArray("lines").length()).map { i ->
            val l = o.getJSONArray("lines").getJSONObject(i)
            CartLine(productFromJson(l.getJSONObject("product")), l.optDouble("qty"),
                l.optString("description"))
        },
        tipPercentage = o.optDouble("tip"),
        customer = if (o.isNull("customer")) null else customerFromJson(o.getJSONObject("customer")),
        payments = (0 until o.getJSONArray("payments").length()).map { i ->
            val p = o.getJSONArray("payments").getJSONObject(i)
            PaymentLine(p.optString("method"), p.optLong("value"),
                p.optString("reference"), p.optBoolean("changed"))
        },
        tableNumber = o.optInt("table"), serviceType = o.optString("serviceType"),
        address = o.optString("address"), phone = o.optString("phone"),
        observation = o.optString("observation")
    )

    /** Captura el estado actual; devuelve null si el carrito está vacío o se está editando una factura. */
    fun capture(now: Long = System.currentTimeMillis()): HeldSale? {
        // An empty cart gives nothing to hold.
        if (PosState.cart.isEmpty) return null
        if (PosState.editingInvoiceId != null) return null // editar no apila anotados
        // lines.toList() builds a new list, so later cart edits do not change the snapshot's list,
        // though the CartLine objects are shared. customer and payments are stored as the same
        // references.
        return HeldSale(
            id = UUID.randomUUID().toString(), savedAt = now,
            lines = PosState.cart.lines.toList(),
            tipPercentage = PosState.cart.effectiveTipPercentage(),
            customer = PosState.customer, payments = PosState.payments,
            tableNumber = PosState.tableNumber, serviceType = PosState.serviceType,
            address = PosState.address, phone = PosState.phone,
            observation = PosState.observation
        )
    }

    fun restore(h: HeldSale) {
        // Reset first so no field of the current sale survives into the restored one.
        PosState.reset() // limpia estado actual
        PosState.cart.load(h.lines, h.tipPercentage)
        PosState.customer = h.customer
        PosState.payments = h.payments
        PosState.tableNumber = h.tableNumber
        PosState.serviceType = h.serviceType
        PosState.address = h.address
        PosState.phone = h.phone
        PosState.observation = h.observation
        // Called only after the cart and every field are set, so totals see the full restored
        // state.
        PosState.onTotalsChanged()
    }

    fun all(db: PosDb): List<HeldSale> {
        // No stored value yet means no held sales.
        val s = db.meta(KEY) ?: return emptyList()
        // If any entry fails to parse, the whole result is an empty list, not a partial one.
        return runCatching {
            JSONArray(s).let { arr -> (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) } }
        }.getOrDefault(emptyList())
    }
    private fun save(db: PosDb, list: List<HeldSale>) {
        val arr = JSONArray(); list.forEach { arr.put(toJson(it)) }
        db.putMeta(KEY, arr.toString())
    }
    /**
     * add appends without checking for a duplicate id; remove drops every entry with that id and
     * rewrites the list unchanged if none match.
     */
    fun add(db: PosDb, sale: HeldSale) = save(db, all(db) + sale)
    fun remove(db: PosDb, id: String) = save(db, all(db).filter { it.id != id })
}
