package co.dravavik.hardware.pos

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import co.dravavik.hardware.BrandActivity
import co.dravavik.hardware.BrandDialog
import co.dravavik.hardware.R

/**
 * Configuración de las categorías del punto de venta (solo admin): nombre propio, ícono y si se
 * muestran u ocultan en el rail. Todo queda en la BD local ([CategoryPref]), así que sobrevive a
 * cada descarga del catálogo; el POS lo vuelve a leer al reanudarse.
 */
class CategoryConfigActivity : BrandActivity() {

    private lateinit var db: PosDb
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.catcfg_title)
        db = PosDb(this)
        val pad = (24 * resources.displayMetrics.density).toInt()
        list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        setContentView(ScrollView(this).apply { addView(list) })
        render()
    }

    private fun render() {
        list.removeAllViews()
        val categories = db.categories()
        list.addView(TextView(this).apply {
            setText(if (categories.isEmpty()) R.string.catcfg_empty else R.string.catcfg_hint)
            setTextColor(getColor(R.color.gray_dark))
            textSize = 16f
            setPadding(0, 0, 0, (16 * resources.displayMetrics.density).toInt())
        })
        val prefs = db.categoryPrefs()
        for (category in categories) {
            val pref = prefs[category.id] ?: CategoryPref()
            val row = layoutInflater.inflate(R.layout.item_category, list, false)
            row.findViewById<TextView>(R.id.categoryIcon).text = pref.icon ?: ""
            // Nombre propio con el del catálogo entre paréntesis, y el estado.
            val state = getString(if (pref.hidden) R.string.catcfg_hidden else R.string.catcfg_visible)
            row.findViewById<TextView>(R.id.categoryName).text =
                (pref.name?.let { "$it (${category.label})" } ?: category.label) + " · " + state
            row.alpha = if (pref.hidden) 0.5f else 1f
            row.setOnClickListener { edit(category, pref) }
            list.addView(row)
        }
    }

    /** Opciones de una categoría: mostrar, ocultar, nombre o ícono. */
    private fun edit(category: Category, pref: CategoryPref) {
        val options = listOf(
            getString(R.string.catcfg_visible),
            getString(R.string.catcfg_hidden),
            getString(R.string.catcfg_name_hint),
            getString(R.string.catcfg_pick_icon),
        )
        BrandDialog.choose(this, pref.name ?: category.label, options) { which ->
            when (which) {
                0, 1 -> save(category, pref.copy(hidden = which == 1))
                2 -> BrandDialog.input(
                    this, R.string.catcfg_title, R.string.catcfg_name_hint, R.string.create_name, 40,
                    { null },
                ) { name -> save(category, pref.copy(name = name.ifEmpty { null })) }
                else -> BrandDialog.choose(
                    this, getString(R.string.catcfg_pick_icon), ICONS + getString(R.string.catcfg_no_icon),
                ) { i -> save(category, pref.copy(icon = ICONS.getOrNull(i))) }
            }
        }
    }

    private fun save(category: Category, pref: CategoryPref) {
        db.setCategoryPref(category.id, pref)
        render()
    }

    private companion object {
        val ICONS = listOf(
            "\ud83d\udd28", "\ud83d\udd27", "\u26a1", "\ud83c\udfa8", "\ud83d\udd29", "\ud83e\udde4",
            "\ud83c\udf55", "\ud83c\udf54", "\ud83e\udd64", "\ud83c\udf70", "\u2615", "\ud83d\udce6",
        )
    }
}
