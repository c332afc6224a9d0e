package co.dravavik.hardware

/**
 * Una credencial registrada: su identificador [idHex], su secreto [secretHex], una etiqueta [label]
 * y el momento en que se añadió [addedAt].
 */
data class Credential(
    val idHex: String,
    val secretHex: String,
    val label: String,
    val addedAt: Long,
)
