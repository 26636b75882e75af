/*
 * Keeps the 150 merged items newest by added, then numeric id; non-numeric ids sort as 0.
 */
package com.lorvilio.turbo

suspend fun Catalog.quickCheckTop(kind: String, before: List<Item>): List<Item> =
    merged(kind, before).sortedWith(
        compareByDescending<Item> { it.added }.thenByDescending { it.id.toLongOrNull() ?: 0L }
    ).take(150)
