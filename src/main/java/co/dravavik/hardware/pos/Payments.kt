package co.dravavik.hardware.pos

import kotlin.math.floor

object Payments {
    /**
     * Splits the rounded grand total evenly across the non-credit lines: each gets the
     * floor, and the remainder (0..n-1) is added one unit at a time to the earliest
     * non-credit lines, so the split sums to the rounded total exactly. Credit lines
     * are kept as they are. With [grandTotal] == 0 nothing is distributed.
     */
    fun recalcForNonCredit(list: List<PaymentLine>, grandTotal: Double): List<PaymentLine> {
        if (grandTotal == 0.0) return list
        val toShare = list.count { it.method != CREDIT_PAYMENT_ID }
        if (toShare == 0) return list
        val total = PosMath.roundInt(grandTotal)
        if (toShare == 1) return list.map { if (it.method == CREDIT_PAYMENT_ID) it else it.copy(value = total) }

        // Worked example: a total of 100 over 3 non-credit lines gives base 33 and remainder 1, so
        // the split is 34, 33, 33.
        val base = floor(total.toDouble() / toShare).toLong()
        var remainder = total - toShare * base
        return list.map {
            if (it.method == CREDIT_PAYMENT_ID) return@map it
            // The remainder is used up in list order, so a line's place in the list decides
            // whether it gets the extra unit.
            val extra = if (remainder > 0) { remainder -= 1; 1 } else 0
            it.copy(value = base + extra)
        }
    }

    /** Toggle a payment method on/off, then recompute the non-credit split. */
    fun toggleMethod(list: List<PaymentLine>, method: String, grandTotal: Double): List<PaymentLine> {
        // Any credit line is dropped here, so choosing a regular method always leaves the result
        // without credit.
        val nonCredit = list.filter { it.method != CREDIT_PAYMENT_ID }
        val updated = if (nonCredit.any { it.method == method }) {
            nonCredit.filter { it.method != method }
        } else {
            nonCredit + PaymentLine(method = method, value = 0L)
        }
        return recalcForNonCredit(updated, grandTotal)
    }

    /** Toggle the credit payment: create the credit line, or clear every payment. */
    fun toggleCredit(list: List<PaymentLine>): List<PaymentLine> =
        if (list.any { it.method == CREDIT_PAYMENT_ID }) emptyList()
        else listOf(PaymentLine(method = CREDIT_PAYMENT_ID, value = 0L))

    /**
     * Set a user-entered value on a method, then redistribute the remainder across
     * the other lines that have not been changed by the user.
     */
    fun setValue(list: List<PaymentLine>, method: String, value: Long, grandTotal: Double): List<PaymentLine> {
        val me = list.find { it.method == method } ?: return list
        val updated = me.copy(value = value, changed = true)
        val changed = list.filter { it.method != method && it.changed }
        val unchanged = list.filter { it.method != method && !it.changed }
        // If the user's entries use up the whole total (or more), remaining is 0 and the unchanged
        // lines get 0, never a negative share.
        val remaining = maxOf(0.0, grandTotal - value - changed.sumOf { it.value })
        // The result is reordered: untouched lines first, then earlier edits, with the edited line
        // last.
        val rest = if (remaining == 0.0) unchanged.map { it.copy(value = 0L) } else recalcForNonCredit(unchanged, remaining)
        return rest + changed + updated
    }

    /** Remove a method, then recompute the split from the grand total. */
    fun remove(list: List<PaymentLine>, method: String, grandTotal: Double): List<PaymentLine> =
        recalcForNonCredit(list.filter { it.method != method }, grandTotal)

    fun setReference(list: List<PaymentLine>, method: String, reference: String): List<PaymentLine> =
        list.map { if (it.method == method) it.copy(reference = reference) else it }

    /** Sum of the non-credit payments (credit excluded). */
    fun paid(list: List<PaymentLine>): Long =
        list.filter { it.method != CREDIT_PAYMENT_ID }.sumOf { it.value }
}
