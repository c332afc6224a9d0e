package co.dravavik.hardware

/** Referencia a una huella registrada. */
data class FingerprintRef(
    val id: String,
    val finger: String,
    val templateRef: String?,
    val addedAt: Long
)
