package co.dravavik.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.InputDevice
import android.view.KeyEvent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.FileInputStream

/**
 * Pantalla de diagnóstico del lector.
 *
 * Registra lo que llega por los 3 canales: teclas, difusiones y — opcional —
 * el puerto serial.
 */
class BarcodeTestActivity : BrandActivity() {

    private lateinit var field: EditText
    private lateinit var output: TextView
    @Volatile private var serialRunning = false
    /** The open port of the current reader, closed to end a pending read; each start counts one. */
    @Volatile private var serialPort: FileInputStream? = null
    @Volatile private var serialSession = 0

    /**
     * Newest message first, capped at 40 entries; it is only touched on the UI thread, inside
     * log().
     */
    private val lines = ArrayDeque<String>()

    /** Difusiones conocidas de lectores de marcas comunes. */
    private val actions = listOf(
        "nlscan.action.SCANNER_RESULT",
        "android.intent.ACTION_DECODE_DATA",
        "scan.rcv.message",
        "com.android.server.scannerservice.broadcast",
        "com.android.scanner.broadcast",
        "com.hyi.scanner.result",
        "com.symbol.datawedge.api.RESULT_ACTION",
        "com.honeywell.decode.intent.action.EDIT_DATA",
        "android.intent.action.SCANRESULT",
        "com.weibu.intent.action.SCAN_RESULT",
        "com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED",
        "urovo.rcv.message",
    )

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Extras become "key=value" pairs joined by ", "; an intent without extras logs an
            // empty string.
            val extras = intent.extras?.keySet()?.joinToString { k ->
                "$k=${intent.extras?.get(k)}"
            } ?: ""
            log("DIFUSIÓN ${intent.action} $extras")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_barcode_test)
        setTitle(getString(R.string.barcode_test_title))
        field = findViewById(R.id.barcodeField)
        output = findViewById(R.id.barcodeOutput)

        // El teclado en pantalla no sube; la acción del editor (Enter) pasa
        // el contenido del campo al registro.
        field.showSoftInputOnFocus = false
        // Returning true marks the editor action as handled.
        field.setOnEditorActionListener { _, _, _ -> flushField(); true }

        findViewById<Button>(R.id.barcodeSerial).setOnClickListener { trySerial() }
        findViewById<Button>(R.id.barcodeScan).setOnClickListener {
            if (!launchScanner()) log("Este equipo no tiene lector de códigos.")
        }
        findViewById<Button>(R.id.barcodeClear).setOnClickListener {
            lines.clear(); output.text = ""; field.setText("")
        }

        val filter = IntentFilter().apply { actions.forEach { addAction(it) } }
        // From API 33 a receiver for non-system broadcasts must declare whether it is exported;
        // exported lets scanner apps deliver to it.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(receiver, filter)
        }
        // Mientras esta pantalla está visible, los códigos del lector se
        // registran y caen al campo.
        ScanRouter.handler = { code ->
            log("CÓDIGO DEL LECTOR: «$code»")
            field.setText(code)
        }
        log("Listo. Pulsa la tecla del escáner (o acerca un código) con el cursor en el campo.")
    }

    override fun onResume() {
        super.onResume()
        // Se vuelve a tomar el manejador al volver a primer plano.
        ScanRouter.handler = { code ->
            log("CÓDIGO DEL LECTOR: «$code»")
            field.setText(code)
        }
    }

    override fun onPause() {
        super.onPause()
        // Al salir se suelta el manejador.
        if (ScanRouter.handler != null) ScanRouter.handler = null
    }

    override fun onDestroy() {
        serialRunning = false
        runCatching { serialPort?.close() }
        // unregisterReceiver throws if the receiver was never registered, e.g. when onCreate
        // failed before that point.
        runCatching { unregisterReceiver(receiver) }
        super.onDestroy()
    }

    /** Registra cada tecla pulsada con su dispositivo, fuente y carácter. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // La tecla «atrás» no se registra.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK) {
            val dev = InputDevice.getDevice(event.deviceId)
            val key = KeyEvent.keyCodeToString(event.keyCode)
            // unicodeChar is 0 for keys with no printable character, and those are shown as '-'.
            val ch = event.unicodeChar.takeIf { it > 0 }?.toChar() ?: '-'
            log("TECLA $key código=${event.keyCode} scan=${event.scanCode} " +
                "dispositivo=${dev?.name ?: event.deviceId} fuente=0x${Integer.toString(event.source, 16)} carácter=$ch")
        }
        // The event is always passed on, so logging never changes what the field receives.
        return super.dispatchKeyEvent(event)
    }

    private fun flushField() {
        val text = field.text.toString()
        if (text.isNotEmpty()) log("TEXTO RECIBIDO: «$text» (${text.length} caracteres)")
        field.setText("")
        field.requestFocus()
    }

    private fun trySerial() {
        // The same button starts and stops the reader; stopping clears the flag and closes the
        // port, which ends the pending read.
        if (serialRunning) {
            serialRunning = false; runCatching { serialPort?.close() }; log("Puerto serial: cerrando"); return
        }
        serialRunning = true
        val session = ++serialSession
        Thread {
            try {
                FileInputStream("/dev/ttyS1").use { fis ->
                    serialPort = fis
                    log("Puerto /dev/ttyS1 abierto desde la app")
                    val buf = ByteArray(256)
                    while (serialRunning && serialSession == session) {
                        val n = fis.read(buf)
                        // read returns -1 at end of stream; 0 also ends the loop.
                        if (n <= 0) break
                        val hex = buf.copyOf(n).joinToString(" ") { "%02X".format(it) }
                        // Only printable ASCII (32..126) is kept, e.g. bytes "AB\r\n" show as
                        // «AB»; the hex dump still shows every byte.
                        val txt = String(buf, 0, n).filter { it.code in 32..126 }
                        log("SERIAL $n bytes: $hex «$txt»")
                    }
                }
            } catch (e: Exception) {
                // A read ended by stopping is not a failure.
                if (serialRunning && serialSession == session) log("Puerto /dev/ttyS1 NO se pudo abrir: ${e.message}")
            }
            // Cleared on every exit path, including a failed open, so the button can try again; a
            // later start's flag is left alone.
            if (serialSession == session) serialRunning = false
        }.start()
    }

    /**
     * Callable from any thread, including the serial thread; the deque and TextView are only
     * changed on the UI thread.
     */
    private fun log(message: String) {
        AppLog.i("lector", message)
        runOnUiThread {
            lines.addFirst(message)
            while (lines.size > 40) lines.removeLast()
            output.text = lines.joinToString("\n\n")
        }
    }
}
