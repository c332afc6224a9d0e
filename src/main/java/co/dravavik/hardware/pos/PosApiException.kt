package co.dravavik.hardware.pos

/** Respuesta del ERP fuera de 2xx: [status] es el código HTTP y el mensaje, el texto legible del ERP. */
class PosApiException(val status: Int, message: String) : Exception(message)
