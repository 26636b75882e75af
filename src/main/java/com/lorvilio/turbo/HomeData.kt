/*
 * Movie and series lists for the home screen, with optional titles and highlight details.
 */
package com.lorvilio.turbo

data class HomeData(
    val movies: List<Item>,
    val series: List<Item>,
    val movieTitle: String = "",
    val seriesTitle: String = "",
    val filtered: Boolean = true,
    val heroId: String = "",
    val plot: String = "",
    val backdrop: String = "",
)
