package co.dravavik.hardware

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.machinezoo.sourceafis.FingerprintTemplate

/**
 * Pantalla de identificación. En tablets lectoras:
 *
 *  - Huella: una huella capturada se compara 1:N contra las plantillas locales
 *    de los usuarios activos (matching con SourceAFIS); si coincide, se
 *    autentica a ese usuario.
 *  - NFC: apoya la tarjeta/celular y se valida con NfcAuth.
 *
 * En cualquier equipo, “Entrar con ERP” autentica con el ERP y, si el usuario
 * no tiene huella registrada, puede enrolarla o registrar su tarjeta NFC ahí
 * mismo. Fuera de las lectoras se muestra el modo de credenciales.
 *
 * Toda autenticación exitosa inicia la sesión y abre la caja.
 */
class LoginActivity : ScannerActivity() {

    private lateinit var status: TextView
    private lateinit var detail: TextView
    private lateinit var thumb: ImageView

    private var nfcAdapter: NfcAdapter? = null
    /**
     * Written on the UI thread but read from scanner callbacks and worker threads. Volatile makes
     * the write visible there.
     */
    @Volatile
    private var finished = false
    /** Plantillas cargadas para identificar; null hasta la primera carga. */
    private var candidates: List<Candidate>? = null

    // Usuario que continúa a la caja al volver del enrolamiento opcional.
    private var pendingPosUser: UserProfile? = null

    override val minCoverage = 0.40
    override fun scannerEnabled(): Boolean = isReader()
    override fun onFingerPresent(present: Boolean) {}  // el login no reacciona a la presencia del dedo.

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        title = getString(R.string.login_title)

        status = findViewById(R.id.loginStatus)
        detail = findViewById(R.id.loginDetail)
        thumb = findViewById(R.id.loginThumb)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        findViewById<Button>(R.id.loginErp).setOnClickListener { erpLogin() }
        findViewById<Button>(R.id.loginClose).setOnClickListener { finish() }
        // En una lectora precarga la base de huellas en segundo plano.
        if (isReader()) Thread { loadCandidates() }.start()
        // La tarjeta que abrió esta pantalla (NFC TECH_DISCOVERED, ver Kiosk) se identifica igual.
        @Suppress("DEPRECATION")
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG)
        if (tag != null && isReader()) Thread { nfcCallback.onTagDiscovered(tag) }.start()
    }

    override fun previewView(): android.view.TextureView? = null

    override fun onResume() {
        super.onResume()
        // Fuera de las lectoras no se activa NFC: solo se indica el modo de credenciales.
        if (!isReader()) {
            status.setText(R.string.login_credential_mode)
            return
        }
        val adapter = nfcAdapter
        if (adapter == null) {
            detail.setText(R.string.status_no_nfc)
        } else if (!adapter.isEnabled) {
            detail.setText(R.string.status_nfc_off)
        } else {
            // Reader mode can only be enabled while the activity is resumed. onPause disables it
            // again.
            adapter.enableReaderMode(this, nfcCallback, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null)
            detail.setText(R.string.login_methods_hint)
        }
    }

    override fun onPause() {
        super.onPause()
        // Pairs with enableReaderMode in onResume. Calling it when reader mode was never enabled
        // is harmless here.
        nfcAdapter?.disableReaderMode(this)
    }

    // ---- Huella: identificación 1:N contra los usuarios enrolados ----------------
    // Carga una sola vez las plantillas de todos los dedos guardados de los
    // usuarios activos.
    @Synchronized
    private fun loadCandidates(): List<Candidate> {
        // Builds at most once: the method is synchronized, so a capture that arrives while the
        // startup load is running waits for it and reuses the list. If building throws, the cache
        // stays null and the next call tries again.
        candidates?.let { return it }
        val vault = FingerprintVault(this)
        // Only active users count. Each stored finger becomes its own Candidate holding every
        // template the vault returns for it.
        val built = UserStore(this).all().filter { it.active }.flatMap { user ->
            user.fingerprints.map { ref ->
                Candidate(
                    user, ref.finger,
                    vault.get(ref.id).map(FingerprintMatcherUtil::deserialize),
                )
            }
        }
        candidates = built
        // Sin huellas enroladas aún: se abre el login con el ERP de forma
        // automática una sola vez.
        if (built.isEmpty()) runOnUiThread {
            // The list is cached after the first build, so this auto-prompt runs at most once per
            // activity. It is skipped if a login has already finished.
            if (!autoPrompted && !finished) {
                autoPrompted = true
                erpLogin()
            }
        }
        AppLog.i("huella", "Huellas cargadas para identificar: ${built.size}")
        return built
    }
    private var autoPrompted = false

    override fun onStatus(message: String) {
        if (!finished) status.text = message
    }

    override fun onError(message: String) {
        if (!finished) status.text = getString(R.string.capture_error, message)
    }

    private fun isReader(): Boolean =
        TabletStore(this).isReader(resources.configuration.smallestScreenWidthDp)

    override fun onCaptured(sample: Sample) {
        if (finished) return
        thumb.setImageBitmap(sample.toBitmap())
        status.setText(R.string.login_identifying)
        // La comparación 1:N va en un hilo aparte para no bloquear la UI.
        Thread {
            try {
                val t0 = System.currentTimeMillis()
                val probe = FingerprintMatcherUtil.extract(sample)
                val base = loadCandidates()
                var bestCandidate: Candidate? = null
                // Scores must beat 0.0 strictly, and ties keep the earlier candidate. A Candidate
                // with no templates can never win.
                var bestScore = 0.0
                for (c in base) for (t in c.templates) {
                    val s = FingerprintMatcherUtil.score(probe, t)
                    if (s > bestScore) {
                        bestScore = s; bestCandidate = c
                    }
                }
                AppLog.i("huella", "Identificación en ${System.currentTimeMillis() - t0} ms: mejor puntaje %.1f (%s)".format(bestScore, bestCandidate?.user?.name ?: "nadie"))
                val winner = bestCandidate
                runOnUiThread {
                    when {
                        // Checked before the score so that an empty base reports "nobody enrolled"
                        // rather than a failed score of 0.
                        base.isEmpty() -> {
                            status.setText(R.string.login_nobody)
                            detail.setText(R.string.login_use_erp_hint)
                            // Rearming lets the reader accept the next finger after a result that
                            // does not end the login.
                            scanner?.rearm()
                        }
                        // A match needs the best score to be at least 40.0. With a best of 23.6,
                        // the else branch shows "24".
                        winner != null && bestScore >= FingerprintMatcherUtil.MATCH_THRESHOLD ->
                            success(winner.user, getString(R.string.method_fingerprint))
                        else -> {
                            status.setText(getString(R.string.login_fail, "%.0f".format(bestScore)))
                            detail.setText(R.string.login_use_erp_hint)
                            scanner?.rearm()
                        }
                    }
                }
            } catch (e: Throwable) {
                AppLog.e("huella", "Error identificando", e)
                runOnUiThread {
                    status.setText(getString(R.string.enroll_error, e.message ?: e.javaClass.simpleName))
                    scanner?.rearm()
                }
            }
        }.start()
    }

    private class Candidate(
        val user: UserProfile,
        val finger: String,
        val templates: List<FingerprintTemplate>,
    )

    // ---- NFC: identifica la tarjeta o celular apoyado -----------------------------
    private val nfcCallback = NfcAdapter.ReaderCallback { tag ->
        AppLog.i("nfc", "Etiqueta detectada en el login. tecnologías=${tag.techList.joinToString { it.substringAfterLast('.') }}")
        /**
         * The reader-mode callback runs off the UI thread, so the result is posted back before any
         * view is touched.
         */
        val result = NfcAuth.process(applicationContext, tag, null)
        AppLog.i("nfc", "Resultado del login: $result")
        runOnUiThread { onNfcResult(result) }
    }

    private fun onNfcResult(result: AuthResult) {
        when (result) {
            is AuthResult.Granted -> success(result.user, getString(R.string.method_nfc))
            is AuthResult.Inactive -> status.text = getString(R.string.result_inactive, result.userName)
            AuthResult.UnknownCredential -> status.setText(R.string.result_unknown)
            is AuthResult.NotCredential ->
                status.setText(if (result.phoneLike) R.string.result_phone_off else R.string.result_not_credential)
            AuthResult.VerificationFailed -> status.setText(R.string.result_failed)
            is AuthResult.Error -> status.text = getString(R.string.result_error, result.message)
            is AuthResult.Enrolled, is AuthResult.AlreadyEnrolled -> {}
        }
    }

    // ---- Éxito: autentica, registra y abre la caja --------------------------------
    private fun success(user: UserProfile, method: String) {
        // Setting finished first makes late captures, NFC results and status messages no-ops
        // during the delay below.
        if (finished) return
        finished = true
        Session.login(user, method)
        status.text = getString(R.string.login_ok, user.name)
        detail.text = getString(R.string.login_via, method)
        scanner?.stop()   // libera el lector
        // The 1600 ms delay keeps the success text on screen before the POS opens.
        window.decorView.postDelayed({
            finish()
            openNativePos()
        }, 1600)
    }

    // ---- Entrar con ERP y ofrecer el registro inicial opcional de huella/NFC ----
    private fun erpLogin() {
        ErpLink.start(this) { user ->
            if (user.fingerprints.isEmpty()) offerEnrollment(user)
            else success(user, getString(R.string.method_erp))
        }
    }

    /**
     * Tras un login válido por ERP de un usuario sin huellas registradas, inicia
     * la sesión y ofrece enrolar una huella o una tarjeta NFC, o seguir a la caja.
     */
    private fun offerEnrollment(user: UserProfile) {
        // The session starts before any enrollment choice, so the user is logged in whichever
        // option is picked.
        Session.login(user, getString(R.string.method_erp))
        status.text = getString(R.string.login_ok, user.name)
        BrandDialog.choose(
            this,
            getString(R.string.erp_enroll_title, user.name),
            listOf(getString(R.string.erp_enroll_fingerprint), getString(R.string.erp_enroll_nfc), getString(R.string.erp_enroll_later)),
        ) { choice ->
            when (choice) {
                0 -> {
                    // Remembered so onActivityResult can continue to the POS. It continues even if
                    // the enrollment screen was cancelled.
                    pendingPosUser = user
                    startActivityForResult(
                        Intent(this, FingerprintEnrollActivity::class.java).putExtra(UserDetailActivity.EXTRA_USER_ID, user.id),
                        REQ_ENROLL,
                    )
                }
                1 -> {
                    pendingPosUser = user
                    startActivityForResult(
                        Intent(this, UserDetailActivity::class.java).putExtra(UserDetailActivity.EXTRA_USER_ID, user.id),
                        REQ_ENROLL,
                    )
                }
                else -> finishToPos(user)
            }
        }
    }

    @Deprecated("Back from the optional enrollment screens: continue to the POS")
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Vuelta del enrolamiento (dedo o tarjeta): se continúa a la caja nativa.
        if (requestCode == REQ_ENROLL) pendingPosUser?.let(::finishToPos)
    }

    private fun finishToPos(user: UserProfile) {
        // Unlike success, this leaves immediately with no delay. finished still blocks further
        // captures.
        finished = true
        scanner?.stop()
        finish()
        openNativePos()
    }

    private fun openNativePos() {
        // The intent is started from the application context, which has no task of its own, so
        // NEW_TASK is required.
        startActivity(Intent(applicationContext, co.dravavik.hardware.pos.PosActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private companion object {
        /**
         * Shared by both enrollment screens, so returning from either one leads to the POS.
         */
        const val REQ_ENROLL = 41
    }
}
