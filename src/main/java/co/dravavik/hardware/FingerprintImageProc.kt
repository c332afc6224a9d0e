package co.dravavik.hardware

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Procesado de la imagen del sensor: medicion de cobertura del ROI (por
 * contraste local) y transformacion de la muestra para el extractor.
 */
object FingerprintImageProc {

    const val FRAME_W = 640
    const val FRAME_H = 480
    /**
     * The ROI buffer holds ROI_H full-width rows, 640 × 285 = 182400 bytes.
     */
    const val ROI_TOP = 95
    const val ROI_H = 285
    private const val VERTICAL_STRETCH = 1.7

    /** Media y diferencia media entre pixeles vecinos (muestreadas cada 4x4). */
    fun stats(roi: ByteArray): Pair<Double, Double> {
        var sum = 0L
        var diff = 0L
        var n = 0
        var y = 0
        while (y < ROI_H) {
            val row = y * FRAME_W
            var x = 0
            // Stops 2 short so x + 2 stays in the same row. The grid is 72 rows × 160 columns =
            // 11520 samples.
            while (x < FRAME_W - 2) {
                // Masking reads each byte as unsigned 0..255.
                val v = roi[row + x].toInt() and 0xFF
                sum += v
                diff += abs(v - (roi[row + x + 2].toInt() and 0xFF))
                n++
                x += 4
            }
            y += 4
        }
        return sum.toDouble() / n to diff.toDouble() / n
    }

    // Cobertura local: el ROI se recorre en celdas de 16px; una celda "tiene
    // yema" si su desviacion es apreciable.
    private const val CELL = 16
    private const val CELL_DEV = 35.0

    private fun coverage(roi: ByteArray): Double {
        var y0 = 0; var used = 0; var total = 0
        // Partial cells are skipped. 285 / 16 leaves 17 cell rows, with the last 13 pixel rows
        // unused, and 40 columns, giving 680 cells of 8 × 8 samples each.
        while (y0 + CELL <= ROI_H) {
            var x0 = 0
            while (x0 + CELL <= FRAME_W) {
                var sum = 0L; var sq = 0L; var n = 0
                var y = y0
                while (y < y0 + CELL) {
                    val row = y * FRAME_W
                    var x = x0
                    while (x < x0 + CELL) {
                        val v = roi[row + x].toInt() and 0xFF
                        sum += v; sq += v.toLong() * v; n++
                        x += 2
                    }
                    y += 2
                }
                val mean = sum.toDouble() / n
                // Standard deviation from E[v²] − mean².
                val dev = sqrt(sq.toDouble() / n - mean * mean)
                if (dev > CELL_DEV) used++
                total++
                x0 += CELL
            }
            y0 += CELL
        }
        return used.toDouble() / total
    }

    /** Muestra procesada del ROI; null si la cobertura esta por debajo de minCoverage. */
    fun process(roi: ByteArray, minCoverage: Double): Sample? {
        val coverage = coverage(roi)
        // For example, 0.55 needs at least 374 of the 680 cells.
        if (coverage < minCoverage) return null
        // Estiramiento vertical + negativo como un escaneo tinta-sobre-papel.
        val outW = FRAME_W
        // 285 × 1.7 ≈ 484. The last row, 483, maps to source row 284.1.
        val outH = 484
        val pixels = ByteArray(outW * outH)
        for (oy in 0 until outH) {
            val sy = oy / VERTICAL_STRETCH
            val y0 = sy.toInt().coerceIn(0, ROI_H - 1)
            // Clamped at the bottom edge, so the last row interpolates with itself.
            val y1 = (y0 + 1).coerceAtMost(ROI_H - 1)
            val wy = sy - y0
            for (ox in 0 until FRAME_W) {
                val a = roi[y0 * FRAME_W + ox].toInt() and 0xFF
                val b = roi[y1 * FRAME_W + ox].toInt() and 0xFF
                val v = a + (b - a) * wy
                // Inverted so bright sensor pixels become dark ridges.
                pixels[oy * outW + ox] = (255 - v.toInt()).coerceIn(0, 255).toByte()
            }
        }
        return Sample(outW, outH, pixels, coverage)
    }
}
