package co.dravavik.hardware.pos

/** Splitting columns: ORIGINAL always at index 0. New accounts are added
 *  empty and filled by moving lines in. */
class SplitPlan(private val source: List<CartLine>, val tipPercentage: Double = 0.0) {
    /**
     * Ids restart at 1 only on reset, so split-off lines never reuse a live id.
     */
    private var nextId = 1
    private val columns: MutableList<MutableList<SplitLine>> = mutableListOf()

    init { reset() }

    fun reset() {
        nextId = 1; columns.clear()
        // Zero and negative quantities stay out.
        columns += source.filter { it.quantity > 0 }
            .map { SplitLine(nextId++, it.product, it.quantity, it.description) }.toMutableList()
        columns.add(mutableListOf()) // one empty new account
    }

    val accounts: List<List<SplitLine>> get() = columns
    fun addAccount() { columns.add(mutableListOf()) }
    fun removeAccount(index: Int): Boolean {
        // Index 0 and the only remaining new account are never removed.
        if (index <= 0 || index >= columns.size || columns.size <= 2) return false
        columns[index].forEach { addTo(0, it) } // the removed account's lines go back to the original
        columns.removeAt(index); return true
    }

    fun move(lineId: Int, to: Int) {
        if (to !in columns.indices) return
        val from = columns.indexOfFirst { c -> c.any { it.id == lineId } }
        if (from < 0 || from == to) return
        val line = columns[from].first { it.id == lineId }
        // When merged, the target line keeps its id and this one's id is gone.
        columns[from].remove(line); addTo(to, line) // merges with an identical line
    }

    /** Split one unit off a line of quantity 2 or more into its own line in the same account. */
    fun splitUnit(lineId: Int) {
        for (col in columns) {
            val i = col.indexOfFirst { it.id == lineId }
            if (i < 0) continue
            val line = col[i]
            // Quantity 3 becomes 2 plus a new line of 1.
            if (line.quantity < 2) return
            col[i] = line.copy(quantity = line.quantity - 1)
            col.add(i + 1, SplitLine(nextId++, line.product, 1.0, line.description))
            return
        }
    }

    /** Spread everything as evenly as the units allow:  split-unit then greedy
     *  fill of the lightest account. Fractional lines move whole. */
    fun equalSplit() {
        val singles = mutableListOf<Pair<Product, String>>()
        val keep = mutableListOf<SplitLine>()
        for (col in columns) {
            for (l in col) {
                // Whole quantities become single units; a quantity of 0 adds none and is dropped.
                if (l.quantity == Math.floor(l.quantity)) repeat(l.quantity.toInt()) { singles += l.product to l.description }
                else keep += l
            }
        }
        columns.forEach { it.clear() }
        val weight = DoubleArray(columns.size)
        keep.forEach { line ->
            val i = weight.indices.minByOrNull { weight[it] } ?: 0
            addTo(i, line); weight[i] += unitWithTax(line.product) * line.quantity
        }
        // Dearest first: units at 10, 10, 5 over two accounts end at 15 and 10.
        singles.sortedByDescending { unitWithTax(it.first) }.forEach { (product, desc) ->
            val i = weight.indices.minByOrNull { weight[it] } ?: 0
            // addTo folds repeated units back into one line.
            addTo(i, SplitLine(nextId++, product, 1.0, desc))
            weight[i] += unitWithTax(product)
        }
    }

    private fun addTo(index: Int, line: SplitLine) {
        val col = columns[index]
        val j = col.indexOfFirst { it.product.id == line.product.id && it.description == line.description }
        if (j >= 0) col[j] = col[j].copy(quantity = col[j].quantity + line.quantity) else col += line
    }
    /**
     * priceWithTax wins only when positive.
     */
    private fun unitWithTax(p: Product) = if (p.priceWithTax > 0) p.priceWithTax else p.price + p.taxUnit

    fun cartOf(index: Int): PosCart {
        val cart = PosCart()
        // A fresh cart per call; totalOf recomputes each time.
        cart.load(columns[index].map { CartLine(it.product, it.quantity, it.description) }, tipPercentage)
        return cart
    }
    fun totalOf(index: Int) = cartOf(index).totals().grandTotal
    fun units(index: Int) = columns[index].sumOf { it.quantity }

    fun problem(): SplitProblem? = when {
        columns.drop(1).any { it.isEmpty() } -> SplitProblem.EMPTY_NEW_ACCOUNT
        columns[0].isEmpty() -> SplitProblem.EMPTY_ORIGINAL
        else -> null
    }
}
