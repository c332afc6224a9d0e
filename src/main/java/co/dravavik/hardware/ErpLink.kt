package co.dravavik.hardware

import android.app.Activity
import android.widget.Toast
import co.dravavik.hardware.pos.PosApiException

/**
 * "Entrar con ERP": pide correo y contraseña, entra al ERP y vincula (o crea) el usuario local
 * con su token. [onLinked] llega en el hilo principal; si falla, se avisa y no se llama.
 */
object ErpLink {
    fun start(activity: Activity, onLinked: (UserProfile) -> Unit) {
        BrandDialog.credentials(activity) { email, password ->
            Toast.makeText(activity, R.string.erp_connecting, Toast.LENGTH_SHORT).show()
            val app = activity.applicationContext
            Thread {
                val result = ErpClient.login(TabletStore(app).erpUrl, email, password)
                    .map { UserStore(app).link(it) }
                activity.runOnUiThread {
                    result.onSuccess {
                        AppLog.i("usuarios", "Vinculado con el ERP: ${it.name}")
                        onLinked(it)
                    }.onFailure { e ->
                        AppLog.w("usuarios", "No se pudo entrar al ERP: ${e.message}")
                        if (activity.isFinishing) return@onFailure
                        val text = when {
                            e is PosApiException && e.status == 429 -> R.string.erp_too_many
                            e is PosApiException && e.status in 400..499 -> R.string.erp_bad_credentials
                            else -> R.string.erp_unreachable
                        }
                        BrandDialog.notice(activity, activity.getString(text))
                    }
                }
            }.start()
        }
    }
}
