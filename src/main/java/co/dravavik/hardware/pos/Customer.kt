package co.dravavik.hardware.pos

/** A sellable customer. */
data class Customer(
    val id: Long,
    val firstName: String,
    val lastName: String,
    val name: String,
    val typeDocument: String,
    val typeDocumentLabel: String,
    val identification: String,
    val cell: String,
    val address: String,
    val email: String,
    // sync fields
    val syncState: String = CustomerState.SYNCED,   // e.g. synced | conflict
    val localUuid: String = "",
    val conflictId: Long = 0,           // non-zero while syncState == conflict
    val remoteJson: String = "",        // raw ERP payload when syncState == conflict
    val syncError: String = "",
) {
    /** Negative ids are local-only rows. */
    val isLocal: Boolean get() = id < 0
}
