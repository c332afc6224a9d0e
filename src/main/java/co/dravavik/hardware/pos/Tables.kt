package co.dravavik.hardware.pos

/** Table map from two facts: the restaurant's table count and which tables
 *  currently hold an open ticket. A table not in the map is free. */
object Tables {
    /** The grid as table-number → occupying ticket (null when free). */
    fun grid(total: Int, open: List<InvoiceApi.OpenTable>): List<Pair<Int, InvoiceApi.OpenTable?>> {
        // Duplicate numbers keep the first ticket; a total of zero or less gives an empty grid.
        val occupied = open.groupBy { it.number }.mapValues { it.value.first() }
        return (1..maxOf(0, total)).map { n -> n to occupied[n] }
    }
}
