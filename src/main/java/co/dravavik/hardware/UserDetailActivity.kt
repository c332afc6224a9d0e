/*
 * Shows one user's enrolled NFC cards and fingerprints, and lets staff add cards or fingerprints,
 * remove single items, switch the user on or off, or delete the user. onCreate reads the user id
 * from the intent and wires the buttons. render rebuilds every visible field from UserStore after
 * each change. Card enrolment is a toggle: setEnrolling turns NFC reader mode on with a 60-second
 * timeout, and onTag passes each detected tag to NfcAuth for this user. Each change to the stores
 * is made only after PinDialog.require succeeds, which comes after any choice or confirmation
 * dialog.
 */
package co.dravavik.hardware

import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

/**
 * Detalle de un usuario: qué soportes tiene enrolados (tarjetas NFC y huellas),
 * cuántas muestras por huella, si sigue activo y si está vinculado a un
 * usuario del ERP. Acciones: enrolar más tarjetas, enrolar huellas, quitar
 * credenciales/huellas individualmente, activar/desactivar y eliminar el usuario.
 */
class UserDetailActivity : BrandActivity() {

    internal lateinit var users: UserStore
    private lateinit var tablet: TabletStore
    internal lateinit var vault: FingerprintVault
    private var nfcAdapter: NfcAdapter? = null

    internal lateinit var userId: String

    private lateinit var nameText: TextView
    private lateinit var statusText: TextView
    private lateinit var infoText: TextView
    private lateinit var activeButton: Button
    private lateinit var addNfcButton: Button

    /**
     * True while reader mode is waiting for a card for this user. setEnrolling is the only place
     * that changes it, and it keeps reader mode, the timeout and the button label in step with it.
     */
    private var enrolling = false
    /**
     * Bound to the main looper, so stopEnrolling runs on the UI thread, where it may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Cancela el enrolamiento por NFC si nadie presenta una tarjeta a tiempo. */
    private val stopEnrolling = Runnable { setEnrolling(false) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_detail)
        users = UserStore(this)
        tablet = TabletStore(this)
        vault = FingerprintVault(this)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        val id = intent.getStringExtra(EXTRA_USER_ID)
        // Without an id the screen finishes before userId is set. The return stops the later view
        // setup from running, and onResume is never reached after finish() in onCreate.
        if (id == null) {
            finish()
            return
        }
        userId = id

        nameText = findViewById(R.id.userName)
        statusText = findViewById(R.id.userStatus)
        infoText = findViewById(R.id.userInfo)
        addNfcButton = findViewById(R.id.addNfcButton)
        activeButton = findViewById(R.id.activeButton)

        // The same button starts and cancels enrolment, because the label switches between the two
        // states.
        addNfcButton.setOnClickListener { setEnrolling(!enrolling) }
        findViewById<Button>(R.id.addFingerprintButton).setOnClickListener {
            startActivity(Intent(this, FingerprintEnrollActivity::class.java).putExtra(EXTRA_USER_ID, userId))
        }
        findViewById<Button>(R.id.removeFingerprintButton).setOnClickListener { removeFingerprint() }
        activeButton.setOnClickListener {
            // u is read at click time. setActive and the log both use this value, so the log says
            // "desactivado" when the user was active before the toggle.
            val u = users.byId(userId) ?: return@setOnClickListener
            PinDialog.require(this, tablet) {
                users.setActive(userId, !u.active)
                AppLog.i("usuarios", "«${u.name}» ${if (u.active) "desactivado" else "activado"}")
                render()
            }
        }
        findViewById<Button>(R.id.removeCredentialButton).setOnClickListener { removeCredential() }
        findViewById<Button>(R.id.deleteUserButton).setOnClickListener { deleteUser() }
    }

    override fun onResume() {
        super.onResume()
        render()
        if (enrolling) {
            nfcAdapter?.enableReaderMode(
                this, readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
            )
        }
    }

    override fun onPause() {
        super.onPause()
        nfcAdapter?.disableReaderMode(this)
        // Leaving the screen always ends enrolment. This also cancels the pending timeout and
        // restores the button label.
        setEnrolling(false)
    }

    /** Vuelve a dibujar datos y estado de botones desde [UserStore]. */
    internal fun render() {
        val u = users.byId(userId)
        if (u == null) {       // el usuario pudo haberse eliminado
            finish()
            return
        }
        title = u.name
        nameText.text = u.name
        activeButton.setText(if (u.active) R.string.btn_deactivate else R.string.btn_activate)

        val erpLabel = if (u.erpUserId == null) getString(R.string.user_erp_unlinked)
                       else getString(R.string.user_erp_linked, u.erpUserId)

        val cardsText = if (u.credentials.isEmpty()) getString(R.string.cred_none)
                        else u.credentials.joinToString("\n") { "• ${it.label}  (id ${it.idHex.take(8)})" }
        // Las plantillas no se muestran: se cuenta cuántas muestras conserva
        // cada huella en FingerprintVault.
        val fpText = if (u.fingerprints.isEmpty()) getString(R.string.fp_none)
                     else u.fingerprints.joinToString("\n") {
                         "• ${it.finger} (${vault.get(it.id).size} muestras)"
                     }

        // The empty strings put blank lines between the status block, the card list and the
        // fingerprint list.
        infoText.text =
            listOf(
                getString(if (u.active) R.string.user_status_active else R.string.user_status_inactive),
                erpLabel,
                "",
                getString(R.string.cred_title, u.credentials.size),
                cardsText,
                "",
                getString(R.string.fp_title, u.fingerprints.size),
                fpText
            ).joinToString("\n")
    }

    /** Activa o desactiva el modo "esperar la próxima tarjeta para este usuario". */
    private fun setEnrolling(value: Boolean) {
        // Calls that repeat the current state do nothing, so onPause and the result handlers can
        // call this freely.
        if (enrolling == value) return
        enrolling = value
        // Any pending timeout is cleared on both paths. A fresh 60-second timeout is set only when
        // enrolment starts.
        handler.removeCallbacks(stopEnrolling)

        val adapter = nfcAdapter
        if (value) {
            if (adapter == null || !adapter.isEnabled) {
                // enrolling was already set to true above, so it is reset here when no NFC adapter
                // is present or NFC is off.
                enrolling = false
                statusText.setText(R.string.status_nfc_off)
                return
            }
            handler.postDelayed(stopEnrolling, 60_000L)
            adapter.enableReaderMode(
                this, readerCallback,
                NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
            )
            val name = users.byId(userId)?.name.orEmpty()
            statusText.text = getString(R.string.status_enrolling_user, name)
            addNfcButton.setText(R.string.btn_add_nfc_cancel)
        } else {
            adapter?.disableReaderMode(this)
            addNfcButton.setText(R.string.btn_add_nfc)
            statusText.text = ""
        }
    }

    /**
     * Reader mode delivers tags on a background thread, so onTag must move its UI work with
     * runOnUiThread.
     */
    private val readerCallback = NfcAdapter.ReaderCallback { tag -> onTag(tag) }

    /** Pasa la etiqueta a [NfcAuth] para enrolarla a este usuario y muestra el resultado. */
    private fun onTag(tag: Tag) {
        AppLog.i("nfc", "Enrolamiento: etiqueta detectada (tecnologías=${tag.techList.joinToString { it.substringAfterLast('.') }})")
        // The enrolment runs off the UI thread, inside the reader callback, before any views are
        // touched.
        val result = NfcAuth.process(applicationContext, tag, userId)
        AppLog.i("nfc", "Enrolamiento, resultado: $result")
        runOnUiThread {
            when (result) {
                is AuthResult.Enrolled -> {
                    // A new card ends enrolment, and render is called so the card list shows the
                    // new card.
                    setEnrolling(false)
                    statusText.text = getString(R.string.result_enrolled_user, result.userName)
                    render()
                }
                is AuthResult.AlreadyEnrolled -> {
                    // A card that is already enrolled ends enrolment without re-rendering, because
                    // the stored data has not changed.
                    setEnrolling(false)
                    statusText.text = getString(R.string.result_already_user, result.userName)
                }
                is AuthResult.NotCredential -> statusText.setText(
                    if (result.phoneLike) R.string.result_phone_off else R.string.result_unknown_enroll
                )
                AuthResult.UnknownCredential -> statusText.setText(R.string.result_unknown_enroll)
                AuthResult.VerificationFailed -> statusText.setText(R.string.result_failed)
                is AuthResult.Error -> statusText.text = getString(R.string.result_error, result.message)
                else -> Unit
            }
        }
    }

    private fun removeCredential() {
        val u = users.byId(userId) ?: return
        if (u.credentials.isEmpty()) return
        // The labels keep the order of u.credentials, so the index the dialog returns picks the
        // same credential.
        val labels = u.credentials.map { "${it.label}  (id ${it.idHex.take(8)})" }
        BrandDialog.choose(this, getString(R.string.remove_cred_title), labels) { index ->
            PinDialog.require(this, tablet) {
                // The index points into the list as it was when the dialog opened, not into a
                // fresh read.
                users.removeCredential(userId, u.credentials[index].idHex)
                AppLog.i("usuarios", "Credencial quitada de «${u.name}»")
                render()
            }
        }
    }

    private fun removeFingerprint() {
        val u = users.byId(userId) ?: return
        if (u.fingerprints.isEmpty()) return
        val labels = u.fingerprints.map { it.finger }
        BrandDialog.choose(this, getString(R.string.remove_fp_title), labels) { index ->
            PinDialog.require(this, tablet) {
                val fp = u.fingerprints[index]
                users.removeFingerprint(userId, fp.id)
                // The fingerprint is removed from the user record and from the vault, so its
                // stored samples do not stay behind.
                vault.remove(fp.id)
                AppLog.i("usuarios", "Huella «${fp.finger}» quitada de «${u.name}»")
                render()
            }
        }
    }

    private fun deleteUser() {
        val u = users.byId(userId) ?: return
        BrandDialog.confirm(this, getString(R.string.confirm_delete_user, u.name),
            R.string.btn_delete) {
            PinDialog.require(this, tablet) {
                // Vault samples are removed for each fingerprint in the snapshot before the user
                // record is deleted. finish() follows because nothing is left to show.
                u.fingerprints.forEach { vault.remove(it.id) }
                users.delete(userId)
                AppLog.i("usuarios", "Usuario eliminado: «${u.name}»")
                finish()
            }
        }
    }

    companion object {
        /**
         * The intent extra key that this screen reads, and that it also sends to
         * FingerprintEnrollActivity.
         */
        const val EXTRA_USER_ID = "user_id"
    }
}
