package co.dravavik.hardware

import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Protocolo APDU entre el teléfono y la tablet, con desafío-respuesta
 * HMAC-SHA256.
 */
object Protocol {

    /** AID propio. */
    val AID: ByteArray = "F04452564B4857".hexToBytes()

    /** Tamaños fijos. */
    const val ID_LEN = 16          // ID del portador
    const val SECRET_LEN = 32      // secreto compartido (256 bits)
    const val CHALLENGE_LEN = 32   // desafío aleatorio emitido por la tablet

    // Instrucciones APDU propias (CLA 0x80).
    const val CLA: Byte = 0x80.toByte()
    const val INS_AUTH: Byte = 0x10    // tablet envía el desafío; tarjeta responde
    const val INS_ENROLL: Byte = 0x20  // tablet pide la credencial; tarjeta responde

    /** Respuestas de estado (2 bytes). */
    val SW_OK: ByteArray = byteArrayOf(0x90.toByte(), 0x00)    // autenticado / enrolado
    val SW_DENIED: ByteArray = byteArrayOf(0x69.toByte(), 0x85.toByte()) // no autenticado / no permitido
    val SW_UNKNOWN: ByteArray = byteArrayOf(0x6D.toByte(), 0x00) // instrucción desconocida

    /** APDU SELECT de [AID]. */
    fun selectApdu(): ByteArray = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, AID.size.toByte()) + AID + 0x00

    /** APDU que envía el desafío. */
    fun authApdu(challenge: ByteArray): ByteArray =
        byteArrayOf(CLA, INS_AUTH, 0x00, 0x00, challenge.size.toByte()) + challenge + 0x00

    /** APDU para pedir la credencial. */
    fun enrollApdu(): ByteArray = byteArrayOf(CLA, INS_ENROLL, 0x00, 0x00, 0x00)

    /** ¿El SELECT recibido es para MI AID?   (00 A4 ...) */
    fun isSelectAid(apdu: ByteArray): Boolean {
        if (apdu.size < 5 + AID.size) return false
        if (apdu[0] != 0x00.toByte() || apdu[1] != 0xA4.toByte()) return false
        return apdu.copyOfRange(5, 5 + AID.size).contentEquals(AID)
    }

    /** HMAC-SHA256(secreto, datos). */
    fun hmac(secret: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret, "HmacSHA256"))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    /** ¿La respuesta acaba en 9000? */
    fun statusOk(response: ByteArray): Boolean =
        response.size >= 2 && response[response.size - 2] == 0x90.toByte() &&
            response[response.size - 1] == 0x00.toByte()

    /** Payload = respuesta sin los 2 bytes de estado. */
    fun payload(response: ByteArray): ByteArray = response.copyOfRange(0, response.size - 2)

    /** Comparación en tiempo constante para no filtrar por tiempos. */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
}

fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
fun String.hexToBytes(): ByteArray =
    chunked(2).map { it.toInt(16).toByte() }.toByteArray()
