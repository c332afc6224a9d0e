package co.dravavik.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Configuración remota por `adb`, sin tocar la pantalla:
 *
 *   adb shell am broadcast -n co.dravavik.hardware/.ProvisionReceiver \
 *       --es update_url https://… --es log_url https://…
 *
 * Sólo obedece a `adb shell` (uid 2000): el manifiesto exige el permiso DUMP, que solo tienen el
 * shell y el sistema.
 */
class ProvisionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // `am broadcast` does not share its identity, so Android reports -1 (INVALID_UID) here, as it
        // does below API 34; the DUMP permission has already kept other senders out. A sender that
        // does share its uid must be the shell.
        val uid = if (Build.VERSION.SDK_INT >= 34) sentFromUid else -1
        if (uid != SHELL_UID && uid != -1) {
            AppLog.w("provision", "Orden rechazada: no viene de adb shell (uid=$uid)")
            return
        }
        val store = TabletStore(context)
        val cambios = mutableListOf<String>()

        intent.getStringExtra("update_url")?.let {
            store.updateUrl = it; cambios += "servidor de actualizaciones"
        }
        intent.getStringExtra("log_url")?.let {
            store.logUrl = it; cambios += "servidor de registros"
        }
        if (intent.hasExtra("kiosk")) {
            store.kioskEnabled = intent.getBooleanExtra("kiosk", false)
            cambios += "modo kiosco=${store.kioskEnabled}"
        }
        AppLog.i("provision", "Configuración recibida por adb: ${cambios.joinToString().ifEmpty { "(nada)" }}")
        resultData = cambios.joinToString()
    }

    private companion object {
        /** Solo `adb shell` entra como uid 2000. */
        const val SHELL_UID = 2000
    }
}
