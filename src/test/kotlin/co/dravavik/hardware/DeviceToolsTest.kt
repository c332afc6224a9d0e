/*
 * Robolectric tests for the device tool screens: the diagnostics report, the barcode test screen
 * with its factory-scanner bridge, and the NFC card test. Each test launches a screen through the
 * AppRule helpers and presses its buttons. It then checks text views, toasts, the clipboard, a
 * saved file and the intents the screen started. PaymentCard is registered as the IsoDep shadow
 * for the whole class, so every IsoDep the NFC screen opens answers SELECT commands from a fixed
 * application table. The scanner test builds ScannerBridgeService directly and feeds it hand-made
 * accessibility windows.
 */
package co.dravavik.hardware

import android.accessibilityservice.AccessibilityService
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import co.dravavik.hardware.pos.ProductCardActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast

/** A contactless bank card: answers SELECT by name for its directory (PPSE) and its applications. */
@Implements(IsoDep::class)
class PaymentCard : ShadowIsoDep() {
    /**
     * Stands in for IsoDep.transceive. Only the command's length byte at index 4 and the name
     * bytes from index 5 are read, so every command is treated as a SELECT by name.
     */
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray {
        // Example: a SELECT for the 14-character directory name carries 14 at index 4, so
        // copyOfRange(5, 19) takes bytes 5 to 18 as the name.
        val name = data.copyOfRange(5, 5 + data[4].toInt())
        // Builds one TLV item from one or two tag bytes, a single length byte, and then the
        // concatenated values. For example, tag 0x4F with a 7-byte value gives 4F 07 followed by
        // the 7 bytes, 9 bytes in all.
        fun tlv(tag: Int, vararg value: ByteArray): ByteArray {
            val body = value.fold(ByteArray(0)) { a, b -> a + b }
            // Tags above 0xFF are written high byte first, so 0xBF0C becomes BF 0C and 0x9F38
            // becomes 9F 38.
            val t = if (tag > 0xFF) byteArrayOf((tag shr 8).toByte(), tag.toByte()) else byteArrayOf(tag.toByte())
            return t + byteArrayOf(body.size.toByte()) + body
        }
        // The ISO 7816 success status 90 00 is appended after each accepted answer.
        val ok = byteArrayOf(0x90.toByte(), 0)
        // For the directory name, the answer lists one application template per APPS key, each
        // holding that key as its identifier. mapOf keeps insertion order, which is the order the
        // screen prints them in.
        if (String(name) == "2PAY.SYS.DDF01") {
            return tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0xBF0C,
                *APPS.keys.map { tlv(0x61, tlv(0x4F, it.hexToBytes())) }.toTypedArray()))) + ok
        }
        // Any other name is looked up by its uppercase hex. An unknown name gets only the status
        // bytes 6A 82 and no data.
        val label = APPS[name.toHex().uppercase()] ?: return byteArrayOf(0x6A, 0x82.toByte())
        // A known application answers with its label under tag 50 plus a 9F38 entry. The NFC test
        // finds these in the output as the application label and as "PDOL presente: true".
        return tlv(0x6F, tlv(0x84, name), tlv(0xA5, tlv(0x50, label.toByteArray()), tlv(0x9F38, byteArrayOf(0x9F.toByte(), 0x66, 4)))) + ok
    }

    companion object {
        /**
         * Keys are uppercase hex identifiers, to match the uppercased lookup in transceive. Each
         * value is the label that application returns.
         */
        val APPS = mapOf("A0000000031010" to "VISA CREDITO", "A0000000041010" to "MASTERCARD")
    }
}

/**
 * PaymentCard is installed as the IsoDep shadow for every test in this class, though only the NFC
 * test reaches it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PaymentCard::class])
class DeviceToolsTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    @Test
    fun diagnosticsShowsBothReportsAndCopiesSharesAndSavesThem() {
        // Declaring the USB host feature gives the report's feature list a known entry. The test
        // matches it between newlines so that it must be a whole line.
        shadowOf(app.packageManager).addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_USB_HOST })
        val d = launch<DiagnosticsActivity>()
        // The report is filled in asynchronously, so the test waits for it before reading.
        waitFor { d.text(R.id.reportText).isNotEmpty() }
        val report = d.text(R.id.reportText)
        assertTrue("== Dispositivo ==" in report && "\n${PackageManager.FEATURE_USB_HOST}\n" in report)
        assertTrue("== Huella del sistema Android" in report)
        d.click(R.id.copyButton)
        assertEquals(report, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        d.click(R.id.shareButton)
        // Share goes through a chooser that wraps the real send intent, and the report is that
        // inner intent's text extra.
        val chooser = shadowOf(d).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(report, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        d.click(R.id.saveButton)
        // Save writes to the app-specific external files directory under a fixed file name, and
        // the toast quotes the file's absolute path.
        val file = File(d.getExternalFilesDir(null), "fabrikam_hardware_report.txt")
        assertEquals(report, file.readText())
        assertEquals(app.getString(R.string.msg_saved, file.absolutePath), ShadowToast.getTextOfLatestToast())
        d.click(R.id.fingerprintButton)
        // Sending the fingerprint finishes asynchronously, and the sent toast marks its end. After
        // that, the report view holds only the system fingerprint section, beginning with a
        // newline.
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.msg_sent) }
        assertTrue(d.text(R.id.reportText).startsWith("\n== Huella del sistema Android"))
    }

    @Test
    fun barcodeTestLogsKeysBroadcastsAndTypedText() {
        val b = launch<BarcodeTestActivity>()
        // KEYCODE_7 is code 14, and the scan code is 0 because the event was built without one.
        b.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7))
        val key = b.text(R.id.barcodeOutput).lines()[0]
        assertTrue(key.startsWith("TECLA ") && "código=14 scan=0" in key && key.endsWith("carácter=7"))
        // A scanner broadcast carrying its code in the data extra is logged with its action name
        // and the extra.
        app.sendBroadcast(Intent("com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED").putExtra("data", "7701234"))
        waitFor { b.text(R.id.barcodeOutput).startsWith("DIFUSIÓN com.sunmi.scanner.ACTION_DATA_CODE_RECEIVED data=7701234") }
        b.type(R.id.barcodeField, "ABC-9")
        // The done action logs the typed text with its character count ("ABC-9" is 5 characters)
        // and then clears the field.
        b.findViewById<EditText>(R.id.barcodeField).onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertTrue(b.text(R.id.barcodeOutput).startsWith("TEXTO RECIBIDO: «ABC-9» (5 caracteres)"))
        assertEquals("", b.text(R.id.barcodeField))
        b.click(R.id.barcodeClear)
        assertEquals("", b.text(R.id.barcodeOutput))
        // No factory scanner on this device.
        shadowOf(app).checkActivities(true)
        // With activity checking on, an intent that no activity resolves cannot be started, and
        // the screen writes the no-scanner message to its output instead.
        b.click(R.id.barcodeScan)
        assertEquals("Este equipo no tiene lector de códigos.", b.text(R.id.barcodeOutput))
    }

    @Test
    fun factoryScannerCodeGoesToTheScreenInFrontOrOpensTheProductCard() {
        // The screen is built through a controller rather than launch so the test can pause it
        // later and see where codes go when it is not in front.
        val controller = Robolectric.buildActivity(BarcodeTestActivity::class.java).setup()
        val b = controller.get()
        b.click(R.id.barcodeScan)
        // Scan starts the factory scan test action; the code read there comes back through
        // ScannerBridgeService, not as an activity result.
        assertEquals("com.weibu.intent.action.SCAN_TEST", shadowOf(b).nextStartedActivity.action)
        // The accessibility service is created directly, and its active window root is set by hand
        // for each simulated screen.
        val bridge = Robolectric.buildService(ScannerBridgeService::class.java).create().get()
        /** The factory scan screen comes to the front showing [code] (in a view of the given class). */
        fun scannerShows(code: String, viewClass: String = "android.widget.EditText") {
            // Each call builds a window with a FrameLayout root and one child of viewClass holding
            // the code. It then raises a window-state change from Kiosk.SCANNER_SERVICE and drains
            // the main looper so posted work runs.
            val root = AccessibilityNodeInfo.obtain().apply { className = "android.widget.FrameLayout" }
            shadowOf(root).addChild(AccessibilityNodeInfo.obtain().apply { className = viewClass; text = code })
            shadowOf(bridge).setRootInActiveWindow(root)
            bridge.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)
                .apply { packageName = Kiosk.SCANNER_SERVICE })
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // A screen with no result field is reported; reading goes on.
        scannerShows("Escanee", "android.widget.TextView")
        assertEquals(app.getString(R.string.scanner_no_field), ShadowToast.getTextOfLatestToast())
        // Spaces around the code are trimmed before it is used.
        scannerShows(" 7701234567890 ")
        // The list holds exactly one back press, so the earlier screen with no result field
        // triggered none.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(bridge).globalActionsPerformed)
        assertEquals("7701234567890", b.text(R.id.barcodeField))
        assertTrue(b.text(R.id.barcodeOutput).startsWith("CÓDIGO DEL LECTOR: «7701234567890»"))

        // Once paused, the barcode screen is no longer in front, so the next code opens the
        // product card with the code as an extra.
        controller.pause()
        scannerShows("7709876543210")
        // The product card is started through the application context, so its intent is read from
        // the application shadow.
        val card = shadowOf(app).nextStartedActivity
        assertEquals(ProductCardActivity::class.java.name, card.component!!.className)
        assertEquals("7709876543210", card.getStringExtra(ProductCardActivity.EXTRA_CODE))
    }

    @Test
    fun nfcCardTestListsThePaymentApplicationsOfACard() {
        // The NFC feature is declared and the adapter enabled before launch, so the screen's first
        // line reports NFC as on.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(true) }
        val t = launch<NfcCardTestActivity>()
        assertTrue(t.text(R.id.nfcOutput).startsWith("NFC: activado"))
        // Each tap builds a mock tag with a four-byte id, the given technology codes and one
        // identical extras bundle per technology. It then hands the tag to the adapter's discovery
        // callback.
        fun tap(vararg techs: Int) = nfc.dispatchTagDiscovered(Tag.createMockTag(byteArrayOf(0x08, 1, 2, 3), techs,
            Array(techs.size) { Bundle().apply { putShort("sak", 0x20); putByteArray("atqa", byteArrayOf(4, 0)) } }, 0L))

        tap(1) // NfcA only: a tag, not a card.
        assertTrue(t.text(R.id.nfcOutput).startsWith("— Toque —\nTecnologías: NfcA\nId: 4 bytes (aleatorio"))
        assertTrue(t.text(R.id.nfcOutput).lines()[3] == "No es ISO-DEP (no es una tarjeta de pago).")
        // Technologies 3 and 1 give IsoDep alongside NfcA, so the screen talks to PaymentCard: it
        // selects the directory and then the applications it lists.
        tap(3, 1)
        // The newest tap is printed first, so the text before the previous tap's header is this
        // tap's block.
        val out = t.text(R.id.nfcOutput).substringBefore("\n\n— Toque —")
        assertTrue("ATQA=0400 SAK=20" in out)
        // The names in parentheses come from the screen itself, since the card's own labels read
        // differently.
        assertTrue("Aplicaciones anunciadas: A0000000031010 (Visa), A0000000041010 (Mastercard)" in out)
        assertTrue("Etiqueta de la aplicación: MASTERCARD\n  PDOL presente: true" in out)
        assertTrue(out.endsWith("Resultado: el lector del equipo puede abrir la aplicación de pago de esta tarjeta."))
        t.click(R.id.nfcClear)
        assertEquals("", t.text(R.id.nfcOutput))
    }
}
