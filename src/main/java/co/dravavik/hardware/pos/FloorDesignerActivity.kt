package co.dravavik.hardware.pos

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import co.dravavik.hardware.AppLog
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R
import co.dravavik.hardware.Session
import co.dravavik.hardware.TabletStore
import co.dravavik.hardware.UserStore

import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Diseñador del plano del salón (solo admin). El plano se edita sobre un [FloorCanvas] (SELECT mueve
 * y redimensiona, DRAW_ZONE dibuja zonas) y con el panel lateral (mesa nueva, propiedades de lo
 * seleccionado, zonas). Cada edición guarda el plano anterior para deshacer. Guardar escribe la fila
 * posfloorplan de la empresa y su número de mesas (el mayor número del plano) con [FloorApi].
 */
class FloorDesignerActivity : BrandActivity() {

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var db: PosDb
    private val canvas by lazy { FloorCanvas(this) }

    private var plan = FloorPlan()
    /** Fila posfloorplan de la empresa; null hasta el primer guardado (entonces se crea). */
    private var rowId: Long? = null
    private var companyId = 0L
    /** Número de mesas de la empresa (pos_tables_number). */
    private var total = 0
    private var selection: PlanSelection? = null
    private var dirty = false
    private val undo = ArrayDeque<FloorPlan>()
    private val redo = ArrayDeque<FloorPlan>()
    /** Campo de texto editado por última vez: sus teclas seguidas cuentan como un solo paso de deshacer. */
    private var editKey: String? = null
    private var addShape = PlanShape.ROUND

    private lateinit var heading: TextView
    private lateinit var stats: TextView
    private lateinit var area: TextView
    private lateinit var addHint: TextView
    private lateinit var props: LinearLayout
    private lateinit var zones: LinearLayout
    private lateinit var undoButton: Button
    private lateinit var redoButton: Button
    private lateinit var saveButton: Button
    private lateinit var selectTool: Button
    private lateinit var zoneTool: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        db = PosDb(this)
        val ctx = PosState.saleContext(db)
        if (Session.user == null || ctx?.isAdmin != true) {
            finish()
            return
        }
        setTitle(R.string.floor_title)
        companyId = ctx.companyId
        total = ctx.tablesNumber

        canvas.mode = CanvasMode.SELECT
        canvas.onSelect = { selection = it; editKey = null; renderProps() }
        canvas.onBeginChange = { push() }
        canvas.onChange = { plan = it; dirty = true }
        canvas.onEndChange = { refresh() }
        canvas.onZoneDrawn = { x, y, w, h ->
            val (p, z) = Plan.addZone(plan, x, y, w, h)
            tool(CanvasMode.SELECT)
            commit(p, PlanSelection(true, z.id))
        }

        selectTool = button(R.string.floor_tool_select) { tool(CanvasMode.SELECT) }
        zoneTool = button(R.string.floor_tool_zone) { tool(CanvasMode.DRAW_ZONE) }
        val snap = CheckBox(this).apply {
            setText(R.string.floor_snap)
            isChecked = canvas.snapOn
            setOnCheckedChangeListener { _, on -> canvas.snapOn = on }
        }
        undoButton = button(R.string.floor_undo) { step(undo, redo) }
        redoButton = button(R.string.floor_redo) { step(redo, undo) }
        // Se habilita al cargar el plano guardado, para no pisarlo con uno vacío (en demostración no hay ERP).
        saveButton = button(R.string.floor_save, R.style.Brand_Button_Confirm) { save() }.apply { isEnabled = false }
        val bar = row(
            text(R.string.floor_tool_title), selectTool, zoneTool, snap, undoButton, redoButton,
            button(R.string.floor_sample) {
                BrandDialog.confirm(this, getString(R.string.floor_confirm_sample)) { commit(Plan.sample(limit()), null) }
            },
            button(R.string.floor_clear) {
                BrandDialog.confirm(this, getString(R.string.floor_confirm_clear)) { commit(FloorPlan(), null) }
            },
            saveButton,
            button(R.string.floor_exit) { exit() },
        )

        heading = TextView(this).apply { textSize = 18f }
        stats = TextView(this)
        area = TextView(this).apply { setTextColor(Color.parseColor("#377DFF")); setOnClickListener { askArea() } }
        addHint = TextView(this)
        props = column()
        zones = column()
        val seats = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText("4")
        }
        val side = column().apply {
            setPadding(16, 8, 16, 16)
            addView(text(R.string.floor_tool_hint))
            addView(title(R.string.floor_add_table_title))
            addView(text(R.string.floor_shape))
            addView(shapeSpinner(addShape) { addShape = it })
            addView(text(R.string.floor_seats))
            addView(seats)
            addView(button(R.string.floor_add_table_button) {
                val n = seats.text.toString().toIntOrNull()?.coerceIn(1, Plan.MAX_SEATS) ?: 4
                // La mesa nueva va a la zona elegida, o a la de la mesa elegida.
                val zoneId = selection?.let { s -> if (s.isZone) s.id else plan.table(s.id)?.let { Plan.zoneOf(plan, it)?.id } }
                val added = Plan.addTable(plan, addShape, n, limit() + 1, zoneId, canvas.snapOn)
                if (added == null) toast(getString(R.string.floor_no_free_number))
                else commit(added.first, PlanSelection(false, added.second.id))
            })
            addView(addHint)
            addView(title(R.string.floor_props_title))
            addView(props)
            addView(title(R.string.floor_zones_title))
            addView(zones)
        }
        val body = LinearLayout(this).apply {
            addView(canvas, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
            addView(ScrollView(this@FloorDesignerActivity).apply { addView(side) }, LinearLayout.LayoutParams(420, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        setContentView(column().apply {
            addView(HorizontalScrollView(this@FloorDesignerActivity).apply { addView(bar) })
            addView(row(heading, stats, area).apply { setPadding(16, 4, 16, 4) })
            addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        })

        tool(CanvasMode.SELECT)
        refresh()
        load()
    }

    override fun onBackPressed() = exit()

    override fun onDestroy() {
        worker.shutdownNow()
        super.onDestroy()
    }

    // ── Datos ───────────────────────────────────────────────────────────────────────────────

    private fun token(): String? = UserStore(this).erpToken(Session.user!!.id)

    private fun load() {
        if (TabletStore(this).demoMode) {
            plan = Plan.sample(total)
            refresh()
            return
        }
        val token = token()
        worker.execute {
            val result = runCatching {
                FloorApi(TabletStore(this).erpUrl, token ?: error(getString(R.string.tables_no_session))).load(companyId)
            }
            main.post {
                result.onSuccess { (id, saved) ->
                    rowId = id
                    plan = saved
                    undo.clear(); redo.clear()
                    dirty = false
                    selection = null
                    saveButton.isEnabled = true
                    refresh()
                }.onFailure {
                    AppLog.w("pos", "Plano: ${it.message}")
                    toast(getString(R.string.floor_load_failed, it.message ?: ""))
                }
            }
        }
    }

    private fun save() {
        val snapshot = plan
        val count = snapshot.tables.maxOfOrNull { it.number } ?: total
        val token = token() ?: return toast(getString(R.string.floor_save_failed, getString(R.string.tables_no_session)))
        saveButton.isEnabled = false
        worker.execute {
            var id = rowId
            val problem = try {
                val api = FloorApi(TabletStore(this).erpUrl, token)
                id = api.save(id, companyId, snapshot)
                api.syncTablesSetting(companyId, count)
                PosState.updateTables(db, count)
                null
            } catch (e: Exception) {
                AppLog.w("pos", "No se pudo guardar el plano: ${e.message}")
                e.message ?: e.javaClass.simpleName
            }
            main.post {
                rowId = id
                saveButton.isEnabled = true
                if (problem != null) {
                    toast(getString(R.string.floor_save_failed, problem))
                    return@post
                }
                total = count
                if (plan == snapshot) dirty = false
                refresh()
                toast(getString(R.string.floor_saved))
            }
        }
    }

    private fun exit() {
        if (dirty) BrandDialog.confirm(this, getString(R.string.floor_confirm_exit), R.string.floor_exit) { finish() }
        else finish()
    }

    // ── Edición ─────────────────────────────────────────────────────────────────────────────

    /** Tope de números para mesas nuevas: las de la empresa o el mayor número del plano, más una. */
    private fun limit() = max(total, plan.tables.maxOfOrNull { it.number } ?: 0)

    private fun push() {
        undo.addLast(plan)
        redo.clear()
    }

    /** Aplica una edición: guarda el plano anterior para deshacer y redibuja (el panel de propiedades, si [key] es null). */
    private fun commit(next: FloorPlan, select: PlanSelection? = selection, key: String? = null) {
        if (key == null || key != editKey) push()
        editKey = key
        plan = next
        selection = select
        dirty = true
        refresh(rebuild = key == null)
    }

    /** Deshacer (from = undo) o rehacer (from = redo). */
    private fun step(from: ArrayDeque<FloorPlan>, to: ArrayDeque<FloorPlan>) {
        val p = from.removeLastOrNull() ?: return
        to.addLast(plan)
        plan = p
        editKey = null
        dirty = true
        selection = selection?.takeIf { s -> if (s.isZone) p.zone(s.id) != null else p.table(s.id) != null }
        refresh()
    }

    private fun tool(mode: CanvasMode) {
        canvas.mode = mode
        selectTool.alpha = if (mode == CanvasMode.SELECT) 1f else 0.5f
        zoneTool.alpha = if (mode == CanvasMode.DRAW_ZONE) 1f else 0.5f
    }

    private fun replaceTable(t: PlanTable) = plan.copy(tables = plan.tables.map { if (it.id == t.id) t else it })

    private fun replaceZone(z: PlanZone) = plan.copy(zones = plan.zones.map { if (it.id == z.id) z else it })

    private fun askArea() {
        val w = decimalField(Plan.meters(plan.w), R.string.floor_width)
        val h = decimalField(Plan.meters(plan.h), R.string.floor_height)
        AlertDialog.Builder(this)
            .setTitle(R.string.floor_area_title)
            .setMessage(R.string.floor_area_hint)
            .setView(column().apply { setPadding(32, 8, 32, 8); addView(w); addView(h) })
            .setPositiveButton(R.string.btn_accept) { _, _ ->
                val pw = px(w.text.toString()) ?: return@setPositiveButton
                val ph = px(h.text.toString()) ?: return@setPositiveButton
                commit(plan.copy(
                    w = Plan.clamp(pw, max(Plan.MIN_AREA, plan.minW), Plan.MAX_AREA),
                    h = Plan.clamp(ph, max(Plan.MIN_AREA, plan.minH), Plan.MAX_AREA),
                ))
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
    }

    /** Metros escritos ("1,5" o "1.5") a px del plano. */
    private fun px(meters: String): Int? =
        meters.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }?.let { (it * Plan.PX_M).roundToInt() }

    // ── Vista ───────────────────────────────────────────────────────────────────────────────

    private fun refresh(rebuild: Boolean = true) {
        canvas.plan = plan
        canvas.selection = selection
        canvas.invalidate()
        heading.setText(if (rowId == null) R.string.floor_create else R.string.floor_edit)
        stats.text = "   " + listOf(
            getString(R.string.floor_stat_tables, plan.tables.size),
            getString(R.string.floor_stat_zones, plan.zones.size),
            getString(R.string.floor_stat_seats, plan.seats),
        ).joinToString("  ·  ") + "   "
        area.text = getString(R.string.floor_area, Plan.meters(plan.w), Plan.meters(plan.h))
        addHint.text = getString(R.string.floor_add_hint,
            Plan.unplaced(limit(), plan.tables.map { it.number }).joinToString(", ").ifEmpty { "—" })
        undoButton.isEnabled = undo.isNotEmpty()
        redoButton.isEnabled = redo.isNotEmpty()
        renderZones()
        if (rebuild) renderProps()
    }

    private fun renderZones() {
        zones.removeAllViews()
        if (plan.zones.isEmpty()) zones.addView(text(R.string.floor_zones_none))
        for (z in plan.zones) {
            val inside = plan.tables.filter { Plan.zoneOf(plan, it)?.id == z.id }
            zones.addView(TextView(this).apply {
                text = "${z.name}: " + resources.getQuantityString(
                    R.plurals.floor_zone_summary, inside.size, inside.size, inside.sumOf { it.seats })
                setPadding(0, 10, 0, 10)
                setTextColor(try { Color.parseColor(z.color) } catch (e: Exception) { Color.BLACK })
                setOnClickListener { selection = PlanSelection(true, z.id); editKey = null; refresh() }
            })
        }
    }

    private fun renderProps() {
        props.removeAllViews()
        val sel = selection
        val t = sel?.takeIf { !it.isZone }?.let { plan.table(it.id) }
        val z = sel?.takeIf { it.isZone }?.let { plan.zone(it.id) }
        when {
            t != null -> tableProps(t)
            z != null -> zoneProps(z)
            else -> props.addView(text(R.string.floor_props_empty))
        }
        canvas.selection = selection
        canvas.invalidate()
    }

    private fun tableProps(t: PlanTable) {
        val id = t.id
        fun cur() = plan.table(id) ?: t
        props.addView(title(0).apply { text = getString(R.string.floor_table_title, t.number) })
        props.addView(TextView(this).apply { text = getString(R.string.floor_table_meta, t.seats, getString(shapeLabel(t.shape))) })
        props.addView(text(R.string.floor_number))
        props.addView(numberField(t.number.toString()) { edit, s ->
            val n = s.toIntOrNull()
            if (n == null || n <= 0 || plan.tables.any { it.id != id && it.number == n }) {
                edit.error = getString(R.string.floor_number_invalid)
                return@numberField
            }
            edit.error = null
            commit(replaceTable(cur().copy(number = n)), key = "number$id")
        })
        props.addView(text(R.string.floor_seats))
        props.addView(numberField(t.seats.toString()) { _, s ->
            s.toIntOrNull()?.takeIf { it in 1..Plan.MAX_SEATS }?.let {
                commit(replaceTable(Plan.fit(cur().copy(seats = it))), key = "seats$id")
            }
        })
        props.addView(text(R.string.floor_shape))
        props.addView(shapeSpinner(t.shape) { if (it != cur().shape) commit(replaceTable(Plan.fit(cur().copy(shape = it)))) })
        props.addView(CheckBox(this).apply {
            setText(R.string.floor_auto)
            isChecked = t.auto
            setOnCheckedChangeListener { _, on -> commit(replaceTable(Plan.fit(cur().copy(auto = on)))) }
        })
        // Medidas en metros: ancho y fondo de la rectangular, lado de la cuadrada, diámetro de la redonda.
        val sizes = when (t.shape) {
            PlanShape.RECT -> listOf(R.string.floor_width to true, R.string.floor_depth to false)
            PlanShape.SQUARE -> listOf(R.string.floor_size to true)
            PlanShape.ROUND -> listOf(R.string.floor_diameter to true)
        }
        for ((label, isWidth) in sizes) {
            props.addView(text(label))
            props.addView(decimalField(Plan.meters(if (isWidth) t.w else t.h), label).apply {
                addTextChangedListener(watcher { s ->
                    val v = px(s) ?: return@watcher
                    val c = cur()
                    val next = when {
                        c.shape != PlanShape.RECT -> c.copy(w = v, h = v)
                        isWidth -> c.copy(w = v)
                        else -> c.copy(h = v)
                    }
                    commit(replaceTable(Plan.fit(next.copy(auto = false))), key = "size$label$id")
                })
            })
        }
        props.addView(button(0) { pickAngle(R.string.floor_rotation_title) { commit(replaceTable(cur().copy(rot = it))) } }
            .apply { text = "${getString(R.string.floor_rotation)}: ${t.rot}°" })
        props.addView(button(0) { pickAngle(R.string.floor_chair_rotation_title) { commit(replaceTable(cur().copy(chairRot = it))) } }
            .apply { text = "${getString(R.string.floor_chair_rotation_title)}: ${t.chairRot}°" })
        props.addView(button(R.string.floor_duplicate) {
            val copy = Plan.duplicate(plan, cur(), limit() + 1)
            if (copy == null) toast(getString(R.string.floor_no_free_number))
            else commit(copy.first, PlanSelection(false, copy.second.id))
        })
        props.addView(button(R.string.floor_delete_table, R.style.Brand_Button_Danger) {
            commit(plan.copy(tables = plan.tables.filter { it.id != id }), null)
        })
    }

    private fun zoneProps(z: PlanZone) {
        val id = z.id
        fun cur() = plan.zone(id) ?: z
        props.addView(title(R.string.floor_zone_title))
        props.addView(text(R.string.floor_name))
        props.addView(EditText(this).apply {
            setText(z.name)
            setSingleLine()
            addTextChangedListener(watcher { s -> commit(replaceZone(cur().copy(name = s.trim())), key = "name$id") })
        })
        props.addView(text(R.string.floor_color))
        props.addView(row(*Plan.COLORS.map { c ->
            Button(this).apply {
                setBackgroundColor(Color.parseColor(c))
                setTextColor(Color.WHITE)
                text = if (c.equals(z.color, true)) "✓" else ""
                setOnClickListener { commit(replaceZone(cur().copy(color = c))) }
            }
        }.toTypedArray()))
        props.addView(button(R.string.floor_delete_zone, R.style.Brand_Button_Danger) {
            commit(plan.copy(zones = plan.zones.filter { it.id != id }), null)
        })
    }

    private fun pickAngle(title: Int, onPick: (Int) -> Unit) {
        val angles = (0 until 360 step 45).toList()
        BrandDialog.choose(this, getString(title), angles.map { "$it°" }) { onPick(Plan.normalizeRotation(angles[it])) }
    }

    private fun shapeLabel(s: PlanShape) = when (s) {
        PlanShape.ROUND -> R.string.floor_shape_round
        PlanShape.SQUARE -> R.string.floor_shape_square
        PlanShape.RECT -> R.string.floor_shape_rect
    }

    /** Selector de forma; avisa solo cuando se elige otra distinta de [current]. */
    private fun shapeSpinner(current: PlanShape, onPick: (PlanShape) -> Unit) = Spinner(this).apply {
        adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item,
            PlanShape.values().map { getString(shapeLabel(it)) })
        setSelection(current.ordinal, false)
        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                onPick(PlanShape.values()[position])
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    private fun watcher(onText: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = onText(s?.toString().orEmpty())
    }

    private fun numberField(value: String, onText: (EditText, String) -> Unit): EditText = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        setText(value)
        addTextChangedListener(watcher { onText(this, it.trim()) })
    }

    private fun decimalField(value: String, hint: Int) = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        keyListener = android.text.method.DigitsKeyListener.getInstance("0123456789.,")
        setText(value)
        setHint(hint)
    }

    private fun button(label: Int, style: Int = R.style.Brand_Button_Outline, onClick: () -> Unit) =
        styledButton(label, style, onClick).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply { setMargins(6, 6, 6, 6) }
        }

    private fun text(label: Int) = TextView(this).apply { setText(label); setPadding(0, 8, 0, 2) }

    private fun title(label: Int) = TextView(this).apply {
        if (label != 0) setText(label)
        textSize = 17f
        setTextColor(Color.parseColor("#2B2B2B"))
        setPadding(0, 20, 0, 4)
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    private fun row(vararg views: View) = LinearLayout(this).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        views.forEach { addView(it) }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
