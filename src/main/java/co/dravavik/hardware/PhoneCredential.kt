/*
 * Keeps a random phone ID and secret, created once and stored as hex in private preferences. It
 * also keeps an enrollment window stored as an expiry timestamp in milliseconds. The getters
 * re-read and decode the preferences on each access.
 */
package co.dravavik.hardware

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import kotlin.text.take

/**
 * Credencial del teléfono: ID y secreto aleatorios guardados en
 * SharedPreferences, más la ventana de enrolamiento.
 */
class PhoneCredential(context: Context) {

    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences("phone_credential", Context.MODE_PRIVATE)

    /**
     * Runs only when no ID is stored, so later instances reuse the same credential.
     */
    init {
        if (!prefs.contains(KEY_ID)) {
            val rnd = SecureRandom()
            val id = ByteArray(Protocol.ID_LEN).also(rnd::nextBytes)
            val secret = ByteArray(Protocol.SECRET_LEN).also(rnd::nextBytes)
            prefs.edit()
                .putString(KEY_ID, id.toHex())
                .putString(KEY_SECRET, secret.toHex())
                .apply()
        }
    }

    val id: ByteArray get() = prefs.getString(KEY_ID, "")!!.hexToBytes()
    val secret: ByteArray get() = prefs.getString(KEY_SECRET, "")!!.hexToBytes()
    /**
     * Takes the first 8 hex characters, which are the first 4 bytes of the ID.
     */
    val shortId: String get() = id.toHex().take(8)

    /** Abre una ventana de enrolamiento de [seconds] segundos. */
    fun allowEnrollment(seconds: Int = 60) {
        // With 60 seconds this stores now plus 60000 ms; the 1000L keeps the multiplication in
        // Long.
        prefs.edit().putLong(KEY_ENROLL_UNTIL, System.currentTimeMillis() + seconds * 1000L).apply()
    }

    /**
     * The default of 0 keeps the window closed if it was never opened.
     */
    fun isEnrollmentOpen(): Boolean =
        System.currentTimeMillis() < prefs.getLong(KEY_ENROLL_UNTIL, 0L)

    fun closeEnrollment() = prefs.edit().putLong(KEY_ENROLL_UNTIL, 0L).apply()

    private companion object {
        const val KEY_ID = "id"
        const val KEY_SECRET = "secret"
        const val KEY_ENROLL_UNTIL = "enroll_until"
    }
}
