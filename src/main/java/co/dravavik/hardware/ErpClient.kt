package co.dravavik.hardware

import co.dravavik.hardware.pos.PosApi
import org.json.JSONObject

/**
 * Entrada al ERP (correo y contraseña, que dan el token) y el enlace de un solo uso que abre la
 * app web ya dentro. Usa el mismo cliente y token que el POS ([PosApi]). Las llamadas bloquean.
 */
object ErpClient {

    /** Falla con PosApiException (el ERP rechaza: 400/401 datos malos, 429 demasiados intentos)
     *  o con IOException (sin conexión). */
    fun login(baseUrl: String, email: String, password: String): Result<ErpLogin> = runCatching {
        val o = JSONObject(
            PosApi(baseUrl, "").post("login/", JSONObject().put("email", email).put("password", password))
        )
        ErpLogin(
            email = o.optString("email", email),
            person = o.optString("person", email),
            userDbId = o.getLong("user_db_id"),
            companyId = o.getJSONObject("company").getLong("id"),
            token = o.getString("token"),
        )
    }

    /** Enlace que inicia la sesión web del usuario del [token] y lleva a [path] (y luego a [next]). */
    fun webLink(baseUrl: String, token: String, path: String, next: String?): Result<String> = runCatching {
        val body = JSONObject().put("path", path)
        if (next != null) body.put("next", next)
        val url = JSONObject(PosApi(baseUrl, token).post("web-link/", body)).getString("url")
        if (url.startsWith("http")) url else baseUrl.trim().trimEnd('/') + url
    }
}
