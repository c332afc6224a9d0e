package co.dravavik.hardware.pos

/** Zona del plano: un rectángulo de fondo con nombre y color (#RRGGBB); x/y es la esquina superior izquierda. */
data class PlanZone(
    val id: String,
    val name: String,
    val color: String,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
)
