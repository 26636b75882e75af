/*
 * Serializes HomeData into the inicio.json object that readHome parses. Each movie and series
 * entry goes through Catalog.putItem, and the scalar fields follow.
 */
package com.lorvilio.turbo

import android.util.JsonWriter

fun writeHome(home: HomeData) {
    val file = Catalog.file("inicio.json") ?: return
    try {
        // Kotlin's writer() defaults to UTF-8, which matches the charset readHome decodes with.
        JsonWriter(file.outputStream().writer()).use { writer ->
            writer.beginObject()
            writer.name("movies").beginArray(); for (i in home.movies) Catalog.putItem(writer, i); writer.endArray()
            writer.name("series").beginArray(); for (i in home.series) Catalog.putItem(writer, i); writer.endArray()
            writer.name("filtered").value(home.filtered)
            writer.name("heroId").value(home.heroId)
            writer.name("plot").value(home.plot)
            writer.name("backdrop").value(home.backdrop)
            writer.endObject()
        }
    } catch (e: Exception) { file.delete() }
}
