package co.dravavik.hardware.pos

/** One line on one account; may hold part of the quantity of a cart line. */
data class SplitLine(val id: Int, val product: Product, val quantity: Double, val description: String)
