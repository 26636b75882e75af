package com.lorvilio.turbo

internal suspend fun fetchCategoryItems(k: String, category: Category): List<Item> {
    // Only the category id reaches Catalog, not the whole category.
    return Catalog.items(k, category.id)
}
