package com.lorvilio.turbo

import android.util.JsonWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import kotlin.text.Charsets

/** Grava a lista em arquivo (streaming); apaga o arquivo se falhar. */
internal fun writeListFile(name: String, list: List<Item>) {
    val f = Catalog.file(name) ?: return
    try {
        JsonWriter(OutputStreamWriter(FileOutputStream(f), Charsets.UTF_8)).use { w ->
            w.beginArray()
            for (it in list) Catalog.putItem(w, it)
            w.endArray()
        }
    } catch (e: Exception) {
        // Writes directly to the target, so a failed write removes the half-written file.
        f.delete()
    }
}
