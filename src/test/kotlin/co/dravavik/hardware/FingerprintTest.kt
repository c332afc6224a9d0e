/*
 * Tests fingerprint enrolment, sign-in and the capture test against a simulated USB sensor.
 * plugSensor grants camera access and registers a USB device. UVCCamera.feed then pushes a
 * synthetic finger image to whichever screen is reading, and place waits for that screen's text to
 * change. Screens are opened through open so closeScreens can tear them all down after each test.
 * The tests check that three agreeing samples are stored in FingerprintVault. They also check that
 * another finger, or one stored for someone else, is rejected, that the enrolled finger signs in
 * while another is refused, and that the capture test scores and uploads each image.
 */
package co.dravavik.hardware

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import co.dravavik.hardware.pos.PosActivity
import com.serenegiant.usb.UVCCamera
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FingerprintTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app
    /**
     * Every controller opened through open is kept here so closeScreens can take it through pause,
     * stop and destroy.
     */
    private val screens = mutableListOf<ActivityController<out Activity>>()
    /**
     * The first entry of the fingers array; the same text is the button tag and the finger name in
     * the result strings.
     */
    private val thumb get() = app.resources.getStringArray(R.array.fingers)[0]

    // Screens are closed so their scanner lets go of the sensor and no stream outlives the test.
    @After fun closeScreens() = screens.forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * setup takes the screen through create, start and resume before it is returned.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).also { screens += it }.setup().get()

    /** The sensor is plugged in, with USB and camera permission granted. */
    private fun plugSensor() {
        // Camera permission is granted up front, since the capture screen otherwise asks for it
        // first, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The device is built with fixed identifiers and a stub serial reader; passing true to
        // addOrUpdateUsbDevice also grants USB permission for it.
        val dev = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2075, 0x1084, 0xEF, 2, 1, "Sunplus", "Huella", "1.0",
            arrayOf(), "0001", false, false, false, false, true)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(p: String?) = "0001" })
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(dev, true)
    }

    /** Opens the enrol screen for the user and picks the right thumb on the hand picker. */
    private fun openEnrol(userId: String): FingerprintEnrollActivity {
        // The user id is passed in the user_id extra.
        val screen = open(FingerprintEnrollActivity::class.java,
            Intent(app, FingerprintEnrollActivity::class.java).putExtra("user_id", userId))
        // The hand picker tags each finger's button with its name.
        screen.window.decorView.findViewWithTag<Button>(thumb).performClick()
        return screen
    }

    /** Places one finger on the sensor and waits until the view [id] shows [shown]. */
    private fun place(screen: Activity, finger: ByteArray, id: Int, shown: String) {
        // Each feed is one 640 by 484 frame; the wait allows up to 60 s because the screen handles
        // the frame asynchronously.
        UVCCamera.feed(640, 484, finger)
        waitFor(60_000) { screen.text(id) == shown }
    }

    /** Enrols finger 1 as the user's right thumb through the enrol screen, three placements. */
    private fun enrolThumb(userId: String): FingerprintEnrollActivity {
        val screen = openEnrol(userId)
        // The same finger is placed three times with different offsets, and progress reads 2 of 3,
        // then 3 of 3, then done.
        place(screen, syntheticFinger(1), R.id.scanDetail, app.getString(R.string.enroll_next, 2, 3))
        place(screen, syntheticFinger(1, 6, -4), R.id.scanDetail, app.getString(R.string.enroll_next, 3, 3))
        place(screen, syntheticFinger(1, -5, 3), R.id.scanStatus, app.getString(R.string.enroll_done, thumb))
        return screen
    }

    @Test
    fun enrolSavesThreeMatchingSamplesThatOutliveTheScreen() {
        plugSensor()
        val user = UserStore(app).create("Ana Ruiz")!!
        val screen = openEnrol(user.id)
        place(screen, syntheticFinger(1), R.id.scanDetail, app.getString(R.string.enroll_next, 2, 3))
        place(screen, syntheticFinger(1, 6, -4), R.id.scanDetail, app.getString(R.string.enroll_next, 3, 3))
        // The third sample and a fourth are queued together: the fourth comes after the save and is dropped.
        screen.onCaptured(Sample(640, 484, syntheticFinger(1, -5, 3), 1.0))
        screen.onCaptured(Sample(640, 484, syntheticFinger(1, 3, -5), 1.0))
        // The screen's private executor is reached by reflection. Shutting it down and awaiting it
        // lets both queued samples finish before the checks.
        val worker = FingerprintEnrollActivity::class.java.getDeclaredField("executor").apply { isAccessible = true }.get(screen)
        (worker as ExecutorService).apply { shutdown(); awaitTermination(60, TimeUnit.SECONDS) }
        // Finishing is delayed, and 1.5 s of main-looper time lets it happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(app.getString(R.string.enroll_done, thumb), screen.text(R.id.scanStatus))
        assertTrue(screen.isFinishing)

        // single() shows that the dropped fourth sample added no second reference.
        val ref = UserStore(app).byId(user.id)!!.fingerprints.single()
        assertEquals(thumb, ref.finger)
        // A new vault reads the three samples back as templates.
        val saved = FingerprintVault(app).get(ref.id)
        assertEquals(3, saved.size)
        // Each of the three stored templates must deserialize without error.
        saved.forEach { FingerprintMatcherUtil.deserialize(it) }
    }

    @Test
    fun enrolDropsAnotherFingerAndRefusesOneStoredForSomeoneElse() {
        plugSensor()
        val store = UserStore(app)
        val ana = store.create("Ana Ruiz")!!
        val index = app.resources.getStringArray(R.array.fingers)[1]
        // Ana's index finger is stored directly, without the enrol screen, as one template of
        // finger 1 with no offset.
        val anaRef = store.addFingerprint(ana.id, index)
        val template = FingerprintMatcherUtil.extract(Sample(640, 484, syntheticFinger(1), 1.0))
        FingerprintVault(app).put(anaRef.id, listOf(FingerprintMatcherUtil.serialize(template)))
        val beto = store.create("Beto Díaz")!!

        val screen = openEnrol(beto.id)
        // Beto's first sample is the same finger, yet it is accepted; the clash with Ana shows up
        // only after the third accepted sample.
        place(screen, syntheticFinger(1, 4, 4), R.id.scanDetail, app.getString(R.string.enroll_next, 2, 3))
        // A sample of another finger does not count.
        place(screen, syntheticFinger(2), R.id.scanDetail, app.getString(R.string.enroll_progress, 1, 3))
        place(screen, syntheticFinger(1, -3, 5), R.id.scanDetail, app.getString(R.string.enroll_next, 3, 3))
        place(screen, syntheticFinger(1, 5, -2), R.id.scanStatus, app.getString(R.string.enroll_duplicate, "Ana Ruiz", index))
        // Nothing was saved for Beto.
        assertTrue(store.byId(beto.id)!!.fingerprints.isEmpty())
    }

    @Test
    fun enrolledFingerSignsInAndAnotherIsRefused() {
        plugSensor()
        val user = UserStore(app).create("Ana Ruiz")!!
        enrolThumb(user.id)
        // Reader mode is switched on so the login screen reads fingers.
        TabletStore(app).setReader(true)

        val login = open(LoginActivity::class.java)
        // A different finger is refused: the status carries its score and the detail suggests the
        // ERP.
        place(login, syntheticFinger(2), R.id.loginDetail, app.getString(R.string.login_use_erp_hint))
        val refused = login.text(R.id.loginStatus)
        val score = Regex("\\d+").find(refused)!!.value
        assertEquals(app.getString(R.string.login_fail, score), refused)
        // 40 is the threshold the capture screen also prints, and this refused score lies below
        // it.
        assertTrue(score.toInt() < 40)
        assertNull(Session.user)

        // The enrolled finger, at a new offset, signs the user in.
        UVCCamera.feed(640, 484, syntheticFinger(1, 5, -3))
        waitFor(60_000) { Session.user != null }
        assertEquals(user.id, Session.user!!.id)
        assertEquals(app.getString(R.string.method_fingerprint), Session.method)
        assertEquals(app.getString(R.string.login_ok, "Ana Ruiz"), login.text(R.id.loginStatus))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(login.isFinishing)
        assertEquals(PosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun captureTestScoresEachCaptureAgainstThePreviousAndUploadsIt() {
        plugSensor()
        val screen = open(FingerprintCaptureActivity::class.java)
        // The first capture has nothing to compare against, so the detail shows a hint and a
        // thumbnail appears.
        place(screen, syntheticFinger(3), R.id.scanStatus, app.getString(R.string.capture_done, 1))
        assertEquals(app.getString(R.string.capture_test_hint), screen.text(R.id.scanDetail))
        assertNotNull(screen.findViewById<ImageView>(R.id.scanThumb).drawable)

        place(screen, syntheticFinger(3, -6, 4), R.id.scanStatus, app.getString(R.string.capture_done, 2))
        val detail = screen.text(R.id.scanDetail)
        val score = Regex("\\d+").find(detail)!!.value
        // The second capture is scored against the first, with 40 shown as the threshold.
        assertEquals(app.getString(R.string.capture_score, score, "40"), detail)
        assertTrue(score.toInt() >= 40)

        // Each capture is uploaded to the rule's server under a numbered name, and the stored
        // bytes begin with the PNG signature.
        val images = rule.server.images()
        assertEquals(listOf("huella_auto_1", "huella_auto_2"), images.keys.toList())
        assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()),
            images.getValue("huella_auto_2").copyOf(4))
    }

    @Test
    fun scannerAsksForTheCameraThenReportsAMissingSensor() {
        val c = Robolectric.buildActivity(FingerprintCaptureActivity::class.java).also { screens += it }.setup()
        // Without camera permission, the screen requests it first.
        assertEquals(Manifest.permission.CAMERA, shadowOf(c.get()).lastRequestedPermission.requestedPermissions.single())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // After the grant, pause and resume make the screen start the sensor, which is missing
        // because no USB device was added.
        c.pause().resume()
        waitFor { c.get().text(R.id.scanStatus) == app.getString(R.string.capture_error, app.getString(R.string.capture_no_sensor)) }
    }
}
