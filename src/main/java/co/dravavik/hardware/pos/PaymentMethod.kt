package co.dravavik.hardware.pos

/** A payment method offered at checkout. */
data class PaymentMethod(val id: Long, val name: String)
