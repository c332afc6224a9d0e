/*
 * Builds a fixed sample catalog and writes it into PosDb, together with the sale metadata, so the
 * POS flow can run without the ERP. The products are derived from the private item list when the
 * object is first used. seed then replaces the catalog and stores each metadata block as a JSON
 * string under its own key.
 */
package co.dravavik.hardware.pos

import org.json.JSONArray
import org.json.JSONObject

/** Datos de muestra para probar el flujo POS sin el ERP. */
object DemoData {

    /**
     * The category field holds one of the CATEGORIES ids from 9001 to 9005.
     */
    private data class Item(val name: String, val price: Double, val category: Long)

    private val CATEGORIES = listOf(
        Category(9001, "Entradas"),
        Category(9002, "Fuertes"),
        Category(9003, "Pizzas"),
        Category(9004, "Bebidas"),
        Category(9005, "Postres"),
    )

    private val ITEMS = listOf(
        Item("Empanadas x3", 12_000.0, 9001), Item("Nachos", 18_000.0, 9001),
        Item("Ceviche", 28_000.0, 9001), Item("Alitas BBQ", 24_000.0, 9001),
        Item("Bandeja paisa", 36_000.0, 9002), Item("Churrasco", 42_000.0, 9002),
        Item("Pollo a la plancha", 30_000.0, 9002), Item("Pasta carbonara", 29_000.0, 9002),
        Item("Hamburguesa", 27_000.0, 9002),
        Item("Pizza margarita", 32_000.0, 9003), Item("Pizza pepperoni", 36_000.0, 9003),
        Item("Pizza hawaiana", 35_000.0, 9003),
        Item("Limonada", 9_000.0, 9004), Item("Jugo natural", 8_500.0, 9004),
        Item("Cerveza", 9_500.0, 9004), Item("Gaseosa", 6_000.0, 9004), Item("Café", 5_000.0, 9004),
        Item("Brownie", 14_000.0, 9005), Item("Helado", 11_000.0, 9005), Item("Tres leches", 15_000.0, 9005),
    )

    /** Productos de demo con un impuesto del 8% sumado al precio. */
    val PRODUCTS: List<Product> = ITEMS.mapIndexed { index, item ->
        val tax = item.price * 0.08
        /**
         * With 20 items, ids run from 9100 to 9119. For example, index 0 (Empanadas, 12,000)
         * becomes id 9100 with sku "7701000001", a tax of 960 and a price with tax of 12,960.
         */
        Product(
            id = 9100L + index,
            name = item.name,
            sku = "770100" + (index + 1).toString().padStart(4, '0'),
            price = item.price,
            priceWithTax = item.price + tax,
            taxUnit = tax,
            taxesJson = "[]",
            incomeAccount = "",
            categoryId = item.category,
            categoryLabel = CATEGORIES.first { it.id == item.category }.label,
            description = "",
            image = null,
            index + 1,
            "product",
            "UND",
        )
    }

    /**
     * Siembra el catálogo de demo, el contexto de venta, los métodos de pago y el cliente
     * genérico.
     */
    fun seed(db: PosDb) {
        // Replaces whatever catalog was already stored with the demo products and categories.
        db.replaceCatalog(PRODUCTS, CATEGORIES)
        // suggestedTips is stored as one comma-separated string, not as a JSON array.
        db.putMeta("sale_context", JSONObject()
            .put("userDbId", 1).put("companyId", 1).put("branchId", 1).put("tablesNumber", 20)
            .put("tipsEnabled", true).put("suggestedTips", "0,10,15").put("isAdmin", true)
            .toString())
        db.putMeta("payment_methods", JSONArray()
            .put(JSONObject().put("id", 1).put("name", "Efectivo"))
            .put(JSONObject().put("id", 2).put("name", "Tarjeta"))
            .put(JSONObject().put("id", 3).put("name", "Transferencia"))
            .toString())
        // The generic customer uses CatalogSync.GENERIC_CUSTOMER_ID as its identification.
        db.putMeta("generic_customer", JSONObject()
            .put("id", 1).put("first_name", "Consumidor").put("last_name", "final")
            .put("full_name", "Consumidor final").put("type_document", "13")
            .put("identification", CatalogSync.GENERIC_CUSTOMER_ID)
            .put("cell", "").put("address", "").put("email", "").toString())
        // Stores the seeding time as epoch milliseconds in text form.
        db.putMeta("sale_data_at", System.currentTimeMillis().toString())
    }
}
