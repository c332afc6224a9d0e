package co.dravavik.hardware

/** Resultado de entrar al ERP con correo y contraseña. */
data class ErpLogin(
    val email: String,
    val person: String,
    val userDbId: Long,
    val companyId: Long,
    val token: String,
)
