package co.dravavik.hardware

import android.content.Context
import android.nfc.Tag
import android.nfc.tech.IsoDep
import java.io.IOException
import java.security.SecureRandom

/**
 * Orquesta el intercambio de APDUs sobre ISO-DEP: selecciona el AID y, según el modo,
 * enrola la credencial para un usuario o la autentica con un HMAC sobre un nonce.
 */
object NfcAuth {

    fun process(context: Context, tag: Tag, enrollUserId: String?): AuthResult {
        val iso = IsoDep.get(tag) ?: return AuthResult.Error("not IsoDep")
        val store = UserStore(context)
        // Computed before connecting so the catch block can still use it; a 4-byte UID starting
        // with 0x08 is a random ID under ISO 14443-3.
        val randomId = tag.id.size == 4 && tag.id[0] == 0x08.toByte()
        try {
            iso.connect()
            iso.timeout = 4000
            AppLog.i("auth", "IsoDep conectado. Enviando SELECT AID")
            // 1) Seleccionar el AID de Dravavik sobre ISO-DEP.
            val sel = iso.transceive(Protocol.selectApdu())
            if (!Protocol.statusOk(sel)) {
                AppLog.w("auth", "SELECT AID rechazado: no es una credencial Dravavik (idAleatoria=$randomId)")
                return AuthResult.NotCredential(randomId)
            }
            val cred = Protocol.payload(sel)
            // Only a 16-byte id is accepted, giving a 32-character hex key for lookup.
            if (cred.size != Protocol.ID_LEN) return AuthResult.NotCredential(randomId)
            val credHex = cred.toHex()

            val existing = store.findByCredential(credHex)
            AppLog.i("auth", "Credencial vista: id=${credHex.take(8)} usuario=${existing?.first?.name ?: "(sin asignar)"}")

            // Modo enrolamiento: la credencial entrega un secreto nuevo de 32 bytes que se
            // guarda asociado al usuario elegido.
            if (enrollUserId != null) {
                // Checked before sending the enroll APDU, so an enrolled credential's stored
                // secret is never replaced.
                if (existing != null) return AuthResult.AlreadyEnrolled(existing.first.name)
                val user = store.byId(enrollUserId) ?: return AuthResult.Error("usuario inexistente")
                val enr = iso.transceive(Protocol.enrollApdu())
                if (!Protocol.statusOk(enr) || Protocol.payload(enr).size != Protocol.SECRET_LEN) {
                    return AuthResult.VerificationFailed
                }
                val secretHex = Protocol.payload(enr).toHex()
                // Label numbers from the current count: a user with 2 credentials gets "Celular
                // 3".
                val device = "Celular ${user.credentials.size + 1}"
                if (store.addCredential(user.id, Credential(credHex, secretHex, device, System.currentTimeMillis()))) {
                    return AuthResult.Enrolled(user.name)
                }
                return AuthResult.Error("no se pudo guardar")
            }

            if (existing == null) return AuthResult.UnknownCredential
            val (user, cr) = existing

            // 2) Nonce de sesión aleatorio.
            val nonce = ByteArray(Protocol.CHALLENGE_LEN).also { SecureRandom().nextBytes(it) }
            // 3) La credencial responde con un HMAC que se compara con el calculado con el
            //    secreto guardado, el nonce y el id de la credencial.
            val au = iso.transceive(Protocol.authApdu(nonce))
            if (!Protocol.statusOk(au)) return AuthResult.VerificationFailed

            val hmac = Protocol.hmac(cr.secretHex.hexToBytes(), nonce, cred)
            if (!Protocol.constantTimeEquals(hmac, Protocol.payload(au))) {
                return AuthResult.VerificationFailed
            }
            // Checked only after the HMAC matches, so Inactive is reported just for a proven
            // credential.
            if (!user.active) return AuthResult.Inactive(user.name)
            return AuthResult.Granted(user)
        } catch (e: Exception) {
            // Con un id aleatorio, un fallo de E/S se trata como tag ajeno; cualquier otro
            // error se devuelve como resultado en vez de propagarse.
            if (randomId && e is IOException) return AuthResult.NotCredential(true)
            return AuthResult.Error(e.message ?: e::class.java.simpleName)
        } finally {
            // Close failures are swallowed so they never replace the returned result.
            runCatching { iso.close() }
        }
    }
}
