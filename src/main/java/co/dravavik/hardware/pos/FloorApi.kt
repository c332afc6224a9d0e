package co.dravavik.hardware.pos

import org.json.JSONObject

/** Saves a restaurant floor layout per company: base_model_s/posfloorplan/ (one row per
 *  corporation, layout in a `data` JSON column). */
class FloorApi(baseUrl: String, token: String) {
    private val read = PosApi(baseUrl, token)          // GET of existing rows
    private val write = InvoiceApi(baseUrl, token)     // POST/PATCH

    /** Existing floor row for a company: (rowId, plan). rowId = null when none saved yet. */
    fun load(companyId: Long): Pair<Long?, FloorPlan> {
        val rows = read.allRows("base_model_s/posfloorplan/",
            mapOf("_fields" to "id,corporation,data"), 20)
        // "corporation" may arrive as a nested object or as a bare id. When no row matches but
        // exactly one row exists and it has no company, that row is used.
        val row = rows.firstOrNull { r ->
            val corp = r.opt("corporation")
            (if (corp is JSONObject) corp.optLong("id") else r.optLong("corporation")) == companyId
        } ?: rows.singleOrNull()?.takeIf { it.isNull("corporation") }
        // A null id makes save create the row instead of patching it.
        return if (row == null) null to FloorPlan()
        else row.getLong("id") to FloorPlan.parse(row.optString("data"))
    }

    /** Create (rowId null) or overwrite the plan. Returns the row id. */
    fun save(rowId: Long?, companyId: Long, plan: FloorPlan): Long {
        // The layout is stored as a JSON string inside "data", not as a nested object.
        val data = JSONObject().put("data", plan.toJson().toString())
        return if (rowId == null) {
            // The owner is sent only on create; a PATCH leaves it unchanged.
            val payload = data.put("corporation", companyId)
            // The POST response must contain "id", or getLong throws.
            val res = JSONObject(write.send("POST", "base_model_s/posfloorplan/", payload))
            res.getLong("id")
        } else {
            write.send("PATCH", "base_model_s/posfloorplan/$rowId/", data)
            rowId
        }
    }

    /** Writes the number of tables to the company setting pos_tables_number. */
    fun syncTablesSetting(companyId: Long, count: Int) {
        write.send("PATCH", "base_model_s/settingspercompany/$companyId/",
            JSONObject().put("pos_tables_number", count))
    }
}
