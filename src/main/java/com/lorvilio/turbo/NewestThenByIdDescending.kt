/*
 * Wraps another comparator and breaks only its ties by numeric id, largest first.
 */
package com.lorvilio.turbo

class NewestThenByIdDescending(private val comparator: Comparator<Item>) : Comparator<Item> {
    override fun compare(first: Item, second: Item): Int {
        val byAdded = comparator.compare(first, second)
        // For example, ids "12" and "9" put 12 first, unlike plain string order.
        if (byAdded != 0) return byAdded
        // Ids that are not numeric sort as 0
        return compareValues(second.id.toLongOrNull() ?: 0L, first.id.toLongOrNull() ?: 0L)
    }
}
