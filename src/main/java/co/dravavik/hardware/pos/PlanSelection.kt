package co.dravavik.hardware.pos

/** El objeto seleccionado en el editor del plano: una mesa o una zona. */
data class PlanSelection(val isZone: Boolean, val id: String)
