package co.dravavik.hardware

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

/**
 * Muestra de huella ya procesada: gris de 8 bits fila a fila (crestas oscuras)
 * y la cobertura del lector (0..1) medida al capturarla.
 */
class Sample(val width: Int, val height: Int, val pixels: ByteArray, val coverage: Double) {

    /** Imagen para mostrar en pantalla. */
    fun toBitmap(): Bitmap {
        val argb = IntArray(width * height) { (pixels[it].toInt() and 0xFF) * 0x010101 or (0xFF shl 24) }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888)
    }

    /** PNG para subir al servidor de registro. */
    fun toPng(): ByteArray = ByteArrayOutputStream().also {
        toBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()
}
