/*
 * Resolves a cover URL for a kind and id by checking an in-memory map, then the "capas" shared
 * preferences, and only then calling Xtream.cover, with at most three such calls at once; clear
 * empties both layers.
 */
package com.lorvilio.turbo

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Busca a capa de cada item sob demanda, com cache e poucas requisicoes em paralelo */
object Covers {
    private val mem = HashMap<String, String>()
    private val gate = Semaphore(3)

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences("capas", Context.MODE_PRIVATE)

    fun cached(ctx: Context, kind: String, id: String): String? {
        val key = "$kind:$id"
        mem[key]?.let { return it }
        val v = prefs(ctx).getString(key, null)
        if (v != null) mem[key] = v
        return v
    }

    suspend fun find(ctx: Context, kind: String, id: String, skip: String): String {
        cached(ctx, kind, id)?.let { return it }
        val key = "$kind:$id"
        val url = try {
            // Cancellation is rethrown, but any other failure returns "" without caching, so a
            // later call tries again.
            gate.withPermit { Xtream.cover(kind, id, skip) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { return "" }
        // A blank URL is kept only in memory, so it is not requested again until the process
        // restarts.
        mem[key] = url
        if (url.isNotBlank()) prefs(ctx).edit().putString(key, url).apply()
        return url
    }

    fun clear(ctx: Context) {
        mem.clear()
        prefs(ctx).edit().clear().apply()
    }
}
