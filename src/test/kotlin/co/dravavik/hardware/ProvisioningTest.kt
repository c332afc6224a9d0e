/*
 * Tests three provisioning flows under Robolectric: an ordered broadcast that sets server URLs and
 * kiosk mode, pairing with wireless debugging through a reply typed in a notification, and the
 * steps that make the app device owner and lock the kiosk. Before each test, Device is reset and
 * given a Host that does device-owner and global-setting writes through Robolectric shadows, in
 * place of the shell rights the app lacks. announce plays the network's mDNS. It waits until the
 * app has registered a discovery listener, then a resolve listener, and feeds each one a service
 * on loopback. notification and reply read and answer the one notification the app keeps posted.
 */
package co.dravavik.hardware

import android.Manifest
import android.app.NotificationManager
import android.app.RemoteInput
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.nfc.NfcAdapter
import android.os.Bundle
import android.provider.Settings
import io.github.muntashirakon.adb.AbsAdbConnectionManager.Device
import java.net.InetAddress
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ProvisioningTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    /**
     * A getter, so each use fetches the service again from the app's context.
     */
    private val dpm get() = app.getSystemService(DevicePolicyManager::class.java)
    /**
     * The admin component whose lock-task packages and features the owner test reads back.
     */
    private val admin get() = ComponentName(app, AdminReceiver::class.java)

    /** The tablet's wireless debugging, and the shell rights the app itself lacks (as `adb shell` has them). */
    @Before
    fun device() {
        // Runs before every test, so values that one test sets on Device, such as pairing code and
        // ports, do not reach the next test through this assignment.
        Device.reset()
        Device.host = object : Device.Host {
            override fun setDeviceOwner(admin: String) {
                // check throws if the shadow refuses the owner, so a failed dpm step fails the
                // test instead of passing silently.
                check(shadowOf(dpm).setDeviceOwner(ComponentName.unflattenFromString(admin)))
            }

            override fun putGlobalSetting(key: String, value: String) {
                // Writes go to Robolectric's settings store; the owner test later polls
                // adb_wifi_enabled there.
                Settings.Global.putString(app.contentResolver, key, value)
            }
        }
    }

    /** Plays the network's mDNS: the device announces its service of [type] to the app's search. */
    private fun announce(type: String, port: Int) {
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        // The app searches for "_<type>._tcp", so the announced service type must match that form
        // or no listener is found.
        val found = NsdServiceInfo().apply { serviceName = "adb-tablet"; serviceType = "_$type._tcp" }
        // Listeners must exist before any are called: calling onServiceFound earlier would reach
        // nobody.
        waitFor { !nsd.getDiscoveryListeners(found.serviceType).isNullOrEmpty() }
        nsd.getDiscoveryListeners(found.serviceType)!!.forEach { it.onServiceFound(found) }
        // A resolve listener only appears after the app reacts to onServiceFound by asking to
        // resolve that service.
        waitFor { !nsd.getResolveListeners(found).isNullOrEmpty() }
        val resolved = NsdServiceInfo().apply {
            serviceName = found.serviceName; serviceType = found.serviceType
            host = InetAddress.getLoopbackAddress(); this.port = port
        }
        nsd.getResolveListeners(found)!!.forEach { it.onServiceResolved(resolved) }
    }

    private fun notification() =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()

    /**
     * "android.text" is the key of Notification.EXTRA_TEXT, the notification's body text.
     */
    private fun notificationText() = notification().extras.getCharSequence("android.text").toString()

    /** Types [code] in the notification's field and sends it, as the system hands a reply on. */
    private fun reply(code: String) {
        // The pairing notification has exactly one action, and that action carries the code field.
        val action = notification().actions.single()
        val fill = Intent()
        // The typed code goes under PairingNotifier.KEY_CODE in the fill intent, the key the app
        // reads the reply from.
        RemoteInput.addResultsToIntent(action.remoteInputs, fill, Bundle().apply { putCharSequence(PairingNotifier.KEY_CODE, code) })
        // Sending the action's PendingIntent with fill merges the reply into it, the way the
        // system delivers an inline reply.
        action.actionIntent.send(app, 0, fill)
    }

    @Test
    fun adbBroadcastSetsServersAndKioskAndAnswersWhatChanged() {
        // Android lets only holders of DUMP (the shell, the system) send it.
        assertEquals(Manifest.permission.DUMP,
            app.packageManager.getReceiverInfo(ComponentName(app, ProvisionReceiver::class.java), 0).permission)
        // The final receiver of the ordered broadcast runs after ProvisionReceiver and reads the
        // result data that receiver left.
        var answer: String? = null
        // As `adb shell am broadcast -n …/.ProvisionReceiver --es update_url … --es log_url … --ez kiosk true`.
        app.sendOrderedBroadcast(Intent().setComponent(ComponentName(app, ProvisionReceiver::class.java))
            .putExtra("update_url", "http://127.0.0.1:9000").putExtra("log_url", "http://127.0.0.1:9001")
            .putExtra("kiosk", true), null,
            object : BroadcastReceiver() { override fun onReceive(c: Context, i: Intent) { answer = resultData } },
            null, 0, null, null)
        waitFor { answer != null }
        // The answer names each setting that changed: both URLs and the kiosk flag.
        assertEquals("servidor de actualizaciones, servidor de registros, modo kiosco=true", answer)
        val store = TabletStore(app)
        assertEquals(listOf("http://127.0.0.1:9000", "http://127.0.0.1:9001"), listOf(store.updateUrl, store.logUrl))
        assertTrue(store.kioskEnabled)
    }

    @Test
    fun pairingCodeTypedInTheNotificationPairsWithWirelessDebugging() {
        // The code and port Device accepts; the first reply below, "000000", differs and must be
        // refused.
        Device.pairingCode = "482913"
        Device.pairingPort = 37001
        val cfg = launch<ConfigActivity>()
        cfg.click(R.id.pairButton)
        // Android 13+: notifications first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(cfg).lastRequestedPermission.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Passes request code 31 straight to the callback, standing in for the system's answer to
        // the permission dialog.
        cfg.onRequestPermissionsResult(31, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once notifications are allowed, the app sends the user to the developer settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(cfg).nextStartedActivity.action)
        assertEquals(app.getString(R.string.pair_steps), cfg.text(R.id.provisionStatus))
        assertEquals(app.getString(R.string.pair_notif_wait), notificationText())

        // The pairing service is announced on Device.pairingPort, so the app's pairing attempt
        // reaches the code check.
        announce("adb-tls-pairing", 37001)
        assertEquals(app.getString(R.string.pair_notif_code), notificationText())
        reply("000000")
        // A wrong code turns the notification to the failure text, and the device stays unpaired.
        waitFor { notificationText() == app.getString(R.string.pair_notif_bad) }
        assertFalse(Provisioning.isPaired(app))

        // A second tap starts a new search, so announce waits for new listeners before answering.
        cfg.click(R.id.pairButton)
        announce("adb-tls-pairing", 37001)
        reply("482913")
        waitFor { notificationText() == app.getString(R.string.pair_notif_ok) }
        assertTrue(Provisioning.isPaired(app))
    }

    @Test
    fun ownerStepsMakeTheAppDeviceOwnerAndLockTheKiosk() {
        val cfg = launch<ConfigActivity>()
        // Each attempt opens a confirmation dialog and confirms it with its OK button.
        fun becomeOwner() {
            cfg.click(R.id.ownerButton)
            topDialog().clickButton(R.id.bdOk)
        }
        becomeOwner()
        waitFor { cfg.text(R.id.provisionStatus).isNotEmpty() }
        // Without pairing, the owner step stops at once with a single error line.
        assertEquals("✗ Primero vincula la depuración inalámbrica\n", cfg.text(R.id.provisionStatus))

        // Paired earlier; wireless debugging is on at port 37002.
        Device.pairingCode = "135790"; Device.pairingPort = 37001; Device.connectPort = 37002
        // Pairs directly through LocalAdbManager and marks the app paired, so the owner step only
        // needs the connect service.
        assertTrue(LocalAdbManager.get(app).pair("127.0.0.1", 37001, "135790"))
        Provisioning.setPaired(app, true)
        becomeOwner()
        // The connect service runs on Device.connectPort, 37002, which the first status line below
        // quotes.
        announce("adb-tls-connect", 37002)
        waitFor { cfg.text(R.id.provisionStatus).endsWith(app.getString(R.string.owner_done)) }
        // dropLast(1) removes the final owner_done line that waitFor already matched; each earlier
        // line reports one step.
        assertEquals(listOf("✓ Conectado a adb en 127.0.0.1:37002",
            "✓ dpm: Success: Device owner set to package ${app.packageName}/.AdminReceiver",
            "✓ La app es Device Owner"), cfg.text(R.id.provisionStatus).lines().dropLast(1))

        // Kiosk as device owner: pinned, only allowed apps, home and NFC go to the app.
        assertTrue(TabletStore(app).kioskEnabled)
        assertEquals(app.getString(R.string.kiosk_status, "Sí", "Sí"), cfg.text(R.id.kioskStatus))
        // Order matters to assertArrayEquals: the app's own package comes first, then the other
        // allowed packages.
        assertArrayEquals(arrayOf(app.packageName, "com.android.chrome", Kiosk.SCANNER_SERVICE, Kiosk.SETTINGS),
            dpm.getLockTaskPackages(admin))
        // HOME is the only lock-task feature left on.
        assertEquals(DevicePolicyManager.LOCK_TASK_FEATURE_HOME, dpm.getLockTaskFeatures(admin))
        assertTrue(shadowOf(cfg).isLockTask)
        val filters = mutableListOf<IntentFilter>()
        val targets = mutableListOf<ComponentName>()
        // Collects the persistent preferred activities the app set up as device owner, as parallel
        // lists of filters and targets.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, targets, app.packageName)
        // Each filter is keyed by its first action. Only the MAIN and TECH_DISCOVERED routes are
        // checked; the second is the route the NFC sign-in test relies on.
        val routes = filters.zip(targets).associate { (f, c) -> f.getAction(0) to c.className }
        assertEquals(HomeActivity::class.java.name, routes[Intent.ACTION_MAIN])
        assertEquals(LoginActivity::class.java.name, routes[NfcAdapter.ACTION_TECH_DISCOVERED])
        // Wireless debugging is switched off at the end.
        waitFor { Settings.Global.getString(app.contentResolver, "adb_wifi_enabled") == "0" }

        val home = launch<HomeActivity>()
        // Under lock task, back on the home screen must not finish it.
        @Suppress("DEPRECATION") home.onBackPressed()
        assertFalse(home.isFinishing)
    }
}
