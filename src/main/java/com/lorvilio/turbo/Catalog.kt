package com.lorvilio.turbo

import android.content.Context
import android.util.JsonReader
import android.util.JsonWriter
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Cache do catálogo em memória e em disco (arquivos JSON, leitura em streaming):
 * categorias, itens por categoria, catálogo completo por tipo ([full]), picks
 * recentes por tipo e o snapshot do início (inicio.json).
 */
object Catalog {
    private var dir: File? = null
    private var app: Context? = null
    fun init(ctx: Context) {
        // Both fields are set only on the first call, so later calls cannot swap the directory.
        // The application context is kept, so no Activity is retained by this object.
        if (dir == null) dir = File(ctx.applicationContext.filesDir, "catalogo").apply { mkdirs() }
        if (app == null) app = ctx.applicationContext
    }

    /**
     * This is null until init runs, so every disk read and write before that is a no-op returning
     * null or Unit.
     */
    internal fun file(name: String) = dir?.let { File(it, name) }

    private val cats = HashMap<String, List<Category>>()
    private val byCat = HashMap<String, List<Item>>()
    // Catálogo completo em RAM (uma entrada por tipo), preenchido por [all] e [refresh].
    internal val full = HashMap<String, List<Item>>()

    // Picks recentes por tipo (recentes_<kind>.json), mantidos separados do catálogo completo.
    private val recentMem = HashMap<String, List<Item>>()

    // Itens recém-chegados pelo quickCheck, mesclados sobre o catálogo completo em [merged].
    internal val patch = HashMap<String, List<Item>>()
    private val lastQuick = HashMap<String, Long>()
    private const val QUICK_MS = 10L * 60_000  // intervalo mínimo entre checagens rápidas do mesmo tipo
    private const val RECENT_KEEP = 150  // quantidade de picks recentes guardados por tipo
    private const val STALE_MS = 60L * 60_000  // idade a partir da qual itens_<kind>.json é considerado velho

    /**
     * The maps below are plain HashMaps with no locking. The shared tasks run on the main
     * dispatcher, and work done off it stays inside withContext blocks that only return values.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val pending = HashMap<String, Deferred<List<Item>>>()

    // Descarta memória e caches de disco. "Manter recentes" preserva inicio.json e
    // recentes_*.json (usados pelo check rápido).
    fun clear(keepRecent: Boolean = false) {
        // Cancelling makes each task's finally block remove its own entry only while it is still
        // there. Clearing here drops the entries at once.
        pending.values.forEach(Deferred<*>::cancel)
        pending.clear()
        cats.clear()
        byCat.clear()
        full.clear()
        if (!keepRecent) recentMem.clear()
        patch.clear()
        lastQuick.clear()
        app?.let { Covers.clear(it) }
        dir?.listFiles()?.forEach {
            // These files back isReady and recent(). Keeping them lets the quick check still work
            // after a clear.
            if (keepRecent && it.name == "inicio.json") return@forEach
            if (keepRecent && it.name.startsWith("recentes_")) return@forEach
            it.delete()
        }
    }

    // Catálogo completo já em memória.
    fun hasFull(kind: String) = full.containsKey(kind)

    // Categorias do tipo: servidas da memória, depois do disco; senão buscadas no servidor
    // e gravadas em disco.
    suspend fun categories(kind: String): List<Category> {
        cats[kind]?.let { return it }
        val cached = readCategories(kind)
        if (cached != null) {
            cats[kind] = cached
            return cached
        }
        return Xtream.categories(kind).also {
            writeCategories(kind, it)
            cats[kind] = it
        }
    }

    // Itens de UMA categoria. Se o catálogo completo já tá em memória (exceto ao vivo), filtra
    // dele; se não houver nada, consulta o servidor.
    suspend fun items(kind: String, categoryId: String): List<Item> {
        val key = "$kind:$categoryId"
        byCat[key]?.let { return it }
        // Live is never filtered from the full catalog. An empty filter result falls through to
        // the server, and whatever comes back is cached in byCat.
        val fromFull = if (kind != "live") full[kind]?.filter { it.catId == categoryId } else null
        val r = if (fromFull.isNullOrEmpty()) Xtream.items(kind, categoryId) else fromFull
        byCat[key] = r
        return r
    }

    // Catálogo completo do tipo. Chamadas simultâneas compartilham a mesma tarefa em [pending].
    suspend fun all(kind: String): List<Item> {
        full[kind]?.let { return it }
        // Callers that arrive while a load runs await the same Deferred instead of starting a
        // second download. The finally block frees the slot on success, failure or cancel.
        val task = pending.getOrPut(kind) {
            scope.async { allTask(kind) }
        }
        return task.await()
    }

    // Atalho barato pra saber se existe cache de algum kind (pra decidir show direto vs. loader).
    fun isReady(kind: String): Boolean =
        full.containsKey(kind) || recentMem.containsKey(kind) ||
                (file("recentes_${kind}.json")?.exists() == true)

    // Picks recentes cacheados do tipo *sem* filtrar por idade — serve de base pro quickCheck.
    suspend fun recent(kind: String): List<Item>? {
        recentMem[kind]?.let { return it }
        // Null covers a missing, empty or unreadable file. Only a non-empty disk list is kept in
        // memory.
        val fromDisk = readList("recentes_${kind}.json", kind) ?: return null
        recentMem[kind] = fromDisk
        return fromDisk
    }

    // Seleciona os picks recentes (mais novos primeiro) no pool `Dispatchers.Default` e os
    // persiste em memória e em disco como fonte do quickCheck.
    internal suspend fun saveRecent(kind: String, list: List<Item>) {
        // The sort is stable, so items with equal added keep their input order before the cut to
        // RECENT_KEEP.
        val top = withContext(Dispatchers.Default) { list.sortedByDescending { it.added }.take(RECENT_KEEP) }
        recentMem[kind] = top
        writeList("recentes_${kind}.json", top)
    }

    // Mescla o patch do quickCheck em `list`: itens com o mesmo id são substituídos no lugar
    // e os que ainda não existiam entram no fim.
    internal fun merged(kind: String, list: List<Item>): List<Item> {
        val p = patch[kind].orEmpty()
        if (p.isEmpty()) return list
        // If the patch holds the same id twice, associateBy keeps the last one.
        val byId = p.associateBy { it.id }
        val seen = HashSet<String>(list.size)
        val out = ArrayList<Item>(list.size + p.size)
        list.forEach {
            out.add(byId[it.id] ?: it)
            seen.add(it.id)
        }
        // For list [a, b] and patch [b', c] the result is [a, b', c]. Replaced items keep their
        // position and new ones are appended in patch order.
        p.forEach { if (seen.add(it.id)) out.add(it) }
        return out
    }

    // Checagem rápida (limitada por espaçamento mínimo entre execuções):
    // busca em paralelo as categorias indicadas, guarda o recém-chegado no patch (mesclado em
    // merged) e vê se a lista de picks recentes realmente mudou — se sim, repersiste.
    // Devolve true só se a lista mudou mesmo.
    suspend fun quickCheck(kind: String, categoryIds: List<String>): Boolean {
        if (categoryIds.isEmpty()) return false
        val now = System.currentTimeMillis()
        // The window is only stamped after a recent list exists. A kind with no cache does not use
        // up its ten minutes. A fetch that then throws still does.
        if (now - (lastQuick[kind] ?: 0L) < QUICK_MS) return false
        val cached = recent(kind) ?: return false
        lastQuick[kind] = now
        val results = coroutineScope {
            // If one category request fails, coroutineScope cancels the others and rethrows. This
            // happens before any cache below is touched.
            categoryIds.map { cid -> async { cid to Xtream.items(kind, cid) } }.awaitAll()
        }
        // An item listed under two categories counts once, and the first occurrence wins.
        val rows = results.flatMap { it.second }.distinctBy { it.id }
        if (rows.isEmpty()) return false  // não mexe no cache se a resposta veio vazia
        results.forEach { (cid, list) -> byCat["$kind:$cid"] = list }
        patch[kind] = rows
        // The full catalog is updated only if it is already loaded. Otherwise all() applies the
        // patch when it loads.
        full[kind]?.let { full[kind] = merged(kind, it) }
        val fresh = withContext(Dispatchers.Default) {
            merged(kind, cached).sortedByDescending { it.added }.take(RECENT_KEEP)
        }
        // Only ids, icons and their order are compared. A changed name or a reordering with the
        // same ids and icons at each position does not count as a change.
        val changed = fresh.map { it.id to it.icon } != cached.map { it.id to it.icon }
        if (changed) {
            recentMem[kind] = fresh
            writeList("recentes_${kind}.json", fresh)
        }
        return changed
    }

    // Carrega em segundo plano o catálogo completo dos tipos cujas categorias já são conhecidas.
    fun prefetchAll() {
        scope.launch {
            // Kinds load one after another. runCatching keeps a failure in one kind from stopping
            // the rest.
            cats.keys.toList().forEach { kind -> runCatching { all(kind) } }
        }
    }

    // Carrega em segundo plano o catálogo completo do tipo, se ainda não estiver em memória nem a caminho.
    fun prefetch(kind: String) {
        // all() would dedupe anyway. This check only avoids launching a coroutine that has nothing
        // to do.
        if (!full.containsKey(kind) && !pending.containsKey(kind)) {
            scope.launch { runCatching { all(kind) } }
        }
    }

    // itens_<kind>.json existe e é mais velho que STALE_MS.
    fun isStale(kind: String): Boolean {
        val f = file("itens_${kind}.json") ?: return false
        // A missing file is not reported as stale.
        return f.exists() && System.currentTimeMillis() - f.lastModified() > STALE_MS
    }

    // Rebaixa itens e categorias do servidor, substitui os caches do tipo e regrava o disco.
    // Devolve true se a lista (ids/capas) mudou em relação ao catálogo em memória.
    suspend fun refresh(kind: String): Boolean {
        val list = Xtream.items(kind, null)
        val categories = Xtream.categories(kind)
        val old = full[kind]
        // A missing in-memory catalog counts as changed. The size check skips building the pair
        // lists when the counts differ.
        val changed = old == null || old.size != list.size ||
                old.map { it.id to it.icon } != list.map { it.id to it.icon }
        // The fresh server list replaces the patch. Keeping the patch would let merged reapply
        // older entries on the next load.
        patch.remove(kind)
        full[kind] = list
        cats[kind] = categories
        // Cached per-category lists of this kind are dropped, so items() rebuilds them from the
        // new full list.
        byCat.keys.filter { it.startsWith("$kind:") }.forEach { byCat.remove(it) }
        writeItems(kind, list)
        writeCategories(kind, categories)
        saveRecent(kind, list)
        return changed
    }

    // Serializa um item no formato compacto usado pelo cache local (id,
    // nome, capa, extensão, categoria, adulto e data de adição).
    internal fun putItem(w: JsonWriter, i: Item) {
        w.beginObject()
        w.name("id").value(i.id)
        w.name("name").value(i.name)
        w.name("icon").value(i.icon)
        w.name("ext").value(i.ext)
        w.name("cat").value(i.catId)
        w.name("adult").value(i.adult)
        w.name("added").value(i.added)
        w.endObject()
    }

    // Lê em streaming a array de itens no formato compacto de putItem; campos desconhecidos são ignorados.
    internal fun takeItems(r: JsonReader, kind: String): List<Item> {
        val a = ArrayList<Item>()
        r.beginArray()
        while (r.hasNext()) {
            var id = ""; var name = ""; var icon = ""; var ext = ""; var cat = ""
            var adult = false; var added = 0L
            r.beginObject()
            while (r.hasNext()) when (r.nextName()) {
                "id" -> id = r.nextString()
                "name" -> name = r.nextString()
                "icon" -> icon = Xtream.image(r.nextString())
                "ext" -> ext = r.nextString()
                "cat" -> cat = r.nextString()
                "adult" -> adult = r.nextBoolean()
                "added" -> added = r.nextLong()
                else -> r.skipValue()
            }
            r.endObject()
            // The fifth Item argument is not written by putItem and always comes back as an empty
            // string.
            a.add(Item(id, name, icon, ext, "", cat, adult, added, kind))
        }
        r.endArray()
        return a
    }

    private suspend fun readList(name: String, kind: String): List<Item>? = withContext(Dispatchers.IO) {
        val f = file(name) ?: return@withContext null
        if (!f.exists()) return@withContext null
        try {
            // An empty array and a parse error both return null, the same as a missing file.
            // Callers then fall back to the server.
            JsonReader(f.bufferedReader()).use { takeItems(it, kind).ifEmpty { null } }
        } catch (_: Exception) {
            null
        }
    }

    private suspend fun writeList(name: String, list: List<Item>): Unit = withContext(Dispatchers.IO) {
        val f = file(name) ?: return@withContext
        runCatching {
            val tmp = File(f.parentFile, name + ".tmp")
            JsonWriter(tmp.bufferedWriter()).use { w ->
                w.beginArray()
                list.forEach { putItem(w, it) }
                w.endArray()
            }
            // The file is written to a temp file first, so a crash mid-write leaves the previous
            // file intact. If the rename fails, the old file is deleted and the rename is tried
            // once more. Any error is swallowed.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    // Lê o início do disco (inicio.json) em streaming. Descarta vitrine vazia (primeira
    // execução) pra cair no prefetch.
    suspend fun readHome(): HomeData? = withContext(Dispatchers.IO) { com.lorvilio.turbo.readHome() }

    suspend fun writeHome(home: HomeData): Unit = withContext(Dispatchers.IO) { com.lorvilio.turbo.writeHome(home) }

    // Suporte por tipo, lido/escrito em JSON leve (sem mexer na estrutura do início).
    // itens_<kind>.json : catálogo compacto (id,nome,icon,ext,cat,adult,added) por kind.
    internal suspend fun writeItems(kind: String, list: List<Item>): Unit = withContext(Dispatchers.IO) {
        val f = file("itens_${kind}.json") ?: return@withContext
        runCatching {
            val tmp = File(f.parentFile, "itens_${kind}.json.tmp")
            JsonWriter(tmp.bufferedWriter()).use { w ->
                w.beginArray(); list.forEach { putItem(w, it) }; w.endArray()
            }
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    internal suspend fun readItems(kind: String): List<Item>? = withContext(Dispatchers.IO) {
        val f = file("itens_${kind}.json") ?: return@withContext null
        if (!f.exists()) return@withContext null
        try {
            JsonReader(f.bufferedReader()).use { takeItems(it, kind).ifEmpty { null } }
        } catch (_: Exception) { null }
    }

    private suspend fun writeCategories(kind: String, list: List<Category>): Unit = withContext(Dispatchers.IO) {
        val f = file("categorias_${kind}.json") ?: return@withContext
        runCatching {
            val tmp = File(f.parentFile, "categorias_${kind}.json.tmp")
            JsonWriter(tmp.bufferedWriter()).use { w ->
                w.beginArray()
                list.forEach {
                    w.beginObject()
                    w.name("id").value(it.id)
                    w.name("name").value(it.name)
                    w.name("count").value(it.count)
                    w.name("adult").value(it.adult)
                    w.endObject()
                }
                w.endArray()
            }
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    private suspend fun readCategories(kind: String): List<Category>? = withContext(Dispatchers.IO) {
        val f = file("categorias_${kind}.json") ?: return@withContext null
        if (!f.exists()) return@withContext null
        try {
            JsonReader(f.bufferedReader()).use { r ->
                val list = ArrayList<Category>()
                r.beginArray()
                while (r.hasNext()) {
                    var id = ""; var name = ""; var count = 0; var adult = false
                    r.beginObject()
                    while (r.hasNext()) when (r.nextName()) {
                        "id" -> id = r.nextString()
                        "name" -> name = r.nextString()
                        "count" -> count = r.nextInt()
                        "adult" -> adult = r.nextBoolean()
                        else -> r.skipValue()
                    }
                    r.endObject()
                    list.add(Category(id, name, count, adult))
                }
                r.endArray()
                list.ifEmpty { null }
            }
        } catch (_: Exception) { null }
    }
}
