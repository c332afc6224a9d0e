package co.dravavik.hardware

import android.app.Activity
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.nfc.NfcAdapter

/**
 * Kiosk mode. When the app is the device owner it can pin itself (lock task),
 * keep the status bar and keyguard down and become the persistent HOME app.
 * Without device-owner rights these calls only log.
 */
object Kiosk {

    /** Scanner service package, allowed while pinned. */
    const val SCANNER_SERVICE = "com.weibu.factorytest"
    /** Settings package, allowed while pinned. */
    const val SETTINGS = "com.android.settings"
    /**
     * This browser package is also allowed to run while pinned.
     */
    private const val CHROME = "com.android.chrome"

    private fun dpm(context: Context): DevicePolicyManager =
        context.getSystemService(DevicePolicyManager::class.java)

    private fun admin(context: Context) =
        ComponentName(context, AdminReceiver::class.java)

    fun isDeviceOwner(context: Context): Boolean =
        dpm(context).isDeviceOwnerApp(context.packageName)

    /** True when this app is the device's HOME app (the tablet boots into us). */
    fun isDefaultHome(context: Context): Boolean {
        val resolved = context.packageManager
            .resolveActivity(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),
                PackageManager.MATCH_DEFAULT_ONLY,
            )
        // If no single HOME app is set, the resolved package will not be ours, so this returns
        // false.
        return resolved?.activityInfo?.packageName == context.packageName
    }

    /** True while the device is in lock-task mode. */
    private fun inLockTask(activity: Activity): Boolean {
        val am = activity.getSystemService(ActivityManager::class.java)
        // Any state other than NONE, pinned or fully locked, counts as in lock task.
        return am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    private fun homeFilter() = IntentFilter(Intent.ACTION_MAIN).apply {
        addCategory(Intent.CATEGORY_HOME)
        addCategory(Intent.CATEGORY_DEFAULT)
    }

    /**
     * Make an NFC tech-discovered intent open Login.
     * No-op without device-owner rights.
     */
    fun preferNfcLogin(activity: Activity) {
        // The policy calls below need device-owner rights, so they are skipped without them.
        if (!isDeviceOwner(activity)) return
        runCatching {
            dpm(activity).addPersistentPreferredActivity(
                admin(activity),
                IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                ComponentName(activity, LoginActivity::class.java),
            )
        }.onFailure { AppLog.w("kiosco", "No se pudo fijar el Login como destino de NFC: ${it.message}") }
    }

    /**
     * Apply (enabled) or lift (disabled) the kiosk policies. Errors are logged.
     */
    fun apply(activity: Activity, enabled: Boolean) {
        if (!isDeviceOwner(activity)) {
            // Without device-owner rights only the home-screen mode applies.
            AppLog.i("kiosco", "apply($enabled) sin ser propietario del dispositivo: solo modo pantalla de inicio (default=${isDefaultHome(activity)})")
            return
        }
        val dpm = dpm(activity)
        val who = admin(activity)
        val self = activity.packageName
        try {
            if (enabled) {
                // Our own package must be on the allowlist before startLockTask can pin without
                // asking the user.
                dpm.setLockTaskPackages(who, arrayOf(self, CHROME, SCANNER_SERVICE, SETTINGS))
                // Only the Home button stays available while pinned.
                dpm.setLockTaskFeatures(who, DevicePolicyManager.LOCK_TASK_FEATURE_HOME)
                // These calls can return false instead of throwing, so their results are logged.
                val noLock = dpm.setKeyguardDisabled(who, true)
                val barHidden = dpm.setStatusBarDisabled(who, true)
                // Persistent HOME = us: boot lands on our launcher.
                dpm.addPersistentPreferredActivity(
                    who, homeFilter(), ComponentName(activity, HomeActivity::class.java),
                )
                // NFC badge tap launches Login, not home.
                dpm.addPersistentPreferredActivity(
                    who, IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                    ComponentName(activity, LoginActivity::class.java),
                )
                // Lock task is started only when it is not already active, so repeated resumes do
                // not start it again.
                if (!inLockTask(activity)) activity.startLockTask()
                AppLog.i("kiosco", "Activado como propietario. sinBloqueoPantalla=$noLock barraEstadoOculta=$barHidden")
            } else {
                // Lock task is stopped before the allowlist is emptied, the reverse of the
                // enabling order.
                if (inLockTask(activity)) activity.stopLockTask()
                dpm.setStatusBarDisabled(who, false)
                dpm.setKeyguardDisabled(who, false)
                // This one call clears both the HOME and the NFC preferences set for this package.
                dpm.clearPackagePersistentPreferredActivities(who, self)
                dpm.setLockTaskPackages(who, emptyArray())
                AppLog.i("kiosco", "Desactivado: se restauraron las políticas del sistema")
            }
        } catch (e: Exception) {
            // Any policy applied before the failing call stays in effect.
            AppLog.e("kiosco", "Error aplicando el modo kiosco", e)
        }
    }
}
