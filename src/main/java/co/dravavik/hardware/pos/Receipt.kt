/*
 * Receipt renders an invoice JSON object as a self-contained HTML receipt string. html reads the
 * invoice and its nested company, branch, user, numeration, details and payments, then appends
 * fixed sections to one StringBuilder in order: title, company, customer, extra info, items,
 * totals, billing resolution and footer. The text, label and clean helpers turn JSON values into
 * plain strings, esc escapes them for HTML, and numberFormat is the single shared formatter for
 * every number. tipValue is public and also feeds the tip row in the totals.
 */
package co.dravavik.hardware.pos

import android.content.Context
import co.dravavik.hardware.R
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// Builds the POS ticket as HTML.
object Receipt {
    /**
     * US symbols fix the separators regardless of device locale: comma grouping, at most two
     * decimals, trailing zeros dropped, so 1234.5 prints "1,234.5" and 3.0 prints "3".
     */
    private val numberFormat = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.US))

    private fun money(v: Double) = numberFormat.format(v)
    /**
     * Null becomes empty; ampersand is replaced first so the entities produced by the later
     * replacements are not escaped a second time.
     */
    private fun esc(s: String?) = (s ?: "")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    /**
     * Returns empty for a null object, a missing key, a JSON null or the literal string "null";
     * numeric values come back in their string form.
     */
    private fun text(o: JSONObject?, key: String): String {
        if (o == null || o.isNull(key)) return ""
        val v = o.optString(key, "")
        return if (v == "null") "" else v
    }
    /**
     * Treats "n/a" in any case, "-" and "0" as placeholders meaning no value, after trimming.
     */
    private fun clean(s: String): String {
        val t = s.trim()
        return if (t.equals("n/a", true) || t == "-" || t == "0") "" else t
    }
    /**
     * A nested object yields its "label", falling back to "name", else empty; JSON null yields
     * empty; any other value uses toString.
     */
    private fun label(o: JSONObject?, key: String): String {
        val v = o?.opt(key) ?: return ""
        if (v is JSONObject) return v.optString("label", v.optString("name", ""))
        if (v == JSONObject.NULL) return ""
        return v.toString()
    }
    /**
     * Lowercases everything, then uppercases each word's first character; "CASH  CARD" becomes
     * "Cash  Card", with repeated spaces kept as empty words.
     */
    private fun capitalize(s: String): String = s.lowercase()
        .split(' ').joinToString(" ") { w -> if (w.isEmpty()) w else w.substring(0, 1).uppercase() + w.substring(1) }

    /** Tip amount: tip_value, or computed as
     *  (sub_total + total_tax) * tip_percentage / 100. */
    fun tipValue(inv: JSONObject): Double {
        // An explicit tip_value wins even when it is 0; otherwise, for example, sub_total 100,
        // total_tax 19 and tip_percentage 10 give 11.9.
        if (!inv.isNull("tip_value")) return inv.optDouble("tip_value", 0.0)
        val base = inv.optDouble("sub_total", 0.0) + inv.optDouble("total_tax", 0.0)
        return base * inv.optDouble("tip_percentage", 0.0) / 100.0
    }

    /**
     * Returns the whole HTML document; printedBy is escaped and shown in the footer.
     */
    fun html(context: Context, inv: JSONObject, printedBy: String): String {
        // Resolves localized labels through the given context so the receipt follows the app
        // language.
        fun htmlString(resId: Int): String = context.getString(resId)

        val details = inv.optJSONArray("details") ?: JSONArray()
        val payments = inv.optJSONArray("payments") ?: JSONArray()
        val company = inv.optJSONObject("company")
        val branch = inv.optJSONObject("branch")
        val user = inv.optJSONObject("user")
        val numeration = inv.optJSONObject("numeration")
        // Electronic mode needs a non-blank electronic_code and a numeration object; it picks the
        // title and enables the billing resolution section.
        val hasElectronic = !inv.isNull("electronic_code") && inv.optString("electronic_code").isNotBlank() && numeration != null

        val sb = StringBuilder()
        // The max-width of 80mm in the style sizes the page for a narrow thermal ticket.
        sb.append("<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'><style>")
        sb.append("@page{margin:4mm}body{margin:0;background:#fff;color:#2b2b2b;font-family:Arial,Helvetica,sans-serif;font-size:10pt;line-height:1.2}#r{max-width:80mm;margin:0 auto;padding:6px}.c{text-align:center}.b{font-weight:700}.g{margin-top:5px}.row{display:flex;justify-content:space-between;gap:6px}.it{font-size:9pt;margin-top:2px}.in{padding-left:8px}.tot{font-size:11pt;font-weight:800}img.logo{height:50px;object-fit:contain;display:block;margin:0 auto 3px}")
        sb.append("</style></head><body><div id='r'>")
        sb.append("<div class='c'>")
        // Company logo above the title
        val logo = text(company, "logo"); if (logo.isNotEmpty()) sb.append("<img class='logo' src='${esc(logo)}'>")
        sb.append("<div style='font-weight:800;font-size:13pt'>${esc(htmlString(if (hasElectronic) R.string.receipt_electronic_pos_invoice else R.string.receipt_pos_invoice))}</div>")
        // Prefix and invoice number are joined and trimmed, so a missing prefix leaves no leading
        // space ("FE 12" or just "12"); the date keeps its first 10 characters, the yyyy-MM-dd
        // part of an ISO timestamp.
        sb.append("<div>No. ${esc((text(numeration,"prefix") + " " + if (inv.isNull("invoice")) "" else inv.optString("invoice")).trim())} &mdash; ${esc(text(inv,"date").take(10))}</div></div>")
        // Company block (branch address/phone take priority over the company's)
        sb.append("<div class='c g'><div class='b'>${esc(text(company,"full_name"))}</div>")
        sb.append("<div>${esc(label(company,"type_document") + " " + text(company,"identification"))}</div>")
        sb.append("<div>${esc(text(branch,"address").ifBlank { text(company,"address") })}</div>")
        // Lookup order is branch phone, branch cell, company phone, company cell, then empty.
        val phone = listOf("phone","cell").mapNotNull { text(branch,it).ifBlank { null } }.firstOrNull()
            ?: listOf("phone","cell").mapNotNull { text(company,it).ifBlank { null } }.firstOrNull() ?: ""
        sb.append("<div>${esc(phone)}</div></div>")
        // Customer
        val customerName = text(user,"full_name").ifBlank { htmlString(R.string.receipt_customer) }
        sb.append("<div class='c g'><div class='b'>${esc(customerName)}</div>")
        sb.append("<div>${esc(label(user,"type_document") + " " + text(user,"identification"))}</div>")
        // Address, email and phone (cell only when phone is empty) are cleaned of placeholders,
        // and empty entries are dropped so no blank lines print.
        val contactLines = listOf(clean(text(user,"address")), clean(text(user,"email")), clean(text(user,"phone")).ifEmpty { clean(text(user,"cell")) }).filter { it.isNotEmpty() }
        contactLines.forEach { sb.append("<div>${esc(it)}</div>") }
        sb.append("</div>")

        // Extra info, shown whenever any field is non-empty
        // Service type: its label, else the value resolved by ExtraInfo
        val serviceValue = ExtraInfo.serviceTypeValue(inv.opt("pos_service_type"))
        // The label of pos_service_type is preferred; serviceValue is computed every time but used
        // only when that label is blank.
        val serviceType = label(inv, "pos_service_type").ifBlank { serviceValue }
        val addr = clean(text(inv,"pos_address"))
        val extraPhone = clean(text(inv,"pos_phone")).ifEmpty { clean(text(inv,"phone")) }
        // An observation of exactly "POS" counts as empty and is hidden.
        val observation = text(inv,"observation").trim().let { if (it == "POS") "" else it }
        // The extra block is emitted only when at least one of its four parts has content.
        if (serviceType.isNotBlank() || addr.isNotEmpty() || extraPhone.isNotEmpty() || observation.isNotEmpty()) {
            sb.append("<div class='c g'><div class='b'>${esc(htmlString(R.string.receipt_extra))}</div>")
            for (part in listOf(serviceType, addr, extraPhone, observation)) {
                if (part.isNotBlank()) sb.append("<div>${esc(part)}</div>")
            }
            sb.append("</div>")
        }

        // Items
        sb.append("<div class='g'><div style='font-weight:800'>${esc(htmlString(R.string.receipt_items))}: ${details.length()}</div>")
        for (i in 0 until details.length()) {
            // getJSONObject throws JSONException when a details entry is not an object.
            val d = details.getJSONObject(i)
            val el = d.optJSONObject("element")
            val elementName = text(el,"name").trim()
            val sku = text(el,"sku").trim()
            val obs = PosCart.plainText(text(d,"description")).trim()
            val taxes = d.optJSONArray("taxes") ?: JSONArray()
            // Entries that are not objects are skipped and only positive rates are kept, so rates
            // 19 and 8 render as " + 19% + 8%".
            val taxRates = (0 until taxes.length()).mapNotNull { taxes.optJSONObject(it)?.optDouble("tariff_or_percentage", 0.0) }.filter { it > 0 }
            val taxDesc = taxRates.joinToString("") { " + ${numberFormat.format(it)}%" }
            // The line total adds the item's tax to unit_value_total instead of recomputing it
            // from quantity times unit_value.
            val total = d.optDouble("unit_value_total", 0.0) + d.optDouble("total_tax", 0.0)
            // The SKU is appended only when it differs from the name after htmlNorm; "Coca-Cola
            // 350" and "cocacola350" match, so the SKU is hidden.
            sb.append("<div class='it'><div>${esc(capitalize(elementName))}${if (sku.isNotEmpty() && htmlNorm(sku) != htmlNorm(elementName)) " <span>(${esc(sku)})</span>" else ""}</div>")
            // The description prints only when it differs from the item name under the same
            // normalization.
            if (obs.isNotEmpty() && htmlNorm(obs) != htmlNorm(elementName)) sb.append("<div>${esc(obs)}</div>")
            sb.append("<div class='row in'><span>${numberFormat.format(d.optDouble("quantity", 0.0))} x ${money(d.optDouble("unit_value", 0.0))}$taxDesc</span><strong>${money(total)}</strong></div></div>")
        }
        sb.append("</div>")

        // Totals (tip row shown when tip % > 0, amount = tip_value or computed)
        val tipPercentage = inv.optDouble("tip_percentage", 0.0)
        sb.append("<div class='g tot'>")
        sb.append("<div class='row'><span>${esc(htmlString(R.string.receipt_subtotal))}</span><span>${money(inv.optDouble("sub_total", 0.0))}</span></div>")
        sb.append("<div class='row'><span>${esc(htmlString(R.string.receipt_taxes))}</span><span>${money(inv.optDouble("total_tax", 0.0))}</span></div>")
        // The tip row depends on tip_percentage alone, so a tip_value with a zero percentage is
        // not shown.
        if (tipPercentage > 0.0) {
            sb.append("<div class='row'><span>${esc(htmlString(R.string.receipt_tip))} (${numberFormat.format(tipPercentage)}%)</span><span>${money(tipValue(inv))}</span></div>")
        }
        // The grand total is printed from the invoice's total field, not summed from the rows
        // above.
        sb.append("<div class='row'><span>${esc(htmlString(R.string.receipt_total))}</span><span>${money(inv.optDouble("total", 0.0))}</span></div>")
        // Method names are capitalized; getJSONObject throws when an entry is not an object, and
        // an empty list prints the no-payments string.
        val methods = (0 until payments.length()).map { capitalize(label(payments.getJSONObject(it), "payment_method")) }
        sb.append("<div style='font-weight:400;font-size:10pt'>** ${esc(methods.ifEmpty { listOf(htmlString(R.string.receipt_no_payments)) }.joinToString(", "))}</div></div>")

        // Electronic / billing resolution
        if (hasElectronic) {
            sb.append("<div class='g'><div style='font-weight:800'>${esc(htmlString(R.string.receipt_billing_resolution))}</div><div style='display:flex;gap:6px;align-items:flex-start'>")
            val qr = text(inv,"qr")
            if (qr.isNotEmpty()) sb.append("<div style='border:1px solid #eaeaea;border-radius:4px'>$qr</div>")
            sb.append("<div style='word-break:break-word'><div>${esc(text(numeration,"auth_number"))}</div>")
            // Both validity dates keep only their first 10 characters.
            sb.append("<div>${esc(text(numeration,"valid_from").take(10))} ${esc(htmlString(R.string.receipt_until))} ${esc(text(numeration,"due_date").take(10))}</div>")
            sb.append("<div>${esc(text(numeration,"start_number"))} ${esc(htmlString(R.string.receipt_until))} ${esc(text(numeration,"end_number"))}</div>")
            sb.append("<div>${esc(text(inv,"electronic_code"))}</div></div></div></div>")
        }

        // Footer: user transaction, creation date, printed by
        sb.append("<div class='g'>")
        val ut = inv.optJSONObject("user_transaction")
        // The row appears only when user_transaction is present, showing the label's first word
        // and its id.
        if (ut != null) sb.append("<div><b>${esc(htmlString(R.string.receipt_registered_by))}:</b> ${esc(text(ut,"label").substringBefore(' '))} (ID: ${esc(text(ut,"id"))})</div>")
        // Replacing 'T' and keeping 16 characters turns an ISO timestamp into "yyyy-MM-dd HH:mm".
        sb.append("<div><b>${esc(htmlString(R.string.receipt_created))}:</b> ${esc(text(inv,"date_transaction").replace('T',' ').take(16))}</div>")
        sb.append("<div><b>${esc(htmlString(R.string.receipt_printed_by))}:</b> ${esc(printedBy)}</div></div>")

        sb.append("</div></body></html>")
        return sb.toString()
    }

    /**
     * Lowercases and keeps only letters and digits, so punctuation and spacing do not affect the
     * comparisons.
     */
    private fun htmlNorm(s: String): String = s.lowercase().filter { it.isLetterOrDigit() }
}
