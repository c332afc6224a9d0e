package co.dravavik.hardware

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.view.View
import android.widget.Switch
import co.dravavik.hardware.pos.PosDb
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * A new rule per test, so every test starts with its own server and with reset state.
     */
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    /**
     * A new TabletStore on each access, so every assertion reads the values as stored right now.
     */
    private val store get() = TabletStore(app)

    private fun ConfigActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun ConfigActivity.checked(id: Int) = findViewById<Switch>(id).isChecked
    /**
     * nextStartedActivity takes the intent off the queue, so each call returns the next activity
     * started since the last call.
     */
    private fun ConfigActivity.nextAction() = shadowOf(this).nextStartedActivity.action
    private fun android.app.Dialog.pin(value: String) = findViewById<android.widget.EditText>(R.id.pinInput).setText(value)

    @Test
    fun settingsControlsAreKeptAndDoWhatTheySay() {
        // The controller is kept so the test can pause and resume the screen later and trigger its
        // saving on leave.
        val controller = Robolectric.buildActivity(ConfigActivity::class.java).setup()
        val cfg = controller.get()
        assertEquals("Versión 1.0 (1)", cfg.text(R.id.versionText))
        // A tablet-wide screen is a reader until a role is chosen.
        assertTrue(cfg.checked(R.id.roleSwitch) && cfg.shown(R.id.readerSection) && !cfg.shown(R.id.credentialSection))
        cfg.click(R.id.usersButton)
        assertEquals(UsersActivity::class.java.name, shadowOf(cfg).nextStartedActivity.component!!.className)
        cfg.click(R.id.homeSettingsButton)
        assertEquals(Settings.ACTION_HOME_SETTINGS, cfg.nextAction())
        cfg.click(R.id.nfcSettingsButton)
        assertEquals(Settings.ACTION_NFC_SETTINGS, cfg.nextAction())

        // Rotation locked again: the orientation it has now is kept.
        cfg.click(R.id.rotationSwitch)
        // The first click unlocks rotation; the second locks it again, and both the stored lock
        // and the activity's request are expected to be landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, cfg.requestedOrientation)
        cfg.click(R.id.rotationSwitch)
        assertFalse(store.allowRotation)
        assertEquals(List(2) { ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE }, listOf(store.lockedOrientation, cfg.requestedOrientation))

        // Turning demo mode on fills PosDb with the demo categories, checked here through one of
        // them.
        cfg.click(R.id.demoSwitch)
        assertTrue(store.demoMode)
        assertTrue(PosDb(app).categories().any { it.label == "Entradas" })
        assertEquals(app.getString(R.string.demo_on), ShadowToast.getTextOfLatestToast())

        // The phone role: only its section, and the 60 s enrolment window.
        cfg.click(R.id.roleSwitch)
        // After the switch the store no longer reports a reader, and the log carries the new role.
        assertFalse(store.isReader(800))
        assertEquals("credencial", AppLog.role)
        assertTrue(cfg.shown(R.id.credentialSection) && !cfg.shown(R.id.readerSection))
        // The enrolment window is open right after the click, and the status line says so.
        cfg.click(R.id.allowEnrollButton)
        assertTrue(PhoneCredential(app).isEnrollmentOpen())
        assertEquals(app.getString(R.string.allow_enroll_on), cfg.text(R.id.statusText))
        assertEquals(app.getString(R.string.phone_id, PhoneCredential(app).shortId), cfg.text(R.id.phoneIdText))

        // Accessibility help: step 2 opens the app's details, where restricted settings are allowed.
        assertEquals(app.getString(R.string.accessibility_off), cfg.text(R.id.accessibilityStatus))
        cfg.click(R.id.accessibilityButton)
        // Child 1 is the dialog's second item, the step that opens the app's details screen.
        topDialog().findViewById<android.widget.LinearLayout>(R.id.bdItems).getChildAt(1).performClick()
        val details = shadowOf(cfg).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:${app.packageName}"),
            listOf(details.action, details.dataString))
        assertEquals(app.getString(R.string.accessibility_hint_restricted), ShadowToast.getTextOfLatestToast())
        // Another service is listed first, so the screen must find this app's scanner service
        // anywhere in the list; the status is only read again after the resume below.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.other/.Reader:${app.packageName}/${ScannerBridgeService::class.java.name}")

        // Typed addresses and the log switch are kept on leaving the screen (trimmed, as typed).
        cfg.click(R.id.logSwitch)
        // The spaces around the log address and the trailing slash of the ERP address are both
        // expected to be gone once stored.
        cfg.type(R.id.logUrlInput, " http://127.0.0.1:9001 ")
        cfg.type(R.id.updateUrlInput, "http://127.0.0.1:9000")
        cfg.type(R.id.erpUrlInput, "http://127.0.0.1:9010/")
        // Pausing saves the typed addresses; resuming reads the accessibility setting again.
        controller.pause().resume()
        assertEquals(app.getString(R.string.accessibility_on), cfg.text(R.id.accessibilityStatus))
        // The single click on the log switch above left logging off.
        assertFalse(store.logEnabled)
        assertEquals(listOf("http://127.0.0.1:9001", "http://127.0.0.1:9000", "http://127.0.0.1:9010"),
            listOf(store.logUrl, store.updateUrl, store.erpUrl))
    }

    @Test
    fun kioskTurnsOnFreelyAndOffOnlyWithThePin() {
        val cfg = launch<ConfigActivity>()
        // Sets the PIN 2468, which the rest of this test uses to turn the kiosk off.
        cfg.click(R.id.pinButton)
        topDialog().apply { pin("2468") }.clickButton(R.id.pinOk)
        assertEquals(app.getString(R.string.pin_saved), cfg.text(R.id.statusText))

        // Turning the kiosk on asks for no PIN.
        cfg.click(R.id.kioskSwitch)
        assertTrue(store.kioskEnabled)
        // Not device owner here; the app is already the only home app, so no picker opens.
        assertEquals(app.getString(R.string.kiosk_status, "No", "Sí"), cfg.text(R.id.kioskStatus))
        assertTrue(cfg.shown(R.id.kioskHint))
        assertEquals(null, shadowOf(cfg).nextStartedActivity)

        // Turning it off asks for the PIN: a wrong one keeps the dialog open and the kiosk on, and
        // cancelling leaves the switch checked.
        cfg.click(R.id.kioskSwitch)
        val pin = topDialog()
        pin.pin("1111")
        pin.clickButton(R.id.pinOk)
        assertTrue(pin.isShowing && store.kioskEnabled)
        pin.clickButton(R.id.pinCancel)
        assertTrue(cfg.checked(R.id.kioskSwitch) && store.kioskEnabled)

        // The right PIN turns off both the stored flag and the switch.
        cfg.click(R.id.kioskSwitch)
        topDialog().apply { pin("2468") }.clickButton(R.id.pinOk)
        assertFalse(store.kioskEnabled || cfg.checked(R.id.kioskSwitch))
    }

    @Test
    fun remoteLogSendsBatchesAndImagesToTheLogServer() {
        launch<HomeActivity>()
        val cfg = launch<ConfigActivity>()
        cfg.click(R.id.roleSwitch)
        // Log entries go out from app threads, so the test waits until the server has received the
        // role change.
        waitFor { rule.server.logEntries().any { it.optString("msg") == "Rol cambiado a credencial" } }
        val entry = rule.server.logEntries().last { it.optString("msg") == "Rol cambiado a credencial" }
        assertEquals(listOf("I", "config", "credencial"), listOf(entry.getString("level"), entry.getString("tag"), entry.getString("role")))
        // The entry's timestamp must fall within the last minute.
        assertTrue(System.currentTimeMillis() - entry.getLong("ts") in 0..60_000)
        assertTrue(entry.getString("device").isNotBlank())

        val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3)
        // The bytes must reach the server unchanged, under the name they were uploaded with.
        AppLog.uploadImage("huella prueba", png)
        assertArrayEquals(png, rule.server.images()["huella prueba"])
        // Log switched off: nothing is sent.
        cfg.click(R.id.logSwitch)
        AppLog.uploadImage("apagado", png)
        assertFalse("apagado" in rule.server.images())
    }

    @Test
    fun updateInstallsANewerVersionAndTellsUpToDateAndErrors() {
        val cfg = launch<ConfigActivity>()
        // Taps update and waits until the status line shows the expected text.
        fun check(expected: String) {
            cfg.click(R.id.updateButton)
            waitFor { cfg.text(R.id.updateText) == expected }
        }
        // The server has version 2; installing from this app is not allowed yet.
        check(app.getString(R.string.update_needs_permission))
        val allow = shadowOf(cfg).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, allow.action)
        assertEquals("package:${app.packageName}", allow.dataString)

        // Once installs are allowed, one installer session is opened for this package.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        check(app.getString(R.string.update_installing, 2))
        val session = app.packageManager.packageInstaller.mySessions.single()
        assertEquals(app.packageName, session.appPackageName)
        // The installer answers that the person must confirm: its screen opens.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // FLAG_NO_CREATE returns only the PendingIntent the app registered for this session, so
        // the !! fails if none exists; sending it stands in for the installer's request for
        // confirmation.
        android.app.PendingIntent.getBroadcast(app, session.sessionId, Intent(app, UpdateReceiver::class.java),
            android.app.PendingIntent.FLAG_NO_CREATE or android.app.PendingIntent.FLAG_MUTABLE)!!
            .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm))
        // The receiver must start the confirmation screen carried in the broadcast.
        waitFor { shadowOf(app).peekNextStartedActivity()?.action == confirm.action }

        // With version 1 and an empty file on the server, the app reports that it is up to date.
        rule.server.setUpdate(1, ByteArray(0))
        check(app.getString(R.string.update_uptodate, 1))
        // A path the server does not know answers 404, which the status line shows as an error.
        cfg.type(R.id.updateUrlInput, rule.server.url + "/nada/")
        check(app.getString(R.string.update_error, "HTTP 404"))
    }
}
