package co.dravavik.hardware.pos

/** A parked sale: the cart lines plus the order details kept outside the cart. */
data class HeldSale(
    val id: String,
    val savedAt: Long,
    val lines: List<CartLine>,
    val tipPercentage: Double,
    val customer: Customer?,
    val payments: List<PaymentLine>,
    val tableNumber: Int,
    val serviceType: String,
    val address: String,
    val phone: String,
    val observation: String,
) {
    /**
     * Recomputed on every read by loading the lines and tip into a fresh cart; nothing is cached.
     */
    val total: Double get() = PosCart().also { it.load(lines, tipPercentage) }.totals().grandTotal
    val itemCount: Int get() = lines.size
}
