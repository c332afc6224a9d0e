/*
 * Holds one outbox row as toSale builds it, with fields in the same order as the selected columns.
 */
package co.dravavik.hardware.pos

data class OutboxSale(
    val uuid: String,
    val userId: String,
    val createdAt: Long,
    val payload: String,
    val electronic: Boolean,
    val total: Double,
    val customerName: String,
    val status: String,
    val attempts: Int,
    val lastError: String,
    val invoiceNumber: String,
    val sentAt: Long,
    val nextTryAt: Long,
    val customerLocalId: Long = 0,
)
