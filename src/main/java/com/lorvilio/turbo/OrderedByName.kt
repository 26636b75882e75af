/*
 * Sorts items by name ignoring case, and lowercasing with Locale.ROOT keeps the order the same in
 * every device language.
 */
package com.lorvilio.turbo

import java.util.Locale

class OrderedByName : Comparator<Item> {
    override fun compare(first: Item, second: Item): Int {
        val firstName = first.name.lowercase(Locale.ROOT)
        val secondName = second.name.lowercase(Locale.ROOT)
        return compareValues(firstName, secondName)
    }
}
