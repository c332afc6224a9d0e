package co.dravavik.hardware.pos

/**
 * A sellable product.
 */
data class Product(
    val id: Long,
    val name: String,
    val sku: String,
    val price: Double,
    val priceWithTax: Double,
    val taxUnit: Double,
    val taxesJson: String,
    val incomeAccount: String,
    val categoryId: Long?,
    val categoryLabel: String,
    val description: String,
    val image: String?,
    val catalogOrder: Int,
    val kind: String,
    val unity: String
)
