/*
 * Plain value holding one episode's id, title, file extension and season.
 */
package com.lorvilio.turbo

data class Episode(val id: String, val title: String, val ext: String, val season: String)
