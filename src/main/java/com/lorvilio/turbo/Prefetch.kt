/*
 * Calls all(kind), swallowing any Exception so prefetching never fails the caller.
 */
package com.lorvilio.turbo

suspend fun Catalog.prefetch(kind: String) { try { all(kind) } catch (e: Exception) { } }
