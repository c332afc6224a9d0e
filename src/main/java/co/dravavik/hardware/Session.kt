package co.dravavik.hardware

/**
 * La sesión de la tablet: quién entró y por qué medio. Vive solo en memoria, así que al
 * reiniciar el proceso nadie está dentro.
 */
object Session {
    /** Usuario con la sesión abierta, o null si nadie ha entrado. */
    @Volatile var user: UserProfile? = null
        private set

    /** Texto del medio con que entró (huella, NFC, ERP), para mostrarlo en el inicio. */
    @Volatile var method: String? = null
        private set

    fun login(user: UserProfile, method: String) {
        this.user = user
        this.method = method
        AppLog.i("sesion", "Entra ${user.name} por $method")
    }

    fun logout() {
        user?.let { AppLog.i("sesion", "Sale ${it.name}") }
        user = null
        method = null
    }
}
