/*
 * Loads one kind's cached item list from a JSON array of flat objects and builds each Item from
 * the keys it knows. The kind argument is stamped on every Item rather than read from the file.
 */
package com.lorvilio.turbo

import android.util.JsonReader

import java.io.InputStreamReader

// Lê a lista de um tipo do cache; null se ausente, vazia ou corrompida.
fun readItems(kind: String): ArrayList<Item>? {
    val file = Catalog.file("itens_$kind.json") ?: return null
    if (!file.exists()) return null
    return try {
        JsonReader(InputStreamReader(file.inputStream(), Charsets.UTF_8)).use { reader ->
            val list = ArrayList<Item>()
            reader.beginArray()
            while (reader.hasNext()) {
                // These are reset for each object, so a missing key gives an empty string, 0 or
                // false instead of the previous item's value.
                var id = ""; var name = ""; var icon = ""; var ext = ""; var num = ""
                var cat = ""; var added = 0L; var adult = false
                reader.beginObject()
                while (reader.hasNext()) {
                    when (reader.nextName()) {
                        "id" -> id = reader.nextString()
                        "name" -> name = reader.nextString()
                        "icon" -> icon = Xtream.image(reader.nextString())
                        "ext" -> ext = reader.nextString()
                        "num" -> num = reader.nextString()
                        "cat" -> cat = reader.nextString()
                        "added" -> added = reader.nextLong()
                        "adult" -> adult = reader.nextBoolean()
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                list.add(Item(id, name, icon, ext, num, cat, adult, added, kind))
            }
            reader.endArray()
            if (list.isEmpty()) null else list
        }
    } catch (e: Exception) {
        // A single malformed entry discards the whole list and deletes the file, not just that
        // item.
        file.delete(); null
    }
}
