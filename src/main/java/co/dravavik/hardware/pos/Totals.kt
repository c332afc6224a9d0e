package co.dravavik.hardware.pos

/**
 * Represents the totals breakdown.
 */
data class Totals(
    val subtotal: Double,
    val taxTotal: Double,
    val baseTotal: Double,
    val tipValue: Double,
    val grandTotal: Double,
    val itemsCount: Int,
    val totalQuantity: Double
)
