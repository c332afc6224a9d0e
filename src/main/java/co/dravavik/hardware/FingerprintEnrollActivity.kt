/*
 * Enrolls one fingertip for an existing user. An overlay first asks which finger to enroll,
 * offering only fingers not yet enrolled. Each capture is then turned into a template on a single
 * worker thread and is kept only if it scores at least ENROLL_SELF_MIN against its best match
 * among the samples already kept. After NEEDED samples are kept, the first one is scored against
 * every stored template of every user. A score at or above MATCH_THRESHOLD is reported as a
 * duplicate; otherwise the finger is added to UserStore and its templates go to FingerprintVault.
 * The finger and finished flags are shared between the UI thread and the worker.
 */
package co.dravavik.hardware

import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.TextureView
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.machinezoo.sourceafis.FingerprintTemplate
import java.util.concurrent.Executors

/**
 * Registro de una huella para un usuario ya registrado: se capturan varias
 * muestras de la misma yema y cada una se compara contra las ya aceptadas
 * en esta sesión (rechaza muestras de otra yema). Al completar, la primera
 * muestra se compara contra las huellas ya guardadas.
 */
class FingerprintEnrollActivity : ScannerActivity() {

    /**
     * NEEDED is the number of kept samples. The first sample is always kept because there is
     * nothing to compare it with, so only the second and third must match earlier ones.
     */
    companion object { private const val NEEDED = 3 }

    private lateinit var users: UserStore
    private lateinit var vault: FingerprintVault
    private lateinit var userId: String
    private lateinit var userName: String
    private lateinit var status: TextView
    private lateinit var detail: TextView
    private lateinit var thumb: ImageView
    private lateinit var preview: TextureView

    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Appended only in processSample on the executor thread. Order matters because saveFinger
     * checks uniqueness with element 0.
     */
    private val accepted = mutableListOf<FingerprintTemplate>()
    /**
     * Stays null until a finger is picked in the overlay, and onCaptured ignores every capture
     * while it is null.
     */
    @Volatile private var finger: String? = null
    /**
     * Set once by saveFinger and never cleared, so after a duplicate report no later capture is
     * processed.
     */
    @Volatile private var finished = false

    override val minCoverage = 0.55

    override fun previewView() = preview

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)
        title = getString(R.string.enroll_title)
        users = UserStore(this)
        vault = FingerprintVault(this)
        // If the extra is missing or the user is unknown, the activity finishes and returns before
        // any lateinit view is assigned.
        val id = intent.getStringExtra(UserDetailActivity.EXTRA_USER_ID) ?: run { finish(); return }
        userId = id
        userName = users.byId(id)?.name ?: run { finish(); return }

        status = findViewById(R.id.scanStatus)
        detail = findViewById(R.id.scanDetail)
        thumb = findViewById(R.id.scanThumb)
        preview = findViewById(R.id.scanPreview)
        findViewById<Button>(R.id.scanButton).apply {
            setText(R.string.btn_cancel)
            setOnClickListener { finish() }
        }

        chooseFinger()
    }

    /**
     * shutdownNow drops queued samples and interrupts the one being processed.
     */
    override fun onDestroy() { super.onDestroy(); executor.shutdownNow() }

    /** Primero elige la yema (en una capa sobre la cámara), luego escanea. */
    private fun chooseFinger() {
        val takenList = users.byId(userId)?.fingerprints?.map { it.finger }.orEmpty()
        val all = resources.getStringArray(R.array.fingers)
        // Finger names are matched as strings against the stored fingerprints. If every entry of
        // R.array.fingers is already taken, there is nothing to enroll.
        if (all.all { it in takenList }) { finish(); return }   // ya están todas
        val dp = resources.displayMetrics.density
        val overlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
            // A clickable overlay consumes touches, so the scanner layout underneath can't be
            // tapped while choosing.
            isClickable = true
            setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt())
        }
        overlay.addView(TextView(this).apply {
            setText(R.string.enroll_choose_finger)
            setTextColor(Color.parseColor("#2B2B2B"))
            textSize = 22f
            gravity = Gravity.CENTER
            typeface = ResourcesCompat.getFont(context, R.font.poppins_bold)
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        val picker = HandPickerView(this).apply {
            setTakenFingers(takenList.toSet())
            // Setting finger enables onCaptured. Removing the overlay uncovers the preview.
            onFingerSelected = { f ->
                finger = f
                AppLog.i("huella", "Registro de huella para «$userName»: $f")
                detail.text = getString(R.string.enroll_sample, 1, NEEDED)
                (overlay.parent as? ViewGroup)?.removeView(overlay)
            }
        }
        // El selector ocupa el alto restante; el botón de cancelar queda debajo.
        overlay.addView(picker,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        overlay.addView(Button(this).apply {
            setText(R.string.btn_cancel); setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addContentView(overlay, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Only scanner status messages are muted after finishing; onError still writes.
     */
    override fun onStatus(message: String) { if (!finished) status.text = message }
    override fun onError(message: String) { status.text = getString(R.string.capture_error, message) }
    override fun onFingerPresent(present: Boolean) {}

    override fun onCaptured(sample: Sample) {
        // rearm runs before the early return, so ignored captures also re-arm the scanner.
        scanner?.rearm()                       // la misma yema, siguiente muestra
        if (finger == null || finished) return // aún no eligió la yema o ya terminó
        thumb.setImageBitmap(sample.toBitmap())
        status.setText(R.string.enroll_received)
        // Because the executor has one thread, samples are processed one at a time in arrival
        // order.
        executor.execute { processSample(sample) }
    }

    private fun processSample(sample: Sample) {
        // A sample queued before the finger was saved is dropped.
        if (finished) return
        try {
            val t0 = System.currentTimeMillis()
            val template = FingerprintMatcherUtil.extract(sample)
            // The best score is the highest over all kept templates. For example, scores of 30 and
            // 55 give 55. It is null for the first sample.
            val best = accepted.maxOfOrNull { FingerprintMatcherUtil.score(it, template) }
            val ms = System.currentTimeMillis() - t0
            AppLog.i("huella", "Muestra procesada en $ms ms; " +
                    "mejor coincidencia con las aceptadas: " +
                    (if (best != null) "%.1f".format(best) else "(primera)"))
            // A rejected sample is not kept, so the progress shown stays at accepted.size.
            if (best != null && best < FingerprintMatcherUtil.ENROLL_SELF_MIN) {
                runOnUiThread {
                    if (finished) return@runOnUiThread
                    status.text = getString(R.string.enroll_mismatch, "%.0f".format(best))
                    detail.text = getString(R.string.enroll_progress, accepted.size, NEEDED)
                }
                return
            }
            accepted.add(template)
            val taken = accepted.size
            if (taken < NEEDED) {
                runOnUiThread {
                    if (finished) return@runOnUiThread
                    status.setText(R.string.enroll_ok_sample)
                    // Example: after the first kept sample, taken is 1 and the screen asks for
                    // sample 2 of 3.
                    detail.text = getString(R.string.enroll_next, taken + 1, NEEDED)
                }
            } else {
                // A copy is passed, so saveFinger works on a fixed snapshot.
                saveFinger(accepted.toList())
            }
        } catch (t: Throwable) {
            AppLog.e("huella", "Error procesando la muestra", t)
            runOnUiThread {
                status.text = getString(R.string.enroll_error, t.message ?: t.javaClass.simpleName)
            }
        }
    }

    private fun saveFinger(templates: List<FingerprintTemplate>) {
        // Setting finished first makes samples still queued on the executor return at once, and it
        // makes onCaptured ignore new captures.
        finished = true
        runOnUiThread { status.setText(R.string.enroll_processing); scanner?.stop() }
        // Validación de unicidad: la propia primera muestra contra todos los guardados.
        for (user in users.all()) for (ref in user.fingerprints) {
            for (blob in vault.get(ref.id)) {
                val score = FingerprintMatcherUtil.score(templates[0], FingerprintMatcherUtil.deserialize(blob))
                // The method returns on the first match, so nothing is stored for a duplicate.
                if (score >= FingerprintMatcherUtil.MATCH_THRESHOLD) {
                    AppLog.w("huella", "Huella duplicada con «${user.name}» (${ref.finger}), puntaje %.1f".format(score))
                    runOnUiThread {
                        status.setText(getString(R.string.enroll_duplicate, user.name, ref.finger))
                        detail.text = ""
                    }
                    return
                }
            }
        }
        // finger can't be null here, because samples are queued only after a finger is picked.
        val ref = users.addFingerprint(userId, finger!!)
        vault.put(ref.id, templates.map { FingerprintMatcherUtil.serialize(it) })
        AppLog.i("huella", "Huella registrada para «$userName»: ${ref.finger} " +
                "(${templates.size} muestras)")
        runOnUiThread {
            status.setText(getString(R.string.enroll_done, ref.finger))
            // Finishing is delayed 1500 ms so the done message stays visible.
            window.decorView.postDelayed({ finish() }, 1500)
        }
    }
}
