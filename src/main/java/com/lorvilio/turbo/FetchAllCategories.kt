/*
 * Fetches every picked category concurrently in the caller's scope and returns the item lists in
 * the same order as picked.
 */
package com.lorvilio.turbo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.fetchAllCategories(picked: List<Category>, kind: String): List<List<Item>> {
    val deferredItems = picked.map { category ->
        async {
            fetchCategoryItems(kind, category)
        }
    }
    return deferredItems.awaitAll()
}
