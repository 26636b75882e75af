/*
 * Loads one category's items from Catalog, using kind and the category id.
 */
package com.lorvilio.turbo

internal suspend fun fetchCategoryItems(kind: String, category: Category): List<Item> {
    return Catalog.items(kind, category.id)
}
