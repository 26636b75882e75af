package com.lorvilio.turbo

/**
 * One catalog entry: channel, movie, series or episode. progress is a percentage, negative when
 * there is no bar to show; variants holds the grouped qualities of a channel.
 */
data class Item(
    val id: String,
    val name: String,
    val icon: String = "",
    val ext: String = "",
    val num: String = "",
    val catId: String = "",
    val adult: Boolean = false,
    val added: Long = 0L,
    val kind: String = "",
    val seriesId: String = "",
    val progress: Int = -1,
    val quality: String = "",
    val variants: List<Item> = emptyList(),
    val year: String = "",
)
