/*
 * Orders items by added, descending, by swapping the arguments to compareValues.
 */
package com.lorvilio.turbo

class NewestByAddedDescending : Comparator<Item> {
    override fun compare(first: Item, second: Item) = compareValues(second.added, first.added)
}
