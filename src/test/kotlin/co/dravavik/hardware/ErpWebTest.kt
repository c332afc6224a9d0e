/*
 * Tests how the app opens ERP pages in ErpWebActivity through one-time sign-in links. openedUrl
 * reads the next started activity, launches it as ErpWebActivity and returns the address its
 * WebView loaded. browse then acts as a browser against the rule's server, following the single
 * redirect by hand with the cookie it got. Together they show that each link signs in once, lands
 * on the page asked for and is refused on reuse, and that a user with no ERP token gets a toast
 * instead.
 */
package co.dravavik.hardware

import android.content.Intent
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ErpWebTest {
    @get:Rule val rule = AppRule()
    private val app get() = rule.app

    /** What a browser shows after opening [url]: the sign-in answer, then its redirect with the cookie. */
    private fun browse(url: String): Pair<Int, String> {
        val enter = URL(url).openConnection() as HttpURLConnection
        // Redirects are not followed automatically, because the cookie from this answer must be
        // carried to the next request by hand.
        enter.instanceFollowRedirects = false
        // Any status other than 302 is returned with an empty page, for example 403 for a spent
        // link.
        if (enter.responseCode != 302) return enter.responseCode to ""
        // Location is resolved against the first URL, so a relative redirect works too.
        val page = URL(URL(url), enter.getHeaderField("Location")).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        // Only the name=value part of the cookie is sent; its attributes after the first semicolon
        // are dropped.
        page.setRequestProperty("Cookie", enter.getHeaderField("Set-Cookie").substringBefore(';'))
        return page.responseCode to page.inputStream.bufferedReader().readText()
    }

    /** The ERP screen the app opens next, and the address its WebView loads. */
    private fun openedUrl(): String {
        // The start can happen after the opening call returns, so the test waits for it.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ErpWebActivity::class.java.name, intent.component!!.className)
        val web = launch<ErpWebActivity>(intent).findViewById<WebView>(R.id.erpWeb)
        val url = shadowOf(web).lastLoadedUrl
        // The loaded sign-in page is logged without its one-time part.
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(ShadowLog.getLogsForTag("DravavikHW").none { "/app/enter/" in it.msg })
        return url
    }

    @Test
    fun erpCardAndPagesOpenAOneTimeLinkThatSignsTheWebViewIn() {
        val user = rule.signIn()
        val home = launch<HomeActivity>()
        // Home starts an activity on launch; that intent is discarded so the next one read is the
        // ERP screen.
        shadowOf(app).nextStartedActivity
        home.click(R.id.cardErp)
        val url = openedUrl()
        assertTrue(url, url.startsWith(rule.server.url + "/app/enter/"))
        val (status, page) = browse(url)
        assertEquals(200, status)
        assertTrue(page, page.contains("ERP") && page.contains("Laura Gómez"))
        // The link is spent once used.
        assertEquals(403, browse(url).first)

        // Each opener creates a fresh link that lands on its own page; the customer page also
        // takes a customer id, here 4.
        ErpWebActivity.openInvoices(app, user.id)
        assertTrue(browse(openedUrl()).second.contains("Facturas de venta"))
        ErpWebActivity.openCashClosing(app, user.id)
        assertTrue(browse(openedUrl()).second.contains("Cierre de caja"))
        ErpWebActivity.openCustomer(app, user.id, 4)
        assertTrue(browse(openedUrl()).second.contains("María López"))
    }

    @Test
    fun aUserWithoutErpTokenIsToldToSignInWithTheErp() {
        // A user created locally has no ERP token, so no link can be made.
        val local = UserStore(app).create("Ana Ruiz")!!
        ErpWebActivity.openErp(app, local.id)
        assertEquals(app.getString(R.string.web_needs_erp_user), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
