/*
 * Keeps the point-of-sale customer list in a local SQLite table and turns server JSON into
 * Customer objects and back. Server lists are written in bulk with a normalized search key, then
 * read by id, by identification or by free text. Customers created offline get a negative id, a
 * uuid and the NEW state. Sync code then marks each one as a conflict or an error, requeues it,
 * discards it, or links it to the server record, which rewrites pending outbox payloads to use the
 * real id. The column order in CUSTOMER_COLUMNS must match the positional reads in
 * Cursor.toCustomer.
 */
package co.dravavik.hardware.pos

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.util.UUID
import org.json.JSONObject

/**
 * Cursor.toCustomer reads these fifteen columns by index 0 to 14, so reordering or inserting one
 * here shifts every field it reads.
 */
private const val CUSTOMER_COLUMNS =
    "id,first_name,last_name,full_name,type_document,type_document_label,identification," +
        "cell,address,email,sync_state,local_uuid,conflict_id,remote_json,sync_error"

/**
 * These are the same nine keys that Customer.toJson writes.
 */
const val CUSTOMER_FIELDS = "id,first_name,last_name,full_name,type_document,identification,cell,address,email"

/** Tipos de documento de identidad: (código, nombre). */
val DOCUMENT_TYPES = listOf(
    "1" to "Cédula de ciudadanía", "3" to "NIT", "CE" to "Cédula de extranjería",
    "4" to "Pasaporte", "2" to "Documento de identificación extranjero",
    "6" to "Tarjeta de identidad", "7" to "Registro civil",
    "8" to "Licencia de conducción",
    "9" to "Documento extranjero persona jurídica", "10" to "Tarjeta extranjera",
    "11" to "Permiso especial de permanencia", "5" to "Número de seguridad social",
    "AS" to "Adulto sin identificar", "MS" to "Menor sin identificar",
)

/**
 * The search column is NOT NULL, so every insert must supply a value, as upsertCustomers and
 * createLocalCustomer do with searchKey. The sync columns are already part of this table, so
 * upgradeCustomerSync must not also run on it, because ADD COLUMN fails on a column that already
 * exists.
 */
fun createCustomers(db: SQLiteDatabase) {
    db.execSQL(
        """CREATE TABLE customers(
        id INTEGER PRIMARY KEY, first_name TEXT, last_name TEXT, full_name TEXT NOT NULL, type_document TEXT, type_document_label TEXT,
        identification TEXT, cell TEXT, address TEXT, email TEXT, search TEXT NOT NULL,
        sync_state TEXT NOT NULL DEFAULT 'synced', local_uuid TEXT, conflict_id INTEGER, remote_json TEXT, sync_error TEXT)""",
    )
    db.execSQL("CREATE INDEX customers_ident ON customers(identification)")
    db.execSQL("CREATE INDEX customers_search ON customers(search)")
}

/** Añade las columnas de sync de clientes y customer_local_id en outbox. */
fun upgradeCustomerSync(db: SQLiteDatabase) {
    // SQLite accepts a NOT NULL column added by ALTER only when it has a default, and that default
    // marks every existing row as 'synced'.
    db.execSQL("ALTER TABLE customers ADD COLUMN sync_state TEXT NOT NULL DEFAULT 'synced'")
    db.execSQL("ALTER TABLE customers ADD COLUMN local_uuid TEXT")
    db.execSQL("ALTER TABLE customers ADD COLUMN conflict_id INTEGER")
    db.execSQL("ALTER TABLE customers ADD COLUMN remote_json TEXT")
    db.execSQL("ALTER TABLE customers ADD COLUMN sync_error TEXT")
    // This assumes the outbox table already exists.
    db.execSQL("ALTER TABLE outbox ADD COLUMN customer_local_id INTEGER")
}

/**
 * Returns "" both for a missing key and for an explicit JSON null, where optString alone would
 * give the text "null".
 */
private fun JSONObject.s(key: String) = if (isNull(key)) "" else optString(key, "")

fun customerFromJson(o: JSONObject): Customer {
    // The server may send type_document as an object with id and label, as null, or as a scalar
    // such as 3 or "CE". The scalar 3 becomes the code "3".
    val td = o.opt("type_document")
    val code = when {
        td is JSONObject -> td.s("id")
        td == null || td == JSONObject.NULL -> ""
        else -> td.toString()
    }
    // A label comes only from the object form, so scalar input leaves it empty.
    val label = if (td is JSONObject) td.s("label") else ""
    val first = o.s("first_name")
    val last = o.s("last_name")
    // Used when full_name is empty, for example first "Ana" and last "" give "Ana".
    val full = o.s("full_name").ifEmpty { "$first $last".trim() }
    // getLong throws a JSONException when id is missing or not numeric, so a record without an id
    // fails the whole conversion.
    return Customer(
        id = o.getLong("id"),
        firstName = first,
        lastName = last,
        name = full,
        typeDocument = code,
        typeDocumentLabel = label,
        identification = o.s("identification"),
        cell = o.s("cell"),
        address = o.s("address"),
        email = o.s("email"),
    )
}

/**
 * The label and sync fields are left out, and typeDocument is written as a plain code, which
 * customerFromJson reads back through its scalar branch.
 */
fun Customer.toJson(): JSONObject = JSONObject()
    .put("id", id)
    .put("first_name", firstName)
    .put("last_name", lastName)
    .put("full_name", name)
    .put("type_document", typeDocument)
    .put("identification", identification)
    .put("cell", cell)
    .put("address", address)
    .put("email", email)

/** Clave de búsqueda: nombre + documento normalizados. */
fun searchKey(c: Customer) = normalize("${c.name} ${c.identification}")

/**
 * NFD splits each accented letter into a base letter and a combining mark, and \p{Mn} removes the
 * marks. For example, "  José   PÉREZ " becomes "jose perez".
 */
fun normalize(text: String): String = java.text.Normalizer.normalize(text.lowercase(), java.text.Normalizer.Form.NFD)
    .replace(Regex("\\p{Mn}+"), "").replace(Regex("\\s+"), " ").trim()

/**
 * INSERT OR REPLACE swaps the whole row that has the same id, so sync_state goes back to its
 * default 'synced' and local_uuid, conflict_id, remote_json and sync_error become null. An empty
 * list returns before any transaction is opened.
 */
fun PosDb.upsertCustomers(customers: List<Customer>) {
    if (customers.isEmpty()) return
    val db = writableDatabase
    db.beginTransaction()
    try {
        val stmt = db.compileStatement(
            "INSERT OR REPLACE INTO customers(id,first_name,last_name,full_name,type_document,type_document_label,identification,cell,address,email,search) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
        )
        stmt.use { customers.forEach { c ->
            stmt.clearBindings()
            stmt.bindLong(1, c.id)
            stmt.bindString(2, c.firstName)
            stmt.bindString(3, c.lastName)
            stmt.bindString(4, c.name)
            stmt.bindString(5, c.typeDocument)
            stmt.bindString(6, c.typeDocumentLabel)
            stmt.bindString(7, c.identification)
            stmt.bindString(8, c.cell)
            stmt.bindString(9, c.address)
            stmt.bindString(10, c.email)
            stmt.bindString(11, searchKey(c))
            stmt.executeInsert()
        } }
        // All rows are committed together. If any insert throws, endTransaction rolls back the
        // whole batch.
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

/**
 * COUNT(*) always returns exactly one row, so moveToFirst is not checked.
 */
fun PosDb.customerCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM customers", null)
    .use { it.moveToFirst(); it.getInt(0) }

/**
 * The first ten arguments follow Customer's constructor order. Text columns that are null become
 * "", and a null sync_state becomes SYNCED.
 */
private fun Cursor.toCustomer() = Customer(
    getLong(0), getString(1) ?: "", getString(2) ?: "", getString(3) ?: "",
    getString(4) ?: "", getString(5) ?: "", getString(6) ?: "", getString(7) ?: "",
    getString(8) ?: "", getString(9) ?: "",
    syncState = getString(10) ?: CustomerState.SYNCED, localUuid = getString(11) ?: "",
    conflictId = getLong(12), remoteJson = getString(13) ?: "", syncError = getString(14) ?: "",
)

fun PosDb.customerById(id: Long): Customer? =
    readableDatabase.rawQuery("SELECT $CUSTOMER_COLUMNS FROM customers WHERE id=?", arrayOf("$id"))
        .use { if (it.moveToFirst()) it.toCustomer() else null }

/**
 * The match is exact on the trimmed text. With no ORDER BY, which duplicate comes back is left to
 * SQLite.
 */
fun PosDb.customerByIdentification(identification: String): Customer? =
    readableDatabase.rawQuery("SELECT $CUSTOMER_COLUMNS FROM customers WHERE identification=? LIMIT 1", arrayOf(identification.trim()))
        .use { if (it.moveToFirst()) it.toCustomer() else null }

/**
 * An all-digit query such as "123" matches identification LIKE '%123%'. An exact "123" sorts
 * first, then shorter identifications, then by name. Any other query is split into normalized
 * terms, and every term must appear somewhere in the search key.
 */
fun PosDb.searchCustomers(query: String, limit: Int = 30): List<Customer> {
    val q = query.trim()
    if (q.isEmpty()) return emptyList()
    // Si es numérico, busca por documento (coincidencia exacta primero);
    // si no, por nombre normalizado.
    val (where, args) = if (q.all(Char::isDigit)) {
        "identification LIKE ? ORDER BY (identification=?) DESC, length(identification), full_name" to
            arrayOf("%$q%", q)
    } else {
        // "José Pé" gives the terms ["jose","pe"], which become two ANDed "search LIKE ?" clauses
        // with the arguments %jose% and %pe%.
        val terms = normalize(q).split(' ').filter { it.isNotEmpty() }
        terms.joinToString(" AND ") { "search LIKE ?" } + " ORDER BY full_name" to
            terms.map { "%$it%" }.toTypedArray()
    }
    return readableDatabase.rawQuery(
        "SELECT $CUSTOMER_COLUMNS FROM customers WHERE $where LIMIT $limit",
        args,
    ).use { c -> buildList { while (c.moveToNext()) add(c.toCustomer()) } }
}

/**
 * COALESCE returns 0 for an empty table. Negative local ids are counted too, so a table with only
 * local customers returns a negative value.
 */
fun PosDb.maxCustomerId(): Long =
    readableDatabase.rawQuery("SELECT COALESCE(MAX(id),0) FROM customers", null)
        .use { it.moveToFirst(); it.getLong(0) }

/**
 * An unknown code is returned unchanged, for example "ZZ" gives "ZZ".
 */
fun documentTypeName(code: String): String = DOCUMENT_TYPES.firstOrNull { it.first == code }?.second ?: code

// ── Clientes creados offline ────────────────────────────────────────────────

/** Alta local con id negativo y uuid. */
fun PosDb.createLocalCustomer(
    first: String, last: String, typeDocument: String, identification: String,
    cell: String, address: String, email: String,
): Customer {
    // A negated epoch-millisecond value keeps local ids below zero, apart from the positive server
    // ids.
    val localId = -System.currentTimeMillis()
    val uuid = UUID.randomUUID().toString()
    val c = Customer(
        id = localId, firstName = first.trim(), lastName = last.trim(),
        name = "${first.trim()} ${last.trim()}".trim(), typeDocument = typeDocument,
        typeDocumentLabel = documentTypeName(typeDocument),
        identification = identification.trim(), cell = cell.trim(),
        address = address.trim(), email = email.trim(),
        syncState = CustomerState.NEW, localUuid = uuid,
    )
    // conflict_id, remote_json and sync_error are not written, so they stay null.
    writableDatabase.insert("customers", null, android.content.ContentValues().apply {
        put("id", c.id); put("first_name", c.firstName); put("last_name", c.lastName)
        put("full_name", c.name); put("type_document", c.typeDocument)
        put("type_document_label", c.typeDocumentLabel); put("identification", c.identification)
        put("cell", c.cell); put("address", c.address); put("email", c.email)
        put("search", searchKey(c)); put("sync_state", CustomerState.NEW); put("local_uuid", uuid)
    })
    return c
}

/** Clientes en los estados de sync indicados, ordenados por id descendente. */
fun PosDb.customersByState(vararg states: String): List<Customer> {
    // Builds one "?" for each requested state, for example two states give "?,?".
    val placeholders = states.joinToString(",") { "?" }
    return readableDatabase.rawQuery(
        "SELECT $CUSTOMER_COLUMNS FROM customers WHERE sync_state IN ($placeholders) ORDER BY id DESC",
        states,
    ).use { c -> buildList { while (c.moveToNext()) add(c.toCustomer()) } }
}

/** Cuenta los clientes en conflicto o con error. */
fun PosDb.countCustomersToReview(): Int = readableDatabase.rawQuery(
    "SELECT COUNT(*) FROM customers WHERE sync_state IN ('conflict','error')", null,
).use { it.moveToFirst(); it.getInt(0) }

/**
 * Keeps the server's record as JSON next to the local row so the two can be compared later, and
 * clears any earlier error text.
 */
fun PosDb.markCustomerConflict(localId: Long, conflictId: Long, remote: JSONObject) {
    writableDatabase.execSQL(
        "UPDATE customers SET sync_state=?, conflict_id=?, remote_json=?, sync_error='' WHERE id=?",
        arrayOf(CustomerState.CONFLICT, conflictId, remote.toString(), localId),
    )
}

/**
 * Leaves conflict_id and remote_json as they were.
 */
fun PosDb.markCustomerError(localId: Long, message: String) {
    writableDatabase.execSQL(
        "UPDATE customers SET sync_state=?, sync_error=? WHERE id=?",
        arrayOf(CustomerState.ERROR, message, localId),
    )
}

/** Vuelve a 'new' un cliente con error y limpia el error. */
fun PosDb.requeueCustomer(localId: Long) {
    // The sync_state condition restricts the change to rows that are currently in ERROR, so rows
    // in other states are left unchanged.
    writableDatabase.execSQL(
        "UPDATE customers SET sync_state=?, sync_error='' WHERE id=? AND sync_state=?",
        arrayOf(CustomerState.NEW, localId, CustomerState.ERROR),
    )
}

/**
 * Sustituye el cliente local por el remoto y reescribe con el id real el
 * payload de los envíos pendientes del outbox que lo referencian.
 */
fun PosDb.linkCustomer(localId: Long, remote: Customer) {
    // upsertCustomers opens its own transaction, which nests inside this one. A failure anywhere
    // rolls back the upsert, the delete and the outbox rewrites together.
    val db = writableDatabase
    db.beginTransaction()
    try {
        upsertCustomers(listOf(remote))
        // The server row has a positive id and the local row a negative one, so inserting the
        // first does not overwrite the second, and the local row has to be deleted separately.
        db.delete("customers", "id=?", arrayOf("$localId"))
        // Only outbox entries that have not been sent and still point at this local id are
        // rewritten.
        db.rawQuery(
            "SELECT uuid, payload FROM outbox WHERE customer_local_id=? AND status<>?",
            arrayOf("$localId", "sent"),
        ).use { c ->
            while (c.moveToNext()) {
                // This replaces the "user" field with the server id. Clearing customer_local_id
                // afterwards means a second call finds nothing to rewrite.
                val payload = org.json.JSONObject(c.getString(1))
                payload.put("user", remote.id)
                db.execSQL(
                    "UPDATE outbox SET payload=?, customer_local_id=NULL WHERE uuid=?",
                    arrayOf(payload.toString(), c.getString(0)),
                )
            }
        }
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
}

/** Descarta un cliente local (id negativo) y sus envíos pendientes en outbox. */
fun PosDb.discardLocalCustomer(localId: Long) {
    // The two deletes run without a transaction. The id<0 condition means a server customer is
    // never removed here, even though its outbox entries with that customer_local_id are.
    val db = writableDatabase
    db.delete("outbox", "customer_local_id=? AND status<>?", arrayOf("$localId", "sent"))
    db.delete("customers", "id=? AND id<0", arrayOf("$localId"))
}

/** Primer cliente con esa identificación, priorizando los ids locales (negativos). */
fun PosDb.localCustomerWithIdentification(identification: String): Customer? =
    readableDatabase.rawQuery(
        "SELECT $CUSTOMER_COLUMNS FROM customers WHERE identification=? ORDER BY id LIMIT 1",
        arrayOf(identification.trim()),
    ).use { if (it.moveToFirst()) it.toCustomer() else null }
