/*
 * Streams a kind's cached category JSON into Category objects, returning null when no file exists,
 * the array is empty, or parsing fails.
 */
package com.lorvilio.turbo

import android.util.JsonReader
import java.io.FileInputStream
import java.io.InputStreamReader
import kotlin.text.Charsets

// ---------- Categorías (lectura en streaming) ----------

suspend fun Catalog.readCategories(kind: String): ArrayList<Category>? {
    val f = file("categorias_$kind.json") ?: return null
    if (!f.exists()) return null
    return try {
        JsonReader(InputStreamReader(FileInputStream(f), Charsets.UTF_8)).use { r ->
            val list = ArrayList<Category>()
            r.beginArray()
            while (r.hasNext()) {
                r.beginObject()
                // Missing keys leave id or name empty; unknown keys are skipped.
                var id = ""; var name = ""
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "id" -> id = r.nextString()
                        "name" -> name = r.nextString()
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                list.add(Category(id, name))
            }
            r.endArray()
            // An empty array is returned as null, like having no cache.
            list.ifEmpty { null }
        }
    } catch (e: Exception) {
        // A file that fails to parse is deleted, so later reads return null instead of failing
        // again.
        f.delete()
        null
    }
}
