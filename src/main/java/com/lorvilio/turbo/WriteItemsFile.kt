/*
 * Streams the items of one kind as a JSON array of objects into a .tmp file next to
 * itens_<kind>.json, then swaps it in by deleting and renaming; nothing is written when
 * Catalog.file returns null.
 */
package com.lorvilio.turbo

import android.util.JsonWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.text.Charsets

/** Grava os itens em arquivo (streaming, via arquivo .tmp renomeado no fim). */
internal fun writeItemsFile(kind: String, list: List<Item>) {
    val final = Catalog.file("itens_$kind.json") ?: return
    val tmp = File(final.path + ".tmp")
    try {
        JsonWriter(OutputStreamWriter(FileOutputStream(tmp), Charsets.UTF_8)).use { w ->
            w.beginArray()
            for (it in list) {
                w.beginObject()
                w.name("id").value(it.id)
                w.name("name").value(it.name)
                w.name("icon").value(it.icon)
                w.name("ext").value(it.ext)
                w.name("num").value(it.num)
                w.name("cat").value(it.catId)
                w.name("adult").value(it.adult)
                w.name("added").value(it.added)
                w.endObject()
            }
            w.endArray()
        }
        // The old file is deleted only after the writer closes without error, so a failed write
        // leaves the previous file intact.
        final.delete()
        tmp.renameTo(final)
    } catch (e: Exception) {
        tmp.delete()
    }
}
