package co.dravavik.hardware

/** Celular autorizado. */
data class AuthorizedPhone(
    val idHex: String,
    val secretHex: String,
    val label: String,
)
