package co.dravavik.hardware.pos

/** Parsed state of a loaded order or sale. */
data class LoadedInvoice(
    val id: Long,
    val customer: Customer?,
    val lines: List<CartLine>,
    val payments: List<PaymentLine>,
    val tipPercentage: Double,
    val tableNumber: Int,
    val serviceType: String,
    val address: String,
    val phone: String,
    val observation: String,
)
