package co.dravavik.hardware.pos

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View

import androidx.core.content.res.ResourcesCompat

import co.dravavik.hardware.R

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Canvas del plano. Se dibuja a mano, escalado para caber en la vista; las mesas son fichas
 * dibujadas (redondas o rectangulares, con sillas).
 *
 * Interacción en modo SELECT (drag): mover mesas, zonas y redimensionar zonas; en DRAW_ZONE:
 * dibujar zona nueva; en VIEW: tap sobre una mesa. La selección es UNA sola a la vez
 * (PlanSelection), no hay multi-selección.
 */
class FloorCanvas(context: Context) : View(context) {

    /** El plano que se pinta. */
    var plan: FloorPlan = FloorPlan()

    /** Modo de interacción (SELECT drag-edita; DRAW_ZONE dibuja zona nueva; VIEW solo toca mesas). */
    var mode: CanvasMode = CanvasMode.VIEW

    /** Selección activa (una sola a la vez). */
    var selection: PlanSelection? = null

    /** Redondeo a trama al mover, redimensionar o dibujar. */
    var snapOn: Boolean = true

    /** Mesas ocupadas por número: se pintan en naranja y muestran el texto asociado en vez de los puestos. */
    var busy: Map<Int, String> = emptyMap()

    /** Número de la mesa actual: la mesa con este número se resalta con aro verde. */
    var current: Int = 0

    /** Tap en modo VIEW sobre una mesa. */
    var onTapTable: (PlanTable) -> Unit = {}

    /** Cambió la selección al tocar en modo SELECT. */
    var onSelect: (PlanSelection?) -> Unit = {}

    /** Comienza un movimiento/redimensión. */
    var onBeginChange: () -> Unit = {}

    /** Cambió el plano durante un drag. */
    var onChange: (FloorPlan) -> Unit = {}

    /** Terminó un movimiento/redimensión. */
    var onEndChange: () -> Unit = {}

    /** Se dibujó una zona nueva en modo DRAW_ZONE (x, y, w, h; ancho y alto ≥ 75). */
    var onZoneDrawn: (Int, Int, Int, Int) -> Unit = { _, _, _, _ -> }

    private val density = resources.displayMetrics.density
    private val bold: Typeface = ResourcesCompat.getFont(context, R.font.poppins_bold) ?: Typeface.DEFAULT_BOLD
    private val regular: Typeface = ResourcesCompat.getFont(context, R.font.poppins_regular) ?: Typeface.DEFAULT
    private val blue = Color.parseColor("#377DFF")
    private val ink = Color.parseColor("#2B2B2B")
    private val grayLight = Color.parseColor("#D6D6D6")
    private val grayDark = Color.parseColor("#8A8683")
    private val busyFill = Color.parseColor("#FF9C37")

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; color = ink }
    private val grid = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
    }

    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f

    private fun layoutScale() {
        // Fit the whole plan inside the view and centre it. Example: a 1000×600 view and a
        // 1200×800 plan give scale min(0.833, 0.75) = 0.75, so the plan is drawn 900×600 with
        // offsetX 50 and offsetY 0.
        scale = min(width / plan.w.toFloat(), height / plan.h.toFloat())
        offsetX = (width - plan.w * scale) / 2f
        offsetY = (height - plan.h * scale) / 2f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        layoutScale()
    }

    /**
     * An unparseable zone colour falls back to blue, so a bad hex string never aborts drawing.
     */
    private fun color(hex: String): Int = try { Color.parseColor(hex) } catch (e: Exception) { blue }

    override fun onDraw(canvas: Canvas) {
        // Recomputed on every draw because the plan can be replaced with different dimensions
        // without the view changing size.
        layoutScale()
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)

        fill.style = Paint.Style.FILL
        fill.color = Color.WHITE
        fill.pathEffect = null
        canvas.drawRect(0f, 0f, plan.w.toFloat(), plan.h.toFloat(), fill)

        if (mode != CanvasMode.VIEW) drawGrid(canvas)

        // Zonas primero (debajo), mesas arriba.
        plan.zones.forEach { z -> drawZone(canvas, z, plan.tables.filter { Plan.zoneOf(plan, it)?.id == z.id }) }
        plan.tables.forEach { drawTable(canvas, it) }

        // Zona en curso de dibujo (modo DRAW_ZONE).
        draft?.let { r ->
            fill.color = Color.argb(31, 55, 125, 255)
            canvas.drawRoundRect(r, 10f, 10f, fill)
            line.color = blue
            line.strokeWidth = 2f
            line.pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
            canvas.drawRoundRect(r, 10f, 10f, line)
            line.pathEffect = null
        }

        drawScale(canvas)
        canvas.restore()

        // Marco del plano, fuera de la transformación.
        line.color = grayLight
        line.strokeWidth = 1f * density
        // Drawn after restore(), in screen pixels, so the frame stays 1 dp wide whatever the
        // scale.
        canvas.drawRect(offsetX, offsetY, offsetX + plan.w * scale, offsetY + plan.h * scale, line)
    }

    // ── Cuadrícula de trabajo (solo modos edición) ─────────────────────────────────────────

    private fun drawGrid(canvas: Canvas) {
        // Minor lines every 25 plan-px and major lines every 50. With the scale bar's 50 plan-px =
        // 1 m, major lines are one metre apart.
        val minor = Plan.GRID
        grid.color = Color.argb(70, 214, 214, 214)
        var x = minor
        while (x < plan.w) { canvas.drawLine(x.toFloat(), 0f, x.toFloat(), plan.h.toFloat(), grid); x += minor }
        var y = minor
        while (y < plan.h) { canvas.drawLine(0f, y.toFloat(), plan.w.toFloat(), y.toFloat(), grid); y += minor }
        val major = Plan.PX_M
        grid.color = grayLight
        x = major
        while (x < plan.w) { canvas.drawLine(x.toFloat(), 0f, x.toFloat(), plan.h.toFloat(), grid); x += major }
        y = major
        while (y < plan.h) { canvas.drawLine(0f, y.toFloat(), plan.w.toFloat(), y.toFloat(), grid); y += major }
    }

    // ── Zona: banda tenue, línea perimetral y etiqueta fija esquina superior izquierda ──────

    private fun drawZone(canvas: Canvas, z: PlanZone, inside: List<PlanTable>) {
        val c = color(z.color)
        val sel = selection?.isZone == true && selection?.id == z.id
        val r = RectF(z.x.toFloat(), z.y.toFloat(), (z.x + z.w).toFloat(), (z.y + z.h).toFloat())

        fill.style = Paint.Style.FILL
        fill.color = Color.argb(33, Color.red(c), Color.green(c), Color.blue(c))
        canvas.drawRoundRect(r, 10f, 10f, fill)
        line.color = c
        line.strokeWidth = if (sel) 3f else 1.6f
        line.pathEffect = if (sel) null else DashPathEffect(floatArrayOf(8f, 5f), 0f)
        canvas.drawRoundRect(r, 10f, 10f, line)
        line.pathEffect = null

        // The shared text paint is switched to LEFT here and set back to CENTER below.
        text.textAlign = Paint.Align.LEFT
        text.color = ink
        text.typeface = bold
        text.textSize = 14f
        canvas.drawText(z.name, z.x + 14f, z.y + 24f, text)
        text.typeface = regular
        text.textSize = 11f
        text.color = grayDark
        val seats = inside.sumOf { it.seats }
        canvas.drawText(
            "${inside.size} ${if (inside.size == 1) "mesa" else "mesas"} · $seats puestos",
            z.x + 14f, z.y + 41f, text,
        )
        text.textAlign = Paint.Align.CENTER
        text.color = ink

        // Manija de resize en la esquina inferior derecha.
        if (sel && mode == CanvasMode.SELECT) {
            fill.color = c
            canvas.drawRoundRect(RectF(r.right - 9f, r.bottom - 9f, r.right + 9f, r.bottom + 9f), 4f, 4f, fill)
            line.color = Color.WHITE
            line.strokeWidth = 2f
            canvas.drawRoundRect(RectF(r.right - 9f, r.bottom - 9f, r.right + 9f, r.bottom + 9f), 4f, 4f, line)
        }
    }

    // ── Mesa: silla(s) + tablero con número y puestos (estado por color) ───────────────────

    private fun drawTable(canvas: Canvas, t: PlanTable) {
        val sel = selection?.isZone == false && selection?.id == t.id
        val busyCode = busy[t.number]

        canvas.save()
        canvas.translate(t.x.toFloat(), t.y.toFloat())
        // Translating before rotating turns the table around its own centre (t.x, t.y).
        canvas.rotate(t.rot.toFloat())

        // Sillas, detrás del tablero, giradas además por la rotación propia (chairRot).
        fill.style = Paint.Style.FILL
        line.pathEffect = null
        canvas.save()
        // Chairs are rotated by chairRot on top of the table's rot, and this is undone by the
        // restore below.
        canvas.rotate(t.chairRot.toFloat())
        for ((cx, cy) in Plan.seatPositions(t)) {
            fill.color = grayLight
            canvas.drawCircle(cx, cy, Plan.CHAIR.toFloat(), fill)
            line.color = Color.argb(90, 43, 43, 43)
            line.strokeWidth = 1f
            canvas.drawCircle(cx, cy, Plan.CHAIR.toFloat(), line)
        }
        canvas.restore()

        // Tablero blanco con borde, naranja si ocupada.
        fill.color = if (busyCode != null) busyFill else Color.WHITE
        line.color = ink
        line.strokeWidth = 1.6f
        val rect = RectF(-t.w / 2f, -t.h / 2f, t.w / 2f, t.h / 2f)
        if (t.shape == PlanShape.ROUND) {
            canvas.drawOval(rect, fill); canvas.drawOval(rect, line)
        } else {
            canvas.drawRoundRect(rect, 7f, 7f, fill); canvas.drawRoundRect(rect, 7f, 7f, line)
        }

        // Resalte de la mesa actual: aro verde.
        if (current > 0 && t.number == current) {
            val ring = RectF(-t.w / 2f - 24f, -t.h / 2f - 24f, t.w / 2f + 24f, t.h / 2f + 24f)
            line.color = Color.parseColor("#28A745")
            line.strokeWidth = 4f
            line.pathEffect = null
            canvas.drawRoundRect(ring, 12f, 12f, line)
        }

        // Selección: anillo discontinuo alrededor de la mesa.
        if (sel) {
            // A 26 px margin, larger than the green ring's 24, keeps both rings visible when the
            // current table is also selected.
            val ring = RectF(-t.w / 2f - 26f, -t.h / 2f - 26f, t.w / 2f + 26f, t.h / 2f + 26f)
            line.color = blue
            line.strokeWidth = 2f
            line.pathEffect = DashPathEffect(floatArrayOf(6f, 4f), 0f)
            canvas.drawRoundRect(ring, 10f, 10f, line)
            line.pathEffect = null
        }
        canvas.restore()

        // Etiquetas sin rotar, encima de la mesa.
        text.textAlign = Paint.Align.CENTER
        text.typeface = bold
        text.textSize = 13f
        text.color = ink
        canvas.drawText(t.label, t.x.toFloat(), t.y - 1f, text)
        text.typeface = regular
        text.textSize = 10f
        text.color = if (busyCode != null) ink else grayDark
        canvas.drawText(busyCode ?: "${t.seats} pax", t.x.toFloat(), t.y + 11f, text)
    }

    // ── Escala fixed-1m, abajo a la derecha ─────────────────────────────────────────────────

    private fun drawScale(canvas: Canvas) {
        // Barra de 50 plan-px rotulada "1 m" en la esquina inferior derecha.
        line.color = ink
        line.strokeWidth = 2f
        // Drawn inside the scaled transform, so the bar shrinks and grows with the plan and stays
        // 90 px from the right edge and 22 px from the bottom.
        val x0 = plan.w - 90f
        val x1 = x0 + Plan.PX_M
        val y = plan.h - 22f
        canvas.drawLine(x0, y, x1, y, line)
        canvas.drawLine(x0, y - 4f, x0, y + 4f, line)
        canvas.drawLine(x1, y - 4f, x1, y + 4f, line)
        text.textAlign = Paint.Align.LEFT
        text.typeface = regular
        text.textSize = 11f
        text.color = grayDark
        canvas.drawText("1 m", x1 + 10, y + 4f, text)
        text.textAlign = Paint.Align.CENTER
    }

    // ── Interacción ─────────────────────────────────────────────────────────────────────────

    /** Estado del gesto en curso. */
    private sealed class Drag {
        /**
         * ox and oy are the offsets, in plan units, from the item origin to the finger at
         * ACTION_DOWN.
         */
        class Table(val id: String, val ox: Float, val oy: Float) : Drag()
        class Zone(val id: String, val ox: Float, val oy: Float) : Drag()
        class Resize(val id: String) : Drag()
        class Draw(val x0: Int, val y0: Int) : Drag()
    }

    private var drag: Drag? = null
    private var downX = 0f
    private var downY = 0f
    private var moved = false
    private var draft: RectF? = null
    private var downHit: PlanSelection? = null   // lo tocado al bajar el dedo (tap o selección)

    /**
     * These are the inverse of the translate and scale applied in onDraw.
     */
    private fun planX(px: Float): Float = (px - offsetX) / scale
    private fun planY(py: Float): Float = (py - offsetY) / scale

    /** Mesa topmost bajo el punto, con radio de hit = mitad del lado mayor + 21 plan-px. */
    private fun hitTable(x: Float, y: Float): PlanTable? =
        plan.tables.asReversed().firstOrNull { t ->
            hypot(x - t.x, y - t.y) <= max(t.w, t.h) / 2f + 16 + 5
        }

    /**
     * Inclusive edges. The last zone in the list wins because it is drawn on top.
     */
    private fun hitZone(x: Float, y: Float): PlanZone? =
        plan.zones.asReversed().firstOrNull { z ->
            x >= z.x && x <= z.x + z.w && y >= z.y && y <= z.y + z.h
        }

    /** Manija de resize de una zona seleccionada (esquina inferior derecha), tolerancia cómoda. */
    private fun onHandle(x: Float, y: Float): PlanZone? {
        val z = plan.zone(selection?.takeIf { it.isZone }?.id) ?: return null
        // 28 dp expressed in plan units, with a floor of 18 plan-px. Example: density 2 at scale
        // 0.5 gives 112, and density 1 at scale 2 gives 14, which becomes 18.
        val tol = max(18f, density * 28f / scale)
        return if (abs(x - (z.x + z.w)) <= tol && abs(y - (z.y + z.h)) <= tol) z else null
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val x = planX(e.x)
        val y = planY(e.y)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                moved = false
                downX = e.x; downY = e.y
                drag = null
                downHit = null
                if (mode == CanvasMode.DRAW_ZONE) {
                    // Drawing mode skips hit testing entirely and leaves the selection as it is.
                    drag = Drag.Draw(Plan.snap(x.toInt(), snapOn), Plan.snap(y.toInt(), snapOn))
                    return true
                }
                if (mode == CanvasMode.SELECT) {
                    // The handle is checked before tables and zones, so grabbing it resizes even
                    // when a table sits over that corner.
                    onHandle(x, y)?.let { drag = Drag.Resize(it.id); return true }
                }
                val table = hitTable(x, y)
                // Zones are hit-tested only when no table was hit, because tables are drawn above
                // zones.
                val zone = if (table == null) hitZone(x, y) else null
                downHit = when {
                    table != null -> PlanSelection(false, table.id)
                    zone != null -> PlanSelection(true, zone.id)
                    else -> null
                }
                if (mode == CanvasMode.SELECT) {
                    // Touching empty space in SELECT clears the selection and reports null.
                    selection = downHit
                    onSelect(selection)
                    drag = when {
                        // Keeping the grab offset moves the table without its centre jumping to
                        // the finger.
                        table != null -> Drag.Table(table.id, x - table.x, y - table.y)
                        zone != null -> Drag.Zone(zone.id, x - zone.x, y - zone.y)
                        else -> null
                    }
                    invalidate()
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // Movement under 8 dp from the down point is ignored, so `moved` stays false and
                // the release still counts as a tap.
                if (!moved && hypot(e.x - downX, e.y - downY) < 8 * density) return true
                // Without a drag (VIEW mode) a longer move still keeps the release from being a tap.
                val d = drag ?: run { moved = true; return true }
                if (d is Drag.Draw) {
                    // min and max normalise the rectangle, so dragging up or left from the start
                    // point also works. Example: x0 200 and the finger at 120 give left 120, right
                    // 200.
                    val ex = Plan.clamp(min(d.x0, Plan.snap(x.toInt(), snapOn)), 0, plan.w)
                    val ey = Plan.clamp(min(d.y0, Plan.snap(y.toInt(), snapOn)), 0, plan.h)
                    draft = RectF(
                        ex.toFloat(), ey.toFloat(),
                        min(max(d.x0, Plan.snap(x.toInt(), snapOn)), plan.w).toFloat(),
                        min(max(d.y0, Plan.snap(y.toInt(), snapOn)), plan.h).toFloat(),
                    )
                    moved = true
                    invalidate()
                    return true
                }
                // onBeginChange fires once, at the first real move. A touch that only selects
                // never begins a change.
                if (!moved) { moved = true; onBeginChange() }   // primer paso del drag
                when (d) {
                    is Drag.Table -> plan.table(d.id)?.let {
                        change(plan.copy(tables = plan.tables.map { m ->
                            if (m.id == d.id) m.copy(
                                x = Plan.clamp(Plan.snap((x - d.ox).toInt(), snapOn), 0, plan.w),
                                y = Plan.clamp(Plan.snap((y - d.oy).toInt(), snapOn), 0, plan.h),
                            ) else m
                        }))
                    }
                    is Drag.Zone -> change(Plan.moveZone(plan, d.id,
                        Plan.snap((x - d.ox).toInt(), snapOn), Plan.snap((y - d.oy).toInt(), snapOn)))
                    is Drag.Resize -> plan.zone(d.id)?.let { z ->
                        val w = Plan.clamp(Plan.snap(x.toInt(), snapOn) - z.x, Plan.MIN_ZONE, plan.w - z.x)
                        // The size is measured from the zone origin to the snapped finger, at
                        // least 100 and capped at the remaining plan space. Example: z.x 300 and a
                        // snapped finger at 500 give w 200.
                        val h = Plan.clamp(Plan.snap(y.toInt(), snapOn) - z.y, Plan.MIN_ZONE, plan.h - z.y)
                        change(plan.copy(zones = plan.zones.map { s ->
                            if (s.id == d.id) s.copy(w = w, h = h) else s
                        }))
                    }
                    is Drag.Draw -> Unit   // ya manejado arriba
                }
                return true
            }
            MotionEvent.ACTION_UP -> {
                val d = drag
                drag = null
                // Draw is excluded because it never called onBeginChange, and onEndChange pairs
                // only with a drag that actually moved.
                if (d != null && d !is Drag.Draw && moved) onEndChange()
                if (d is Drag.Draw) {
                    val r = draft
                    draft = null
                    // `draft` is null if the finger never moved. Rectangles under 75 plan-px in
                    // either direction are discarded without a callback.
                    if (r != null && r.width() >= 75 && r.height() >= 75) {
                        onZoneDrawn(r.left.toInt(), r.top.toInt(), r.width().toInt(), r.height().toInt())
                    }
                    invalidate()
                    return true
                }
                // Only a tap in VIEW reaches onTapTable. A zone hit is ignored, and a table id
                // that no longer exists does nothing.
                if (!moved && mode == CanvasMode.VIEW) {
                    downHit?.takeIf { !it.isZone }?.let { sel ->
                        plan.table(sel.id)?.let(onTapTable)
                    }
                }
                invalidate()
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // The draft is dropped without calling onZoneDrawn; a drag that moved still ends its
                // change.
                val d = drag
                if (d != null && d !is Drag.Draw && moved) onEndChange()
                drag = null; draft = null
                invalidate()
                return true
            }
        }
        // Other actions, such as extra pointers, go to the default View handling.
        return super.onTouchEvent(e)
    }

    private fun change(next: FloorPlan) {
        // The plan is replaced first, so listeners and the redraw both see the new plan.
        plan = next
        onChange(next)
        invalidate()
    }
}
