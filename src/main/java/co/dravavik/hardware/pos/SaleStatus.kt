package co.dravavik.hardware.pos

// Persisted outbox sale status values.
object SaleStatus {
    /**
     * These strings are stored with each sale, so renaming one leaves existing rows unmatched.
     */
    const val PENDING = "pending"
    const val SENT = "sent"
    const val REJECTED = "rejected"
}
