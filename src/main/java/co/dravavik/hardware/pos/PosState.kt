package co.dravavik.hardware.pos

import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton holding the in-memory state of the sale currently being built
 * (cart, customer, observation, payments, loaded invoice context),
 * plus the POS metadata (payment methods, genericCustomer, sale context)
 * read from the meta table.
 */
object PosState {

    val cart = PosCart()

    var customer: Customer? = null
    var payments: List<PaymentLine> = listOf()
    var observation: String = ""

    var tableNumber: Int = 0
    var serviceType: String = ""
    var address: String = ""
    var phone: String = ""

    // Id de la factura cargada para edición; null si es una venta nueva
    var editingInvoiceId: Long? = null

    /**
     * UUID de esta venta en edición. Se regenera en reset() al empezar una venta nueva.
     */
    var saleUuid: String = UUID.randomUUID().toString()

    fun reset() {
        cart.clear()
        observation = ""
        serviceType = ""
        address = ""
        phone = ""
        tableNumber = 0
        editingInvoiceId = null
        customer = null
        payments = listOf()
        // A new UUID on every reset gives each sale its own id, so a finished sale's id is never
        // reused by the next one.
        saleUuid = UUID.randomUUID().toString()
    }


    fun onTotalsChanged() {
        // Payments are rebuilt against the new grand total, so call this after every cart change
        // or they drift from the total.
        payments = Payments.recalcForNonCredit(payments, cart.totals().grandTotal)
    }


    /* ============================================================
       Metadata POS (payment_methods, generic_customer, sale_context)
       ============================================================ */

    fun saleContext(db: PosDb): SaleContext? {
        val s = db.meta("sale_context") ?: return null
        // userDbId, companyId and branchId are required: getLong throws JSONException if one is
        // missing, while the flags default to off.
        val o = JSONObject(s)
        return SaleContext(
            userDbId = o.getLong("userDbId"),
            companyId = o.getLong("companyId"),
            branchId = o.getLong("branchId"),
            includeObservation = o.optBoolean("includeObservation", false),
            includeServiceType = o.optBoolean("includeServiceType", false),
            includeAddress = o.optBoolean("includeAddress", false),
            includePhone = o.optBoolean("includePhone", false),
            tablesNumber = o.optInt("tablesNumber", 0),
            tipsEnabledSetting = o.optBoolean("tipsEnabled", false),
            suggestedTips = o.optString("suggestedTips", ""),
            catalogOrderEnabled = o.optBoolean("catalogOrderEnabled", false),
            // Tolerante: una sale_context sin esta llave se lee como NO-admin.
            isAdmin = o.optBoolean("isAdmin", false)
        )
    }

    /**
     * Actualiza en meta el contador de mesas.
     * No toca los demás campos del contexto.
     */
    fun updateTables(db: PosDb, count: Int) {
        // With no stored sale_context nothing is written; all other keys survive because the whole
        // object is re-serialized.
        val s = db.meta("sale_context") ?: return
        val o = JSONObject(s)
        o.put("tablesNumber", count)
        db.putMeta("sale_context", o.toString())
    }

    /**
     * Recarga el carrito y los campos asociados desde un LoadedInvoice parseado.
     */
    fun load(invoice: LoadedInvoice, fallbackCustomer: Customer?) {
        cart.load(invoice.lines, invoice.tipPercentage)
        // The invoice's own customer wins; the fallback is used only when the loaded invoice has
        // none.
        customer = invoice.customer ?: fallbackCustomer
        payments = invoice.payments
        tableNumber = invoice.tableNumber
        serviceType = invoice.serviceType
        address = invoice.address
        phone = invoice.phone
        observation = invoice.observation
        editingInvoiceId = invoice.id
    }

    fun paymentMethods(db: PosDb): List<PaymentMethod> {
        // No stored methods yields an empty list; a method without a name gets "".
        val s = db.meta("payment_methods") ?: return listOf()
        val arr = JSONArray(s)
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            PaymentMethod(id = o.getLong("id"), name = o.optString("name", ""))
        }
    }

    fun genericCustomer(db: PosDb): Customer? {
        val s = db.meta("generic_customer") ?: return null
        return toCustomer(JSONObject(s))
    }

    fun toCustomer(o: JSONObject): Customer = customerFromJson(o)

    /**
     * Pasa el texto a minúsculas y pone en mayúscula la primera letra de cada palabra.
     */
    fun capitalizeWords(text: String): String {
        // Splitting on single spaces keeps runs of spaces, e.g. "hELLO  wORLD" becomes "Hello
        // World".
        return text.lowercase().split(' ').joinToString(" ") { w ->
            if (w.isEmpty()) w else w[0].uppercase() + w.substring(1)
        }
    }
}
