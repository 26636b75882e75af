package com.lorvilio.turbo

// ── Versão do app ──
data class AppVersion(val code: Int, val name: String, val apk: String, val notes: String, val mandatory: Boolean)
