package co.dravavik.hardware.pos

/**
 * Cálculo del cobro en efectivo. Puro (sin Android): solo cuentas sobre las denominaciones, así que es testeable sin dispositivo.
 * Con lo recibido (contado por billetes/monedas o escrito a mano) da el faltante o el cambio a devolver.
 */
object CashCalc {

    /** Denominaciones en pesos enteros, de mayor a menor. */
    val BILLS: List<Long> = listOf(100_000L, 50_000L, 20_000L, 10_000L, 5_000L, 2_000L)
    val COINS: List<Long> = listOf(1_000L, 500L, 200L, 100L, 50L)
    /**
     * Order matters: breakdown relies on largest-first, and the dialog grid maps button index to
     * this list.
     */
    val ALL: List<Long> = BILLS + COINS

    /**
     * Resultado del conteo contra el total a cobrar.
     *  - [received]: lo recibido.
     *  - [diff]: received − total. Negativo = faltante; positivo = hay que devolver cambio; 0 = exacto.
     *  - [change]: denominaciones a devolver cuando sobra (greedy de mayor a menor); vacía si no sobra.
     */
    data class Result(val received: Long, val diff: Long, val change: List<Pair<Long, Int>>) {
        val isShort: Boolean get() = diff < 0
        val needsChange: Boolean get() = diff > 0
        val isExact: Boolean get() = diff == 0L
    }

    /**
     * Calcula el conteo. Si [manual] no es null se usa el monto escrito a mano; si no, se suman los billetes/monedas contados.
     * [Result.change] solo se llena cuando sobra.
     */
    fun calculate(total: Long, counts: Map<Long, Int>, manual: Long?): Result {
        // A manual amount wins even when bills were counted; a denomination missing from counts
        // counts as 0.
        val given = manual ?: ALL.sumOf { denom -> denom * (counts[denom] ?: 0) }
        val diff = given - total
        val change = if (diff > 0) breakdown(diff) else emptyList()
        return Result(given, diff, change)
    }

    /** Descompone [amount] en denominaciones (greedy de mayor a menor). Solo incluye las que dan al menos una. */
    fun breakdown(amount: Long): List<Pair<Long, Int>> {
        var remaining = amount
        val out = mutableListOf<Pair<Long, Int>>()
        for (denom in ALL) {
            // Example: 37_350 gives 20_000×1, 10_000×1, 5_000×1, 2_000×1, 200×1, 100×1, 50×1. A
            // remainder below 50 is not returned, so 30 yields an empty list.
            val n = (remaining / denom).toInt()
            if (n > 0) {
                out.add(denom to n)
                remaining -= n * denom
            }
        }
        return out
    }
}
