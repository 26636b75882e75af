package com.lorvilio.turbo

import android.util.JsonWriter

fun writeHome(hc: HomeData) {
    val file = Catalog.file("inicio.json") ?: return
    try {
        // A failed write deletes the file, so readHome treats it as absent rather than
        // half-written.
        JsonWriter(file.outputStream().writer()).use { writer ->
            writer.beginObject()
            // Key names must match those in readHome, which returns null if both lists are empty.
            writer.name("movies").beginArray(); for (i in hc.movies) Catalog.putItem(writer, i); writer.endArray()
            writer.name("series").beginArray(); for (i in hc.series) Catalog.putItem(writer, i); writer.endArray()
            writer.name("filtered").value(hc.filtered)
            writer.name("heroId").value(hc.heroId)
            writer.name("plot").value(hc.plot)
            writer.name("backdrop").value(hc.backdrop)
            writer.endObject()
        }
    } catch (e: Exception) { file.delete() }
}
