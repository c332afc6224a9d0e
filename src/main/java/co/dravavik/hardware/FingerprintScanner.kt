package co.dravavik.hardware

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import com.serenegiant.usb.IFrameCallback
import com.serenegiant.usb.USBMonitor
import com.serenegiant.usb.UVCCamera
import java.nio.ByteBuffer

/**
 * Lector de huellas dactilares (chip Sunplus) por USB.
 *
 * El sensor entrega cuadros de 640x480 en MJPEG o YUYV. El escaneo es AUTOMÁTICO:
 * mientras hay un dedo sobre el lector se conserva el cuadro más nítido y, al
 * estabilizarse, se captura solo. El operador no presiona nada; retira el dedo
 * entre una lectura y la siguiente.
 */
class FingerprintScanner(
    private val context: Context,
    private val preview: TextureView?,
    private val listener: Listener,
    private val minCoverage: Double = 0.30
) {

    interface Listener {
        /** Una muestra estable y de calidad suficiente. */
        fun onCaptured(sample: Sample)
        /** Mensaje para mostrar en la pantalla. */
        fun onStatus(message: String)
        /** Hay un dedo sobre el lector o acaba de retirarse. */
        fun onFingerPresent(present: Boolean)
        fun onError(message: String)
    }

    private val main = Handler(Looper.getMainLooper())
    private var monitor: USBMonitor? = null
    private var camera: UVCCamera? = null
    /** The texture that receives the frames when there is no preview; released with the camera. */
    private var offscreen: SurfaceTexture? = null

    @Volatile private var running = false
    /** Solo se puede leer armado; se desarma tras una lectura exitosa hasta rearm(). */
    @Volatile private var armed = true
    fun rearm() { armed = true }
    @Volatile private var totalFrames = 0L
    private var lastLog = 0L

    // --- agregación automática ----------------------------------------------
    /** Recorte de la huella (ROI) copiado de cada cuadro. */
    private val roiBuffer = ByteArray(182400)

    private var presentFrames = 0          // cuadros seguidos con el dedo puesto
    private var absentFrames = 0           // cuadros seguidos sin dedo (para debounce)
    private var best: ByteArray? = null    // recorte del ROI del mejor cuadro del dedo actual
    private var bestSharp = 0.0
    private var wasPresent = false
    // Evitamos capturar dos veces el mismo dedo: tras una lectura se espera a que se retire.
    private var waitRemoval = false

    fun start() {
        if (running) return
        running = true
        // Clears the per-finger state so a restart doesn't resume an earlier reading.
        presentFrames = 0; absentFrames = 0; waitRemoval = false; wasPresent = false
        best = null

        val m = USBMonitor(context, object : USBMonitor.OnDeviceConnectListener {
            override fun onAttach(device: UsbDevice?) {}
            override fun onDetach(device: UsbDevice?) { AppLog.i("huella", "Sensor retirado") }
            override fun onCancel(device: UsbDevice?) {
                post { listener.onError("Permiso USB cancelado") }
            }
            override fun onConnect(device: UsbDevice?,
                                   ctrlBlock: USBMonitor.UsbControlBlock?, createNew: Boolean) {
                if (device == null || ctrlBlock == null || !isSensor(device)) return
                // This runs off the main thread because opening can sleep up to 2.5 s per mode.
                Thread { openSensor(device, ctrlBlock) }.start()
            }
            override fun onDisconnect(device: UsbDevice?, ctrlBlock: USBMonitor.UsbControlBlock?) {
                closeCamera()
            }
        })
        monitor = m
        m.register()

        // Permission is asked only for a sensor already attached. onConnect then opens it.
        val sensor = m.deviceList.firstOrNull { isSensor(it) }
        if (sensor == null) { post { listener.onError("No se encontró el sensor de huella") }; return }
        post { listener.onStatus("Abriendo el sensor…") }
        m.requestPermission(sensor)
    }

    fun stop() {
        running = false
        closeCamera()
        // Errors are swallowed so stop() can always finish and clear monitor.
        runCatching { monitor?.unregister(); monitor?.destroy() }
        monitor = null
    }

    private fun isSensor(d: UsbDevice) = d.vendorId == VID && d.productId == PID
    /**
     * A block that runs after stop() is dropped, so the listener hears nothing once the scanner is
     * stopped.
     */
    private fun post(block: () -> Unit) { main.post { if (running) block() } }

    /** Activa el chip y arranca el streaming con reintentos por modo (MJPEG y luego YUYV). */
    private fun openSensor(device: UsbDevice, ctrlBlock: USBMonitor.UsbControlBlock) {
        try {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            val activation = SunplusChip.activate(usbManager, device)
            AppLog.i("huella", "Activación del chip: $activation")

            val cam = UVCCamera()
            cam.open(ctrlBlock)
            camera = cam

            val frameCallback = IFrameCallback { buf -> onFrame(buf) }

            var streaming = false
            for ((mode, label) in listOf(
                UVCCamera.FRAME_FORMAT_MJPEG to "MJPEG",
                UVCCamera.FRAME_FORMAT_YUYV to "YUYV")) {
                // A stop() before or between modes ends the attempts and closes the camera, which
                // stop() may not have seen yet.
                if (!running) { closeCamera(); return }
                // Volver a un estado conocido antes de encender.
                runCatching { cam.stopPreview() }
                try {
                    cam.setPreviewSize(FingerprintImageProc.FRAME_W, FingerprintImageProc.FRAME_H, mode)
                    cam.setFrameCallback(frameCallback, 5)
                    // New frames are detected by comparing totalFrames before and after the wait.
                    val before = totalFrames
                    // The preview starts on the main thread. Without a TextureView, or before its
                    // texture exists, an offscreen SurfaceTexture receives the frames.
                    main.post {
                        val st = preview?.surfaceTexture ?: offscreen ?: SurfaceTexture(10).also { offscreen = it }
                        cam.setPreviewTexture(st)
                        cam.startPreview()
                    }
                    Thread.sleep(2500)
                    if (totalFrames > before) {
                        AppLog.i("huella", "Streaming en $label")
                        streaming = true; break
                    } else AppLog.w("huella", "Sin cuadros en $label")
                } catch (e: Exception) {
                    AppLog.e("huella", "Error en modo $label", e)
                }
            }

            post {
                if (streaming) listener.onStatus("Coloca el dedo sobre el lector")
                else listener.onError("El sensor no entrega imagen")
            }
        } catch (e: Exception) {
            AppLog.e("huella", "No se pudo abrir el sensor", e)
            post { listener.onError(e.message ?: "Error al abrir el sensor") }
        }
    }

    private fun closeCamera() {
        runCatching { camera?.stopPreview() }
        runCatching { camera?.destroy() }
        camera = null
        offscreen?.release()
        offscreen = null
    }

    // --- agregación de cuadros -----------------------------------------------

    /**
     * Recibe cada cuadro (640x480) del SDK. Copia el ROI (la huella) y, con el
     * dedo puesto, conserva el más nítido.
     */
    private fun onFrame(buffer: ByteBuffer) {
        totalFrames++
        if (buffer.capacity() < 307200) return
        // Skips the first 60800 bytes (95 rows of 640) and copies 182400 bytes (285 rows), so the
        // region covers rows 95 to 379.
        buffer.position(60800)
        buffer.get(roiBuffer, 0, roiBuffer.size)

        val (meanLuma, sharpness) = FingerprintImageProc.stats(roiBuffer)
        val present = meanLuma > FINGER_MEAN

        val now = System.currentTimeMillis()
        // Logs at most once every 3 s so the per-frame stats don't flood the log.
        if (now - lastLog > 3000) {
            lastLog = now
            AppLog.i("huella", "luminosidad=%.1f nitidez=%.1f dedo=%b".format(meanLuma, sharpness, present))
        }

        if (present) {
            absentFrames = 0
            presentFrames++
            if (!wasPresent) { wasPresent = true; post { listener.onFingerPresent(true) } }
            if (armed && !waitRemoval) {
                if (best == null || sharpness > bestSharp) {
                    // The copy is needed because roiBuffer is overwritten by the next frame.
                    best = roiBuffer.copyOf()
                    bestSharp = sharpness
                }
                // Tras esperar unos cuadros para que el dedo se asiente, capturar.
                if (presentFrames >= SETTLE_FRAMES) capture()
            }
        } else {
            // Debounce: el dedo solo se da por retirado tras varios cuadros seguidos sin él.
            absentFrames++; presentFrames = 0
            // This clears on every frame without a finger, even during the debounce. A single dark
            // frame therefore restarts both the settle count and the search for the sharpest
            // frame.
            best = null; bestSharp = 0.0
            // The finger counts as removed only after five frames in a row without it.
            if (absentFrames >= 5) {
                waitRemoval = false              // dedo retirado: listo para una nueva lectura
                if (wasPresent) { wasPresent = false; post { listener.onFingerPresent(false) } }
            }
        }
    }

    private fun capture() {
        val roi = best ?: return
        best = null; bestSharp = 0.0
        // This is set before the coverage check, so a rejected sample also needs the finger lifted
        // and placed again.
        waitRemoval = true   // una lectura por dedo: hay que retirarlo antes de la siguiente
        val sample = FingerprintImageProc.process(roi, minCoverage)
        if (sample == null) {
            AppLog.i("huella", "Captura descartada: el dedo cubre poco del lector")
            post { listener.onStatus("Cubre más el lector con el dedo y presiona un poco; retira y vuelve a colocar") }
            return
        }
        // Only a successful sample disarms the reader. After a rejection, armed stays true.
        armed = false  // bloquea nuevas lecturas hasta rearm()
        AppLog.i("huella", "Captura automática (cobertura=%.0f%%)".format(sample.coverage * 100))
        post { listener.onCaptured(sample) }
    }

    private companion object {
        const val VID = 8309
        const val PID = 4228

        // Luminosidad media del ROI por encima de la cual se considera que hay un dedo.
        const val FINGER_MEAN = 30.0

        const val SETTLE_FRAMES = 6
    }
}
