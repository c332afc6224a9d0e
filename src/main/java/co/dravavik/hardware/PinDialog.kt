package co.dravavik.hardware

import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.StringRes

/**
 * Ventana del PIN de salida: pide el PIN guardado o deja definir uno nuevo.
 */
internal object PinDialog {

    private fun ask(
        activity: Activity,
        @StringRes titleRes: Int,
        onCancel: () -> Unit,
        onAccept: (pin: String, field: EditText) -> Boolean,
    ) {
        val view = activity.layoutInflater.inflate(R.layout.dialog_pin, null)
        view.findViewById<TextView>(R.id.pinTitle).setText(titleRes)
        val field = view.findViewById<EditText>(R.id.pinInput)
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        // Cancelar la ventana avisa con onCancel.
        dialog.setOnCancelListener { onCancel() }

        fun accept() {
            if (onAccept(field.text.toString(), field)) dialog.dismiss()
        }

        view.findViewById<Button>(R.id.pinOk).setOnClickListener { accept() }
        view.findViewById<Button>(R.id.pinCancel).setOnClickListener { dialog.cancel() }
        field.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) { accept(); true } else false
        }

        // Muestra el teclado y ajusta la ventana a él.
        dialog.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        dialog.show()
        field.requestFocus()
    }

    /** Corre [onOk] cuando procede: sin PIN guardado, o tras teclearlo bien. */
    fun require(
        activity: Activity,
        store: TabletStore,
        onFail: () -> Unit = {},
        onOk: () -> Unit,
    ) {
        if (store.pinHash.isEmpty()) { onOk(); return }
        ask(activity, R.string.pin_dialog_title, onFail) { pin, field ->
            if (store.pinMatches(pin)) { onOk(); true }
            else {
                field.setText("")
                field.error = activity.getString(R.string.pin_wrong)
                AppLog.w("pin", "PIN incorrecto")
                false
            }
        }
    }

    /** Guarda el PIN. Sin PIN al uso, se puede crear uno; con él, hay que saberlo. */
    fun change(activity: Activity, store: TabletStore, onDone: () -> Unit, onFail: () -> Unit) {
        require(activity, store, onFail) {
            ask(activity, R.string.pin_dialog_set, onCancel = {}) { pin, _ ->
                store.pinHash = if (pin.isEmpty()) "" else store.hashPin(pin)
                AppLog.i("kiosco", "PIN de salida ${if (pin.isEmpty()) "eliminado" else "definido"}")
                onDone()
                true
            }
        }
    }
}
