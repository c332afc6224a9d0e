/*
 * Turns an invoice JSON object into a LoadedInvoice. Each detail's `element` is resolved by the
 * caller's product function. Payments come back as PaymentLine values, and the header text fields
 * are normalised to strings.
 */
package co.dravavik.hardware.pos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Maps an invoice JSON (order or sale) to a [LoadedInvoice], resolving each
 * line's `element` through [product].
 */
object InvoiceLoader {

    /**
     * A present JSON null yields an empty string, not the text form of null.
     */
    private fun parseText(json: JSONObject, key: String): String =
        if (json.isNull(key)) "" else json.optString(key, "")

    @Throws(JSONException::class)
    fun parse(o: JSONObject, product: (JSONObject) -> Product): LoadedInvoice {
        val details = o.optJSONArray("details") ?: JSONArray()
        val lines = (0 until details.length()).mapNotNull { i ->
            val detail = details.getJSONObject(i)
            // Details without an `element` object are skipped, so `lines` can be shorter than
            // `details`.
            val element = detail.optJSONObject("element") ?: return@mapNotNull null
            var p = product(element)
            // A zero price falls back to the line's stored `unit_value`.
            if (p.price == 0.0 && !detail.isNull("unit_value")) {
                p = p.copy(price = detail.optDouble("unit_value", 0.0))
            }
            val qty = detail.optDouble("quantity", 0.0)
            CartLine(p, qty, PosCart.plainText(if (detail.isNull("description")) "" else detail.optString("description", "")))
        }

        val paymentsArr = o.optJSONArray("payments") ?: JSONArray()
        // An empty payment list is read back as one credit line worth 0. This reverses
        // InvoiceBuilder.build, which sends a lone credit payment as an empty list.
        val payments = if (paymentsArr.length() == 0) {
            listOf(PaymentLine(method = CREDIT_PAYMENT_ID, value = 0L))
        } else {
            (0 until paymentsArr.length()).map { i ->
                val pay = paymentsArr.getJSONObject(i)
                // `payment_method` may be an object carrying `id` or a bare value. Either way it
                // is stored as its string form.
                PaymentLine(
                    method = pay.opt("payment_method").let { if (it is JSONObject) it.opt("id") else it }.toString(),
                    value = PosMath.roundInt(pay.optDouble("value", 0.0)),
                    reference = if (pay.isNull("reference")) "" else pay.optString("reference", ""),
                )
            }
        }

        val isDebt = o.optBoolean("is_debt")
        // The table number is kept only for debt invoices with a positive table. For example,
        // table 5 on a non-debt invoice loads as 0.
        val table = o.optInt("pos_table_number", 0)
        return LoadedInvoice(
            id = o.getLong("id"),
            customer = o.optJSONObject("user")?.takeIf { it.has("id") }
                ?.let { runCatching { customerFromJson(it) }.getOrNull() },
            lines = lines,
            payments = payments,
            tipPercentage = PosMath.toPercentage(o.optDouble("tip_percentage", 0.0)),
            tableNumber = if (isDebt && table > 0) table else 0,
            serviceType = ExtraInfo.serviceTypeValue(o.opt("pos_service_type")),
            address = parseText(o, "pos_address"),
            phone = parseText(o, "pos_phone").ifEmpty { parseText(o, "phone") },
            observation = parseText(o, "observation"),
        )
    }
}
