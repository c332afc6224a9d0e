/*
 * Diagnostic screen built on ScannerActivity that keeps capturing fingerprints. Each capture is
 * shown and counted on the UI thread. A worker thread then uploads the image, extracts a template
 * and scores it against the previous capture's template. The worker stores the new template as the
 * next comparison base and posts the result to the screen. The scanner is rearmed on both the
 * success and error paths, always from the UI thread.
 */
package co.dravavik.hardware

import android.os.Bundle
import android.view.TextureView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.machinezoo.sourceafis.FingerprintTemplate

/**
 * Diagnóstico: captura huellas de forma continua y muestra, de cada captura,
 * la imagen y la coincidencia con la anterior; en el registro queda además
 * cuánto tardó la plantilla.
 */
class FingerprintCaptureActivity : ScannerActivity() {

    private lateinit var status: TextView
    private lateinit var detail: TextView
    private lateinit var thumb: ImageView
    private lateinit var preview: TextureView
    override fun previewView(): TextureView = preview

    private var previous: FingerprintTemplate? = null
    private var count = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        title = getString(R.string.capture_title)
        status = findViewById(R.id.scanStatus)
        detail = findViewById(R.id.scanDetail)
        thumb = findViewById(R.id.scanThumb)
        preview = findViewById(R.id.scanPreview)
        findViewById<Button>(R.id.scanButton).setOnClickListener { finish() }
        detail.setText(R.string.capture_test_hint)
    }

    override fun onStatus(message: String) { status.text = message }
    override fun onFingerPresent(present: Boolean) { if (present) status.setText(R.string.capture_holding) }
    override fun onError(message: String) { status.text = getString(R.string.capture_error, message) }

    override fun onCaptured(sample: Sample) {
        // Numbering starts at 1 and names both the uploaded image and the log line.
        count++
        thumb.setImageBitmap(sample.toBitmap())
        status.setText(R.string.enroll_processing)

        Thread {
            try {
                AppLog.uploadImage("huella_auto_$count", sample.toPng())
                val t0 = System.currentTimeMillis()
                val template = FingerprintMatcherUtil.extract(sample)
                val extractMs = System.currentTimeMillis() - t0
                // On the first capture `previous` is null, so there is no score, the log says
                // "primera captura" and the hint text stays.
                val score = previous?.let { FingerprintMatcherUtil.score(it, template) }
                // Each capture is compared only with the one just before it, not with the first
                // one.
                previous = template
                AppLog.i("huella", "Captura $count: plantilla en $extractMs ms, " +
                    (score?.let { "coincidencia con la anterior %.1f".format(it) } ?: "primera captura"))
                runOnUiThread {
                    status.text = getString(R.string.capture_done, count)
                    detail.text = score?.let {
                        // Score and threshold are rounded to whole numbers for display, so 47.6 is
                        // shown as "48".
                        getString(R.string.capture_score, "%.0f".format(it), "%.0f".format(FingerprintMatcherUtil.MATCH_THRESHOLD))
                    } ?: getString(R.string.capture_test_hint)
                    scanner?.rearm()
                }
            } catch (t: Throwable) {
                AppLog.e("huella", "Error en la captura de prueba", t)
                runOnUiThread {
                    status.text = getString(R.string.enroll_error, t.message ?: t.javaClass.simpleName)
                    scanner?.rearm()
                }
            }
        }.start()
    }
}
