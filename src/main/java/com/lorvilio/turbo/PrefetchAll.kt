/*
 * Calls all() for vod, then series; one failure doesn't skip the next.
 */
package com.lorvilio.turbo

suspend fun Catalog.prefetchAll() { for (kind in listOf("vod", "series")) { try { all(kind) } catch (e: Exception) { } } }
