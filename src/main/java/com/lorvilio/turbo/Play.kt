package com.lorvilio.turbo

/**
 * One entry of the player's queue. saved is the Library row a movie or episode records its
 * progress under; the live fields fill the channel panel and its quality choice.
 */
data class Play(
    val url: String,
    val title: String,
    val live: Boolean,
    val seriesId: String = "",
    val saved: Saved? = null,
    val liveId: String = "",
    val liveIcon: String = "",
    val liveNum: String = "",
    val quality: String = "",
    val qualities: List<QualityOption> = emptyList(),
)
