/*
 * Reads the pairing code typed into the notification's reply field and, on a background thread,
 * pairs with the host and port held by PairingNotifier. On success it marks provisioning as
 * paired. Every outcome is reported through PairingNotifier.finish.
 */
package co.dravavik.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput

/** Recibe el código de emparejamiento escrito en la notificación y vincula. */
class PairingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing reply or field becomes an empty trimmed code rather than null.
        val code = RemoteInput.getResultsFromIntent(intent)
            ?.getCharSequence(PairingNotifier.KEY_CODE)?.toString()?.trim().orEmpty()
        // goAsync keeps the broadcast alive while pairing runs off the main thread; the finally
        // block must release it on every path.
        val pending = goAsync()
        Thread {
            try {
                // A port of zero or less means none is known, so no pairing is attempted.
                if (PairingNotifier.port <= 0) {
                    PairingNotifier.finish(context, false, context.getString(R.string.pair_notif_noport))
                } else if (LocalAdbManager.get(context).pair(PairingNotifier.host, PairingNotifier.port, code)) {
                    Provisioning.setPaired(context, true)
                    PairingNotifier.finish(context, true, context.getString(R.string.pair_notif_ok))
                } else {
                    PairingNotifier.finish(context, false, context.getString(R.string.pair_notif_bad))
                }
            } catch (e: Exception) {
                // Any exception is reported to the user the same way as a rejected code.
                AppLog.e("provision", "Error vinculando", e)
                PairingNotifier.finish(context, false, context.getString(R.string.pair_notif_bad))
            } finally {
                pending.finish()
            }
        }.start()
    }
}
