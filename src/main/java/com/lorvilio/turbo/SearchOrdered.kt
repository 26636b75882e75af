/*
 * Keeps visible items whose name contains q in any case, then passes them to ordered.
 */
package com.lorvilio.turbo

private suspend fun MainActivity.searchOrdered(all: List<Item>, q: String): List<Item> {
    val matches = visible(all).filter { it.name.contains(q, ignoreCase = true) }
    return ordered(matches)
}
