/*
 * Returns at most 20 items from newest after filtering with visible and seriesAdult.
 */
package com.lorvilio.turbo

private fun MainActivity.topSeries(allSeries: List<Item>, seriesAdult: Set<String>): List<Item> {
    return newest(visible(allSeries, seriesAdult)).take(20)
}
