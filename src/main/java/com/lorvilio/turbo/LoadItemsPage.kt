/*
 * Suspending MainActivity helper that passes the page number straight to loadItems.
 */
package com.lorvilio.turbo

private suspend fun MainActivity.loadItemsPage(page: Int) {
    loadItems(page)
}
