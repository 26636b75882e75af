package com.lorvilio.turbo

import android.util.JsonReader

import java.io.InputStreamReader

// Lê uma lista do cache; null se ausente, vazia ou corrompida.
fun readList(name: String, kind: String): List<Item>? {
    val file = Catalog.file(name) ?: return null
    if (!file.exists()) return null
    return try {
        JsonReader(InputStreamReader(file.inputStream(), Charsets.UTF_8)).use { reader ->
            val list = Catalog.takeItems(reader, kind)
            if (list.isEmpty()) null else list
        }
    } catch (e: Exception) {
        // A file that fails to parse is deleted, so the next call sees it as absent.
        file.delete(); null
    }
}
