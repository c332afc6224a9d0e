/*
 * Builds a plain-text diagnostic report about the device a reader runs on. It covers build
 * identity, NFC adapter state, attached USB host devices, whether known serial device nodes exist
 * and open, matching system features, installed packages whose names hint at a reader, and whether
 * a browser package is installed. A single build call writes every section in a fixed order into
 * one StringBuilder, and section adds each header. No state is kept between calls.
 */
package co.dravavik.hardware

import android.content.Context
import android.nfc.NfcAdapter
import android.hardware.usb.UsbManager
import android.os.Build
import java.io.File
import java.io.FileInputStream

/**
 * Inventario de hardware y software relacionado con una pistola lectora.
 *
 * Devuelve un informe de texto para investigar el dispositivo concreto.
 */
object HardwareReport {

    /** Palabras que, en el nombre de un paquete, suelen delatar un lector. */
    private val KEYWORDS = listOf(
        "finger", "scan", "barcode", "weibu", "egotek", "nfc", "reader",
        "serial", "factory", "fap"
    )

    /** Características del sistema que suelen indicar hardware periférico. */
    private val FEATURES = listOf(
        "nfc", "usb", "fingerprint", "bluetooth", "camera", "uwb",
        "sensor.biometric"
    )

    /**
     * The report begins with a newline, because every section header, including the first, starts
     * with one.
     */
    fun build(context: Context): String = buildString {
        section("Dispositivo")
        append("Fabricante: ").append(Build.MANUFACTURER).append("\n")
        append("Modelo: ").append(Build.MODEL).append("\n")
        append("Dispositivo: ").append(Build.DEVICE).append("\n")
        append("Android: ").append(Build.VERSION.RELEASE)
            .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
        append("Build: ").append(Build.DISPLAY).append("\n")
        append("Placa: ").append(Build.BOARD).append(" / ").append(Build.HARDWARE).append("\n")

        section("NFC")
        val adapter = NfcAdapter.getDefaultAdapter(context)
        append("Adaptador: ")
            .append(
                when {
                    // getDefaultAdapter returns null when the device has no NFC hardware, so that
                    // case is checked before isEnabled is read.
                    adapter == null -> "no existe"
                    adapter.isEnabled -> "activado"
                    else -> "desactivado"
                }
            ).append("\n")

        section("Dispositivos USB (host)")
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val devices = usb.deviceList
        // If no devices are attached, only "(ninguno)" is written and the loop below adds nothing.
        if (devices.isEmpty()) append("(ninguno)\n")
        // Each device takes two lines, with IDs as four lowercase hex digits; for example, a
        // vendor ID of 255 prints as 00ff.
        devices.values.forEach { d ->
            append(
                "VID:PID %04x:%04x  clase=%d  interfaces=%d  permiso=%b\n".format(
                    d.vendorId, d.productId, d.deviceClass, d.interfaceCount,
                    usb.hasPermission(d)
                )
            )
            // runCatching turns any failure to read these names into null, which append writes as
            // the text "null".
            append("  ruta=").append(d.deviceName)
                .append("  fabricante=").append(runCatching { d.manufacturerName }.getOrNull())
                .append("  producto=").append(runCatching { d.productName }.getOrNull())
                .append("\n")
        }

        section("Puertos serie (acceso desde una app normal)")
        listOf(
            "/dev/ttyS0", "/dev/ttyS1", "/dev/ttyS2", "/dev/ttyS3", "/dev/ttyS4",
            "/dev/ttyMT0", "/dev/ttyMT1", "/dev/ttyMT2", "/dev/ttyMT3",
            "/dev/ttyUSB0", "/dev/ttyACM0", "/dev/ttyHS0", "/dev/ttyHSL0"
        ).forEach { path ->
            val f = File(path)
            val open = if (f.exists()) {
                // Opening and then closing a stream tests real read access beyond canRead, and a
                // failure's message is shown; a missing node shows "-".
                runCatching { FileInputStream(f).use { "abre OK" } }
                    .getOrElse { "no abre: ${it.message}" }
            } else {
                "-"
            }
            append("$path  existe=${f.exists()} leer=${f.canRead()} escribir=${f.canWrite()}  $open\n")
        }

        section("Características del sistema")
        // Feature names can be null and are dropped. Matching is by substring, so
        // android.hardware.nfc.hce matches "nfc".
        context.packageManager.systemAvailableFeatures
            .mapNotNull { it.name }
            .filter { name -> FEATURES.any { name.contains(it) } }
            .sorted()
            .forEach { append(it).append('\n') }

        section("Paquetes relacionados")
        val pm = context.packageManager
        // Names are matched by case-insensitive substring, so a package containing "Scanner"
        // matches "scan".
        pm.getInstalledPackages(0)
            .filter { pkg -> KEYWORDS.any { pkg.packageName.contains(it, ignoreCase = true) } }
            .sortedBy { it.packageName }
            .forEach { pkg ->
                val sistema = (pkg.applicationInfo?.flags ?: 0) and
                    // The infix "and" binds tighter than "!=", so the mask is applied before the
                    // comparison. A missing applicationInfo counts as flags 0 and is labelled
                    // "(usuario)".
                    android.content.pm.ApplicationInfo.FLAG_SYSTEM != 0
                append(pkg.packageName).append("  ")
                    .append(if (sistema) "(sistema)" else "(usuario)").append("\n")
            }

        // ¿Está Chrome instalado?
        val chrome = runCatching {
            // getPackageInfo throws when the package is absent, and runCatching maps any failure
            // to "no".
            pm.getPackageInfo("com.android.chrome", 0); "sí"
        }.getOrDefault("no")
        append("\nChrome instalado: ").append(chrome).append("\n")
    }

    private fun StringBuilder.section(title: String) {
        append("\n== ").append(title).append(" ==\n")
    }
}
