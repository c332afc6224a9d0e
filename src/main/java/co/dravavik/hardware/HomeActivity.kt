/*
 * Home screen that sends the user to sign-in, the POS, the ERP or the PIN-guarded settings,
 * depending on whether Session holds a user, and in the reader role signs users in from NFC
 * badges. onCreate wires the buttons, sets the log role, lays out the cards and jumps once per
 * process to the POS or Login. onResume applies kiosk policies, refreshes the session views and
 * turns on NFC reader mode, and onPause turns it off. The reader callback runs NfcAuth on the
 * callback thread and posts the result to onNfcResult, which signs in on Granted and shows a toast
 * for most other results.
 */
package co.dravavik.hardware

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.nfc.NfcAdapter
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import co.dravavik.hardware.pos.PosActivity

/**
 * The tablet's launcher home with the POS and ERP cards. In the reader role it
 * owns the NFC reader mode, so badging on this screen signs the user in.
 */
class HomeActivity : BrandActivity() {

    private lateinit var store: TabletStore
    private var nfcAdapter: NfcAdapter? = null

    private lateinit var sessionText: TextView

    override val showBrandHeader = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launcher starts first, so the remote log starts here for the whole app.
        AppLog.init(this)
        setContentView(R.layout.activity_home)

        store = TabletStore(this)
        sessionText = findViewById(R.id.sessionText)

        findViewById<View>(R.id.settingsButton).setOnClickListener {
            // ConfigActivity is started from the block handed to PinDialog.require, never directly
            // from the click.
            PinDialog.require(this, store) {
                startActivity(Intent(this, ConfigActivity::class.java))
            }
        }
        findViewById<View>(R.id.loginButton).setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<View>(R.id.cardPos).setOnClickListener {
            // Not signed in? Sign in first.
            val destination = if (Session.user == null) LoginActivity::class.java
            else PosActivity::class.java
            startActivity(Intent(this, destination))
        }
        findViewById<View>(R.id.cardErp).setOnClickListener {
            // Not signed in? Sign in first; otherwise open the ERP for this user.
            val session = Session.user
            if (session == null) {
                startActivity(Intent(this, LoginActivity::class.java))
            } else {
                // The ERP is opened for the signed-in user's id; nothing is passed when no one is
                // signed in, because Login is shown instead.
                ErpWebActivity.openErp(this, session.id)
            }
        }
        findViewById<Button>(R.id.logoutButton).setOnClickListener {
            Session.logout()
            refreshSession()
        }

        // getDefaultAdapter returns null on devices without NFC, so the field stays nullable and
        // onResume and onPause reach it through safe calls.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        arrangeCards()
        // onResume repeats this isReader check with the same smallest screen width to decide
        // whether to turn on reader mode, so the logged role matches whether badges are read here.
        AppLog.role = if (store.isReader(resources.configuration.smallestScreenWidthDp)) "lector" else "credencial"
        AppLog.i("home", "Inicio. rol=${AppLog.role}")

        openPosOnLaunch(savedInstanceState)
    }

    // On the first launch, go straight to the POS (or Login when nobody is signed in).
    private fun openPosOnLaunch(savedInstanceState: Bundle?) {
        // A null bundle skips recreation after a configuration change, and launchedOnce skips a
        // new Home instance later in the same process.
        if (savedInstanceState == null && !launchedOnce) {
            launchedOnce = true
            val destination = if (Session.user == null) LoginActivity::class.java
            else PosActivity::class.java
            startActivity(Intent(this, destination))
        }
    }

    /** Side by side in landscape, stacked otherwise. */
    private fun arrangeCards() {
        val locked = store.lockedOrientation
        // With rotation allowed, the current configuration decides the layout. Otherwise the
        // stored lock decides it, so a lock of REVERSE_LANDSCAPE still gives a horizontal row.
        val landscape = if (store.allowRotation) {
            resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        } else {
            locked == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||
                locked == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        }
        val cards = findViewById<LinearLayout>(R.id.homeCards)

        cards.orientation = if (landscape) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        for (i in 0 until cards.childCount) {
            val card = cards.getChildAt(i)
            val lp = card.layoutParams as LinearLayout.LayoutParams
            // Each card gets a fixed 260 dp converted to pixels, for example 520 px at density
            // 2.0, and weight 0 keeps the row from stretching it.
            lp.width = (260 * resources.displayMetrics.density).toInt()
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.weight = 0f
            card.layoutParams = lp
        }
    }

    override fun onResume() {
        super.onResume()
        // Arm Device Owner kiosk lockdown (no-op unless provisioned).
        if (store.kioskEnabled) Kiosk.apply(this, true)
        Kiosk.preferNfcLogin(this)
        refreshSession()
        nfcAdapter?.let { adapter ->
            if (adapter.isEnabled && store.isReader(resources.configuration.smallestScreenWidthDp)) {
                // Reader mode polls NFC-A and NFC-B tags and skips the NDEF check, so the raw tag
                // reaches nfcCallback.
                adapter.enableReaderMode(
                    this,
                    nfcCallback,
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                    null,
                )
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Reader mode is turned off on pause, so badges are read only while Home is in the
        // foreground.
        nfcAdapter?.disableReaderMode(this)
    }

    /**
     * Reader callbacks arrive off the main thread. The tech list is logged by short class name, so
     * android.nfc.tech.IsoDep is logged as IsoDep.
     */
    private val nfcCallback = NfcAdapter.ReaderCallback { tag ->
        AppLog.i("nfc", "Toque NFC en el inicio. tecnologías=${
            tag.techList.joinToString { it.substringAfterLast('.') }
        }")
        val result = NfcAuth.process(applicationContext, tag, null)
        AppLog.i("nfc", "Resultado en el inicio: $result")
        // NfcAuth runs on the callback thread, and only the toast and view updates move to the UI
        // thread.
        runOnUiThread { onNfcResult(result) }
    }

    private fun onNfcResult(result: AuthResult) {
        when (result) {
            is AuthResult.Enrolled -> Unit
            is AuthResult.AlreadyEnrolled -> Unit
            is AuthResult.Granted -> {
                // The session records the NFC method string, which refreshSession then shows next
                // to the user's name.
                Session.login(result.user, getString(R.string.method_nfc))
                refreshSession()
                Toast.makeText(
                    this,
                    getString(R.string.result_granted, result.user.name),
                    Toast.LENGTH_LONG,
                ).show()
            }
            is AuthResult.Inactive ->
                Toast.makeText(
                    this,
                    getString(R.string.result_inactive, result.userName),
                    Toast.LENGTH_LONG,
                ).show()
            // UnknownCredential and VerificationFailed are matched by equality, without is, so
            // they are single objects.
            AuthResult.UnknownCredential ->
                Toast.makeText(this, R.string.result_unknown, Toast.LENGTH_SHORT).show()
            is AuthResult.NotCredential ->
                Toast.makeText(
                    this,
                    if (result.phoneLike) R.string.result_phone_off else R.string.result_not_credential,
                    Toast.LENGTH_LONG,
                ).show()
            AuthResult.VerificationFailed -> Toast.makeText(
                this, R.string.result_failed, Toast.LENGTH_SHORT,
            ).show()
            is AuthResult.Error -> Toast.makeText(
                this,
                getString(R.string.result_error, result.message),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun refreshSession() {
        val user = Session.user
        val has = user != null
        // The views toggle in pairs: the session text and logout show when there is a user, and
        // the spacer and login show when there is none.
        sessionText.visibility = if (has) View.VISIBLE else View.GONE
        findViewById<View>(R.id.sessionSpacer).visibility = if (has) View.GONE else View.VISIBLE
        findViewById<View>(R.id.logoutButton).visibility = if (has) View.VISIBLE else View.GONE
        findViewById<View>(R.id.loginButton).visibility = if (has) View.GONE else View.VISIBLE
        if (user != null) {
            // With no user the text is left unchanged but hidden.
            sessionText.text = getString(R.string.home_user, user.name, Session.method)
        }
    }

    @Deprecated("Home is the root screen; back does nothing in kiosk mode")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Home is the kiosk floor: nothing behind it while kiosk is on.
        if (!store.kioskEnabled) super.onBackPressed()
    }

    /**
     * launchedOnce lives as long as the process, so it resets to false only when the process is
     * restarted.
     */
    private companion object {
        /** The launch jump to POS/Login happens once per process, not per resume. */
        var launchedOnce = false
    }
}
