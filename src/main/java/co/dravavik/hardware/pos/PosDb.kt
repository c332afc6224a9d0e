/*
 * Keeps an on-device SQLite cache of the POS catalog plus a key/value meta table, and answers
 * product lookups from it. replaceCatalog wipes and refills products and categories inside one
 * transaction and records the allowed category set there. allowedCategoryIds reads that record
 * back, and search, bySku (by default) and isSellable use it to restrict results. search builds
 * its SQL from optional text, a category subtree and the allowed set, and ranks exact SKU matches
 * first.
 */
package co.dravavik.hardware.pos

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import co.dravavik.hardware.TabletStore

/** Versión de formato del catálogo cacheado. */
const val CATALOG_FORMAT = "4"

/** Centinela: todas las categorías permitidas. */
private const val ALL = "ALL"

/**
 * Sort key that puts rows with a null or zero catalog_order after positioned ones; with
 * catalog_order as the next key, orders 0, 3, 1 come out as 1, 3, 0.
 */
private const val ZERO_LAST = "CASE WHEN catalog_order IS NULL OR catalog_order = 0 THEN 1 ELSE 0 END"

/** Cache persistente del POS: catálogo (productos/categorías), clientes y outbox. */
class PosDb(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    if (TabletStore(context.applicationContext).demoMode) "pos_demo.db" else "pos.db",
    null,
    4,
) {

    /**
     * Builds the version 4 schema directly; the products column order is relied on by the
     * positional insert in replaceCatalog and by the index-based cursor reads in search and
     * rawBySku.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE products(\n            " +
                "id INTEGER PRIMARY KEY, name TEXT NOT NULL, sku TEXT NOT NULL, price REAL, price_tax REAL, tax_unit REAL,\n            " +
                "taxes TEXT, income_account TEXT, category_id INTEGER, category_label TEXT, description TEXT, image TEXT,\n            " +
                "catalog_order INTEGER, kind TEXT, unity TEXT, name_lower TEXT)"
        )
        db.execSQL("CREATE INDEX products_sku ON products(sku)")
        db.execSQL("CREATE INDEX products_name ON products(name_lower)")
        db.execSQL("CREATE INDEX products_cat ON products(category_id)")
        db.execSQL("CREATE TABLE categories(id INTEGER PRIMARY KEY, label TEXT NOT NULL, parent_id INTEGER)")
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT)")
        createCustomers(db)
        db.createOutbox()
    }

    /**
     * Steps are cumulative: a version 1 database gets parent_id and then the customer and outbox
     * tables, while only a version 3 database runs upgradeCustomerSync.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) db.execSQL("ALTER TABLE categories ADD COLUMN parent_id INTEGER")
        if (oldVersion < 3) { createCustomers(db); db.createOutbox() }
        if (oldVersion == 3) upgradeCustomerSync(db)
    }

    /**
     * COUNT(*) always yields exactly one row, so the cursor always has a first row to read.
     */
    fun productCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM products", null).use {
        it.moveToFirst(); it.getInt(0)
    }

    /**
     * Returns null when the key was never written.
     */
    fun meta(key: String): String? = readableDatabase.rawQuery("SELECT v FROM meta WHERE k=?", arrayOf(key)).use {
        if (it.moveToFirst()) it.getString(0) else null
    }

    fun putMeta(key: String, value: String) = setMeta(writableDatabase, key, value)

    /**
     * CONFLICT_REPLACE on the k primary key overwrites an existing value instead of failing.
     */
    private fun setMeta(db: SQLiteDatabase, key: String, value: String) {
        db.insertWithOnConflict(
            "meta", null,
            ContentValues().apply { put("k", key); put("v", value) },
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /** Reemplaza el catálogo completo. [allowedCategories]==null → todas las categorías. */
    fun replaceCatalog(products: List<Product>, categories: List<Category>, allowedCategories: Set<Long>? = null) {
        // Deletes and inserts run in one transaction, so readers see either the old catalog or the
        // full new one; if anything throws, endTransaction without setTransactionSuccessful rolls
        // everything back, meta included.
        writableDatabase.let { db ->
            db.beginTransaction()
            try {
                db.delete("products", null, null)
                db.delete("categories", null, null)
                // Positional insert: the sixteen placeholders follow the CREATE TABLE column
                // order, ending with name_lower.
                val st = db.compileStatement("INSERT OR REPLACE INTO products VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                st.use { products.forEach {
                    st.clearBindings()
                    st.bindLong(1, it.id); st.bindString(2, it.name); st.bindString(3, it.sku)
                    st.bindDouble(4, it.price); st.bindDouble(5, it.priceWithTax); st.bindDouble(6, it.taxUnit)
                    st.bindString(7, it.taxesJson); st.bindString(8, it.incomeAccount)
                    it.categoryId?.let { c -> st.bindLong(9, c) } ?: st.bindNull(9)
                    st.bindString(10, it.categoryLabel); st.bindString(11, it.description)
                    it.image?.let { i -> st.bindString(12, i) } ?: st.bindNull(12)
                    st.bindLong(13, it.catalogOrder.toLong()); st.bindString(14, it.kind)
                    // name_lower is stored because search matches and sorts on it rather than on
                    // name.
                    st.bindString(15, it.unity); st.bindString(16, it.name.lowercase())
                    st.executeInsert()
                } }
                categories.forEach {
                    db.insert("categories", null, ContentValues().apply { put("id", it.id); put("label", it.label); put("parent_id", it.parentId) })
                }
                // A null allowed set is stored as the ALL sentinel, which allowedCategoryIds turns
                // back into null; the set {4, 9} is stored as "4,9".
                setMeta(db, "allowed_categories", allowedCategories?.joinToString(",") ?: ALL)
                setMeta(db, "synced_at", System.currentTimeMillis().toString())
                setMeta(db, "format", CATALOG_FORMAT)
                db.setTransactionSuccessful()
            } finally { db.endTransaction() }
        }
    }

    /** Lectura por SKU. [onlyAllowed] = true: sin match exacto en lo permitido, devuelve null. */
    fun bySku(code: String, onlyAllowed: Boolean = true): Product? {
        // The first search keeps only the top-ranked row; if that is not an exact case-insensitive
        // SKU match, it retries with 20 rows. Both go through the allowed-category filter, so a
        // product outside it yields null.
        if (onlyAllowed) return search(code, limit = 1).firstOrNull { it.sku.equals(code.trim(), true) }
            ?: search(code, limit = 20).firstOrNull { it.sku.equals(code.trim(), true) }
        // Unfiltered path: a direct case-insensitive SKU lookup that ignores allowed categories.
        return rawBySku(code)
    }

    private fun rawBySku(code: String): Product? = readableDatabase
        .rawQuery("SELECT * FROM products WHERE sku = ? COLLATE NOCASE LIMIT 1", arrayOf(code.trim())).use {
            // Columns are read by index in CREATE TABLE order; a null taxes column becomes "[]"
            // and other null text columns become empty strings.
            if (it.moveToFirst()) Product(
                id = it.getLong(0), name = it.getString(1), sku = it.getString(2), price = it.getDouble(3),
                priceWithTax = it.getDouble(4), taxUnit = it.getDouble(5), taxesJson = it.getString(6) ?: "[]",
                incomeAccount = it.getString(7) ?: "", categoryId = if (it.isNull(8)) null else it.getLong(8),
                categoryLabel = it.getString(9) ?: "", description = it.getString(10) ?: "",
                image = it.getString(11), catalogOrder = it.getInt(12), kind = it.getString(13) ?: "",
                unity = it.getString(14) ?: "",
            ) else null
        }

    /**
     * Replaces the whole row with the same id; name_lower is recomputed so search stays consistent
     * with name.
     */
    fun upsertProduct(p: Product) {
        writableDatabase.insertWithOnConflict("products", null, ContentValues().apply {
            put("id", p.id); put("name", p.name); put("sku", p.sku); put("price", p.price)
            put("price_tax", p.priceWithTax); put("tax_unit", p.taxUnit); put("taxes", p.taxesJson)
            put("income_account", p.incomeAccount); put("category_id", p.categoryId)
            put("category_label", p.categoryLabel); put("description", p.description); put("image", p.image)
            put("catalog_order", p.catalogOrder); put("kind", p.kind); put("unity", p.unity)
            put("name_lower", p.name.lowercase())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Sorted by label ignoring case; a NULL parent_id becomes a null parentId.
     */
    fun categories(): List<Category> = readableDatabase
        .rawQuery("SELECT id,label,parent_id FROM categories ORDER BY label COLLATE NOCASE", null).use {
            buildList { while (it.moveToNext()) add(Category(it.getLong(0), it.getString(1), if (it.isNull(2)) null else it.getLong(2))) }
        }

    /** Categorías permitidas menos las ocultas; null = todas, sin ocultas. */
    fun allowedCategoryIds(): Set<Long>? {
        // Missing meta or the ALL sentinel gives null, meaning no restriction; pieces that are not
        // numbers are dropped.
        val allowed = meta("allowed_categories")
            ?.takeIf { it != ALL }?.split(',')?.mapNotNull { it.toLongOrNull() }?.toSet()
        val hidden = hiddenCategoryIds()
        if (hidden.isEmpty()) return allowed
        // With hidden categories and no stored restriction, it starts from every cached category:
        // categories {1,2,3} with hidden {2} give {1,3}.
        return (allowed ?: categories().map { it.id }.toSet()) - hidden
    }

    /** categoría + descendientes. */
    fun categoryAndDescendants(categoryId: Long): Set<Long> =
        CategoryRules.withDescendants(setOf(categoryId), categories().associate { it.id to it.parentId })

    /**
     * Uncategorized products are excluded, and categories without products have no entry.
     */
    fun productCountByCategory(): Map<Long, Int> = readableDatabase
        .rawQuery("SELECT category_id, COUNT(*) FROM products WHERE category_id IS NOT NULL GROUP BY category_id", null)
        .use { buildMap { while (it.moveToNext()) put(it.getLong(0), it.getInt(1)) } }

    /**
     * No restriction means every product is sellable; products without a category are always
     * sellable.
     */
    fun isSellable(p: Product): Boolean = allowedCategoryIds()?.let { p.categoryId == null || p.categoryId in it } ?: true

    /** Búsqueda local. [limit]/[offset] soportan la paginación. */
    fun search(text: String, categoryId: Long? = null, limit: Int = 80, offset: Int = 0): List<Product> {
        val where = mutableListOf<String>()
        val args = mutableListOf<String>()
        // Blank text adds no text filter and leaves only the catalog ordering.
        val q = text.trim().lowercase()
        if (q.isNotEmpty()) {
            where += "(sku = ? OR sku LIKE ? OR name_lower LIKE ?)"
            // Matches an exact SKU, a SKU prefix or a name substring; q is already lowercased to
            // match name_lower.
            args += listOf(q, "$q%", "%$q%")
        }
        // Category ids are written into the SQL, and the filter covers the whole subtree of the
        // chosen category.
        if (categoryId != null) where += "category_id IN (${categoryAndDescendants(categoryId).joinToString(",")})"
        // Uncategorized products pass the allowed-category filter.
        allowedCategoryIds()?.let { where += "(category_id IS NULL OR category_id IN (${it.joinToString(",")}))" }
        // With text, an exact SKU ranks 0, a name prefix 1 and the rest 2: searching "tor" puts
        // SKU "tor" first, then "tornillo", then "destornillador".
        val order = if (q.isNotEmpty()) "CASE WHEN sku = ? THEN 0 WHEN name_lower LIKE ? THEN 1 ELSE 2 END, $ZERO_LAST, catalog_order, name_lower"
        else "$ZERO_LAST, catalog_order, name_lower"
        // Appended after the WHERE arguments because their placeholders come later in the SQL
        // string.
        if (q.isNotEmpty()) args += listOf(q, "$q%")
        // limit and offset are written into the SQL; page 2, counting from 0, with limit 80 uses
        // offset 160.
        val query = "SELECT * FROM products ${if (where.isEmpty()) "" else "WHERE ${where.joinToString(" AND ")}"}" +
            " ORDER BY $order LIMIT $limit OFFSET $offset"
        readableDatabase.rawQuery(query, args.toTypedArray()).use { c ->
            return buildList {
                while (c.moveToNext()) add(
                    Product(
                        id = c.getLong(0), name = c.getString(1), sku = c.getString(2), price = c.getDouble(3),
                        priceWithTax = c.getDouble(4), taxUnit = c.getDouble(5), taxesJson = c.getString(6) ?: "[]",
                        incomeAccount = c.getString(7) ?: "", categoryId = if (c.isNull(8)) null else c.getLong(8),
                        categoryLabel = c.getString(9) ?: "", description = c.getString(10) ?: "",
                        image = c.getString(11), catalogOrder = c.getInt(12), kind = c.getString(13) ?: "",
                        unity = c.getString(14) ?: "",
                    )
                )
            }
        }
    }
}
