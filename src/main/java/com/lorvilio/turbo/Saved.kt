package com.lorvilio.turbo

import kotlin.ranges.coerceIn

// A row in the Library.
data class Saved(
    val kind: String,
    val id: String,
    val name: String,
    val icon: String,
    val ext: String,
    val seriesId: String = "",
    val pos: Long = 0,
    val dur: Long = 0,
) {
    // Rebuild a minimal Item from this row.
    fun toItem() = Item(
        id = id, name = name, icon = icon, ext = ext,
        kind = kind,
        seriesId = seriesId,
        progress = if (dur > 0) ((pos * 100) / dur).toInt().coerceIn(0, 100) else -1,
    )
}
