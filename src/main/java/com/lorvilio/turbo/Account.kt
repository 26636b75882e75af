package com.lorvilio.turbo

// Dados de uma conta
data class Account(val expires: Long?, val maxCons: String, val activeCons: String)
