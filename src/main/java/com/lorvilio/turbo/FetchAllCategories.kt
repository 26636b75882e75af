package com.lorvilio.turbo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

private suspend fun CoroutineScope.fetchAllCategories(picked: List<Category>, k: String): List<List<Item>> {
    // Fetches run concurrently; awaitAll returns results in picked order.
    val deferredItems = picked.map { category ->
        async {
            fetchCategoryItems(k, category)
        }
    }
    return deferredItems.awaitAll()
}
