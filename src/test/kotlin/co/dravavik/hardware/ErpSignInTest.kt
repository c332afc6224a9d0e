/*
 * Tests signing in through the ERP from the login screen, with the ERP served by AppRule's test
 * server. A good mail and password create or re-link a local user, store that user's ERP token and
 * start a Session. A blank mail, a wrong password or an unreachable server leave no user and no
 * session. The two helpers drive the shared BrandDialog: signInWith fills the mail and password
 * and accepts the dialog. dialogShowing waits for a dialog opened from a worker thread to show an
 * exact text.
 */
package co.dravavik.hardware

import android.app.Dialog
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import co.dravavik.hardware.pos.PosActivity
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Fills BrandDialog.credentials and accepts it. */
fun Dialog.signInWith(email: String, password: String) {
    // bdInput takes the mail and bdInput2 the password; both must be set before the OK click.
    findViewById<EditText>(R.id.bdInput).setText(email)
    findViewById<EditText>(R.id.bdInput2).setText(password)
    clickButton(R.id.bdOk)
}

/** Waits for a new dialog on top showing [text] in [id] (dialogs opened from worker threads). */
fun dialogShowing(id: Int, text: String): Dialog {
    // Only the latest dialog is checked. A missing dialog or view counts as not yet shown, and the
    // view's text must equal the given text exactly.
    waitFor { ShadowDialog.getLatestDialog()?.let { it.isShowing && it.findViewById<android.widget.TextView>(id)?.text?.toString() == text } == true }
    return topDialog()
}

@RunWith(RobolectricTestRunner::class)
class ErpSignInTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    @Test
    fun erpButtonCreatesTheUserWithItsTokenThenOffersEnrolmentOrPos() {
        // The reader is switched off, so the login screen starts in credential mode and does not
        // open the ERP dialog by itself as it does in the second test.
        TabletStore(app).setReader(false)
        val login = launch<LoginActivity>()
        assertEquals(app.getString(R.string.login_credential_mode), login.text(R.id.loginStatus))
        login.click(R.id.loginErp)
        topDialog().signInWith("admin@dravavik.test", "admin123")

        // The offer names the ERP user, showing that the local account took its name from the ERP
        // reply.
        val offer = dialogShowing(R.id.bdTitle, app.getString(R.string.erp_enroll_title, "Laura Gómez"))
        val user = UserStore(app).byErpEmail("admin@dravavik.test")!!
        assertEquals("Laura Gómez", user.name)
        assertEquals(user, Session.user)
        assertEquals(app.getString(R.string.method_erp), Session.method)
        // The stored token is a live one on the ERP.
        val token = UserStore(app).erpToken(user.id)!!
        // A successful web link built with this token shows that the rule's server still accepts
        // the stored token.
        assertTrue(ErpClient.webLink(rule.server.url, token, "/erp/", null).isSuccess)

        val items = offer.findViewById<LinearLayout>(R.id.bdItems)
        // The offer holds three buttons; the third opens the POS and finishes the login screen.
        assertEquals(3, items.childCount)
        (items.getChildAt(2) as Button).performClick()
        // The click's work is posted to the main looper, so the looper is drained before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(login.isFinishing)
        assertEquals(PosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Signing in again re-links the same local user: reactivated, with a new token. With a
        // finger already enrolled, the POS opens without the offer.
        UserStore(app).setActive(user.id, false)
        UserStore(app).addFingerprint(user.id, "Pulgar derecho")
        Session.logout()
        val again = launch<LoginActivity>()
        again.click(R.id.loginErp)
        // The mail is typed in a different case and still finds the stored user, as single() below
        // confirms.
        topDialog().signInWith("ADMIN@dravavik.test", "admin123")
        // Sign-in completes off the main thread, so the test waits until the session is set.
        waitFor { Session.user != null }
        // single() proves that no second local user was created.
        val relinked = UserStore(app).all().single()
        assertEquals(user.id, relinked.id)
        assertTrue(relinked.active)
        assertNotEquals(token, UserStore(app).erpToken(user.id))
        assertEquals(app.getString(R.string.login_ok, "Laura Gómez"), again.text(R.id.loginStatus))
        // The POS starts after a delay, and 1.6 s of main-looper time lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(PosActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun readerLoginAsksForTheErpAndRefusesEmptyMailWrongPasswordAndNoServer() {
        // A reader with no fingers enrolled opens the ERP sign-in by itself.
        val login = launch<LoginActivity>()
        // The dialog is raised from a worker thread, so the test waits for its title.
        val form = dialogShowing(R.id.bdTitle, app.getString(R.string.erp_dialog_title))

        // A mail of only spaces is refused before any request: the field shows an error and the
        // dialog stays open.
        form.signInWith("  ", "admin123")
        assertEquals(app.getString(R.string.erp_email_required), form.findViewById<EditText>(R.id.bdInput).error)
        assertTrue(form.isShowing)

        form.signInWith("admin@dravavik.test", "mala")
        // A wrong password brings up a message dialog, and its OK button dismisses it.
        dialogShowing(R.id.bdMessage, app.getString(R.string.erp_bad_credentials)).clickButton(R.id.bdOk)

        // Binding port 0 gets a free port, and closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        val closed = ServerSocket(0).use { it.localPort }
        // The ERP address is stored in TabletStore, and the next sign-in uses it.
        TabletStore(app).erpUrl = "http://127.0.0.1:$closed"
        login.click(R.id.loginErp)
        topDialog().signInWith("admin@dravavik.test", "admin123")
        dialogShowing(R.id.bdMessage, app.getString(R.string.erp_unreachable))

        // None of the three refusals created a user or a session.
        assertTrue(UserStore(app).all().isEmpty())
        assertNull(Session.user)
    }
}
