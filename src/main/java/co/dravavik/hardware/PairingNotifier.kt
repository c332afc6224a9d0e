package co.dravavik.hardware

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.RemoteInput
import io.github.muntashirakon.adb.android.AdbMdns

/**
 * Notificación persistente + mDNS: publica en la bandeja la instrucción para vincular y, vía mDNS,
 * detecta el puerto de vinculación ADB sin que el usuario tenga que saberlo. Cuando lo detecta, la
 * notificación ofrece un campo RemoteInput para escribir el código, que se entrega a PairingReceiver.
 */
object PairingNotifier {
    private const val CHANNEL = "provision"
    /**
     * A fixed id, so each post replaces the previous notification instead of stacking.
     */
    private const val ID = 4201
    const val KEY_CODE = "pair_code"
    private var mdns: AdbMdns? = null

    /** Host y puerto detectados por mDNS; -1 si aún no se descubre. */
    @Volatile var host: String = "127.0.0.1"
    /**
     * Written from the mDNS callback and read elsewhere, hence volatile. -1 means there is no
     * usable port.
     */
    @Volatile var port: Int = -1

    fun start(context: Context) {
        val ctx = context.applicationContext
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.pair_channel), NotificationManager.IMPORTANCE_HIGH),
        )
        // Stops any earlier discovery so only one AdbMdns instance runs, and forgets the last
        // port.
        stop(); port = -1
        post(ctx, ctx.getString(R.string.pair_notif_wait), withInput = false)
        val m = AdbMdns(ctx, "adb-tls-pairing") { hostAddress, p ->
            if (p > 0) {
                // A missing address falls back to loopback.
                host = hostAddress?.hostAddress ?: "127.0.0.1"; port = p
                AppLog.i("provision", "Servicio de vinculación detectado en $host:$p")
                post(ctx, ctx.getString(R.string.pair_notif_code), withInput = true)
            } else {
                // A non-positive port is treated as the service going away, and the waiting text
                // is shown again.
                port = -1
                post(ctx, ctx.getString(R.string.pair_notif_wait), withInput = false)
            }
        }
        m.start()
        mdns = m
    }

    fun stop() {
        runCatching { mdns?.stop() }; mdns = null
    }

    /** Cierra el estado de vinculación con un resultado "terminal" (bandeja + log). */
    fun finish(context: Context, ok: Boolean, text: String) {
        stop()
        AppLog.i("provision", "Vinculación: " + (if (ok) "correcta" else "fallida") + " ($text)")
        val ctx = context.applicationContext
        // Not ongoing, so the user can dismiss the final result.
        post(ctx, text, withInput = false, ongoing = false)
    }

    private fun post(ctx: Context, text: String, withInput: Boolean, ongoing: Boolean = true) {
        val b = NotificationCompat.Builder(ctx, CHANNEL).setSmallIcon(R.drawable.ic_sparkle_white)
            .setContentTitle(ctx.getString(R.string.app_name)).setContentText(text)
            .setOngoing(ongoing).setOnlyAlertOnce(true).setPriority(NotificationCompat.PRIORITY_HIGH)
        if (withInput) {
            val remote = RemoteInput.Builder(KEY_CODE).setLabel(ctx.getString(R.string.pair_input_label)).build()
            val pi = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, PairingReceiver::class.java),
                PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(NotificationCompat.Action.Builder(R.drawable.ic_sparkle_white,
                ctx.getString(R.string.pair_input_action), pi).addRemoteInput(remote).build())
        }
        // Posting failures are swallowed, so discovery keeps running even if no notification
        // appears.
        runCatching { ctx.getSystemService(NotificationManager::class.java).notify(ID, b.build()) }
    }
}
