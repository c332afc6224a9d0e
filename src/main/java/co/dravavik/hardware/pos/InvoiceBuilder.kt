package co.dravavik.hardware.pos

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Builds the invoice payload sent to the backend. */
object InvoiceBuilder {

    /** Which required quick-selection fields are still missing (empty = sellable). */
    fun missing(cart: PosCart, customerId: Long?, payments: List<PaymentLine>): List<String> {
        // Labels are reported in this order. An empty result means the sale can go ahead.
        val out = mutableListOf<String>()
        if (customerId == null) out.add("Cliente")
        if (payments.isEmpty()) out.add("Medio de pago")
        if (cart.isEmpty) out.add("Productos")
        return out
    }

    /**
     * Which fields are still missing for sending a *sale* order. The payment
     * method is NOT required here, so only the customer and the product lines
     * are needed.
     */
    fun missingForSale(cart: PosCart, customerId: Long?): List<String> {
        val out = mutableListOf<String>()
        if (customerId == null) out.add("Cliente")
        if (cart.isEmpty) out.add("Productos")
        return out
    }

    /**
     * Builds the invoice request payload. Throws when the cart is empty.
     * Payment methods are forwarded one by one; a lone credit payment is sent
     * as no payments at all.
     */
    fun build(
        context: SaleContext,
        cart: PosCart,
        customerId: Long,
        payments: List<PaymentLine>,
        dateIso: String,
        sendToDianNow: Boolean,
        clientUuid: String? = null,
        observation: String = "",
        /** null = no table number. */
        tableNumber: Int? = null,
        /** non-empty id/value; empty when not applicable. */
        serviceType: String = "",
        /** Delivery address (blank otherwise). */
        address: String = "",
        /** Phone of the destination customer; blank when off. */
        phone: String = "",
        /** Non-null = edit: sends the header `id` to update this order. */
        invoiceId: Long? = null,
    ): JSONObject {
        // This check runs before the quantity filter below, so it only guarantees that the cart
        // has lines, not that any line is sent.
        if (cart.isEmpty) throw IllegalArgumentException("At least one valid product line is required.")

        val details = JSONArray()
        // Lines with zero or negative quantity are left out of details. An income account stored
        // as the text "null" is sent as an empty string.
        cart.lines.forEach { line ->
            if (line.quantity <= 0) return@forEach
            details.put(
                JSONObject()
                    .put("element", line.product.id)
                    .put("unit_value", line.product.price)
                    .put("quantity", line.quantity)
                    .put("chart_account", line.product.incomeAccount.takeIf { it != "null" } ?: "")
                    .put("taxes", taxIds(line.product.taxesJson))
                    .put("retentions", JSONArray())
                    .apply {
                        // Per-line note, omitted entirely when blank.
                        if (line.description.isNotBlank()) put("description", line.description)
                    },
            )
        }

        // A single credit payment is sent as an empty payment list.
        val sendPayments = if (payments.size == 1 && payments[0].method == CREDIT_PAYMENT_ID) emptyList() else payments
        // A numeric method id is sent as a JSON number ("3" → 3), and any other method as its
        // text.
        val paymentsJson = JSONArray()
        sendPayments.forEach { p ->
            paymentsJson.put(
                JSONObject()
                    .put("payment_method", p.method.toLongOrNull() ?: p.method)
                    .put("value", p.value)
                    .put("reference", p.reference)
                    .put("date", dateIso),
            )
        }

        // When observations are disabled, "POS" is sent instead of the given text. A null table is
        // sent as 0. A tip percentage of 10.123456789 is sent as 10.12345679.
        return JSONObject()
            .put("user_db_id", context.userDbId)
            .put("company", context.companyId)
            .put("branch", context.branchId)
            .put("user", customerId)
            .put("date", dateIso)
            .put("observation", if (context.includeObservation) observation else "POS")
            .put("reference", "")
            .put("pos_table_number", tableNumber ?: 0)
            .put("details", details)
            .put("retentions", JSONArray())
            .put("payments", paymentsJson)
            .put(
                "tip_percentage",
                // A fixed tip amount is sent as its equivalent percentage, rounded to 8 decimals.
                cart.tipAmount?.let { Math.round(cart.effectiveTipPercentage() * 100000000.0) / 100000000.0 }
                    ?: PosMath.toPercentage(cart.tipPercentage),
            )
            .put("send_to_dian_now", sendToDianNow)
            .apply {
                // When its flag or value is off, each optional key is left out of the payload
                // rather than sent blank.
                if (clientUuid != null) put("client_uuid", clientUuid)
                if (context.includeServiceType) put("pos_service_type", serviceType)
                if (context.includeAddress) put("pos_address", address)
                if (context.includePhone) put("pos_phone", phone)
                // id in the header = edit; omitted = creation.
                if (invoiceId != null) put("id", invoiceId)
            }
    }

    @Throws(JSONException::class)
    fun taxIds(taxesJson: String): JSONArray {
        // A malformed tax string becomes an empty list instead of throwing.
        val parsed = runCatching { JSONArray(taxesJson) }.getOrDefault(JSONArray())
        return JSONArray().apply {
            for (i in 0 until parsed.length()) {
                val raw = parsed.get(i)
                // An object with exactly the keys id and label is reduced to its id, so
                // {"id":5,"label":"x"} becomes 5. Anything else, including objects with more keys,
                // is copied unchanged.
                put(if (raw is JSONObject && raw.length() == 2 && raw.has("id") && raw.has("label")) raw.get("id") else raw)
            }
        }
    }
}
