/*
 * Keeps the tablet's settings in one private SharedPreferences file: a JSON map of authorized
 * phones, URLs, role, kiosk, demo, rotation and logging flags, and a hashed PIN. Phones are read
 * by parsing the stored JSON on each call and written by rewriting the whole map. Each property
 * reads its key with a default when the key is absent and writes with an asynchronous apply.
 */
package co.dravavik.hardware

import android.content.Context

import java.security.MessageDigest

import org.json.JSONObject

/** Persistent settings — authorized phones, URL, kiosk flag/PIN. */
class TabletStore(context: Context) {

    /**
     * The application context is used so that every instance reads the same tablet_store file.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("tablet_store", Context.MODE_PRIVATE)

    /**
     * Phones are one JSON object keyed by id hex, each value holding secret and label; a missing
     * key parses as an empty object.
     */
    private fun load(): JSONObject = JSONObject(prefs.getString(KEY_PHONES, "{}")!!)

    /**
     * Order follows the JSONObject key iteration, and each call parses the stored string again.
     */
    fun all(): List<AuthorizedPhone> {
        val o = load()
        return o.keys().asSequence().map { id ->
            val p = o.getJSONObject(id)
            AuthorizedPhone(id, p.getString("secret"), p.getString("label"))
        }.toList()
    }

    /**
     * Linear search over a fresh parse; returns null when no id matches.
     */
    fun find(idHex: String) = all().find { it.idHex == idHex }

    /** True if a phone with this name (case-insensitive) already exists. */
    fun nameTaken(name: String): Boolean =
        all().any { it.label.equals(name.trim(), ignoreCase = true) }

    /**
     * A duplicate id is ignored, so the first secret and label are kept; otherwise the whole map
     * is serialized and stored again.
     */
    fun add(idHex: String, secretHex: String, label: String) {
        val o = load()
        if (o.has(idHex)) return
        o.put(idHex, JSONObject().put("secret", secretHex).put("label", label))
        prefs.edit().putString(KEY_PHONES, o.toString()).apply()
    }

    /**
     * Removes only the phone map; URLs, role, PIN and flags stay.
     */
    fun clear() = prefs.edit().remove(KEY_PHONES).apply()

    var url: String
        get() = prefs.getString(KEY_URL, DEFAULT_URL)!!
        set(value) = prefs.edit().putString(KEY_URL, value).apply()

    /**
     * Whether this tablet is a READER rather than a CREDENTIAL. A stored role wins;
     * otherwise it is derived from screen size, so a big screen defaults to reader.
     */
    fun isReader(smallestWidthDp: Int): Boolean {
        // An absent or unrecognised role falls through to the width rule.
        when (prefs.getString(KEY_ROLE, null)) {
            "reader" -> return true
            "credential" -> return false
        }
        // For example, 600 dp gives reader and 599 dp gives credential.
        return smallestWidthDp >= 600
    }

    fun setReader(value: Boolean) {
        prefs.edit().putString(KEY_ROLE, if (value) "reader" else "credential").apply()
    }

    /** Kiosk lock (default OFF). */
    var kioskEnabled: Boolean
        get() = prefs.getBoolean(KEY_KIOSK, false)
        set(value) = prefs.edit().putBoolean(KEY_KIOSK, value).apply()

    /** Demo mode (default OFF). */
    var demoMode: Boolean
        get() = prefs.getBoolean(KEY_DEMO, false)
        set(value) = prefs.edit().putBoolean(KEY_DEMO, value).apply()

    /**
     * An empty string means no PIN has been set.
     */
    var pinHash: String
        get() = prefs.getString(KEY_PIN, "")!!
        set(value) = prefs.edit().putString(KEY_PIN, value).apply()

    /**
     * SHA-256 over the bytes of a fixed prefix plus the PIN, returned through toHex, so the same
     * PIN always gives the same hash.
     */
    fun hashPin(pin: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("acme:$pin".toByteArray())
        return digest.toHex()
    }

    /**
     * With no stored hash every PIN matches, the empty one included; otherwise hashPin(pin) must
     * equal the stored hash, so pinHash = hashPin("1234") makes only "1234" match.
     */
    fun pinMatches(pin: String): Boolean =
        pinHash.isEmpty() || hashPin(pin) == pinHash

    /** Allow the screen to rotate (default off). */
    var allowRotation: Boolean
        get() = prefs.getBoolean(KEY_ROTATION, false)
        set(value) = prefs.edit().putBoolean(KEY_ROTATION, value).apply()

    /** The orientation locked when rotation is off. */
    var lockedOrientation: Int
        get() = prefs.getInt(KEY_LOCKED, 0)
        set(value) = prefs.edit().putInt(KEY_LOCKED, value).apply()

    /** Whether logging is on (default ON). */
    var logEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOG_ON, true)
        set(value) = prefs.edit().putBoolean(KEY_LOG_ON, value).apply()

    /**
     * Stored exactly as given, unlike erpUrl, which is trimmed and loses trailing slashes.
     */
    var logUrl: String
        get() = prefs.getString(KEY_LOG_URL, DEFAULT_LOG_URL)!!
        set(value) = prefs.edit().putString(KEY_LOG_URL, value).apply()

    /** The ERP base URL, stored trimmed. */
    var erpUrl: String
        get() = prefs.getString(KEY_ERP_URL, DEFAULT_ERP_URL)!!
        set(value) = prefs.edit().putString(KEY_ERP_URL, value.trim().trimEnd('/')).apply()

    /** Base URL serving `version.json` and the APK for self-update. */
    var updateUrl: String
        get() = prefs.getString(KEY_UPDATE_URL, DEFAULT_UPDATE_URL)!!
        set(value) = prefs.edit().putString(KEY_UPDATE_URL, value).apply()

    /**
     * The key strings are the preference names already on disk, so renaming one makes its stored
     * value unreachable.
     */
    companion object {
        const val DEFAULT_URL = "https://www.google.com"
        const val DEFAULT_LOG_URL = "http://192.168.1.10:8001"
        const val DEFAULT_ERP_URL = "http://192.168.1.10:8010"
        const val DEFAULT_UPDATE_URL = "http://192.168.1.10:8000"
        private const val KEY_PHONES = "phones"
        private const val KEY_URL = "url"
        private const val KEY_LOG_ON = "log_on"
        private const val KEY_LOG_URL = "log_url"
        private const val KEY_ERP_URL = "erp_url"
        private const val KEY_ROLE = "role"
        private const val KEY_KIOSK = "kiosk_enabled"
        private const val KEY_DEMO = "demo_mode"
        private const val KEY_PIN = "exit_pin"
        private const val KEY_ROTATION = "allow_rotation"
        private const val KEY_LOCKED = "locked_orientation"
        private const val KEY_UPDATE_URL = "update_url"
    }
}
