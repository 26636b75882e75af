package com.lorvilio.turbo

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Guia de programação (EPG) com cache de 15 minutos por canal. As consultas ao
 * short_epg passam por um semáforo de no máximo 4 requisições simultâneas.
 */
object Epg {

    private val gate = Semaphore(4)
    private val cache = HashMap<String, Pair<Long, List<Program>>>()
    private const val FRESH_MS = 15 * 60 * 1000L
    private val fullCache = HashMap<String, Pair<Long, List<Program>>>()
    /** Guia completo de um canal: tenta o full_epg e, se vier vazio ou falhar, usa o short_epg. */
    suspend fun full(streamId: String): List<Program> {
        fullCache[streamId]?.let { (at, list) ->
            if (System.currentTimeMillis() - at < FRESH_MS) return list
        }
        val fetched = try {
            Xtream.fullEpg(streamId)
        } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
        // The short_epg fallback has its own cache entry and also counts toward lookups.
        val list = fetched.ifEmpty { get(streamId) }
        fullCache[streamId] = System.currentTimeMillis() to list
        return list
    }

    fun clear() { cache.clear(); found = false; lookups = 0; fullCache.clear() }

    private var lookups = 0
    /** Reserva vale enquanto algum canal já trouxe programação ou ainda houve menos de 8 consultas. */
    private var found = false
    /**
     * For example, after 8 lookups that all came back empty, this returns false until clear()
     * runs.
     */
    fun reserveSpace(): Boolean = found || lookups < 8

    fun cached(streamId: String): List<Program>? {
        val hit = cache[streamId] ?: return null
        return if (System.currentTimeMillis() - hit.first < FRESH_MS) hit.second else null
    }

    suspend fun get(streamId: String): List<Program> {
        cached(streamId)?.let { return it }
        val list = gate.withPermit {
            // Checks the cache again after getting a permit, so callers that waited on the
            // semaphore reuse a result another caller just stored.
            cached(streamId) ?: try {
                Xtream.shortEpg(streamId)
            } catch (e: CancellationException) { throw e } catch (_: Exception) { emptyList() }
        }
        // Empty results are cached too, so a channel with no guide or a failed request is not
        // retried for 15 minutes.
        cache[streamId] = System.currentTimeMillis() to list
        lookups++
        if (list.isNotEmpty()) found = true
        return list
    }
}
