package co.dravavik.hardware

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import co.dravavik.hardware.pos.PosState
import co.dravavik.standin.StandIn
import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Each test gets a fresh stand-in server with the ERP, log and update settings pointing at it (as
 * ConfigActivity would set them), and the process-wide state of the app as after a restart.
 */
class AppRule : ExternalResource() {
    lateinit var server: StandIn
    val app get() = RuntimeEnvironment.getApplication()

    override fun before() {
        server = StandIn.start()
        TabletStore(app).apply {
            erpUrl = server.url
            logUrl = server.url
            updateUrl = server.url
        }
        Session.logout()
        PosState.reset()
        // A new process: the launcher's first jump and the log's context start again.
        HomeActivity::class.java.getDeclaredField("launchedOnce").apply { isAccessible = true }.set(null, false)
        AppLog::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, app)
    }

    override fun after() = server.stop()

    /** The tablet's network has (or lacks) internet access, as PosSync.hasNetwork asks. */
    fun online(on: Boolean = true) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    /** Signs in with an ERP account through the app's own client and user store. */
    fun signIn(email: String = "admin@dravavik.test", password: String = "admin123"): UserProfile {
        val login = ErpClient.login(server.url, email, password).getOrThrow()
        val user = UserStore(app).link(login)
        Session.login(user, app.getString(R.string.method_erp))
        return user
    }
}

/** Runs the main looper until [done] holds, letting the app's worker threads go on meanwhile. */
fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.currentTimeMillis() > end) fail("Timed out waiting")
        Thread.sleep(20)
    }
}

inline fun <reified T : Activity> launch(intent: android.content.Intent? = null): T =
    Robolectric.buildActivity(T::class.java, intent).setup().get()

/** This view and every view under it, in layout order. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

fun Activity.type(id: Int, value: String) = findViewById<EditText>(id).setText(value)

/** The dialog on top (BrandDialog, PinDialog and AlertDialog all are android.app dialogs). */
fun topDialog(): android.app.Dialog = ShadowDialog.getLatestDialog() ?: error("no dialog")

fun android.app.Dialog.clickButton(id: Int) {
    findViewById<Button>(id).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun android.app.Dialog.textOf(id: Int): String = findViewById<TextView>(id).text.toString()
