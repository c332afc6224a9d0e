/*
 * Covers the user screens. UsersActivity links an ERP account and lists it. UserDetailActivity's
 * actions (deactivate, remove credential, remove fingerprint, delete) each go through a PIN dialog
 * checked against the tablet's stored PIN hash. pickAndPin picks an item in the chooser dialog,
 * then types a PIN in the dialog that replaces it.
 */
package co.dravavik.hardware

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UsersTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    private fun pickAndPin(item: Int, pin: String) {
        (topDialog().findViewById<LinearLayout>(R.id.bdItems).getChildAt(item) as Button).performClick()
        topDialog().findViewById<EditText>(R.id.pinInput).setText(pin)
        topDialog().clickButton(R.id.pinOk)
    }

    @Test
    fun usersListLinksAnErpUserAndOpensItsDetail() {
        // Built with a controller rather than launch, so the same screen can be paused and resumed
        // later.
        val screen = Robolectric.buildActivity(UsersActivity::class.java).setup()
        val users = screen.get()
        // With no users stored, the empty-state view is visible.
        assertTrue(users.findViewById<View>(R.id.usersEmpty).isShown)

        users.click(R.id.createUserButton)
        // Signing in with ERP credentials creates the local user and opens its detail screen in
        // the background; waitFor covers that delay.
        topDialog().signInWith("caja@dravavik.test", "caja123")
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val cashier = UserStore(app).byErpEmail("caja@dravavik.test")!!
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(UserDetailActivity::class.java.name, opened.component!!.className)
        assertEquals(cashier.id, opened.getStringExtra("user_id"))

        // Back on the list, the new user is a row that opens the same detail.
        UserStore(app).setActive(cashier.id, false)
        // Pause and resume make the screen show the store's current users, including the new one.
        screen.pause().resume()
        val list = users.findViewById<ListView>(R.id.usersList)
        assertEquals(View.GONE, users.findViewById<View>(R.id.usersEmpty).visibility)
        // The row text is built from the same user_row resource and arguments as the screen builds
        // it.
        assertEquals(app.getString(R.string.user_row, cashier.name, 0, 0, " (inactivo)"), list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        assertEquals(cashier.id, shadowOf(app).nextStartedActivity.getStringExtra("user_id"))
    }

    @Test
    fun detailActionsEachAskThePin() {
        // The PIN hash must be stored before the detail screen asks for it.
        TabletStore(app).apply { pinHash = hashPin("2468") }
        val user = rule.signIn()
        val users = UserStore(app)
        // The credential id is 32 hex characters; the info line shows only its first 8,
        // "00112233".
        users.addCredential(user.id, Credential("00112233445566778899aabbccddeeff", "ab".repeat(32), "Celular 1", 0L))
        val finger = users.addFingerprint(user.id, "Índice derecho")
        // One stored sample in the vault gives the "(1 muestras)" count.
        FingerprintVault(app).put(finger.id, listOf(byteArrayOf(1, 2, 3)))
        val detail = launch<UserDetailActivity>(Intent(app, UserDetailActivity::class.java).putExtra("user_id", user.id))
        assertTrue(detail.text(R.id.userInfo).contains("• Celular 1  (id 00112233)"))
        assertTrue(detail.text(R.id.userInfo).contains("• Índice derecho (1 muestras)"))

        // Wrong PIN: nothing changes; the right one deactivates.
        detail.click(R.id.activeButton)
        topDialog().findViewById<EditText>(R.id.pinInput).setText("1111")
        topDialog().clickButton(R.id.pinOk)
        // After a wrong PIN, the user stays active and a PIN dialog is still on top to try again.
        assertTrue(users.byId(user.id)!!.active)
        topDialog().findViewById<EditText>(R.id.pinInput).setText("2468")
        topDialog().clickButton(R.id.pinOk)
        assertEquals(false, users.byId(user.id)!!.active)
        assertEquals(app.getString(R.string.btn_activate), detail.text(R.id.activeButton))
        assertTrue(detail.text(R.id.userInfo).startsWith(app.getString(R.string.user_status_inactive)))

        detail.click(R.id.removeCredentialButton)
        pickAndPin(0, "2468")
        assertTrue(users.byId(user.id)!!.credentials.isEmpty())
        detail.click(R.id.removeFingerprintButton)
        pickAndPin(0, "2468")
        assertTrue(users.byId(user.id)!!.fingerprints.isEmpty())
        // Removing the fingerprint also empties its samples in FingerprintVault.
        assertTrue(FingerprintVault(app).get(finger.id).isEmpty())
        assertTrue(detail.text(R.id.userInfo).contains(app.getString(R.string.fp_none)))

        detail.click(R.id.deleteUserButton)
        // Deleting asks for confirmation first, then the PIN.
        topDialog().clickButton(R.id.bdOk)
        topDialog().findViewById<EditText>(R.id.pinInput).setText("2468")
        topDialog().clickButton(R.id.pinOk)
        assertNull(users.byId(user.id))
        // Deleting the user also drops its stored ERP token, and the detail screen closes.
        assertNull(users.erpToken(user.id))
        assertTrue(detail.isFinishing)
    }
}
