/*
 * Shows a cash-count dialog for a total in whole pesos. show() keeps the per-denomination counts
 * in a local map. Tapping a denomination button adds one to its count and clears the manual field,
 * and typing a manual amount also recalculates. Both paths end in refresh(), which runs
 * CashCalc.calculate and redraws the summary text and the button labels.
 */
package co.dravavik.hardware.pos

import android.app.Activity
import android.app.AlertDialog
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.dravavik.hardware.R
import java.text.NumberFormat
import java.util.Locale

/**
 * Diálogo "Efectivo": cada botón pulsado cuenta un billete/moneda (la grilla muestra el conteo) y el resumen muestra el faltante o el
 * cambio. Se puede escribir el monto recibido a mano. El conteo no persiste: al reabrir empieza en cero.
 */
object CashDialog {

    fun show(activity: Activity, total: Long) {
        // Drops decimals so every amount prints as whole pesos.
        val fmt = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
        // Every denomination starts at zero, keyed exactly as CashCalc.ALL.
        val counts = CashCalc.ALL.associateWith { 0 }.toMutableMap()
        val density = activity.resources.displayMetrics.density
        fun px(v: Int) = (v * density).toInt()

        // These are lateinit because refresh is declared before the views exist. refresh must not
        // run until all three are assigned, so its first call comes after they are built.
        lateinit var resultView: TextView
        lateinit var countsGrid: GridLayout
        lateinit var manualInput: EditText

        fun refresh() {
            // Keeps only digits, so "50.000" becomes 50000. An empty field gives null, and
            // calculate then sums the counted denominations instead.
            val manual = manualInput.text.toString().replace("[^0-9]".toRegex(), "").toLongOrNull()
            val r = CashCalc.calculate(total, counts, manual)
            val sb = StringBuilder()
            sb.append(activity.getString(R.string.cash_total, fmt.format(total))).append('\n')
            sb.append(activity.getString(R.string.cash_received, fmt.format(r.received))).append('\n')
            when {
                r.isShort -> sb.append(activity.getString(R.string.cash_missing, fmt.format(-r.diff)))
                r.needsChange -> {
                    sb.append(activity.getString(R.string.cash_change, fmt.format(r.diff)))
                    for ((denom, n) in r.change) sb.append("\n  ${fmt.format(denom)} × $n")
                }
                else -> sb.append(activity.getString(R.string.cash_exact))
            }
            resultView.text = sb.toString()
            // Child i is taken as the button for CashCalc.ALL[i]. This holds because the grid adds
            // one button per denomination in that same order.
            for (i in 0 until countsGrid.childCount) {
                val btn = countsGrid.getChildAt(i) as Button
                val denom = CashCalc.ALL[i]
                // A denomination with no count is dimmed to 0.6 alpha and shows no multiplier.
                btn.alpha = if ((counts[denom] ?: 0) > 0) 1.0f else 0.6f
                btn.text = fmt.format(denom) + if ((counts[denom] ?: 0) > 0) "  ×${counts[denom]}" else ""
            }
        }

        resultView = TextView(activity).apply {
            textSize = 16f
            setPadding(0, px(8), 0, px(8))
        }
        manualInput = EditText(activity).apply {
            hint = activity.getString(R.string.cash_manual_hint)
            inputType = InputType.TYPE_CLASS_NUMBER
            setSingleLine()
        }
        countsGrid = GridLayout(activity).apply {
            columnCount = 3
            for (denom in CashCalc.ALL) {
                addView(Button(activity).apply {
                    isAllCaps = false
                    setOnClickListener {
                        counts[denom] = (counts[denom] ?: 0) + 1
                        // A manual amount overrides the counts in calculate, so it is cleared on
                        // each tap. setText also fires the text watcher, so refresh can run twice
                        // per tap.
                        manualInput.setText("")
                        refresh()
                    }
                }, GridLayout.LayoutParams().apply {
                    // A width of 0 with a column weight of 1 shares each row evenly among the
                    // three columns.
                    width = 0
                    height = GridLayout.LayoutParams.WRAP_CONTENT
                    columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
                })
            }
        }
        manualInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = refresh()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(16), px(8), px(16), px(8))
            addView(resultView)
            addView(manualInput)
            addView(countsGrid)
        }
        // Fills the summary and the button labels before the dialog first appears.
        refresh()
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.cash_title)
            .setView(ScrollView(activity).apply { addView(body) })
            .setPositiveButton(R.string.cash_close, null)
            .setNeutralButton(R.string.cash_reset) { _, _ -> }
            .create()
        dialog.show()
        // El botón Reiniciar se engancha después de show() para que NO cierre el diálogo al pulsarlo.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
            // Zeroes the values in place, keeping every key that refresh reads.
            for (denom in counts.keys) counts[denom] = 0
            manualInput.setText("")
            refresh()
        }
    }
}
