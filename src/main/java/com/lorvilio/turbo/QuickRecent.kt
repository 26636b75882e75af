/*
 * Merges the lists, keeps the first item for each id, and returns at most 100 from newest.
 */
package com.lorvilio.turbo

private suspend fun MainActivity.quickRecent(lists: List<List<Item>>): List<Item> {
    val merged = lists.flatten()
    val visibleItems = visible(merged)
    return newest(visibleItems.distinctBy { it.id }).take(100)
}
