package co.dravavik.hardware

import java.util.Random
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot

/**
 * Synthetic finger for the sensor stand-in: 640x484 8-bit gray, ridges dark on white, the size of
 * a Sample, so UVCCamera.feed(640, 484, syntheticFinger(...)) hands it to the scanner as is.
 * Ridges loop around a seed-dependent core (centre, stretch, curvature and period follow the seed);
 * 30 phase singularities of ±1 at seed-dependent places make the minutiae. Same seed = same
 * finger; dx/dy move it on the sensor.
 */
fun syntheticFinger(seed: Long, dx: Int = 0, dy: Int = 0): ByteArray {
    val w = 640; val h = 484
    val r = Random(seed)
    val cx = 220.0 + r.nextInt(200); val cy = 160.0 + r.nextInt(160)
    val period = 11.0 + 4 * r.nextDouble()
    val stretch = 0.8 + 0.4 * r.nextDouble()
    val bend = (r.nextDouble() - 0.5) * 0.004
    val mx = DoubleArray(30) { 40 + r.nextDouble() * (w - 80) }
    val my = DoubleArray(30) { 40 + r.nextDouble() * (h - 80) }
    val ms = IntArray(30) { if (r.nextBoolean()) 1 else -1 }
    val out = ByteArray(w * h)
    for (y in 0 until h) for (x in 0 until w) {
        // Point of the finger under sensor pixel (x, y).
        val px = x - dx.toDouble(); val py = y - dy.toDouble()
        val ex = (px - cx) * stretch
        val ey = (py - cy) / stretch + bend * (px - cx) * (px - cx)
        var phase = 2 * PI * hypot(ex, ey) / period
        for (i in ms.indices) phase += ms[i] * atan2(py - my[i], px - mx[i])
        // The fingertip is an ellipse; outside it the sensor sees nothing (white here).
        val ox = (px - w / 2) / (w * 0.48); val oy = (py - h / 2) / (h * 0.47)
        out[y * w + x] = (if (ox * ox + oy * oy > 1) 255 else (128 + 100 * cos(phase)).toInt()).toByte()
    }
    return out
}
