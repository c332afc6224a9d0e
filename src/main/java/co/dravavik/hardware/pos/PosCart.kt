package co.dravavik.hardware.pos

import kotlin.math.max

/**
 * Observable-free POS cart. The UI mutates it and reads [totals], keeping this logic pure and
 * unit-testable.
 */
class PosCart {

    private val _lines = mutableListOf<CartLine>()
    val lines: List<CartLine> get() = _lines

    /** Tip percentage, used when no fixed [tipAmount] is set. */
    var tipPercentage: Double = 0.0

    /** Fixed tip amount; when set it takes precedence over [tipPercentage]. */
    var tipAmount: Double? = null

    val isEmpty: Boolean get() = _lines.isEmpty()

    /**
     * Decimal-aware quantity. Infinite or NaN quantities are treated as 0 to keep arithmetic
     * finite. A quantity of 0 removes the line for that product.
     */
    fun setQuantity(product: Product, quantity: Double) {
        // Negative quantities clamp to 0, so setQuantity(p, -2.0) removes the line.
        val q = when {
            quantity.isInfinite() || quantity.isNaN() -> 0.0
            else -> max(0.0, quantity)
        }
        // Lines are matched by product id, so an updated Product with the same id changes the
        // existing line, but that line keeps the Product it was first added with.
        val index = _lines.indexOfFirst { it.product.id == product.id }
        when {
            q == 0.0 -> if (index >= 0) _lines.removeAt(index)
            // The note comes from the product description only when the line is first created;
            // later quantity changes keep the current note.
            index < 0 -> _lines.add(CartLine(product, q, description = plainText(product.description)))
            else -> _lines[index] = _lines[index].copy(quantity = q)
        }
    }

    /** Adds [by] (default one whole unit) to the product's current line. */
    fun add(product: Product, by: Double = 1.0) =
        setQuantity(product, quantityOf(product) + by)

    /** Current quantity for [product] (0 when not in the cart). */
    fun quantityOf(product: Product): Double =
        _lines.firstOrNull { it.product.id == product.id }?.quantity ?: 0.0

    /** Sets the per-line note (plain text) for [product], if it is in the cart. */
    fun setDescription(product: Product, text: String) {
        val index = _lines.indexOfFirst { it.product.id == product.id }
        if (index >= 0) _lines[index] = _lines[index].copy(description = text)
    }

    fun clear() {
        _lines.clear()
        tipPercentage = 0.0
        tipAmount = null
    }

    /** Replaces the cart contents and tip percentage in-place, dropping any fixed tip amount. */
    fun load(lines: List<CartLine>, tip: Double) {
        _lines.clear(); _lines.addAll(lines); tipPercentage = tip; tipAmount = null
    }

    fun totals(): Totals {
        var sub = 0.0; var tax = 0.0; var qty = 0.0; var items = 0
        for (l in _lines) {
            sub += l.product.price * l.quantity
            tax += l.product.taxUnit * l.quantity
            qty += l.quantity
            if (l.quantity > 0) items++
        }
        // Tip applies to subtotal plus tax: price 10, tax 2, 15% tips on a base of 12.
        val base = sub + tax
        val fixedTip = tipAmount
        val tip = if (fixedTip != null) {
            PosMath.round2(max(0.0, fixedTip))
        } else {
            PosMath.percentageOf(base, tipPercentage)
        }
        // Only the tip and the grand total are rounded; sub, tax and base stay unrounded.
        return Totals(sub, tax, base, tip, PosMath.round2(base + tip), items, qty)
    }

    /** Tip as a percentage of the base total, derived from [tipAmount] when one is set. */
    fun effectiveTipPercentage(): Double {
        val fixedTip = tipAmount ?: return tipPercentage
        val base = totals().baseTotal
        // Example: a fixed tip of 3 on a base of 12 gives 25%; a zero base gives 0.
        return if (base > 0.0) max(0.0, fixedTip) / base * 100 else 0.0
    }

    /**
     * Price including tax for one unit of [p], using [Product.priceWithTax] when present and
     * falling back to `price + taxUnit` otherwise.
     */
    fun unitWithTax(p: Product): Double =
        if (p.priceWithTax > 0) p.priceWithTax else p.price + p.taxUnit

    companion object {
        private val TAG_RE = Regex("<[^>]*>")
        private val WS_RE = Regex("\\s+")

        // Minimal HTML -> readable plain text: strips tags, turns `&nbsp;` into spaces and
        // collapses whitespace.
        fun plainText(html: String): String =
            html.replace(TAG_RE, " ")
                .replace("&nbsp;", " ")
                .replace(WS_RE, " ")
                .trim()
    }
}
