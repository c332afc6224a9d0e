/*
 * Shared rounding helpers: non-finite inputs become 0, values round half toward +∞, and null or
 * negative percentages count as 0.
 */
package co.dravavik.hardware.pos

/** Funciones de redondeo compartidas. */
object PosMath {
    fun round2(v: Double): Double = kotlin.math.floor((v.takeIf { it.isFinite() } ?: 0.0) * 100 + 0.5) / 100
    fun roundInt(v: Double): Long = kotlin.math.floor((v.takeIf { it.isFinite() } ?: 0.0) + 0.5).toLong()
    fun toPercentage(v: Double?): Double = if (v == null || !v.isFinite() || v < 0) 0.0 else round2(v)
    fun percentageOf(base: Double, percentage: Double?): Double = round2(base * toPercentage(percentage) / 100)
}
