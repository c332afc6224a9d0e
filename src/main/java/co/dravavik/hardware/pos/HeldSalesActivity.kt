/*
 * Shows the sales parked in PosDb as rows with their saved time, item count, total, customer and
 * table, each with resume and delete buttons. The list is rebuilt from HeldSales.all on every
 * onResume and after each confirmed delete. Resuming parks the sale in progress first, drops the
 * chosen one from storage, loads it and opens CheckoutActivity, closing this screen.
 */
package co.dravavik.hardware.pos

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.Locale

/**
 * Ventas en espera (HeldSales): cada una se retoma en la caja, dejando antes en espera la venta
 * que hubiera en curso, o se elimina tras confirmar.
 */
class HeldSalesActivity : BrandActivity() {
    /**
     * Currency in the es-CO locale with no fraction digits, so totals show in whole units without
     * cents.
     */
    private val money = NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply { maximumFractionDigits = 0 }
    private lateinit var db: PosDb
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.held_title)
        db = PosDb(this)
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
        }
        setContentView(ScrollView(this).apply { addView(list) })
    }

    override fun onResume() {
        super.onResume()
        // Rendering here rather than in onCreate refreshes the list each time the screen comes
        // back to the front.
        render()
    }

    private fun render() {
        // Clearing first keeps repeated renders from stacking duplicate rows.
        list.removeAllViews()
        val held = HeldSales.all(db)
        // With nothing held only this message is added, and the loop below adds no rows.
        if (held.isEmpty()) list.addView(TextView(this).apply { setText(R.string.held_none); textSize = 18f })
        val time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        for (h in held) {
            val info = TextView(this).apply {
                textSize = 16f
                text = getString(R.string.held_row, time.format(Date(h.savedAt)), h.itemCount, money.format(h.total)) +
                    "\n" + (h.customer?.name ?: getString(R.string.held_no_customer)) +
                    if (h.tableNumber > 0) " · " + getString(R.string.held_table, h.tableNumber) else ""
            }
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, 12, 0, 12)
                // Zero width with weight 1 gives the text all leftover width, while the buttons
                // keep their wrapped size.
                addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                listOf(
                    styledButton(R.string.held_resume, R.style.Brand_Button_Confirm) { resume(h) },
                    styledButton(R.string.held_delete, R.style.Brand_Button_Danger) {
                        BrandDialog.confirm(this@HeldSalesActivity, getString(R.string.held_delete_confirm), R.string.held_delete) {
                            HeldSales.remove(db, h.id)
                            render()
                        }
                    },
                ).forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { marginStart = 12 }) }
            })
        }
    }

    /** Como al modificar una factura desde el recibo: la venta en curso queda en espera antes de cargar esta. */
    private fun resume(h: HeldSale) {
        // If capture returns a sale, it is stored before restore replaces it, and h is removed so
        // it is not listed twice.
        HeldSales.capture()?.let { HeldSales.add(db, it) }
        HeldSales.remove(db, h.id)
        HeldSales.restore(h)
        startActivity(Intent(this, CheckoutActivity::class.java))
        // finish takes this screen off the back stack once checkout opens.
        finish()
    }
}
