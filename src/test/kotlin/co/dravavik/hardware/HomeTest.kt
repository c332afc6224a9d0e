/*
 * Tests the home screen: its launcher entry, how its cards and buttons route by session, the exit
 * PIN that guards the settings, and sign-in by tapping a phone on the NFC reader. next pops the
 * next started activity's class name, so each check consumes exactly one start. typePin fills and
 * confirms whichever PIN dialog is on top. The PhoneOnReader shadow, together with nfcReader and
 * phoneTag, lets the last test present a phone whose credential is unknown at first and then
 * registered to the user.
 */
package co.dravavik.hardware

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import co.dravavik.hardware.pos.PosActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneOnReader::class])
class HomeTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    /**
     * Reading the next started activity removes it, so starts the test does not care about must be
     * read off first; the result is null when nothing was started.
     */
    private fun next(): String? = shadowOf(app).nextStartedActivity?.component?.className

    private fun typePin(pin: String) {
        // topDialog is read again for each step because the PIN flow can replace the dialog
        // between entries.
        topDialog().findViewById<EditText>(R.id.pinInput).setText(pin)
        topDialog().clickButton(R.id.pinOk)
    }

    @Test
    fun launcherShowsHomeAndFirstSendsToLogin() {
        // Resolving the launch intent through the package manager checks the manifest's launcher
        // entry.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()

        assertTrue(home.findViewById<View>(R.id.cardPos).isShown)
        assertTrue(home.findViewById<View>(R.id.loginButton).isShown)
        // With no session, home sends the user to login at once.
        val next: Intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }

    @Test
    fun signedInFirstLaunchOpensPosAndCardsFollowTheSession() {
        rule.signIn()
        val home = launch<HomeActivity>()
        // A signed-in first launch goes straight to the POS.
        assertEquals(PosActivity::class.java.name, next())
        assertEquals("Laura Gómez · entró con ERP", home.text(R.id.sessionText))
        assertFalse(home.findViewById<View>(R.id.loginButton).isShown)
        home.click(R.id.cardPos)
        assertEquals(PosActivity::class.java.name, next())

        // Logging out clears the session, after which the cards and the login button all lead to
        // login.
        home.click(R.id.logoutButton)
        assertNull(Session.user)
        assertFalse(home.findViewById<View>(R.id.sessionText).isShown)
        assertTrue(home.findViewById<View>(R.id.loginButton).isShown)
        home.click(R.id.cardPos)
        assertEquals(LoginActivity::class.java.name, next())
        home.click(R.id.cardErp)
        assertEquals(LoginActivity::class.java.name, next())
        home.click(R.id.loginButton)
        assertEquals(LoginActivity::class.java.name, next())
    }

    @Test
    fun exitPinIsSetChangedAndRemovedInConfigAndGuardsTheSettings() {
        val store = TabletStore(app)
        val home = launch<HomeActivity>()
        // Discards the start home makes on launch.
        next()
        // No PIN yet: the settings open at once.
        home.click(R.id.settingsButton)
        assertEquals(ConfigActivity::class.java.name, next())

        val config = launch<ConfigActivity>()
        config.click(R.id.pinButton)
        typePin("2468")
        assertEquals(app.getString(R.string.pin_saved), config.text(R.id.statusText))
        // Only a hash is stored, equal to hashPin of the PIN and not empty.
        assertEquals(store.hashPin("2468"), store.pinHash)
        assertNotEquals("", store.pinHash)

        // Settings ask for it; a wrong PIN is refused and the dialog stays.
        home.click(R.id.settingsButton)
        typePin("1111")
        // A wrong PIN sets an error on the field and starts nothing.
        assertEquals(app.getString(R.string.pin_wrong), topDialog().findViewById<EditText>(R.id.pinInput).error)
        assertTrue(topDialog().isShowing)
        assertNull(next())
        typePin("2468")
        assertEquals(ConfigActivity::class.java.name, next())

        // Changing it asks for the current one first; an empty new PIN removes it.
        config.click(R.id.pinButton)
        // The first entry confirms the current PIN, and the second sets the new one.
        typePin("2468")
        typePin("1357")
        assertTrue(store.pinMatches("1357"))
        assertFalse(store.pinMatches("2468"))
        config.click(R.id.pinButton)
        typePin("1357")
        // An empty new PIN stores an empty hash, and settings then open with no prompt.
        typePin("")
        assertEquals("", store.pinHash)
        home.click(R.id.settingsButton)
        assertEquals(ConfigActivity::class.java.name, next())
    }

    @Test
    fun readerBadgeTapSignsInAndAnUnknownPhoneIsRefused() {
        // The reader must exist before home launches so the screen can put it into reader mode.
        val reader = nfcReader()
        val user = rule.signIn()
        // Logging out keeps the user stored, so only the phone's credential decides the tap.
        Session.logout()
        val home = launch<HomeActivity>()
        assertTrue(reader.isInReaderMode)

        // An unregistered phone is refused with a toast and no session.
        reader.dispatchTagDiscovered(phoneTag())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.result_unknown), ShadowToast.getTextOfLatestToast())
        assertNull(Session.user)

        // PhoneCredential holds the id and secret the phone answers with; storing them in hex as
        // the user's credential makes the next tap match.
        val phone = PhoneCredential(app)
        UserStore(app).addCredential(user.id, Credential(phone.id.toHex(), phone.secret.toHex(), "Celular 1", 0L))
        reader.dispatchTagDiscovered(phoneTag())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(user.id, Session.user!!.id)
        assertEquals(app.getString(R.string.result_granted, user.name), ShadowToast.getTextOfLatestToast())
        // The session line names the NFC method after a tap sign-in.
        assertEquals("Laura Gómez · entró con NFC", home.text(R.id.sessionText))
    }
}
