package co.dravavik.hardware.pos

import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Pure tips-distribution model — no Android, no IO.
 *
 * Invoices are passed through as raw JSON objects.
 */
object TipsReport {
    /** Sentinel for the "all" option. */
    const val ALL: String = "__all__"

    // is_tip_accounted filter values: "1" = accounted, "0" = not accounted.
    const val ACCOUNTED = "1"
    const val NOT_ACCOUNTED = "0"

    /** A resolved invoice tip line. */
    data class Row(
        val id: Long,
        val number: String,
        val date: String,
        val percentage: Double,
        val tip: Double,
        val accounted: Boolean,
    )

    /**
     * Missing keys, JSON null, non-numeric text, NaN and infinities all come back as null, so
     * callers only ever see finite numbers.
     */
    private fun num(o: JSONObject, key: String): Double? =
        if (o.isNull(key)) null else o.optDouble(key).takeIf { !it.isNaN() && !it.isInfinite() }

    /**
     * Resolves a tip amount: the server's own `tip_value` when present, else
     * percentage x (sub_total + total_tax).
     */
    fun tipValue(o: JSONObject): Double {
        // A server-supplied tip_value wins even when it is zero; the percentage is then ignored.
        num(o, "tip_value")?.let { return PosMath.round2(it) }
        // A missing or non-numeric sub_total or total_tax counts as 0.
        val sub = num(o, "sub_total") ?: 0.0
        val tax = num(o, "total_tax") ?: 0.0
        // The base is rounded before the percentage is applied.
        val base = PosMath.round2(sub + tax)
        return PosMath.percentageOf(base, num(o, "tip_percentage"))
    }

    /** Invoices that carry a tip (percentage > 0) mapped to report rows. */
    @Throws(JSONException::class)
    fun rows(invoices: List<JSONObject>): List<Row> = invoices.mapNotNull { inv ->
        val pct = PosMath.toPercentage(num(inv, "tip_percentage"))
        // Invoices are dropped by percentage alone, even when they carry a tip_value.
        if (pct <= 0.0) return@mapNotNull null
        // A missing or non-numeric id throws and aborts the whole list.
        val id = inv.getLong("id")
        // The isNull check keeps a JSON null from turning into the text "null".
        val number = if (inv.isNull("invoice")) "" else inv.optString("invoice", "")
        Row(
            id = id,
            number = number.ifEmpty { id.toString() },
            date = if (inv.isNull("date")) "" else inv.optString("date", ""),
            percentage = pct,
            tip = tipValue(inv),
            accounted = inv.optBoolean("is_tip_accounted"),
        )
    }

    /**
     * The sum is rounded again to strip floating-point drift from adding many values.
     */
    fun total(rows: List<Row>): Double = PosMath.round2(rows.sumOf(Row::tip))

    /** Equal-share tip amount for one person; fewer than one person counts as one. */
    fun perPerson(total: Double, people: Int): Double =
        PosMath.round2(total / max(1, people))

    /** Reasons the report cannot generate yet. */
    fun blockers(start: String, end: String, branchId: String, status: String): List<String> = buildList {
        if (start.isBlank()) add("missing_start_date")
        if (end.isBlank()) add("missing_end_date")
        if (branchId.isBlank()) add("missing_branch")
        // yyyy-MM-dd compares lexically == chronologically.
        if (start.isNotBlank() && end.isNotBlank() && start > end) add("invalid_date_range")
        // Selecting the accounted filter blocks the report.
        if (status == ACCOUNTED) add("accounted_filter_selected")
    }

    /** Group-size input parser: blank/invalid/non-positive → 1 (avoid div by zero). */
    fun peopleCount(raw: String): Int =
        raw.trim().toIntOrNull()?.takeIf { it > 0 } ?: 1
}
