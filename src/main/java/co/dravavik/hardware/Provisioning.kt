package co.dravavik.hardware

import android.content.Context
import io.github.muntashirakon.adb.android.AdbMdns
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Convierte la tablet en Device Owner por la depuración inalámbrica de ella misma: una vez
 * vinculada (PairingReceiver), se conecta a su propio adb y ejecuta `dpm set-device-owner`.
 */
object Provisioning {

    /** Un paso del proceso, para mostrarlo con ✓ o ✗. */
    class Step(val ok: Boolean, val text: String)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("provisioning", Context.MODE_PRIVATE)

    fun isPaired(context: Context): Boolean = prefs(context).getBoolean("paired", false)

    fun setPaired(context: Context, paired: Boolean) {
        prefs(context).edit().putBoolean("paired", paired).apply()
    }

    /** Bloquea: pasos por [onStep]; true si al final la app es Device Owner. */
    fun becomeOwner(context: Context, onStep: (Step) -> Unit): Boolean {
        if (Kiosk.isDeviceOwner(context)) {
            onStep(Step(true, "La app ya es Device Owner"))
            return true
        }
        if (!isPaired(context)) {
            onStep(Step(false, "Primero vincula la depuración inalámbrica"))
            return false
        }
        return try {
            if (!connect(context, onStep)) return false
            val admin = "${context.packageName}/.AdminReceiver"
            val out = shell(context, "dpm set-device-owner $admin")
            onStep(Step(true, "dpm: ${out.trim().ifEmpty { "(sin respuesta)" }}"))
            val ok = Kiosk.isDeviceOwner(context)
            onStep(Step(ok, if (ok) "La app es Device Owner" else "El sistema no aceptó el Device Owner"))
            ok
        } catch (e: Exception) {
            AppLog.e("provision", "Error al hacer Device Owner", e)
            onStep(Step(false, "Error: ${e.message}"))
            false
        }
    }

    /** Apaga la depuración inalámbrica y cierra la conexión; false si no se pudo. */
    fun disableWirelessDebugging(context: Context): Boolean = try {
        shell(context, "settings put global adb_wifi_enabled 0")
        true
    } catch (e: Exception) {
        AppLog.w("provision", "No se pudo apagar la depuración inalámbrica: ${e.message}")
        false
    } finally {
        runCatching { LocalAdbManager.get(context).disconnect() }
    }

    private fun connect(context: Context, onStep: (Step) -> Unit): Boolean {
        val adb = LocalAdbManager.get(context)
        if (adb.isConnected) return true
        val latch = CountDownLatch(1)
        var host = "127.0.0.1"
        var port = -1
        val mdns = AdbMdns(context, "adb-tls-connect") { address, p ->
            if (p > 0) { host = address?.hostAddress ?: host; port = p; latch.countDown() }
        }
        mdns.start()
        try {
            latch.await(10, TimeUnit.SECONDS)
        } finally {
            mdns.stop()
        }
        if (port <= 0) {
            onStep(Step(false, "No se encontró la depuración inalámbrica activa"))
            return false
        }
        val ok = adb.connect(host, port)
        onStep(Step(ok, if (ok) "Conectado a adb en $host:$port" else "No se pudo conectar a adb en $host:$port"))
        return ok
    }

    private fun shell(context: Context, command: String): String =
        LocalAdbManager.get(context).openStream("shell:$command").use { stream ->
            stream.openInputStream().bufferedReader().use { it.readText() }
        }
}
