package co.dravavik.hardware.pos

/** Forma de una mesa del plano; [key] es el valor guardado en el JSON del plano. */
enum class PlanShape(val key: String) {
    ROUND("round"), SQUARE("square"), RECT("rect");

    companion object {
        /** Forma para una clave guardada; una clave vacía o desconocida da SQUARE. */
        fun of(key: String?): PlanShape =
            values().firstOrNull { it.key.equals(key?.trim(), ignoreCase = true) } ?: SQUARE
    }
}
