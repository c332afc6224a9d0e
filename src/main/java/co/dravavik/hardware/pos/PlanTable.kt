package co.dravavik.hardware.pos

/**
 * Mesa del plano; x/y es el centro. Con [auto] el tamaño sale de la forma y los puestos
 * (Plan.fit). [rot] gira la mesa y [chairRot] las sillas, en grados.
 */
data class PlanTable(
    val id: String,
    val number: Int,
    val shape: PlanShape,
    val seats: Int,
    val x: Int,
    val y: Int,
    val w: Int,
    val h: Int,
    val rot: Int,
    val auto: Boolean,
    val chairRot: Int = 0,
) {
    /** Rótulo que se muestra en la mesa: su número. */
    val label: String get() = "$number"
}
