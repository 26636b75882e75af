package com.lorvilio.turbo

/** A server category of one kind. */
data class Category(val id: String, val name: String, val count: Int = 0, val adult: Boolean = false)
