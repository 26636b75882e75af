/*
 * Returns at most 20 items from newest after filtering with visible and movieAdult.
 */
package com.lorvilio.turbo

private fun MainActivity.topMovies(allMovies: List<Item>, movieAdult: Set<String>): List<Item> {
    return newest(visible(allMovies, movieAdult)).take(20)
}
