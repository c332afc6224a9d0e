package co.dravavik.hardware.pos

import org.json.JSONObject

/**
 * Preferencia local de una categoría: nombre propio, ícono (emoji) y si se oculta en el POS.
 * Se guarda en meta `category_prefs`, así que sobrevive a cada descarga del catálogo.
 */
data class CategoryPref(val name: String? = null, val icon: String? = null, val hidden: Boolean = false)

private const val PREFS_KEY = "category_prefs"

fun PosDb.categoryPrefs(): Map<Long, CategoryPref> {
    val o = runCatching { JSONObject(meta(PREFS_KEY) ?: "{}") }.getOrDefault(JSONObject())
    return o.keys().asSequence().mapNotNull { k ->
        val p = o.getJSONObject(k)
        k.toLongOrNull()?.to(
            CategoryPref(
                name = if (p.isNull("name")) null else p.optString("name"),
                icon = if (p.isNull("icon")) null else p.optString("icon"),
                hidden = p.optBoolean("hidden"),
            )
        )
    }.toMap()
}

/** Guarda la preferencia de [id]; una preferencia vacía la borra. */
fun PosDb.setCategoryPref(id: Long, pref: CategoryPref) {
    val o = runCatching { JSONObject(meta(PREFS_KEY) ?: "{}") }.getOrDefault(JSONObject())
    if (pref == CategoryPref()) o.remove("$id")
    else o.put("$id", JSONObject().put("name", pref.name ?: JSONObject.NULL)
        .put("icon", pref.icon ?: JSONObject.NULL).put("hidden", pref.hidden))
    putMeta(PREFS_KEY, o.toString())
}

/** Ids de las categorías ocultas; vacío = ninguna. */
fun PosDb.hiddenCategoryIds(): Set<Long> = categoryPrefs().filterValues { it.hidden }.keys

/** Categorías que tienen al menos un producto. */
fun PosDb.categoriesWithProducts(): List<Category> {
    val counts = productCountByCategory()
    return categories().filter { (counts[it.id] ?: 0) > 0 }
}
