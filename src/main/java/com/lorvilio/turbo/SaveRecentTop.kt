package com.lorvilio.turbo

// Os 150 itens mais recentes: por data de adição e depois por id numérico, ambos decrescentes.
fun saveRecentTop(all: List<Item>): List<Item> =
    all.sortedWith(compareByDescending<Item> { it.added }.thenByDescending { it.id.toLongOrNull() ?: 0L }).take(150)
