/*
 * Builds a plain-text diagnostic report by appending sections to one StringBuilder: the system
 * fingerprint feature flag, every attached USB device with its interfaces and endpoints, the
 * cameras Android lists, and package details for a factory app. For each USB device, describe
 * prints what UsbDevice exposes and then, only with USB permission, opens the device, dumps its
 * raw descriptors as hex and hands them to parseVideo. The camera and package sections wrap their
 * work in runCatching, so a failure there becomes one text line instead of aborting the whole
 * report.
 */
package co.dravavik.hardware

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.File

/**
 * Informe de diagnóstico del lector de huellas: soporte de huella del
 * sistema, descriptores de los dispositivos USB conectados, cámaras que ve
 * Android y datos de la app de fábrica.
 */
object FingerprintReport {

    /**
     * Package name looked up by the last section; it is also shown in that section's header.
     */
    private const val DEMO_PACKAGE = "cn.fingerup.finger.fap20.demo"

    /**
     * Sections appear in the fixed order written below, each introduced by section(), which starts
     * it with a blank line and a "== title ==" header.
     */
    fun build(context: Context): String = buildString {
        section("Huella del sistema Android (no aplica al módulo USB)") {
            appendLine("FEATURE_FINGERPRINT: " +
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT))
        }

        section("Dispositivos USB: descriptores") {
            val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // An empty map prints a placeholder; the forEach below then does nothing.
            if (usb.deviceList.isEmpty()) appendLine("(ninguno)")
            usb.deviceList.values.forEach { describe(usb, it, this) }
        }

        section("Cámaras vistas por Android (¿aparece el sensor como cámara externa?)") {
            // Camera lookups can throw, so any exception is caught and printed after whatever
            // lines were already written.
            runCatching {
                val mgr = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
                for (id in mgr.cameraIdList) {
                    val facing = mgr.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                    appendLine("id=$id  lente=" + when (facing) {
                        CameraCharacteristics.LENS_FACING_FRONT -> "frontal"
                        CameraCharacteristics.LENS_FACING_BACK -> "trasera"
                        CameraCharacteristics.LENS_FACING_EXTERNAL -> "EXTERNA"
                        else -> "?"
                    })
                }
            }.onFailure { appendLine("error: ${it.message}") }
        }

        section("App de fábrica $DEMO_PACKAGE") {
            runCatching {
                val flags = PackageManager.GET_ACTIVITIES or
                    PackageManager.GET_SERVICES or
                    PackageManager.GET_PERMISSIONS
                // If the package is not installed this throws, and onFailure prints "no
                // disponible" with the message.
                val pi = context.packageManager.getPackageInfo(DEMO_PACKAGE, flags)
                val ai = pi.applicationInfo
                appendLine("versión=${pi.versionName} (${pi.longVersionCode})")
                appendLine("apk=${ai?.sourceDir}\nlibs=${ai?.nativeLibraryDir}")
                appendLine("actividades: " + pi.activities?.joinToString { it.name.substringAfterLast('.') })
                appendLine("servicios: " + (pi.services?.joinToString { it.name.substringAfterLast('.') } ?: "-"))
                appendLine("permisos: " + pi.requestedPermissions?.joinToString { it.substringAfterLast('.') })
                // carpeta lib junto al APK instalado
                val privLibs = File(File(ai?.sourceDir ?: "").parentFile, "lib")
                val entries = privLibs.walkTopDown().filter { it.isFile }
                    .map { "${it.parentFile?.name}/${it.name} (${it.length()} B)" }.toList()
                appendLine("librerías en $privLibs:")
                if (entries.isEmpty()) appendLine("  (no legible o vacío)") else entries.forEach { appendLine("  $it") }
            }.onFailure { appendLine("no disponible: ${it.message}") }
        }
    }

    private fun StringBuilder.section(title: String, block: StringBuilder.() -> Unit) {
        appendLine("\n== $title ==")
        block()
    }

    private fun describe(usb: UsbManager, d: UsbDevice, sb: StringBuilder) {
        sb.appendLine(String.format(
            "VID:PID %04x:%04x  clase=%d  subclase=%d  protocolo=%d  permiso=%b",
            d.vendorId, d.productId, d.deviceClass, d.deviceSubclass,
            d.deviceProtocol, usb.hasPermission(d)
        ))
        // cada campo por separado: si uno falla se muestra null
        sb.appendLine("  fabricante=${runCatching { d.manufacturerName }.getOrNull()}" +
            "  producto=${runCatching { d.productName }.getOrNull()}" +
            "  serie=${runCatching { d.serialNumber }.getOrNull()}" +
            "  versión=${runCatching { d.version }.getOrNull()}")
        for (i in 0 until d.interfaceCount) {
            val intf: UsbInterface = d.getInterface(i)
            sb.append("  interfaz ${intf.id} alt=${intf.alternateSetting}" +
                "  clase=${className(intf.interfaceClass)}/${intf.interfaceSubclass}" +
                "  endpoints=${intf.endpointCount}")
            val eps = (0 until intf.endpointCount).joinToString {
                with(intf.getEndpoint(it)) { String.format("0x%02x %s máx=%d", address, typeName(type), maxPacketSize) }
            }
            if (eps.isEmpty()) sb.appendLine() else sb.appendLine("  [$eps]")
        }
        // The permission check comes before openDevice, so without permission only the summary
        // built from UsbDevice fields is printed.
        if (!usb.hasPermission(d)) {
            sb.appendLine("  (sin permiso USB: no se pueden leer los descriptores crudos)")
            return
        }
        val conn = usb.openDevice(d)
        if (conn == null) {
            sb.appendLine("  openDevice devolvió null")
            return
        }
        try {
            val raw = conn.rawDescriptors
            sb.appendLine("  descriptores crudos (${raw.size} B): ${raw.toHex()}")
            parseVideo(raw, sb)
        } finally {
            // Closing in finally releases the connection even if hex conversion or parsing throws.
            conn.close()
        }
    }

    /** Descriptores de video: formatos/cuadros UVC y unidades de extensión. */
    private fun parseVideo(raw: ByteArray, sb: StringBuilder) {
        var pos = 0
        var ifClass = -1
        var ifSubclass = -1
        var fmt = ""
        // Walks the descriptors one after another, reading the length byte at each position and
        // the type byte right after it.
        while (pos + 2 <= raw.size) {
            val len = raw.ubyte(pos, 0)
            // A length below 2 or past the buffer's end stops the loop, so a zero length cannot
            // cause an endless loop and no read goes beyond the array.
            if (len < 2 || pos + len > raw.size) break
            val type = raw.ubyte(pos, 1)
            when {
                // Records the class and subclass from offsets 5 and 6 of a type 0x04 descriptor,
                // which decide how the 0x24 descriptors after it are read.
                type == 0x04 && len >= 9 -> { ifClass = raw.ubyte(pos, 5); ifSubclass = raw.ubyte(pos, 6) }
                type == 0x24 && ifClass == 0x0E && len >= 3 -> {
                    val sub = raw.ubyte(pos, 2)
                    when {
                        // The label is kept in fmt so that the frame lines which follow show the
                        // last format seen, which means frames must come after their format
                        // descriptor.
                        ifSubclass == 2 && sub in intArrayOf(0x04, 0x06, 0x10) -> {
                            fmt = (when (sub) { 0x04 -> "sin comprimir"; 0x06 -> "MJPEG"; else -> "otro" } + " " +
                                if (sub == 0x04 && len >= 21) String(raw, pos + 5, 4, Charsets.US_ASCII).filter { it in ' '..'~' } else "").trim()
                            sb.appendLine("  UVC formato: $fmt")
                        }
                        ifSubclass == 2 && sub in intArrayOf(0x05, 0x07, 0x11) -> if (len >= 9) {
                            // Width and height are little-endian: bytes 0x80 0x02 at offset 5 give
                            // 0x0280 = 640.
                            val w = raw.ushort(pos, 5); val h = raw.ushort(pos, 7)
                            sb.appendLine(String.format("    cuadro %dx%d ($fmt)", w, h))
                        }
                        ifSubclass == 1 && sub == 0x06 && len >= 24 ->
                            sb.appendLine("  UVC unidad de extensión (id=${raw.ubyte(pos, 3)}) guid=${raw.copyOfRange(pos + 4, pos + 20).toHex()}")
                    }
                }
            }
            // Advancing by the descriptor's own length moves to the next descriptor.
            pos += len
        }
    }

    /**
     * Masking with 0xFF turns a signed byte such as -1 into 255.
     */
    private fun ByteArray.ubyte(pos: Int, off: Int): Int = this[pos + off].toInt() and 0xFF
    private fun ByteArray.ushort(pos: Int, off: Int): Int = ubyte(pos, off) or (ubyte(pos, off + 1) shl 8)

    private fun className(c: Int) = when (c) {
        1 -> "AUDIO(1)"; 3 -> "HID(3)"; 8 -> "ALMACENAMIENTO(8)"
        0xE -> "VIDEO(14)"; 0xFF -> "VENDOR(255)"; else -> c.toString()
    }

    /**
     * Any value other than 1, 2 or 3, including 0, is reported as CTRL.
     */
    private fun typeName(t: Int) = when (t) { 1 -> "ISOC"; 2 -> "BULK"; 3 -> "INT"; else -> "CTRL" }
}
