/*
 * Keeps an offline queue of sales in an SQLite table, one row per uuid. enqueueSale adds a pending
 * row. dueSales returns pending rows whose next_try_at has passed, oldest first. The caller then
 * records the outcome with markSaleSent, markSaleRejected or markSaleRetry; markSaleRetry pushes
 * next_try_at forward with growing delays. requeueSale and requeueAllNow make rows due at once,
 * and purgeOldSent drops sent rows older than a week.
 */
package co.dravavik.hardware.pos

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

/**
 * Outbox offline de ventas.
 */
fun SQLiteDatabase.createOutbox() {
    execSQL(
        """CREATE TABLE outbox(
        uuid TEXT PRIMARY KEY, user_id TEXT NOT NULL, created_at INTEGER NOT NULL, payload TEXT NOT NULL, electronic INTEGER, total REAL, customer_name TEXT,
        status TEXT NOT NULL, attempts INTEGER NOT NULL DEFAULT 0, last_error TEXT, invoice_number TEXT, sent_at INTEGER, next_try_at INTEGER NOT NULL DEFAULT 0, customer_local_id INTEGER)""",
    )
    // Matches the status filter and created_at ordering that dueSales uses.
    execSQL("CREATE INDEX outbox_status ON outbox(status, created_at)")
}

fun PosDb.enqueueSale(uuid: String, userId: String, payload: String, electronic: Boolean, total: Double, customerName: String, customerLocalId: Long = 0, now: Long = System.currentTimeMillis()) {
    val row = ContentValues().apply {
        put("uuid", uuid); put("user_id", userId); put("created_at", now); put("payload", payload)
        put("electronic", if (electronic) 1 else 0); put("total", total); put("customer_name", customerName)
        put("status", "pending"); put("attempts", 0); put("next_try_at", 0)
        if (customerLocalId != 0L) put("customer_local_id", customerLocalId)
    }
    // CONFLICT_IGNORE keeps any existing row with the same uuid, so enqueuing a sale twice leaves
    // the first copy untouched.
    writableDatabase.insertWithOnConflict("outbox", null, row, SQLiteDatabase.CONFLICT_IGNORE)
}

fun PosDb.sale(uuid: String): OutboxSale? =
    readableDatabase.rawQuery("SELECT $OUTBOX_COLUMNS FROM outbox WHERE uuid=?", arrayOf(uuid)).use { if (it.moveToFirst()) it.toSale() else null }

/**
 * A next_try_at of 0, set on enqueue and requeue, makes a pending row due immediately.
 */
fun PosDb.dueSales(now: Long = System.currentTimeMillis()): List<OutboxSale> =
    readableDatabase.rawQuery(
        "SELECT $OUTBOX_COLUMNS FROM outbox WHERE status=? AND next_try_at<=? ORDER BY created_at",
        arrayOf("pending", now.toString()),
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toSale()) } }

/**
 * Orders rejected rows first, then pending, then all others, newest first within each group.
 */
fun PosDb.recentSales(limit: Int = 200): List<OutboxSale> =
    readableDatabase.rawQuery(
        "SELECT $OUTBOX_COLUMNS FROM outbox ORDER BY CASE status WHEN 'rejected' THEN 0 WHEN 'pending' THEN 1 ELSE 2 END, created_at DESC LIMIT $limit",
        null,
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toSale()) } }

fun PosDb.countSales(status: String): Int =
    readableDatabase.rawQuery("SELECT COUNT(*) FROM outbox WHERE status=?", arrayOf(status)).use { it.moveToFirst(); it.getInt(0) }

fun PosDb.markSaleSent(uuid: String, invoiceNumber: String, now: Long = System.currentTimeMillis()) {
    writableDatabase.update("outbox", ContentValues().apply {
        put("status", "sent"); put("invoice_number", invoiceNumber); put("sent_at", now); put("last_error", "")
    }, "uuid=?", arrayOf(uuid))
}

/**
 * Moves the row out of pending so dueSales no longer returns it, while still counting the attempt.
 */
fun PosDb.markSaleRejected(uuid: String, reason: String) {
    writableDatabase.execSQL(
        "UPDATE outbox SET status=?, last_error=?, attempts=attempts+1 WHERE uuid=?",
        arrayOf("rejected", reason, uuid),
    )
}

fun PosDb.markSaleRetry(uuid: String, reason: String, now: Long = System.currentTimeMillis()) {
    val attempts = sale(uuid)?.attempts ?: 0
    // Espera exponencial desde 5 s, con tope de 5 min.
    val delay = minOf(5_000L shl minOf(attempts, 6), 300_000L)
    writableDatabase.execSQL(
        "UPDATE outbox SET last_error=?, attempts=attempts+1, next_try_at=? WHERE uuid=?",
        arrayOf(reason, now + delay, uuid),
    )
}

fun PosDb.requeueSale(uuid: String) {
    // Attempts and last_error are kept; only status and due time reset.
    writableDatabase.execSQL("UPDATE outbox SET status=?, next_try_at=0 WHERE uuid=?", arrayOf("pending", uuid))
}

fun PosDb.requeueAllNow() {
    writableDatabase.execSQL("UPDATE outbox SET next_try_at=0 WHERE status=?", arrayOf("pending"))
}

/** Borra localmente una venta que aún no se ha enviado. */
fun PosDb.discardSale(uuid: String) {
    // The status condition excludes sent rows, so a sent sale is never deleted here.
    writableDatabase.delete("outbox", "uuid=? AND status<>?", arrayOf(uuid, "sent"))
}

fun PosDb.purgeOldSent(now: Long = System.currentTimeMillis()) {
    // Seven days in milliseconds, 604,800,000.
    val cutoff = now - 7L * 24 * 3_600_000
    writableDatabase.delete("outbox", "status=? AND sent_at<?", arrayOf("sent", cutoff.toString()))
}

/** Conserva el último motivo técnico sin cambiar reintento ni estado. */
fun PosDb.noteSale(uuid: String, note: String) {
    writableDatabase.execSQL("UPDATE outbox SET last_error=? WHERE uuid=?", arrayOf(note, uuid))
}

/**
 * The column order must match the positional reads in toSale.
 */
private const val OUTBOX_COLUMNS =
    "uuid,user_id,created_at,payload,electronic,total,customer_name,status,attempts,last_error,invoice_number,sent_at,next_try_at,customer_local_id"

/**
 * NULL text columns become empty strings.
 */
private fun Cursor.toSale() = OutboxSale(
    getString(0), getString(1), getLong(2), getString(3), getInt(4) == 1,
    getDouble(5), getString(6).orEmpty(), getString(7), getInt(8), getString(9).orEmpty(),
    getString(10).orEmpty(), getLong(11), getLong(12), getLong(13),
)
