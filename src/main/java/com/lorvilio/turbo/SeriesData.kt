/*
 * Pairs one Info with its list of Episode values as one immutable value.
 */
package com.lorvilio.turbo

data class SeriesData(val info: Info, val episodes: List<Episode>)
