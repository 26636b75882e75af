package com.lorvilio.turbo

/** Одна передача EPG. */
data class Program(val title: String, val start: Long, val end: Long, val description: String = "")
