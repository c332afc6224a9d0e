/*
 * Gathers a hardware report and a fingerprint report on a background thread, logs both and
 * displays their combination. Buttons then copy, share or save that combined text. The text lives
 * in the report field, which is set on the UI thread once both reports are built. One button
 * opens the capture test, and another reruns only the fingerprint report for display.
 */
package co.dravavik.hardware

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import java.io.File

class DiagnosticsActivity : BrandActivity() {

    /**
     * Holds the combined text that copy, share and save use. The worker thread builds it and hands
     * it to the UI thread whole.
     */
    private var report: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostics)

        val reportText = findViewById<TextView>(R.id.reportText)
        // Both reports are built off the UI thread, and the text view is touched only through
        // runOnUiThread, because views must be updated on the UI thread.
        Thread {
            var text = HardwareReport.build(applicationContext)
            Log.i("FabrikamHW", text)
            AppLog.i("diagnostico", "Informe de hardware:\n$text")
            // Se añade el informe de la huella al de hardware; todo fuera del hilo de la interfaz.
            val fingerprintReport = FingerprintReport.build(applicationContext)
            AppLog.i("diagnostico-huella", "Informe de la huella:\n$fingerprintReport")
            // The fingerprint report is appended after a newline, so the saved text holds both
            // sections in order.
            text += "\n" + fingerprintReport
            runOnUiThread { report = text; reportText.text = report }
        }.start()

        // Abre la prueba de captura de huella.
        findViewById<Button>(R.id.captureTestButton).setOnClickListener {
            startActivity(Intent(this, FingerprintCaptureActivity::class.java))
        }

        // Repite a mano el informe de la huella.
        findViewById<Button>(R.id.fingerprintButton).setOnClickListener {
            // The repeated report replaces what the text view shows but is not stored in report,
            // so copy, share and save keep using the combined text from the first run.
            Thread {
                val fresh = FingerprintReport.build(applicationContext)
                AppLog.i("diagnostico-huella", "Informe de la huella (repetido):\n$fresh")
                runOnUiThread {
                    reportText.text = fresh
                    Toast.makeText(this, R.string.msg_sent, Toast.LENGTH_SHORT).show()
                }
            }.start()
        }

        findViewById<Button>(R.id.copyButton).setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("Fabrikam Hardware", report))
            Toast.makeText(this, R.string.msg_copied, Toast.LENGTH_SHORT).show()
        }

        findViewById<Button>(R.id.shareButton).setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, report)
            startActivity(Intent.createChooser(send, getString(R.string.btn_share)))
        }

        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // Because the file name is fixed in the app-specific external files directory, each
            // save overwrites the previous report.
            val file = File(getExternalFilesDir(null), "fabrikam_hardware_report.txt")
            file.writeText(report)
            Toast.makeText(this, getString(R.string.msg_saved, file.absolutePath), Toast.LENGTH_LONG).show()
        }
    }
}
