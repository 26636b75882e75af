/*
 * Writes one kind's categories as a JSON array of id and name objects. A failed write deletes the
 * partial file rather than leaving a truncated one behind.
 */
package com.lorvilio.turbo

import android.util.JsonWriter

fun writeCategories(kind: String, cats: List<Category>) {
    val file = Catalog.file("categorias_$kind.json") ?: return
    try {
        JsonWriter(file.outputStream().writer()).use { writer ->
            writer.beginArray()
            for (c in cats) {
                writer.beginObject()
                writer.name("id").value(c.id)
                writer.name("name").value(c.name)
                writer.endObject()
            }
            writer.endArray()
        }
    } catch (e: Exception) { file.delete() }
}
