package co.dravavik.hardware.pos

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Parsing and normalization of sale "extra info" values.
 */
object ExtraInfo {
    const val HOME_DELIVERY = "home_delivery"

    // "n/a"/"n.a"/"n a"/"na" (any case, surrounding blanks ignored) mean empty.
    fun normalizeNA(value: String): String =
        if (value.trim().lowercase() in setOf("na", "n/a", "n.a", "n a")) "" else value

    fun isHomeDelivery(serviceType: String): Boolean = serviceType.trim() == HOME_DELIVERY

    // Labels of the fields required for a home-delivery service type that are empty. Empty list = OK.
    // "N.A" counts as empty.
    fun missingForDelivery(
        context: SaleContext,
        serviceType: String,
        phone: String,
        address: String,
        observation: String
    ): List<String> {
        // Phone, address and observation are only required when the service type field is shown
        // and set to home delivery; otherwise nothing is missing.
        if (!context.includeServiceType || !isHomeDelivery(serviceType)) return emptyList()
        val missing = mutableListOf<String>()
        if (context.includePhone && !filled(phone)) missing += "Celular"
        if (context.includeAddress && !filled(address)) missing += "Dirección"
        if (context.includeObservation && !filled(observation)) missing += "Observación"
        return missing
    }

    /**
     * " N/A " counts as not filled, the same as a blank value.
     */
    private fun filled(s: String) = normalizeNA(s).trim().isNotEmpty()

    // Choices come either as an array of [value, label] pairs or as objects with value/id and
    // label/name/display, optionally wrapped under "choices", "results" or "data".
    // Unknown shapes are ignored, never fatal.
    fun parseChoices(raw: String): List<Pair<String, String>> {
        // Malformed JSON or a scalar top-level value yields an empty list.
        val json = runCatching { JSONTokener(raw).nextValue() }.getOrNull() ?: return emptyList()
        val arr = when (json) {
            is JSONArray -> json
            is JSONObject -> json.optJSONArray("choices") ?: json.optJSONArray("results")
                ?: json.optJSONArray("data") ?: return emptyList()
            else -> return emptyList()
        }
        val out = mutableListOf<Pair<String, String>>()
        for (i in 0 until arr.length()) {
            when (val item = arr.get(i)) {
                is JSONArray -> if (item.length() >= 2) out += item.optString(0) to item.optString(1)
                is JSONObject -> {
                    // A JSON null "value" falls back to "id", so a literal "null" never becomes
                    // the key; with neither present the key is "".
                    val value = item.opt("value")?.takeIf { it != JSONObject.NULL }?.toString()
                        ?: item.opt("id")?.takeIf { it != JSONObject.NULL }?.toString() ?: ""
                    // optString can turn a JSON null into "null", so that text is skipped too;
                    // with no usable label, the value doubles as the label.
                    val label = listOf("label", "name", "display").firstNotNullOfOrNull { k ->
                        item.optString(k, "").takeIf { it.isNotEmpty() && it != "null" }
                    } ?: value
                    // Items with neither a key nor a label are dropped.
                    if (value.isNotEmpty() || label.isNotEmpty()) out += value to label
                }
            }
        }
        return out
    }

    // Reduces an object like {"value": id, "label": ...} (or {"id": ...}, or a plain id) to the
    // key as a string.
    fun serviceTypeValue(raw: Any?): String = when (raw) {
        // An object whose "value" and "id" are both absent gives "".
        null, JSONObject.NULL -> ""
        is JSONObject -> serviceTypeValue(raw.opt("value") ?: raw.opt("id"))
        else -> raw.toString()
    }
}
