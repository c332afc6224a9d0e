package co.dravavik.hardware

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * Self-update. The base URL serves `version.json` ({"versionCode":N,...}) and the APK.
 * If the served versionCode is newer than installed, the APK is streamed into a
 * [PackageInstaller] session which is then committed.
 */
object Updater {

    fun installedVersion(context: Context): Long =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode

    fun run(context: Context, baseUrl: String): UpdateOutcome = try {
        val base = baseUrl.trim().trimEnd('/')
        val meta = JSONObject(httpGet("$base/version.json"))
        val served = meta.getLong("versionCode")
        val installed = installedVersion(context)

        when {
            served <= installed -> UpdateOutcome.UpToDate(installed)
            !context.packageManager.canRequestPackageInstalls() -> UpdateOutcome.NeedsPermission
            else -> {
                install(context, "$base/${meta.optString("apk", "AcmeHardware.apk")}")
                UpdateOutcome.Installing(served)
            }
        }
    } catch (e: Exception) {
        UpdateOutcome.Error(e.message ?: e.javaClass.simpleName)
    }

    private fun open(url: String) = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000; readTimeout = 30_000
    }

    private fun httpGet(url: String): String = open(url).run {
        try {
            if (responseCode != 200) error("HTTP $responseCode")
            inputStream.bufferedReader().use { it.readText() }
        } finally {
            disconnect()
        }
    }

    private fun install(context: Context, apkUrl: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // Only an update of this very package is accepted; the platform then requires
        // the APK to be signed with the same certificate as the installed app.
        params.setAppPackageName(context.packageName)
        val sessionId = installer.createSession(params)
        val conn = open(apkUrl)
        try {
            if (conn.responseCode != 200) error("HTTP ${conn.responseCode}")
            installer.openSession(sessionId).use { session ->
                session.openWrite("acme-update", 0, -1).use { out ->
                    conn.inputStream.use { it.copyTo(out) }
                    session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                val pi = PendingIntent.getBroadcast(
                    context, sessionId, Intent(context, UpdateReceiver::class.java), flags
                )
                session.commit(pi.intentSender)   // result goes to UpdateReceiver
            }
        } catch (e: Exception) {
            runCatching { installer.abandonSession(sessionId) }
            throw e
        } finally {
            conn.disconnect()
        }
    }
}
