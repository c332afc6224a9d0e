package co.dravavik.hardware

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val rule = AppRule()

    @Test
    fun launcherShowsHomeAndFirstSendsToLogin() {
        val app = rule.app
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(HomeActivity::class.java.name, launch.component!!.className)
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()

        assertTrue(home.findViewById<android.view.View>(R.id.cardPos).isShown)
        assertTrue(home.findViewById<android.view.View>(R.id.loginButton).isShown)
        val next: Intent = shadowOf(home).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
    }
}
