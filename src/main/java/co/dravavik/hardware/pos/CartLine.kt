package co.dravavik.hardware.pos

/** Una línea del carrito: producto, cantidad y una [description] libre ("" por defecto). */
data class CartLine(val product: Product, val quantity: Double, val description: String = "")
