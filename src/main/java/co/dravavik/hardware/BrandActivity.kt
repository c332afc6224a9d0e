package co.dravavik.hardware

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.ContextThemeWrapper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Base de marca para las pantallas de la app: fija la orientación según
 * los ajustes guardados, construye la cabecera desde brand_frame.xml y mete
 * la vista de cada pantalla en su contenido. Las pantallas extienden esta
 * clase en vez de AppCompatActivity y solo declaran su layout.
 */
open class BrandActivity : AppCompatActivity() {

    /** Fija la orientación: libre con el sensor si el usuario permite girar,
     *  si no, la orientación bloqueada guardada. */
    private fun applyOrientation() {
        // Settings are read on every call, so a saved change is picked up on the next resume.
        val store = TabletStore(this)
        requestedOrientation = if (store.allowRotation) {
            ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        } else {
            store.lockedOrientation
        }
    }

    /** Devuelve la orientación actual de la pantalla como valor de
     *  ActivityInfo, según la rotación y la orientación natural del equipo. */
    protected fun currentOrientationValue(): Int {
        // getRealMetrics covers the whole display including system bars, so the width/height
        // comparison reflects the panel itself.
        val display = windowManager.defaultDisplay
        val dm = DisplayMetrics()
        display.getRealMetrics(dm)
        val rotation = display.rotation
        // ¿La orientación natural del equipo es retrato?
        val naturalPortrait = if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            dm.widthPixels > dm.heightPixels
        } else {
            dm.heightPixels > dm.widthPixels
        }
        return if (naturalPortrait) {
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            }
        } else {
            // On a naturally landscape device, ROTATION_0 is LANDSCAPE and ROTATION_90 is
            // PORTRAIT.
            when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate, ahead of any layout.
        applyOrientation()
        super.onCreate(savedInstanceState)
    }

    /** Re-aplica al volver a primer plano, para que un cambio en Ajustes se
     *  note sin esperar al próximo onCreate. */
    override fun onResume() {
        super.onResume()
        applyOrientation()
    }

    /** Abre el lector de fábrica del firmware, fijando antes la orientación
     *  actual en el servicio puente. Devuelve false si el equipo no tiene
     *  lector. */
    protected fun launchScanner(): Boolean {
        // Captured before the scanner activity opens, while this screen still sets the rotation.
        ScannerBridgeService.lockOrientation(currentOrientationValue())
        return try {
            // When no activity handles this action, startActivity throws
            // ActivityNotFoundException, which turns into the false result.
            startActivity(Intent("com.weibu.intent.action.SCAN_TEST"))
            AppLog.i("lector", "Botón Escáner: se abre el lector de fábrica")
            true
        } catch (e: Exception) {
            AppLog.w("lector", "Botón Escáner: no hay lector (${e.message})")
            false
        }
    }

    /** Muestra el botón de acción de la cabecera compartida con el icono,
     *  la descripción y la acción dados. */
    protected fun setHeaderAction(iconRes: Int, description: String, onClick: () -> Unit) {
        // Null-safe lookup: without the brand header there is no headerAction view and the call
        // does nothing.
        findViewById<ImageButton>(R.id.headerAction)?.apply {
            setImageResource(iconRes)
            contentDescription = description
            visibility = View.VISIBLE
            setOnClickListener { onClick() }
        }
    }

    /** Botón con un estilo Brand.Button* (aplicado como tema), para las pantallas que construyen su
     *  vista en código; [label] 0 lo deja sin texto. */
    protected fun styledButton(label: Int, style: Int = R.style.Brand_Button_Outline, onClick: () -> Unit): Button =
        Button(ContextThemeWrapper(this, style), null, 0).apply {
            if (label != 0) setText(label)
            isAllCaps = false
            setPadding(20, 8, 20, 8)
            setOnClickListener { onClick() }
        }

    /** Si es false, la pantalla se muestra sin la cabecera de marca. */
    protected open val showBrandHeader: Boolean = true

    /** Envuelve el layout de cada pantalla en la cabecera compartida. */
    override fun setContentView(layoutResID: Int) {
        if (!showBrandHeader) {
            super.setContentView(layoutResID)
            return
        }
        val frame = layoutInflater.inflate(R.layout.brand_frame, null) as ViewGroup
        // The screen's layout is attached inside brandContent, so subclasses find their views by
        // id after this returns.
        layoutInflater.inflate(layoutResID, frame.findViewById<ViewGroup>(R.id.brandContent), true)
        super.setContentView(frame)
        frame.findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        // Takes the title at this moment; later changes arrive through onTitleChanged.
        frame.findViewById<TextView>(R.id.headerTitle).text = title
    }

    /** Igual para las pantallas que construyen su vista en código. */
    override fun setContentView(view: View) {
        if (!showBrandHeader) {
            super.setContentView(view)
            return
        }
        val frame = layoutInflater.inflate(R.layout.brand_frame, null) as ViewGroup
        frame.findViewById<ViewGroup>(R.id.brandContent).addView(view)
        super.setContentView(frame)
        frame.findViewById<View>(R.id.headerBack).setOnClickListener { finish() }
        frame.findViewById<TextView>(R.id.headerTitle).text = title
    }

    /** Mantiene el título de la cabecera al día. */
    override fun onTitleChanged(title: CharSequence?, color: Int) {
        super.onTitleChanged(title, color)
        // The header may be absent (header off or content not set yet), so the lookup can return
        // null.
        findViewById<TextView>(R.id.headerTitle)?.text = title
    }
}
