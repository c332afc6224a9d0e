package co.dravavik.hardware

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import android.os.Looper
import co.dravavik.hardware.pos.PosActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowNfcAdapter

/** A phone held to the reader: each ISO-DEP frame goes to the app's own HceService, as HCE hands it on. */
@Implements(IsoDep::class)
class PhoneOnReader : ShadowIsoDep() {
    @Implementation
    public override fun transceive(data: ByteArray): ByteArray = phone.processCommandApdu(data, null)

    companion object {
        lateinit var phone: HceService
    }
}

/** Turns this tablet's NFC on; the tablet is the reader, the phone (same app, credential side) answers in HceService. */
fun nfcReader(): ShadowNfcAdapter {
    PhoneOnReader.phone = Robolectric.buildService(HceService::class.java).create().get()
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    return Shadow.extract<ShadowNfcAdapter>(NfcAdapter.getDefaultAdapter(app)).apply { setEnabled(true) }
}

/** The tag a phone shows: a random 4-byte UID starting with 08 and ISO-DEP (tech 3). */
fun phoneTag(): Tag = Tag.createMockTag(byteArrayOf(0x08, 0x11, 0x22, 0x33), intArrayOf(3), arrayOf(Bundle()), 0L)

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneOnReader::class])
class NfcCredentialTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    @Test
    fun readerEnrolsThePhoneOnlyInItsWindowThenSignsInByChallenge() {
        val reader = nfcReader()
        val user = rule.signIn()
        Session.logout()
        val detail = launch<UserDetailActivity>(Intent(app, UserDetailActivity::class.java).putExtra("user_id", user.id))

        // The phone has not opened its window: it gives no secret.
        detail.click(R.id.addNfcButton)
        assertEquals(app.getString(R.string.status_enrolling_user, user.name), detail.text(R.id.userStatus))
        reader.dispatchTagDiscovered(phoneTag())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.result_failed), detail.text(R.id.userStatus))
        assertTrue(UserStore(app).byId(user.id)!!.credentials.isEmpty())

        // Opened on the phone (Config, "allow enrolment" for 60 s): the same reading session enrols it.
        val phone = PhoneCredential(app)
        phone.allowEnrollment()
        reader.dispatchTagDiscovered(phoneTag())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.result_enrolled_user, user.name), detail.text(R.id.userStatus))
        assertEquals(app.getString(R.string.btn_add_nfc), detail.text(R.id.addNfcButton))
        assertFalse(reader.isInReaderMode)
        val cred = UserStore(app).byId(user.id)!!.credentials.single()
        assertEquals(phone.id.toHex(), cred.idHex)
        assertEquals(phone.secret.toHex(), cred.secretHex)
        assertTrue(detail.text(R.id.userInfo).contains(app.getString(R.string.cred_title, 1)))
        assertFalse(phone.isEnrollmentOpen())

        // Later the phone's tap opens the sign-in screen (Kiosk routes TECH_DISCOVERED there): that same
        // tap answers the reader's challenge and the POS opens.
        val login = launch<LoginActivity>(
            Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setClass(app, LoginActivity::class.java)
                .putExtra(NfcAdapter.EXTRA_TAG, phoneTag()),
        )
        waitFor { Session.user != null }
        assertEquals(user.id, Session.user!!.id)
        assertEquals(app.getString(R.string.method_nfc), Session.method)
        assertEquals(app.getString(R.string.login_ok, user.name), login.text(R.id.loginStatus))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertTrue(login.isFinishing)
        assertEquals(PosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
