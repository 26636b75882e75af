/*
 * Fetches each category's items concurrently, pairing id with items in input order; one failure
 * cancels the rest.
 */
package com.lorvilio.turbo

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

suspend fun Catalog.quickCheckLists(categoryIds: List<String>, kind: String): List<Pair<String, List<Item>>> =
    coroutineScope {
        categoryIds.map { id -> async { id to Xtream.items(kind, id) } }.awaitAll()
    }
