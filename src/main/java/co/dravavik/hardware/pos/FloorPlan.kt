/*
 * Holds a floor plan of zones and tables as an immutable value, writes it to JSON with toJson and
 * rebuilds it with parse. Parse accepts partial or broken input: unparseable text gives a default
 * plan, absent fields take defaults, and tables without a positive number are dropped. After
 * parsing, the canvas grows to at least minW by minH, so every zone fits and every table origin
 * lies on it.
 */
package co.dravavik.hardware.pos

import org.json.JSONArray
import org.json.JSONObject

/**
 * An editable floor plan: zones (background rectangles) and shaped tables.
 * All coordinates are in plan units on a [w] × [h] canvas.
 */
data class FloorPlan(
    val zones: List<PlanZone> = emptyList(),
    val tables: List<PlanTable> = emptyList(),
    val seq: Int = 1,
    val w: Int = Plan.DEFAULT_W,
    val h: Int = Plan.DEFAULT_H,
) {
    /** Minimum canvas size covering every zone and the position of every table. */
    val minW: Int
        get() = maxOf(Plan.MIN_AREA, zones.maxOfOrNull { it.x + it.w } ?: 0, tables.maxOfOrNull { it.x } ?: 0)
    /**
     * Tables count only by their y, not their height; a zone at y 300 with h 200 gives 500 when
     * that exceeds MIN_AREA.
     */
    val minH: Int
        get() = maxOf(Plan.MIN_AREA, zones.maxOfOrNull { it.y + it.h } ?: 0, tables.maxOfOrNull { it.y } ?: 0)

    /**
     * A 1000 by 500 canvas gives 200.0.
     */
    val areaM2: Double get() = w.toDouble() * h / 2500
    val seats: Int get() = tables.sumOf { it.seats }
    fun zone(id: String?) = zones.firstOrNull { it.id == id }
    fun table(id: String) = tables.firstOrNull { it.id == id }
    fun isEmpty() = zones.isEmpty() && tables.isEmpty()

    fun toJson(): JSONObject = JSONObject()
        .put("zones", JSONArray(zones.map {
            JSONObject().put("id", it.id).put("name", it.name).put("color", it.color)
                .put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h)
        }))
        .put("tables", JSONArray(tables.map {
            // chairRot is written under the key "crot", which parse reads back.
            JSONObject().put("id", it.id).put("number", it.number).put("label", it.label)
                .put("shape", it.shape.key).put("seats", it.seats)
                .put("x", it.x).put("y", it.y).put("w", it.w).put("h", it.h)
                .put("rot", it.rot).put("auto", it.auto).put("crot", it.chairRot)
        }))
        .put("seq", seq).put("w", w).put("h", h)

    companion object {
        fun parse(text: String?): FloorPlan {
            // Null text is read as an empty object, and any parse exception returns a default plan
            // instead of propagating.
            val j = try { JSONObject(text ?: "{}") } catch (_: Exception) { return FloorPlan() }
            val zs = j.optJSONArray("zones")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            val zones = zs.map { o ->
                PlanZone(
                    id = o.optString("id"), name = o.optString("name"),
                    color = o.optString("color", Plan.COLORS[0]).ifBlank { Plan.COLORS[0] },
                    x = o.optInt("x"), y = o.optInt("y"),
                    w = o.optInt("w", 100), h = o.optInt("h", 100),
                )
            }
            val ts = j.optJSONArray("tables")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } } ?: emptyList()
            val tables = ts.mapNotNull { o ->
                val number = when {
                    // An explicit number wins; otherwise the first digit run in the label is used,
                    // so "T12" gives 12 and a label without digits gives 0.
                    o.has("number") -> o.optInt("number")
                    else -> Regex("\\d+").find(o.optString("label"))?.value?.toIntOrNull() ?: 0
                }
                if (number <= 0) return@mapNotNull null
                // Seats are clamped to 1 through MAX_SEATS, and both rotations are normalized.
                PlanTable(
                    id = o.optString("id"), number = number,
                    shape = PlanShape.of(o.optString("shape")),
                    seats = o.optInt("seats", 4).coerceIn(1, Plan.MAX_SEATS),
                    x = o.optInt("x"), y = o.optInt("y"),
                    w = o.optInt("w", 60), h = o.optInt("h", 60),
                    rot = Plan.normalizeRotation(o.optInt("rot")),
                    auto = o.optBoolean("auto", true),
                    chairRot = Plan.normalizeRotation(o.optInt("crot")),
                )
            }
            // A stored seq of 2 with three zones and two tables becomes 6, keeping seq above the
            // item count.
            val seq = maxOf(j.optInt("seq", 1), zones.size + tables.size + 1)
            val plan = FloorPlan(zones, tables, seq, j.optInt("w", Plan.DEFAULT_W), j.optInt("h", Plan.DEFAULT_H))
            // Width and height are only raised to minW and minH, never lowered.
            return plan.copy(w = maxOf(plan.w, plan.minW), h = maxOf(plan.h, plan.minH))
        }
    }
}
