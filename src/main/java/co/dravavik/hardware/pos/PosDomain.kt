package co.dravavik.hardware.pos

import kotlin.math.roundToLong

const val CREDIT_PAYMENT_ID = "CREDIT_PAYMENT_ID"

/** Redondeo decimal → entero (mitad hacia +∞) para importes monetarios. */
fun Double.toMoneyLong(): Long = roundToLong()
