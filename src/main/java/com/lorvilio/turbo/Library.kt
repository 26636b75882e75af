/*
 * Keeps two newest-first lists of Saved entries, favorites and watch progress, as JSON arrays in a
 * private preferences file. Each list is loaded on first use and cached, and each change edits the
 * cache and then rewrites the whole list. Callers get copies, so only these methods change the
 * cache.
 */
package com.lorvilio.turbo

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

object Library {

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("library", Context.MODE_PRIVATE)

    private fun read(ctx: Context, key: String): MutableList<Saved> {
        val list = mutableListOf<Saved>()
        try {
            // A missing key reads as an empty array, giving an empty list.
            val arr = JSONArray(prefs(ctx).getString(key, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                // Elements that are not objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                list.add(
                    Saved(
                        o.optString("kind"), o.optString("id"), o.optString("name"),
                        o.optString("icon"), o.optString("ext"), o.optString("seriesId"),
                        o.optLong("pos"), o.optLong("dur")
                    )
                )
            }
        } catch (_: Exception) {
        }
        return list
    }

    private fun write(ctx: Context, key: String, list: List<Saved>) {
        val arr = JSONArray()
        for (it in list) {
            arr.put(
                JSONObject()
                    .put("kind", it.kind).put("id", it.id).put("name", it.name)
                    .put("icon", it.icon).put("ext", it.ext).put("seriesId", it.seriesId)
                    .put("pos", it.pos).put("dur", it.dur)
            )
        }
        // apply() saves in the background, while revision goes up at once.
        prefs(ctx).edit().putString(key, arr.toString()).apply()
        revision++
    }

    private var favs: MutableList<Saved>? = null
    private var prog: MutableList<Saved>? = null

    private fun favList(ctx: Context) = favs ?: read(ctx, "favorites").also { favs = it }
    private fun progList(ctx: Context) = prog ?: read(ctx, "progress").also { prog = it }

    // ---- Favorites ----

    fun favorites(ctx: Context): List<Saved> = favList(ctx).toList()

    fun isFavorite(ctx: Context, kind: String, id: String): Boolean =
        favList(ctx).any { it.kind == kind && it.id == id }

    /** Toggles a favorite; returns true if it is now a favorite. */
    fun toggleFavorite(ctx: Context, item: Saved): Boolean {
        val list = favList(ctx)
        // Entries are matched by kind and id together, so the same id under two kinds counts as
        // two favorites.
        val existing = list.indexOfFirst { it.kind == item.kind && it.id == item.id }
        val nowOn = if (existing >= 0) {
            list.removeAt(existing); false
        } else {
            list.add(0, item); true
        }
        write(ctx, "favorites", list)
        return nowOn
    }

    // ---- Watch progress ----

    private const val MAX_PROGRESS = 30

    fun progress(ctx: Context): List<Saved> = progList(ctx).toList()

    /** Records a checkpoint, replacing prior entries for the same title/series. */
    fun saveProgress(ctx: Context, item: Saved) {
        val list = progList(ctx)
        // Since && binds tighter than ||, this drops entries with the same kind and id, or with
        // the same non-empty seriesId; saving episode 2 of series S drops the entry for episode 1
        // of S.
        list.removeAll { it.kind == item.kind && it.id == item.id || (it.seriesId.isNotEmpty() && it.seriesId == item.seriesId) }
        list.add(0, item)
        // Entries past 30 are dropped from the end, so the oldest go first.
        while (list.size > MAX_PROGRESS) list.removeAt(list.size - 1)
        write(ctx, "progress", list)
    }

    fun removeProgress(ctx: Context, kind: String, id: String) {
        val list = progList(ctx)
        // The list is written only if something was removed.
        if (list.removeAll { it.kind == kind && it.id == id }) write(ctx, "progress", list)
    }

    fun clearProgress(ctx: Context) {
        progList(ctx).clear()
        write(ctx, "progress", emptyList())
    }

    fun clear(ctx: Context) {
        // The caches are set to empty lists so later reads do not reload from the file being
        // cleared.
        favs = mutableListOf(); prog = mutableListOf()
        prefs(ctx).edit().clear().apply()
        revision++
    }

    /** Bumps whenever favorites or progress are written or cleared. */
    var revision: Int = 0
        private set
}
