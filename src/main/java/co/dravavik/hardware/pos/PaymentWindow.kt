package co.dravavik.hardware.pos

import android.app.Activity
import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import co.dravavik.hardware.R
import java.text.NumberFormat
import java.util.Locale

/**
 * A modal for splitting the charge across payment methods, or sending the whole sale to credit.
 * Shows the total, a button per method (toggle-to-add), and the split lines (editable value +
 * reference). Confirm is enabled when the grand total is covered exactly, or when any payment is
 * the virtual credit method, identified by the "CREDIT_PAYMENT_ID" sentinel.
 */
class PaymentWindow(
    private val activity: Activity,
    private val methods: List<PaymentMethod>,
    private val onConfirm: () -> Unit,
) {
    private val money: NumberFormat =
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
    private lateinit var methodsBox: LinearLayout
    private lateinit var splitBox: LinearLayout
    private lateinit var confirm: Button
    private lateinit var dialog: AlertDialog

    fun show() {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_payment, null)
        methodsBox = root.findViewById(R.id.payMethods)
        splitBox = root.findViewById(R.id.paySplit)
        confirm = root.findViewById(R.id.payConfirm)

        val total = PosState.cart.totals().grandTotal
        root.findViewById<TextView>(R.id.payTotal).text =
            activity.getString(R.string.payment_window_total, money.format(total))

        // Open the cash calculator for the charged total.
        root.findViewById<Button>(R.id.payCash).setOnClickListener {
            // Reads the total at click time, not the value captured when the dialog opened.
            CashDialog.show(activity, PosMath.roundInt(PosState.cart.totals().grandTotal))
        }
        root.findViewById<Button>(R.id.payCancel).setOnClickListener { dialog.dismiss() }

        confirm.setOnClickListener {
            // A tap does not take the focus in touch mode: clearing it commits the value or
            // reference typed last (focus listeners below, a value after this turn), and the
            // re-rendered check decides.
            root.findFocus()?.clearFocus()
            root.post {
                if (!confirm.isEnabled) return@post
                // The dialog closes before the callback runs, so onConfirm never acts on a dialog
                // that is still showing.
                dialog.dismiss()
                onConfirm()
            }
        }

        // Resize the dialog when the soft keyboard opens.
        dialog = AlertDialog.Builder(activity).setView(root).create()
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        render()
        dialog.show()
    }

    private fun renderMethods() {
        methodsBox.removeAllViews()
        val grand = PosState.cart.totals().grandTotal

        // Credit rides the same grid as the configured methods, in the first cell.
        val credit = Triple(
            activity.getString(R.string.checkout_credit),
            PosState.payments.any { it.method == CREDIT_PAYMENT_ID },
        ) {
            PosState.payments = Payments.toggleCredit(PosState.payments)
            render()
        }
        val options = listOf(credit) + methods.map { m ->
            Triple(
                PosState.capitalizeWords(m.name),
                PosState.payments.any { it.method == m.id.toString() },
            ) {
                PosState.payments =
                    Payments.toggleMethod(PosState.payments, m.id.toString(), grand)
                render()
            }
        }

        options.chunked(3).forEach { rowItems ->
            val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
            rowItems.forEach { (label, selected, action) ->
                row.addView(button(label, selected, action))
            }
            // Pads a short last row with empty weighted views so its buttons keep the same width
            // as full rows. Five options give rows of 3 and 2, plus one spacer.
            repeat(3 - rowItems.size) { row.addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
            methodsBox.addView(row)
        }
        // The credit option always fills the first cell, so the grid is never empty. This notice
        // only covers the lack of configured methods.
        if (methods.isEmpty()) {
            methodsBox.addView(TextView(activity).apply { setText(R.string.checkout_no_methods) })
        }
    }

    private fun button(text: String, selected: Boolean, action: () -> Unit) =
        Button(activity).apply {
            this.text = text
            isAllCaps = false
            alpha = if (selected) 1f else 0.55f // selected stands out.
            setOnClickListener { action() }
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { setMargins(4, 4, 4, 4) }
        }

    private fun renderSplit() {
        splitBox.removeAllViews()
        val grand = PosState.cart.totals().grandTotal
        // The credit sentinel is never listed as a split line. A method id missing from methods
        // shows its raw id as the name.
        PosState.payments.filter { it.method != CREDIT_PAYMENT_ID }.forEach { line ->
            val name = methods.firstOrNull { it.id.toString() == line.method }?.name ?: line.method
            val view = LayoutInflater.from(activity).inflate(R.layout.item_payment_line, splitBox, false)
            view.findViewById<TextView>(R.id.payName).text = PosState.capitalizeWords(name)

            val valueField = view.findViewById<EditText>(R.id.payValue).apply {
                setText(line.value.toString())
                // Only rebuild when the rounded value actually changed.
                fun commit() {
                    // Strips everything except digits and dots, so "$1200" becomes 1200. Empty or
                    // unparseable text counts as 0.
                    val parsed = text.toString().replace(Regex("[^0-9.]"), "").toDoubleOrNull() ?: 0.0
                    // Compares rounded values so that losing focus on an unchanged field does not
                    // rebuild the views. Re-rendering replaces every field, including the one
                    // being edited.
                    if (PosMath.roundInt(parsed) != line.value) {
                        PosState.payments = Payments.setValue(
                            PosState.payments, line.method, PosMath.roundInt(parsed), grand,
                        )
                        render() // recompute the diff line + Confirm without closing the dialog
                    }
                }
                // "Done" on the keyboard commits the typed value.
                setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) { commit(); true } else false
                }
                // Leaving the field commits it once the focus change is over: re-rendering in
                // the middle of it would remove views the focus is still moving through.
                setOnFocusChangeListener { _, hasFocus -> if (!hasFocus) post { commit() } }
            }
            val refField = view.findViewById<EditText>(R.id.payRef)
            refField.setText(line.reference)
            refField.setOnFocusChangeListener { _, hasFocus ->
                // Store the reference when the field loses focus, without re-rendering.
                if (!hasFocus) PosState.payments =
                    Payments.setReference(PosState.payments, line.method, refField.text.toString())
            }
            view.findViewById<Button>(R.id.payRemove).setOnClickListener {
                PosState.payments = Payments.remove(PosState.payments, line.method, grand)
                render()
            }
            splitBox.addView(view)
        }

        // Show the difference when the split lines don't add up to the total.
        val paid = Payments.paid(PosState.payments)
        // The difference is shown only when real lines exist, so a credit-only sale shows no
        // mismatch.
        if (PosState.payments.any { it.method != CREDIT_PAYMENT_ID } &&
            paid != PosMath.roundInt(grand)) {
            splitBox.addView(TextView(activity).apply {
                text = activity.getString(R.string.checkout_diff, money.format(grand), money.format(paid))
                setTextColor(0xFFB3261E.toInt())
            })
        }
    }

    /**
     * Rebuilds both grids from PosState.payments, which stays the only source of selection and
     * amounts.
     */
    internal fun render() {
        renderMethods()
        renderSplit()
        val grand = PosState.cart.totals().grandTotal
        val hasCredit = PosState.payments.any { it.method == CREDIT_PAYMENT_ID }
        val realLines = PosState.payments.filter { it.method != CREDIT_PAYMENT_ID }
        // Any credit line enables Confirm regardless of amounts. Otherwise there must be at least
        // one real line, and the paid sum must equal the rounded grand total exactly.
        confirm.isEnabled = hasCredit ||
            (realLines.isNotEmpty() && Payments.paid(PosState.payments) == PosMath.roundInt(grand))
    }
}
