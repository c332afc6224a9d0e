package co.dravavik.hardware

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

/**
 * Servicio de Emulación de Tarjeta del host (HCE). Cuando un lector selecciona
 * el AID, este servicio recibe y responde las tramas ISO-DEP en crudo.
 *
 * Comandos que entiende:
 *
 *  • SELECT AID
 *      → responde con nuestro identificador + SW_OK
 *
 *  • AUTENTICAR  80 10 xx xx Lc <reto>
 *      → responde con HMAC(secreto, reto, identificador) + SW_OK
 *
 *  • ENROLAR     80 20 xx xx
 *      → sólo con el enrolamiento abierto responde CON EL SECRETO + SW_OK;
 *        con el enrolamiento cerrado devuelve SW_DENIED.
 *
 *  Cualquier otro comando devuelve SW_UNKNOWN.
 */
class HceService : HostApduService() {

    /**
     * Every reply ends in a status word. Frames matching no branch get SW_UNKNOWN.
     */
    override fun processCommandApdu(commandApdu: ByteArray, extras: Bundle?): ByteArray {
        val cred = PhoneCredential(this)

        // 1) SELECT AID → "aquí estoy, tengo esta identidad"
        if (Protocol.isSelectAid(commandApdu)) {
            AppLog.i("hce", "SELECT AID recibido de un lector (id=${cred.shortId})")
            return cred.id + Protocol.SW_OK
        }

        // 2) AUTENTICAR: devolver el HMAC del reto con el secreto
        if (commandApdu.size >= 5 &&
            commandApdu[0] == Protocol.CLA &&
            commandApdu[1] == Protocol.INS_AUTH
        ) {
            AppLog.i("hce", "Solicitud de autenticación (reto)")
            // Lc is read as unsigned, so 0xFF gives 255, not -1. With Lc = 0x08 the frame needs at
            // least 13 bytes; shorter frames get SW_UNKNOWN, not a partial challenge.
            val lc = commandApdu[4].toInt() and 0xFF
            if (commandApdu.size < 5 + lc) return Protocol.SW_UNKNOWN
            val reto = commandApdu.copyOfRange(5, 5 + lc)
            val firma = Protocol.hmac(cred.secret, reto, cred.id)
            return firma + Protocol.SW_OK
        }

        // 3) ENROLAR: entregar el secreto SOLO si el enrolamiento está abierto
        if (commandApdu.size >= 4 &&
            commandApdu[0] == Protocol.CLA &&
            commandApdu[1] == Protocol.INS_ENROLL
        ) {
            AppLog.i("hce", "Solicitud de enrolamiento. abierto=${cred.isEnrollmentOpen()}")
            return if (cred.isEnrollmentOpen()) {
                // Enrollment is closed before the secret is returned, so a repeated ENROLAR gets
                // SW_DENIED.
                cred.closeEnrollment()  // el enrolamiento sirve una sola vez
                cred.secret + Protocol.SW_OK
            } else {
                Protocol.SW_DENIED
            }
        }

        return Protocol.SW_UNKNOWN
    }

    override fun onDeactivated(reason: Int) {
        AppLog.i("hce", "Desactivado (motivo=$reason)")
    }
}
