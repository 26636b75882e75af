package com.lorvilio.turbo

/** Movie or series info; every field but plot and backdrop is optional. */
data class Info(
    val plot: String,
    val backdrop: String,
    val year: String = "",
    val genre: String = "",
    val duration: String = "",
    val rating: String = "",
    val cast: String = "",
    val director: String = "",
)
