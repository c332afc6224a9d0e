package co.dravavik.hardware

import android.Manifest
import android.content.pm.PackageManager
import android.view.TextureView

/**
 * Base de las pantallas que leen huellas: al volver a primer plano crea y
 * arranca el lector USB, y lo detiene al salir para que la pantalla
 * siguiente pueda abrirlo. Las pantallas reciben las lecturas como Listener.
 */
abstract class ScannerActivity : BrandActivity(), FingerprintScanner.Listener {

    /** Lector en marcha; null mientras la pantalla está en pausa o no escanea. */
    protected var scanner: FingerprintScanner? = null

    /** Cobertura mínima del lector para aceptar una muestra. */
    protected open val minCoverage: Double = 0.30

    /** Si es false, la pantalla no usa el lector. */
    protected open fun scannerEnabled(): Boolean = true

    /** Vista previa del sensor; null para recibir los cuadros fuera de pantalla. */
    protected abstract fun previewView(): TextureView?

    // The CAMERA permission is asked once per screen; a refusal is then only reported.
    private var cameraAsked = false

    override fun onResume() {
        super.onResume()
        if (!scannerEnabled() || isFinishing) return
        // Android 9+ refuses USB permission for a UVC device to an app without CAMERA.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // After the dialog the screen resumes again and the scanner starts then.
            if (!cameraAsked) {
                cameraAsked = true
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
            } else onError(getString(R.string.capture_no_permission))
            return
        }
        scanner = FingerprintScanner(this, previewView(), this, minCoverage).also { it.start() }
    }

    override fun onPause() {
        super.onPause()
        scanner?.stop()
        scanner = null
    }

    override fun onDestroy() {
        scanner?.stop()
        super.onDestroy()
    }

    private companion object {
        const val REQ_CAMERA = 40
    }
}
