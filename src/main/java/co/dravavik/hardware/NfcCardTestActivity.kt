package co.dravavik.hardware

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.NfcA
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.TextView
import kotlin.collections.ArrayDeque
import kotlin.text.Charsets

/**
 * Herramienta de diagnóstico NFC: ¿este equipo, usado como lector, puede "ver" una tarjeta
 * bancaria sin contacto o un celular con billetera digital? En modo lector se conecta a ISO-DEP y
 * le pide a la tarjeta su directorio de aplicaciones de pago (PPSE) con la instrucción estándar
 * SELECT; luego selecciona cada aplicación anunciada y reporta lo que devuelve.
 *
 * Este flujo no involucra escuchar una transacción HCE ajena.
 */
class NfcCardTestActivity : BrandActivity(), NfcAdapter.ReaderCallback {

    /**
     * Null when the device has no NFC hardware; every later use goes through a safe call.
     */
    private var adapter: NfcAdapter? = null
    private lateinit var output: TextView
    private val lines = ArrayDeque<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nfc_card_test)
        title = getString(R.string.nfc_test_title)
        output = findViewById(R.id.nfcOutput)
        findViewById<Button>(R.id.nfcClear).setOnClickListener {
            // Clears both the stored entries and the view, so the next log call does not bring
            // back old entries.
            lines.clear(); output.text = ""
        }

        adapter = NfcAdapter.getDefaultAdapter(this)
        val pm = packageManager
        log(
            buildString {
                append("NFC: ")
                append(
                    when {
                        adapter == null -> "este equipo NO tiene adaptador NFC"
                        // The non-null assertion cannot fail, because the null case is handled by
                        // the branch above.
                        !adapter!!.isEnabled -> "DESACTIVADO (actívalo en los ajustes)"
                        else -> "activado"
                    },
                )
                append("\nHCE: ").append(pm.hasSystemFeature("android.hardware.nfc.hce"))
                append("  HCE-F: ").append(pm.hasSystemFeature("android.hardware.nfc.hcef"))
                append("\nAndroid ").append(Build.VERSION.RELEASE)
                    .append(" (API ").append(Build.VERSION.SDK_INT).append(')')
                append(", ").append(Build.MODEL).append(", ").append(Build.HARDWARE)
                append("\nAcerca una tarjeta bancaria sin contacto o un celular con billetera.")
            },
        )
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is active only while the activity is resumed. Only NFC-A and NFC-B are
        // polled, and skipping the NDEF check keeps the platform from probing the tag first.
        adapter?.enableReaderMode(
            this, this,
            NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
            null,
        )
    }

    override fun onPause() {
        // Disabled before super.onPause, while the activity is still in the foreground.
        adapter?.disableReaderMode(this)
        super.onPause()
    }

    /**
     * Called on a binder thread rather than the UI thread, so the blocking transceive calls are
     * acceptable here and log() posts to the UI.
     */
    override fun onTagDiscovered(tag: Tag) {
        val sb = StringBuilder()
        sb.append("— Toque —\n")
        sb.append("Tecnologías: ").append(tag.techList.joinToString { it.substringAfterLast('.') })
        sb.append("\nId: ").append(tag.id.size).append(" bytes")
            .append(if (tag.id.size == 4 && tag.id[0] == 0x08.toByte()) " (aleatorio, típico de tarjeta o celular)" else "")

        val iso = IsoDep.get(tag)
        if (iso == null) {
            sb.append("\nNo es ISO-DEP (no es una tarjeta de pago).")
            log(sb.toString())
            return
        }
        try {
            iso.connect()
            // Set after connect, and applies to each transceive call on its own.
            iso.timeout = 3000
            sb.append("\nISO-DEP conectado. Longitud máxima de transacción: ")
                .append(iso.maxTransceiveLength).append(" bytes; extendida: ")
                .append(iso.isExtendedLengthApduSupported)
            tag.techList.firstOrNull { it.endsWith("NfcA") }?.let {
                NfcA.get(tag)?.let { a ->
                    sb.append(
                        "\nATQA=" + a.atqa.toHex() + " SAK=" + "%02X".format(a.sak.toInt() and 0xFF),
                    )
                }
            }
            iso.historicalBytes?.let { sb.append("\nBytes históricos: ").append(it.toHex()) }
            iso.hiLayerResponse?.let {
                sb.append("\nRespuesta de capa alta (NFC-B): ").append(it.toHex())
            }

            // Consulta el directorio de aplicaciones de pago (PPSE, '2PAY.SYS.DDF01').
            val t0 = SystemClock.elapsedRealtime()
            val resp = iso.transceive(selectByName(PPSE))
            val ms = SystemClock.elapsedRealtime() - t0
            sb.append("\n\nSELECT PPSE (2PAY.SYS.DDF01): ").append(ms).append(" ms, SW=")
                .append(sw(resp))
            // Only a trailing 9000 counts as success. Any other status word ends the tap here.
            if (!ok(resp)) {
                sb.append("\nLa tarjeta no respondió al PPSE (puede ser un celular sin billetera o ")
                    .append("una tarjeta que solo usa AID directos).")
                log(sb.toString()); return
            }

            // Del FCI, tag 4F = nombre de aplicación (AID).
            val fci = resp.copyOfRange(0, resp.size - 2)
            val aids = Tlv.find(fci, 0x4F)
            sb.append("\nAplicaciones anunciadas: ").append(
                if (aids.isEmpty()) "ninguna" else aids.joinToString { "${it.toHex()} (${schemeOf(it)})" },
            )

            // Selecciona cada AID anunciado y reporta lo que devuelve.
            for (aid in aids) {
                val t1 = SystemClock.elapsedRealtime()
                // A failing status for one AID does not stop the loop, but an exception ends all
                // remaining selections.
                val r = iso.transceive(selectByName(aid))
                val m = SystemClock.elapsedRealtime() - t1
                sb.append("\n\nSELECT ").append(aid.toHex()).append(": ").append(m)
                    .append(" ms, SW=").append(sw(r))
                if (ok(r)) {
                    val data = r.copyOfRange(0, r.size - 2)
                    Tlv.find(data, 0x50).firstOrNull()?.let {
                        // ISO-8859-1 maps every byte to one char, and only printable ASCII
                        // 0x20..0x7E is kept.
                        val label = String(it, Charsets.ISO_8859_1).filter { c -> c.code in 0x20..0x7E }
                        sb.append("\n  Etiqueta de la aplicación: ").append(label)
                    }
                    sb.append("\n  PDOL presente: ").append(Tlv.find(data, 0x9F38).isNotEmpty())
                }
            }
            sb.append("\n\nResultado: el lector del equipo puede abrir la aplicación de pago de esta tarjeta.")
        } catch (e: Exception) {
            sb.append("\nError: ").append(e.javaClass.simpleName).append(": ").append(e.message)
        } finally {
            // Close errors are ignored so the accumulated log is still written.
            runCatching { iso.close() }
        }
        log(sb.toString())
    }

    /** APDU SELECT por nombre (AID): CLA 00, INS A4, P1 04, P2 00, Lc, aid, Le 00. */
    private fun selectByName(aid: ByteArray): ByteArray =
        byteArrayOf(
            0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte(),
        ) + aid + byteArrayOf(0x00)

    private fun ok(r: ByteArray): Boolean = r.size >= 2 &&
        r[r.size - 2] == 0x90.toByte() && r[r.size - 1] == 0x00.toByte()

    private fun sw(r: ByteArray): String =
        if (r.size >= 2) r.copyOfRange(r.size - 2, r.size).toHex() else "(vacía)"

    private fun ByteArray.toHex(): String =
        joinToString(separator = "") { "%02X".format(it) }

    /** Nombre de la esquema según el prefijo del RID del AID. */
    private fun schemeOf(aid: ByteArray): String {
        // Matching is done on the hex text. "A000000003" is the first 5 bytes, so A0000000031010
        // maps to Visa.
        val h = aid.toHex()
        return when {
            h.startsWith("A000000003") -> "Visa"
            h.startsWith("A000000004") -> "Mastercard"
            h.startsWith("A000000025") -> "American Express"
            h.startsWith("A000000152") -> "Discover"
            else -> "otra"
        }
    }

    private fun log(line: String) {
        AppLog.i("nfc-prueba", line)
        runOnUiThread {
            lines.addFirst(line)
            // Keeps the 20 newest entries, newest first.
            while (lines.size > 20) lines.removeLast()
            output.text = lines.joinToString("\n\n")
        }
    }

    private companion object {
        /** Nombre del directorio de aplicaciones de pago sin contacto (PPSE). */
        val PPSE: ByteArray = "2PAY.SYS.DDF01".toByteArray(Charsets.US_ASCII)
    }
}
