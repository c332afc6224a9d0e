package co.dravavik.hardware.pos

import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Modelo del plano del POS: reglas de edición de mesas y zonas como funciones puras, que reciben
 * el plan y devuelven uno nuevo sin tocar el original.
 */
object Plan {
    const val CHAIR = 8
    /** Rejilla del plano en px. */
    const val GRID = 25
    /** 50 px del plano = 1 metro. */
    const val PX_M = 50
    const val DEFAULT_W = 625   // 12,5 m
    const val DEFAULT_H = 400   // 8 m
    const val MIN_ZONE = 100
    const val GAP = 5
    const val MIN_AREA = 200
    const val LEGACY_W = 1200
    const val LEGACY_H = 760
    const val MAX_SEATS = 20
    const val MAX_AREA = 5000

    /** Colores de zona que ofrece el editor. */
    val COLORS = listOf("#377DFF", "#DB2342", "#FF9C37", "#28A745", "#23C2DB", "#8B3DFF")

    /**
     * Halves round upward (2.5 -> 3, -2.5 -> -2), unlike kotlin.math.round, which rounds half to
     * even.
     */
    private fun round(v: Double): Int = kotlin.math.floor(v + 0.5).toInt()

    /**
     * Rounds to the nearest grid line: 37 -> 25, 38 -> 50.
     */
    fun snap(v: Int, on: Boolean): Int = if (!on) v else round(v / GRID.toDouble()) * GRID

    fun clamp(v: Int, lo: Int, hi: Int): Int = max(lo, min(hi, v))

    /**
     * Kotlin's % keeps the dividend's sign, hence the +360: -90 -> 270, 720 -> 0.
     */
    fun normalizeRotation(degrees: Int): Int = ((degrees % 360) + 360) % 360

    /** Metros de [units] con coma decimal y sin ceros sobrantes ("1,5"). */
    fun meters(units: Int): String {
        val m = units / PX_M.toDouble()
        // Whole metres take this branch so trimEnd cannot eat the zeros of "10". 75 px -> "1,50"
        // -> "1,5".
        return if (m == floor(m)) m.toInt().toString()
        else String.format(Locale.forLanguageTag("es"), "%.2f", m).trimEnd('0').trimEnd(',')
    }

    /** Metros a px, redondeado a un múltiplo de 5 px. */
    private fun recommendedUnit(meters: Double): Int =
        round(meters * PX_M / GAP.toDouble()) * GAP

    /**
     * Diameter in metres, at least 0.7. For example, 8 seats: 6/π ≈ 1.91 m -> 95.5 px -> 95.
     */
    private fun recommendedRound(seats: Int) =
        recommendedUnit(max(0.7, seats * 0.75 / PI))

    /** Lado del cuadrado. */
    private fun recommendedSquare(seats: Int) =
        recommendedUnit(max(0.8, kotlin.math.ceil(seats / 4.0) * 0.6 + 0.2))

    /** Tamaño sugerido (ancho, alto) en px según la forma y los lugares. */
    fun recommended(shape: PlanShape, seats: Int): Pair<Int, Int> = when (shape) {
        PlanShape.ROUND -> recommendedRound(seats).let { it to it }
        PlanShape.SQUARE -> recommendedSquare(seats).let { it to it }
        // 6 seats: width ceil(3)·0.6+0.2 = 2.0 m -> 100 px, depth 0.9 m -> 45 px.
        PlanShape.RECT -> recommendedUnit(max(1.2, kotlin.math.ceil(seats / 2.0) * 0.6 + 0.2)) to
            recommendedUnit(if (seats > 4) 0.9 else 0.8)
    }

    /**
     * Ajusta el tamaño de la mesa: el sugerido si es automática; si no, la agranda de a 5 px hasta
     * que su contorno alcance para los lugares.
     */
    fun fit(t: PlanTable): PlanTable {
        // Automatic tables ignore their current w/h.
        if (t.auto) {
            val (w, h) = recommended(t.shape, t.seats)
            return t.copy(w = w, h = h)
        }
        // Target contour is 20 px per seat.
        val target = t.seats * (GRID - GAP)
        var w = t.w; var h = t.h
        if (t.shape != PlanShape.ROUND) {
            var guard = 0
            // The guard caps growth at 200 steps. Only w grows, except that a square keeps h equal
            // to w.
            while ((w + h) * 2 < target && guard++ < 200) {
                w += GAP; if (t.shape == PlanShape.SQUARE) h = w
            }
        } else {
            // With 20 seats the target is 400, so from w=60 this stops at 105, since 131·π ≈
            // 411.5.
            while ((w + 26) * PI < target) w += GAP
            h = w
        }
        return t.copy(w = w, h = h)
    }

    /** Mesa nueva con id/número ya resueltos. */
    fun newTable(id: String, number: Int, shape: PlanShape, seats: Int): PlanTable =
        fit(PlanTable(id, number, shape, seats, 0, 0, 60, 60, 0, true))

    /** Posiciones de las sillas alrededor de la mesa, en px relativos a su centro. */
    fun seatPositions(t: PlanTable): List<Pair<Float, Float>> {
        val n = t.seats
        return if (t.shape == PlanShape.ROUND) {
            // Seats sit CHAIR+GAP-1 px beyond the edge. For example, w=60 gives radius 42. The
            // -π/2 start puts seat 0 at the top.
            val radius = t.w / 2f + CHAIR + GAP - 1
            (0 until n).map { i ->
                val a = 2 * PI * i / n - PI / 2
                (cos(a) * radius).toFloat() to (sin(a) * radius).toFloat()
            }
        } else {
            val w = t.w.toFloat(); val h = t.h.toFloat()
            val margin = 12f
            // With zero seats both branches map an empty range, so n is never used as a divisor.
            if (n == 1) {
                // Un solo lugar: al centro del lado de arriba.
                listOf(0f to (-h / 2 - margin))
            } else if (n == 2) {
                // Dos lugares: uno arriba y otro abajo, enfrentados.
                listOf(0f to (-h / 2 - margin), 0f to (h / 2 + margin))
            } else {
                // El resto se reparte a lo largo del contorno, empezando por el lado de arriba.
                val perimeter = 2 * (w + h)
                (0 until n).map { i ->
                    val d = (i + 0.5f) * perimeter / n
                    // d runs clockwise from the top-left corner. (i+0.5) centres each seat in its
                    // share. For example, w=100, h=50, n=6: two seats on top, one on the right,
                    // two on the bottom and one on the left.
                    when {
                        d < w -> -w / 2 + d to (-h / 2 - margin)
                        d < w + h -> w / 2 + margin to (-h / 2 + (d - w))
                        d < 2 * w + h -> w / 2 - (d - w - h) to (h / 2 + margin)
                        else -> -w / 2 - margin to (h / 2 - (d - 2 * w - h))
                    }
                }
            }
        }
    }

    /** Si el punto cae dentro de [z], bordes incluidos. */
    fun inside(z: PlanZone, x: Int, y: Int): Boolean =
        x >= z.x && x <= z.x + z.w && y >= z.y && y <= z.y + z.h

    /** Zona que contiene el centro de la mesa — la última en la lista gana ante solapes. */
    fun zoneOf(plan: FloorPlan, t: PlanTable): PlanZone? =
        plan.zones.lastOrNull { inside(it, t.x, t.y) }

    /** Mueve la zona (clamp dentro del plano) y arrastra consigo las mesas que cubre. */
    fun moveZone(plan: FloorPlan, id: String, nx: Int, ny: Int): FloorPlan {
        // An unknown id returns the plan unchanged.
        val z = plan.zone(id) ?: return plan
        // If the zone is wider than the plan, hi goes negative and the zone pins at 0.
        val cx = clamp(nx, 0, plan.w - z.w)
        val cy = clamp(ny, 0, plan.h - z.h)
        val dx = cx - z.x
        val dy = cy - z.y
        // Tables are matched against the zone's old bounds, so every table centred in it moves by
        // the clamped delta, even one that zoneOf would give to an overlapping later zone.
        return plan.copy(
            zones = plan.zones.map { if (it.id == id) it.copy(x = cx, y = cy) else it },
            tables = plan.tables.map { t ->
                if (inside(z, t.x, t.y)) t.copy(x = t.x + dx, y = t.y + dy) else t
            },
        )
    }

    /**
     * Primer punto libre del área [x, y, w, h], recorrida en pasos de 50 px. Si ninguno está libre,
     * devuelve el primer punto probado; si no se probó ninguno, el centro del área.
     */
    fun freeSpot(plan: FloorPlan, area: IntArray, size: Int, snapOn: Boolean): Pair<Int, Int> {
        // The area needs at least four elements, or destructuring throws.
        val (x0, y0, w, h) = area
        val half = size / 2
        var best: Pair<Int, Int>? = null
        // Candidates keep 30 px clear of the leading edges and 20 px of the trailing ones. The
        // area is scanned row by row, top to bottom.
        var py = y0 + half + 30
        while (py <= y0 + h - half - 20) {
            var px = x0 + half + 30
            while (px <= x0 + w - half - 20) {
                val cx = snap(px, snapOn); val cy = snap(py, snapOn)
                val clear = plan.tables.none { t ->
                    val dx = abs(t.x - cx); val dy = abs(t.y - cy)
                    val minDist = (max(t.w, t.h) + size) / 2 + 36
                    // This is a square (Chebyshev) distance test, not a circular one.
                    max(dx, dy) < minDist
                }
                if (clear) return cx to cy
                if (best == null) best = cx to cy
                px += PX_M
            }
            py += PX_M
        }
        return best ?: (snap(x0 + w / 2, snapOn) to snap(y0 + h / 2, snapOn))
    }

    /** Primer número libre entre 1 y [total], o null. */
    fun nextNumber(total: Int, used: Collection<Int>): Int? {
        // A total of 0 or less gives an empty range, so the result is null.
        for (n in 1..max(0, total)) if (n !in used) return n
        return null
    }

    /** Números de la reserva sin mesa, en orden ascendente ([total]=3,[2] -> [1,3]). */
    fun unplaced(total: Int, used: Collection<Int>): List<Int> =
        (1..max(0, total)).filter { it !in used }

    /** Id t1/t2/z1… tomado del contador del plano, que avanza sin reutilizar. */
    fun nextId(plan: FloorPlan, prefix: String): Pair<String, FloorPlan> =
        ("$prefix${plan.seq}") to plan.copy(seq = plan.seq + 1)

    /**
     * Agrega una mesa de la forma y lugares dados en un hueco libre de la zona (o del plano).
     * Devuelve null si no quedan números libres hasta [total].
     */
    fun addTable(plan: FloorPlan, shape: PlanShape, seats: Int, total: Int, zoneId: String?, snapOn: Boolean): Pair<FloorPlan, PlanTable>? {
        // The number is checked before nextId, so a full plan does not advance seq.
        val number = nextNumber(total, plan.tables.map { it.number }) ?: return null
        val (id, p) = nextId(plan, "t")
        var table = newTable(id, number, shape, seats)
        val z = p.zone(zoneId)
        val area = z?.let { intArrayOf(it.x, it.y, it.w, it.h) }
            ?: intArrayOf(0, 0, p.w, p.h)
        // The spot is sized by the larger side plus 26 px of clearance.
        val (nx, ny) = freeSpot(p, area, max(table.w, table.h) + GAP + 21, snapOn)
        table = table.copy(x = nx, y = ny)
        return p.copy(tables = p.tables + table) to table
    }

    /** Duplica la mesa con número propio, desplazada un metro en x e y. */
    fun duplicate(plan: FloorPlan, source: PlanTable, total: Int): Pair<FloorPlan, PlanTable>? {
        val number = nextNumber(total, plan.tables.map { it.number }) ?: return null
        // The copy keeps shape, seats, size, rotation and auto. It is clamped 20 px inside the
        // plan.
        val (id, p) = nextId(plan, "t")
        val copy = source.copy(id = id, number = number,
            x = clamp(source.x + PX_M, 20, plan.w - 20), y = clamp(source.y + PX_M, 20, plan.h - 20))
        return p.copy(tables = p.tables + copy) to copy
    }

    /** Agrega una zona con nombre/color correlativos. */
    fun addZone(plan: FloorPlan, x: Int, y: Int, w: Int, h: Int): Pair<FloorPlan, PlanZone> {
        val (id, p) = nextId(plan, "z")
        // The name and colour follow the zone count, not seq, so they can repeat after a deletion.
        // Colours cycle every six zones.
        val zone = PlanZone(id, "Zona ${plan.zones.size + 1}",
            COLORS[plan.zones.size % COLORS.size], x, y, w, h)
        return p.copy(zones = p.zones + zone) to zone
    }

    /** Plano de ejemplo con cuatro zonas y mesas numeradas hasta [total]. */
    fun sample(total: Int): FloorPlan {
        // The local helpers reassign p, so call order fixes the ids and numbers.
        var p = FloorPlan(w = LEGACY_W, h = LEGACY_H)
        fun zone(name: String, color: String, x: Int, y: Int, w: Int, h: Int) {
            val (id, q) = nextId(p, "z")
            p = q.copy(zones = q.zones + PlanZone(id, name, color, x, y, w, h))
        }
        fun table(shape: PlanShape, seats: Int, x: Int, y: Int, rotation: Int = 0, tw: Int? = null, th: Int? = null) {
            // Tables beyond total are skipped silently.
            val n = nextNumber(total, p.tables.map { it.number }) ?: return
            val (id, q) = nextId(p, "t")
            // A given size fixes the table (auto off); a lone tw makes it tw × tw.
            val t = newTable(id, n, shape, seats).copy(x = x, y = y, rot = rotation)
                .let { if (tw == null) it else it.copy(w = tw, h = th ?: tw, auto = false) }
            p = q.copy(tables = q.tables + t)
        }
        zone("Salón principal", COLORS[0], 25, 25, 650, 450)
        zone("Terraza", COLORS[3], 700, 25, 475, 300)
        zone("Barra", COLORS[2], 700, 350, 475, 125)
        zone("Salón privado", COLORS[5], 25, 500, 650, 235)
        // Salón principal (solo salen hasta el número reservado)
        table(PlanShape.ROUND, 4, 125, 125)
        table(PlanShape.ROUND, 4, 275, 125)
        table(PlanShape.ROUND, 6, 450, 130, tw = 80)
        table(PlanShape.SQUARE, 4, 125, 275)
        table(PlanShape.SQUARE, 4, 275, 275)
        table(PlanShape.RECT, 6, 460, 290)
        table(PlanShape.RECT, 8, 150, 410, tw = 150, th = 50)
        table(PlanShape.RECT, 8, 400, 410, tw = 150, th = 50)
        // Terraza
        table(PlanShape.ROUND, 2, 775, 100, tw = 40)
        table(PlanShape.ROUND, 2, 900, 100, tw = 40)
        table(PlanShape.ROUND, 2, 1025, 100, tw = 40)
        table(PlanShape.ROUND, 2, 1125, 100, tw = 40)
        table(PlanShape.SQUARE, 4, 800, 240)
        table(PlanShape.SQUARE, 4, 950, 240)
        table(PlanShape.RECT, 6, 1090, 245, rotation = 90)
        // Barra
        for (x in listOf(770, 850, 930, 1010, 1090)) table(PlanShape.SQUARE, 2, x, 410, tw = 40)
        // Salón privado
        table(PlanShape.RECT, 12, 250, 615, tw = 220, th = 70)
        table(PlanShape.ROUND, 6, 520, 615, tw = 80)
        return p
    }
}
