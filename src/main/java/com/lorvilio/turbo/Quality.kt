package com.lorvilio.turbo

/**
 * Разбор метки качества в названиях и свёртка дублей в один фильм.
 */
object Quality {

    /** Метки разрешения по порядку. */
    val ORDER = listOf("", "", "", "")

    /** Где метка качества сидит в названии. */
    private val TOKEN = Regex("",
        RegexOption.IGNORE_CASE)
    private val SPACES = Regex("")

    /** Делит название на (базовое имя, метка качества). */
    fun split(name: String): Pair<String, String> {
        var q = ""
        var hevc = false
        for (m in TOKEN.findAll(name)) {
            val t = m.groupValues[1].uppercase().replace(" ", "").replace(".", "")
            when (t) {
                "", "" -> q = ""
                "" -> if (q.isEmpty()) q = ""
                "" -> if (q.isEmpty()) q = ""
                "", "FULLHD" -> if (q != "") q = ""
                "", "HEVC" -> hevc = true
            }
        }
        val base = SPACES.replace(TOKEN.replace(name, " "), " ").trim()
        val label = when {
            q.isNotEmpty() && hevc -> q + ""
            q.isNotEmpty() -> q
            hevc -> ""
            else -> ""
        }
        return (base.ifEmpty { name }) to label
    }

    /** Разрешение метки: первая метка из ORDER, которой метка равна или с которой начинается. */
    fun resolution(label: String): String = ORDER.firstOrNull { label == it || label.startsWith("$it ") } ?: ""

    /** Позиция при сортировке по возрастанию (меньше = показываем левее). */
    internal fun rank(label: String): Int {
        val i = ORDER.indexOf(resolution(label))
        return (if (i >= 0) i * 10 else if (label == "") 45 else 50) + if (label.contains("") && label != "") 1 else 0
    }

    /** Самое близкое к желаемому разрешение среди вариантов. */
    fun choose(variants: List<Item>, prefer: String): Item {
        val idx = ORDER.indexOf(prefer).coerceAtLeast(0)
        for (res in ORDER.subList(idx, ORDER.size) + ORDER.subList(0, idx).reversed()) {
            variants.firstOrNull { it.quality == res }?.let { return it }
            variants.firstOrNull { resolution(it.quality) == res }?.let { return it }
        }
        return variants.first()
    }

    /**
     * Свёртывает дубли в один фильм: названия равны без регистра (после срезания метки).
     * Один вариант остаётся как есть; у нескольких дублей карточка получает метки всех
     * вариантов через пробелы, а [Item.variants] отдают эти варианты плееру для переключения.
     *
     * [plain] — метка для варианта без метки качества.
     */
    fun group(list: List<Item>, plain: String, prefer: String): List<Item> {
        fun dupKey(base: String): String = base.lowercase()
        val by = LinkedHashMap<String, MutableList<Pair<Item, Pair<String, String>>>>()
        list.forEach { by.getOrPut(dupKey(split(it.name).first)) { mutableListOf() }.add(it to split(it.name)) }
        return by.values.map { group ->
            if (group.size == 1) return@map group[0].first
            val vs = group.sortedBy { rank(it.second.second) }
                .let { grp ->
                    // совпавшие метки нумеруем: «метка (2)»
                    val n = HashMap<String, Int>(); val used = mutableListOf<Item>()
                    grp.forEach { (item, p) ->
                        val base = p.second.ifEmpty { plain }; val c = (n[base] ?: 0) + 1; n[base] = c
                        used += item.copy(name = p.first, quality = if (c > 1) "$base ($c)" else base)
                    }
                    used
                }
            val keep = choose(vs, prefer)
            // если у выбранного варианта нет иконки, берём первую непустую среди вариантов
            val icon = keep.icon.ifBlank { vs.firstOrNull { it.icon.isNotBlank() }?.icon ?: "" }
            keep.copy(quality = vs.joinToString("   ") { it.quality }, num = group[0].first.num,
                icon = icon, variants = vs)
        }
    }
}
