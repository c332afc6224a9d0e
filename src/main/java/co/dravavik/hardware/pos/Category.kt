package co.dravavik.hardware.pos

/** Nodo del árbol de categorías (campo `parent`). */
data class Category(val id: Long, val label: String, val parentId: Long? = null)
