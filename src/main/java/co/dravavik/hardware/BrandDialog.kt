/*
 * Builds branded dialogs from one shared layout. create inflates dialog_brand, fills in or hides
 * the title and message, wires the cancel button to cancel the dialog, and returns the dialog with
 * its view as Parts. Each public method then adjusts that view by hiding, relabelling or adding
 * buttons and inputs, attaches its own callbacks, and calls show last. Every action listener
 * dismisses the dialog before running the caller's callback. The input and credentials dialogs
 * dismiss only when their checks pass; otherwise the dialog stays open with an error shown on the
 * field.
 */
package co.dravavik.hardware

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.text.InputType
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Diálogos con la identidad de la marca, reutilizables en todas las pantallas, sobre las vistas
 * dialog_brand / dialog_brand_item.
 */
object BrandDialog {

    /**
     * A null or empty title or message hides its TextView rather than leaving blank space, so
     * choose shows only a title and confirm or notice show only a message. Every dialog gets the
     * cancel button wired here; callers that reuse that button rebind it or hide it.
     */
    private fun create(activity: Activity, title: CharSequence?, message: CharSequence?): Parts {
        val view = activity.layoutInflater.inflate(R.layout.dialog_brand, null)
        val bdTitle = view.findViewById<TextView>(R.id.bdTitle)
        if (title.isNullOrEmpty()) bdTitle.visibility = View.GONE else bdTitle.text = title
        val bdMessage = view.findViewById<TextView>(R.id.bdMessage)
        if (message.isNullOrEmpty()) bdMessage.visibility = View.GONE else bdMessage.text = message
        val dialog = AlertDialog.Builder(activity).setView(view).create()
        view.findViewById<Button>(R.id.bdCancel).setOnClickListener { dialog.cancel() }
        // Resize mode lets the window shrink when the soft keyboard opens, so the input fields and
        // buttons stay reachable.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        return Parts(dialog, view)
    }

    /**
     * Asks for confirmation with cancel and OK buttons. onYes runs only on OK, while the cancel
     * button or back cancel the dialog with no callback. okText is a string resource id.
     */
    fun confirm(activity: Activity, message: CharSequence, okText: Int = R.string.btn_accept, onYes: () -> Unit) {
        val p = create(activity, null, message)
        p.view.findViewById<Button>(R.id.bdOk).apply {
            setText(okText)
            setOnClickListener { p.dialog.dismiss(); onYes() }
        }
        p.dialog.show()
    }

    /** Mensaje informativo con un único botón para cerrar (no por el botón atrás). */
    fun notice(activity: Activity, message: CharSequence, okText: Int = R.string.btn_accept, onOk: () -> Unit = {}) {
        val p = create(activity, null, message)
        p.dialog.setCancelable(false)
        // With bdCancel hidden and cancelling disabled, OK is the only control that closes the
        // dialog.
        p.view.findViewById<Button>(R.id.bdCancel).visibility = View.GONE
        p.view.findViewById<Button>(R.id.bdOk).apply {
            setText(okText)
            setOnClickListener { p.dialog.dismiss(); onOk() }
        }
        p.dialog.show()
    }

    /**
     * Un mensaje con dos o tres respuestas. No se cierra por atrás: hay que elegir una.
     * [okText]/[onOk] es la acción principal; [secondText]/[onSecond] la alternativa;
     * si [thirdText] no es nulo se añade una tercera respuesta justo después de la alternativa.
     */
    fun done(
        activity: Activity, message: CharSequence,
        okText: Int, secondText: Int, onSecond: () -> Unit, onOk: () -> Unit,
        thirdText: Int? = null, onThird: () -> Unit = {},
    ) {
        val p = create(activity, null, message)
        p.dialog.setCancelable(false)
        // The cancel button is reused as the alternative answer. Its listener from create is
        // replaced, so it dismisses and calls onSecond instead of cancelling.
        val second = p.view.findViewById<Button>(R.id.bdCancel).apply {
            setText(secondText)
            setOnClickListener { p.dialog.dismiss(); onSecond() }
        }
        if (thirdText != null) {
            // Tercera respuesta tras la alternativa: un botón delineado de peso 1, en una sola línea y sin
            // MAYÚSCULAS forzadas.
            val row = second.parent as LinearLayout
            val third = Button(ContextThemeWrapper(activity, R.style.Brand_Button_Outline), null, 0).apply {
                setText(thirdText)
                isAllCaps = false
                maxLines = 1
                setOnClickListener { p.dialog.dismiss(); onThird() }
            }
            // Inserting at indexOfChild(second) + 1 places the third button right after the
            // alternative in the same row. Zero width with weight 1 makes it share the row's spare
            // width with the other weighted children. The margins are in pixels.
            row.addView(third, row.indexOfChild(second) + 1,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    marginStart = 8; marginEnd = 8
                })
        }
        p.view.findViewById<Button>(R.id.bdOk).apply {
            setText(okText)
            setOnClickListener { p.dialog.dismiss(); onOk() }
        }
        p.dialog.show()
    }

    /** Lista de opciones, un botón por elemento; al tocar uno se cierra y se entrega su índice. */
    fun choose(activity: Activity, title: CharSequence, items: List<String>, onPick: (Int) -> Unit) {
        // The null message hides the message text. OK is hidden, so the only responses are tapping
        // an item or using the cancel button; cancel and back give no callback.
        val p = create(activity, title, null)
        p.view.findViewById<Button>(R.id.bdOk).visibility = View.GONE
        val container = p.view.findViewById<LinearLayout>(R.id.bdItems)
        items.forEachIndexed { index, label ->
            val button = activity.layoutInflater.inflate(R.layout.dialog_brand_item, container, false) as Button
            button.text = label
            button.setOnClickListener { p.dialog.dismiss(); onPick(index) }
            container.addView(button)
        }
        p.dialog.show()
    }

    fun input(
        activity: Activity, title: Int, message: Int, hint: Int, maxLength: Int,
        validate: (String) -> String?, onOk: (String) -> Unit,
    ) {
        // title, message and hint are string resource ids, resolved here.
        val p = create(activity, activity.getString(title), activity.getString(message))
        val edit = p.view.findViewById<EditText>(R.id.bdInput)
        edit.visibility = View.VISIBLE
        edit.hint = activity.getString(hint)
        edit.filters = arrayOf(InputFilter.LengthFilter(maxLength))
        // The length filter stops typing past maxLength characters. validate receives the trimmed
        // text and returns an error message, or null to accept; for example, "  ab " is checked
        // and delivered as "ab".
        val accept = {
            val value = edit.text.toString().trim()
            val error = validate(value)
            if (error != null) edit.error = error else {
                p.dialog.dismiss(); onOk(value)
            }
        }
        p.view.findViewById<Button>(R.id.bdOk).setOnClickListener { accept() }
        // The keyboard's Done action runs the same accept path as OK. Returning true consumes it;
        // other actions fall through to default handling.
        edit.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                accept(); true
            } else false
        }
        p.dialog.show()
        // Focus is requested after show, once the dialog window exists.
        edit.requestFocus()
    }

    /** Pide correo y contraseña del panel. */
    fun credentials(activity: Activity, onOk: (email: String, password: String) -> Unit) {
        val p = create(
            activity, activity.getString(R.string.erp_dialog_title), activity.getString(R.string.erp_dialog_note),
        )
        val email = p.view.findViewById<EditText>(R.id.bdInput)
        email.visibility = View.VISIBLE
        email.hint = activity.getString(R.string.erp_email_hint)
        // Sets an email keyboard. The Next action moves focus on to the password field, whose Done
        // action submits.
        email.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        email.imeOptions = EditorInfo.IME_ACTION_NEXT

        val password = p.view.findViewById<EditText>(R.id.bdInput2)
        password.visibility = View.VISIBLE
        password.hint = activity.getString(R.string.erp_password_hint)

        // The email is trimmed but the password is taken exactly as typed. Fields are checked in
        // order, so while the email is empty only its error appears and the password is not
        // checked.
        val accept = {
            val mail = email.text.toString().trim()
            val secret = password.text.toString()
            when {
                mail.isEmpty() -> email.error = activity.getString(R.string.erp_email_required)
                secret.isEmpty() -> password.error = activity.getString(R.string.erp_password_required)
                else -> {
                    p.dialog.dismiss(); onOk(mail, secret)
                }
            }
        }
        p.view.findViewById<Button>(R.id.bdOk).setOnClickListener { accept() }
        password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                accept(); true
            } else false
        }
        p.dialog.show()
        email.requestFocus()
    }

    /**
     * Pairs the dialog with its inflated content view, so callers can look up and rewire the
     * shared buttons before showing.
     */
    private class Parts(val dialog: AlertDialog, val view: View)
}
