/*
 * Builds the device configuration screen. Each setting is read from TabletStore into its widget,
 * and each widget writes back: switches save as soon as they change, while the three server URL
 * fields are saved only on pause or when checking for updates. The role switch drives applyRole,
 * which shows either the reader section or the credential section. onResume recomputes status
 * texts from system state, since the user often returns from system settings screens. The update
 * check and Device Owner setup run on worker threads and hand their results to the UI thread
 * through runOnUiThread.
 */
package co.dravavik.hardware

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import co.dravavik.hardware.pos.DemoData
import co.dravavik.hardware.pos.PosDb
import co.dravavik.hardware.pos.PosState

/**
 * Configuración del equipo: rol (lector o credencial), quiosco, actualizaciones y provisión.
 * Cada rol oculta las opciones que no usa.
 */
class ConfigActivity : BrandActivity() {

    /**
     * Persisted settings shared by every listener below; it is created in onCreate before any
     * widget reads from it.
     */
    private lateinit var store: TabletStore
    private lateinit var statusText: TextView
    private lateinit var authorizedText: TextView
    private lateinit var phone: PhoneCredential
    private lateinit var phoneIdText: TextView
    private lateinit var roleSwitch: Switch
    private lateinit var logSwitch: Switch
    private lateinit var logUrlInput: EditText
    private lateinit var kioskSwitch: Switch
    private lateinit var kioskStatus: TextView
    private lateinit var updateUrlInput: EditText
    private lateinit var updateText: TextView
    private lateinit var erpUrlInput: EditText
    private lateinit var provisionStatus: TextView
    /**
     * Cached role used by applyRole. The default true only holds until onCreate replaces it with
     * the stored or screen-width-derived value.
     */
    private var isReader = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_config)
        setTitle(getString(R.string.section_config))

        store = TabletStore(this)
        phone = PhoneCredential(this)
        statusText = findViewById(R.id.statusText)
        authorizedText = findViewById(R.id.authorizedText)
        phoneIdText = findViewById(R.id.phoneIdText)
        updateText = findViewById(R.id.updateText)
        roleSwitch = findViewById(R.id.roleSwitch)
        logSwitch = findViewById(R.id.logSwitch)
        logUrlInput = findViewById(R.id.logUrlInput)
        kioskSwitch = findViewById(R.id.kioskSwitch)
        kioskStatus = findViewById(R.id.kioskStatus)
        updateUrlInput = findViewById(R.id.updateUrlInput)
        erpUrlInput = findViewById(R.id.erpUrlInput)
        statusText.setText(R.string.config_hint)

        // Rol del equipo, según el ancho de pantalla si no se ha elegido.
        isReader = store.isReader(resources.configuration.smallestScreenWidthDp)
        // The state is set before the listener is attached, so restoring the saved role does not
        // write it back or log a role change.
        roleSwitch.isChecked = isReader
        roleSwitch.setOnCheckedChangeListener { _, value ->
            store.setReader(value)
            // Updated before applyRole runs, because applyRole reads this field rather than the
            // switch.
            isReader = value
            AppLog.role = if (value) "lector" else "credencial"
            AppLog.i("config", "Rol cambiado a ${AppLog.role}")
            applyRole()
        }

        // Registro técnico de la app.
        logSwitch.isChecked = store.logEnabled
        // The log URL typed here is persisted only in onPause, while the switch saves immediately.
        logUrlInput.setText(store.logUrl)
        logSwitch.setOnCheckedChangeListener { _, value -> store.logEnabled = value }

        // Modo quiosco.
        kioskSwitch.isChecked = store.kioskEnabled
        // Any later assignment to kioskSwitch.isChecked in code also lands in onKioskToggled,
        // which relies on its equality guard to ignore changes that match the store.
        kioskSwitch.setOnCheckedChangeListener { _, value -> onKioskToggled(value) }

        // Dirección del servidor de actualizaciones.
        updateUrlInput.setText(store.updateUrl)

        // Dirección del servidor ERP y versión instalada.
        erpUrlInput.setText(store.erpUrl)
        // Flags 0 request only basic package info, which is enough to show versionName next to the
        // version that Updater reports as installed.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        findViewById<TextView>(R.id.versionText).text = getString(
            R.string.version_label,
            packageInfo.versionName,
            Updater.installedVersion(this)
        )

        findViewById<Button>(R.id.homeSettingsButton).setOnClickListener {
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }
        // Contraseña (cambiar).
        findViewById<Button>(R.id.pinButton).setOnClickListener {
            // The first callback reports a saved PIN and the second a rejected one; only the
            // status text changes here.
            PinDialog.change(this, store,
                { statusText.setText(R.string.pin_saved) },
                { statusText.setText(R.string.pin_wrong) })
        }
        findViewById<Button>(R.id.nfcSettingsButton).setOnClickListener { openNfcSettings() }
        findViewById<Button>(R.id.updateButton).setOnClickListener { checkForUpdate() }
        findViewById<Button>(R.id.usersButton).setOnClickListener {
            startActivity(Intent(this, UsersActivity::class.java))
        }

        // Permitir un alta puntual en este equipo (ventana de 60 s).
        findViewById<Button>(R.id.allowEnrollButton).setOnClickListener {
            // Logs the phone's short id so the enrollment window can be matched to this device in
            // the log.
            phone.allowEnrollment()
            statusText.setText(R.string.allow_enroll_on)
            AppLog.i("config", "Enrolamiento permitido 60 s en este equipo (id=${phone.shortId})")
        }

        // Provisión de device owner por depuración inalámbrica.
        provisionStatus = findViewById(R.id.provisionStatus)
        findViewById<Button>(R.id.pairButton).setOnClickListener { startPairing() }
        findViewById<Button>(R.id.ownerButton).setOnClickListener { confirmOwner() }
        findViewById<Button>(R.id.diagnosticsButton).setOnClickListener {
            startActivity(Intent(this, DiagnosticsActivity::class.java))
        }

        // Modo demostración: datos de ejemplo en el ERP.
        val demoSwitch = findViewById<Switch>(R.id.demoSwitch)
        demoSwitch.isChecked = store.demoMode
        demoSwitch.setOnCheckedChangeListener { _, value ->
            store.demoMode = value
            // State is reset on both transitions. Switching demo mode off only resets PosState
            // here and does not touch PosDb; seeding happens only when switching on.
            PosState.reset()
            if (value) {
                DemoData.seed(PosDb(this))
            }
            Toast.makeText(this, if (value) R.string.demo_on else R.string.demo_off, Toast.LENGTH_LONG).show()
        }

        // Giro de pantalla: al bloquearlo se guarda la orientación actual.
        val rotationSwitch = findViewById<Switch>(R.id.rotationSwitch)
        rotationSwitch.isChecked = store.allowRotation
        rotationSwitch.setOnCheckedChangeListener { _, value ->
            if (!value) store.lockedOrientation = currentOrientationValue()
            store.allowRotation = value
            // Takes effect on this activity at once: full sensor when rotation is allowed,
            // otherwise the saved locked orientation.
            requestedOrientation = if (value) ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
                                   else store.lockedOrientation
        }

        // Puente de teclado del lector (servicio de accesibilidad).
        findViewById<Button>(R.id.accessibilityButton).setOnClickListener { openAccessibilitySettings() }

        // Diagnóstico de lectores: leer códigos de barras y tarjetas NFC.
        findViewById<Button>(R.id.barcodeTestButton).setOnClickListener {
            startActivity(Intent(this, BarcodeTestActivity::class.java))
        }
        findViewById<Button>(R.id.nfcCardTestButton).setOnClickListener {
            startActivity(Intent(this, NfcCardTestActivity::class.java))
        }

        // Runs after all wiring so the first layout shows only the stored role's section.
        applyRole()
    }

    /**
     * Refreshes everything that can change outside this screen, including accessibility, default
     * home, Device Owner and pairing state. The user count is reloaded from UserStore each time.
     */
    override fun onResume() {
        super.onResume()
        refreshAccessibilityState()
        refreshKioskStatus()
        refreshProvisionState()
        authorizedText.text = getString(R.string.users_summary, UserStore(this).all().size)
        phoneIdText.text = getString(R.string.phone_id, phone.shortId)
    }

    override fun onPause() {
        super.onPause()
        // Persiste las direcciones de los servidores al salir.
        store.updateUrl = updateUrlInput.text.toString().trim().ifEmpty { TabletStore.DEFAULT_UPDATE_URL }
        // Blank input falls back to the default. For example, "  " trims to "" and stores
        // DEFAULT_ERP_URL.
        store.erpUrl = erpUrlInput.text.toString().trim().ifEmpty { TabletStore.DEFAULT_ERP_URL }
        store.logUrl = logUrlInput.text.toString().trim().ifEmpty { TabletStore.DEFAULT_LOG_URL }
    }

    /** Muestra solo las opciones del rol seleccionado. */
    private fun applyRole() {
        // The two sections are mutually exclusive, so exactly one of them is visible.
        findViewById<View>(R.id.readerSection).visibility = if (isReader) View.VISIBLE else View.GONE
        findViewById<View>(R.id.credentialSection).visibility = if (isReader) View.GONE else View.VISIBLE
    }

    private fun onKioskToggled(value: Boolean) {
        // Returns when the value already matches the store. This absorbs listener calls caused by
        // code resetting the switch.
        if (value == store.kioskEnabled) return
        if (value) {
            // Activarlo no necesita contraseña.
            setKiosk(true)
        } else {
            // The first callback handles a wrong PIN: it puts the switch back on, and the
            // resulting listener call stops at the guard because the store still says enabled. The
            // second callback turns the kiosk off.
            PinDialog.require(this, store,
                { kioskSwitch.isChecked = true; statusText.setText(R.string.pin_wrong) },
                { setKiosk(false) })
        }
    }

    private fun setKiosk(enabled: Boolean) {
        store.kioskEnabled = enabled
        AppLog.i("kiosco", "Modo kiosco = $enabled")
        // Called with the flag already saved in the store.
        Kiosk.apply(this, enabled)
        // Como quiosco, la app debe ser el inicio seleccionado en Android.
        if (enabled && !Kiosk.isDefaultHome(this)) {
            // Opens the home app chooser only when enabling and the app is not yet the default
            // home.
            startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        }
        // Updates immediately; onResume refreshes again after the user returns from the home
        // chooser.
        refreshKioskStatus()
    }

    /** Texto "Sí"/"No" localizado para un estado booleano. */
    private fun kioskYesNo(value: Boolean): String = getString(if (value) R.string.yes else R.string.no)

    private fun refreshKioskStatus() {
        // The format takes two yes/no values in order: Device Owner, then default home.
        kioskStatus.text = getString(
            R.string.kiosk_status,
            kioskYesNo(Kiosk.isDeviceOwner(this)),
            kioskYesNo(Kiosk.isDefaultHome(this))
        )
        // La pista solo se muestra si aún no es device owner.
        findViewById<View>(R.id.kioskHint).visibility =
            if (Kiosk.isDeviceOwner(this)) View.GONE else View.VISIBLE
    }

    private fun openNfcSettings() {
        // Falls back to wireless settings when no activity handles the NFC settings action.
        try {
            startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
        }
    }

    /** Guarda la dirección y consulta el servidor de actualizaciones en segundo plano. */
    private fun checkForUpdate() {
        // Uses the same trim-and-default rule as onPause. The value is stored right away so it is
        // kept even if the check fails.
        val url = updateUrlInput.text.toString().trim().ifEmpty { TabletStore.DEFAULT_UPDATE_URL }
        store.updateUrl = url
        updateText.setText(R.string.update_checking)
        AppLog.i("update", "Buscando actualización en $url")
        // The update check runs off the main thread, and the result is applied to views only
        // inside runOnUiThread.
        Thread {
            val result = Updater.run(applicationContext, url)
            AppLog.i("update", "Resultado: $result")
            runOnUiThread {
                when (result) {
                    is UpdateOutcome.UpToDate ->
                        updateText.text = getString(R.string.update_uptodate, result.version)
                    is UpdateOutcome.Installing ->
                        updateText.text = getString(R.string.update_installing, result.version)
                    is UpdateOutcome.Error ->
                        updateText.text = getString(R.string.update_error, result.message)
                    // NeedsPermission is matched by equality rather than by type, unlike the other
                    // outcomes; any unlisted outcome leaves the text as "checking".
                    UpdateOutcome.NeedsPermission -> {
                        updateText.setText(R.string.update_needs_permission)
                        // Lleva al permiso "orígenes desconocidos" para esta app.
                        startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:$packageName")
                            )
                        )
                    }
                    else -> {}
                }
            }
        }.start()
    }

    /** "Sí"/"No" localizado para un estado booleano de provisión. */
    private fun provisionYesNo(value: Boolean): String = getString(if (value) R.string.yes else R.string.no)

    /**
     * Shows two yes/no values: wireless pairing state, then Device Owner state.
     */
    private fun refreshProvisionState() {
        provisionStatus.text = getString(
            R.string.provision_state,
            provisionYesNo(Provisioning.isPaired(this)),
            provisionYesNo(Kiosk.isDeviceOwner(this))
        )
    }

    /** Abre Ajustes de desarrollador e inicia el aviso de vinculación. */
    private fun startPairing() {
        // On Android 13 and above, the pairing notice needs notification permission. Without it,
        // the permission is requested and pairing is deferred.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // Pairing resumes in onRequestPermissionsResult using the same request code, 31.
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 31)
            return
        }
        AppLog.i("provision", "Iniciando la vinculación de la depuración inalámbrica")
        PairingNotifier.start(this)
        provisionStatus.setText(R.string.pair_steps)
        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because a single permission was requested. If it is
        // denied, nothing further happens.
        if (requestCode == 31 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startPairing()
    }

    /** Aviso de consecuencias y, solo si se confirma, pedir la contraseña. */
    private fun confirmOwner() {
        // PIN entry is asked for only after the warning is confirmed, and owner setup runs only on
        // PIN success.
        BrandDialog.confirm(this, getString(R.string.owner_confirm)) {
            PinDialog.require(this, store) { runOwnerSetup() }
        }
    }

    /** Convierte este equipo en Device Owner. */
    private fun runOwnerSetup() {
        // Cleared so that the step lines appended below start from an empty text.
        provisionStatus.text = ""
        Thread {
            // becomeOwner runs on this worker thread and reports each step through the callback.
            // Each step is posted to the UI thread as one line marked ✓ or ✗.
            val ok = Provisioning.becomeOwner(applicationContext) { step ->
                runOnUiThread {
                    provisionStatus.append((if (step.ok) "✓ " else "✗ ") + step.text + "\n")
                }
            }
            runOnUiThread {
                if (ok) {
                    // Siendo owner, activa el quiosco en el acto.
                    kioskSwitch.isChecked = true
                    Kiosk.apply(this, true)
                    refreshKioskStatus()
                    provisionStatus.append(getString(R.string.owner_done))
                }
            }
            // The UI block above is only posted, not awaited. The worker then waits 1500 ms before
            // turning wireless debugging off, and only after a successful setup.
            if (ok) {
                // Apaga la depuración inalámbrica al terminar.
                Thread.sleep(1500)
                Provisioning.disableWirelessDebugging(applicationContext)
            }
        }.start()
    }

    /** `true` si el servicio de puente del lector está activo en Accesibilidad. */
    private fun scannerBridgeEnabled(): Boolean {
        // A null setting, meaning no services are enabled, becomes "". Splitting that gives one
        // empty entry, so the check returns false.
        val enabled = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: ""
        // Entries are separated by ':'. An entry counts only if it starts with this app's package
        // name and ends with ScannerBridgeService.
        return enabled.split(':').any { it.endsWith("ScannerBridgeService") && it.startsWith(packageName) }
    }

    /**
     * Called from onResume, so the text updates after the user returns from Accessibility
     * settings.
     */
    private fun refreshAccessibilityState() {
        findViewById<TextView>(R.id.accessibilityStatus).setText(
            if (scannerBridgeEnabled()) R.string.accessibility_on else R.string.accessibility_off
        )
    }

    /**
     * Ofrece abrir Accesibilidad o los ajustes de la app, donde se permiten los ajustes
     * restringidos.
     */
    private fun openAccessibilitySettings() {
        val steps = listOf(
            getString(R.string.accessibility_step_try),
            getString(R.string.accessibility_step_restricted),
            getString(R.string.accessibility_step_activate)
        )
        // Choice indices follow the order of steps. Only choice 1 opens this app's details page;
        // choices 0 and 2 open Accessibility settings.
        BrandDialog.choose(this, getString(R.string.accessibility_steps_title), steps) { choice ->
            val intent = if (choice == 1) {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", packageName, null)
                )
            } else {
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            }
            val hint = when (choice) {
                0 -> R.string.accessibility_hint_try
                1 -> R.string.accessibility_hint_restricted
                else -> R.string.accessibility_hint_activate
            }
            // The hint toast is shown only if the settings screen opens. Any failure is logged and
            // shown in a toast, with an empty string when the exception has no message.
            try {
                startActivity(intent)
                Toast.makeText(this, hint, Toast.LENGTH_LONG).show()
            } catch (error: Exception) {
                AppLog.w("config", "No se pudo abrir los ajustes: ${error.message}")
                Toast.makeText(
                    this,
                    getString(R.string.accessibility_open_failed, error.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
