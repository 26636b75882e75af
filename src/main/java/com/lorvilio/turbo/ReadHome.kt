/*
 * Rebuilds a HomeData from the cached JSON object that writeHome produces, reading it token by
 * token with JsonReader, so unknown keys are skipped and missing keys keep their defaults.
 */
package com.lorvilio.turbo

import android.util.JsonReader

import java.io.InputStreamReader

// Lê o inicio.json do cache; null se ausente ou sem filmes e séries.
// Arquivo ilegível é apagado.
fun readHome(): HomeData? {
    val file = Catalog.file("inicio.json") ?: return null
    if (!file.exists()) return null
    return try {
        JsonReader(InputStreamReader(file.inputStream(), Charsets.UTF_8)).use { reader ->
            var movies = emptyList<Item>()
            var series = emptyList<Item>()
            // A file without this key loads as filtered, and the text fields default to empty
            // strings.
            var filtered = true
            var heroId = ""
            var plot = ""
            var backdrop = ""
            // A root that is not an object makes beginObject throw, which lands in the catch
            // below.
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "movies" -> movies = Catalog.takeItems(reader, "vod")
                    "series" -> series = Catalog.takeItems(reader, "series")
                    "filtered" -> filtered = reader.nextBoolean()
                    "heroId" -> heroId = reader.nextString()
                    "plot" -> plot = reader.nextString()
                    "backdrop" -> backdrop = reader.nextString()
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            if (movies.isEmpty() && series.isEmpty()) null
            else HomeData(movies, series, "", "", filtered, heroId, plot, backdrop)
        }
    } catch (e: Exception) {
        // Any parse or I/O failure, such as a truncated file, deletes the file, so the next call
        // stops at the exists check.
        file.delete(); null
    }
}
