/*
 * Value type pairing a method with a Long value, optional reference and flag.
 */
package co.dravavik.hardware.pos

data class PaymentLine(val method: String, val value: Long, val reference: String = "", val changed: Boolean = false)
