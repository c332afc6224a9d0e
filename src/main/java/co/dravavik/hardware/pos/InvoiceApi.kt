package co.dravavik.hardware.pos

import org.json.JSONObject

/** Facturas de venta y escrituras (POST/PUT/PATCH) en el ERP, sobre el mismo cliente que [PosApi]. */
class InvoiceApi(baseUrl: String, token: String) : PosApi(baseUrl, token) {

    /** Cuenta abierta (factura sin pagar) con mesa. */
    data class OpenTable(val number: Int, val total: Double, val invoiceId: Long)

    /** Resumen de una factura del ERP. */
    data class InvoiceRow(
        val id: Long,
        val number: String = "",
        val date: String = "",
        val total: Double = 0.0,
        val customerName: String = "",
        val tableNumber: Int = 0,
        val isDebt: Boolean = false,
        /** Ya enviada a la DIAN (tiene CUFE). */
        val electronic: Boolean = false,
    )

    /** Escritura genérica: devuelve el cuerpo de la respuesta. */
    fun send(method: String, path: String, body: JSONObject): String = request(method, path, emptyMap(), body)

    /** La factura completa, con sus relaciones. */
    fun get(id: Long): JSONObject = JSONObject(get("billing_s/invoicesell/$id/"))

    /** Id de la factura que se envió con ese client_uuid, o null si el ERP no la tiene. */
    fun idByClientUuid(uuid: String): Long? {
        if (uuid.isBlank()) return null
        val rows = JSONObject(get("billing_s/invoicesell/", mapOf("client_uuid" to uuid, "_fields" to "id")))
            .optJSONArray("results")
        return if (rows == null || rows.length() == 0) null else rows.getJSONObject(0).getLong("id")
    }

    /** Reemplaza la factura [id] (cabecera, líneas y pagos) y devuelve la respuesta del ERP. */
    fun update(id: Long, invoice: JSONObject): JSONObject =
        JSONObject(send("PUT", "billing_s/invoicesell/$id/", invoice))

    /** Cuentas abiertas con mesa: una por factura, así que una mesa dividida da varias. */
    fun openTables(): List<OpenTable> = allRows(
        "billing_s/invoicesell/",
        mapOf("is_debt" to "True", "pos_table_number__gt" to "0", "_fields" to "id,pos_table_number,total"),
    ).map { OpenTable(it.getInt("pos_table_number"), it.optDouble("total", 0.0), it.getLong("id")) }

    /** Cuentas abiertas de la mesa [table], sin la factura [excludeId]. */
    fun openInTable(table: Int, excludeId: Long): List<InvoiceRow> = allRows(
        "billing_s/invoicesell/",
        mapOf("is_debt" to "True", "pos_table_number" to "$table", "_ordering" to "id", "_fields" to "id"),
    ).map { InvoiceRow(it.getLong("id")) }.filter { it.id != excludeId }

    /** Crea la factura y devuelve la respuesta del ERP. */
    fun create(invoice: JSONObject): JSONObject = JSONObject(post("billing_s/invoicesell/", invoice))

    /** Las últimas 100 facturas de la sucursal (o de todas), la más nueva primero; [onlyOpen]: solo las cuentas abiertas. */
    fun list(onlyOpen: Boolean, branchId: Long?): List<InvoiceRow> {
        val params = mutableMapOf(
            "_ordering" to "-id", "_page_size" to "100",
            "_fields" to "id,invoice,date,total,user,is_debt,pos_table_number,electronic_code",
        )
        if (branchId != null) params["branch"] = "$branchId"
        if (onlyOpen) params["is_debt"] = "True"
        val rows = JSONObject(get("billing_s/invoicesell/", params)).getJSONArray("results")
        return (0 until rows.length()).map { rows.getJSONObject(it) }.map {
            fun text(key: String) = if (it.isNull(key)) "" else it.optString(key)
            InvoiceRow(
                it.getLong("id"), text("invoice"), text("date").take(10), it.optDouble("total", 0.0),
                it.optJSONObject("user")?.optString("full_name").orEmpty(), it.optInt("pos_table_number"),
                it.optBoolean("is_debt"), text("electronic_code").isNotBlank(),
            )
        }
    }

    /** Pasa la factura a la mesa [number]. */
    fun setTable(invoiceId: Long, number: Int) {
        send("PATCH", "billing_s/invoicesell/$invoiceId/", JSONObject().put("pos_table_number", number))
    }

    /** Opciones del tipo de servicio, en crudo (las lee ExtraInfo.parseChoices). */
    fun serviceTypeChoices(): String = get("billing_s/invoicesell/service_type_choices/")

    fun patchElement(id: Long, body: JSONObject) {
        send("PATCH", "base_model_s/element/$id/", body)
    }
}
