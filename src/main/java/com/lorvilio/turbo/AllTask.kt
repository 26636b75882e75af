package com.lorvilio.turbo

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job

// ---------- Catálogo completo ----------

suspend fun Catalog.allTask(kind: String): List<Item> {
    try {
        var items = readItems(kind)
        if (items == null) patch.remove(kind)
        if (items == null) {
            items = Xtream.items(kind, null)
            writeItems(kind, items)
        }
        val merged = merged(kind, items)
        full[kind] = merged
        saveRecent(kind, merged)
        return merged
    } finally {
        // Runs on success or failure, so a failed load still clears the pending entry. A task that
        // clear() cancelled leaves the entry of the load that took its place.
        if (pending[kind] === coroutineContext[Job]) pending.remove(kind)
    }
}
