package com.lorvilio.turbo

import android.content.Context
import android.content.SharedPreferences

/** Auth state: portal base, user and password. */
object Session {
    var base: String = ""
    var user: String = ""
    var pass: String = ""

    /**
     * True only when all three fields hold non-whitespace text.
     */
    val isSet: Boolean get() = base.isNotBlank() && user.isNotBlank() && pass.isNotBlank()

    fun set(server: String, u: String, p: String) {
        base = Remote.clean(server)
        user = u.trim()
        pass = p.trim()
    }

    // persistence: so user/pass/portal survive app restarts
    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("session", Context.MODE_PRIVATE)

    /** Restore saved creds. Portal defaults to the app's fixed server if none is saved. */
    fun load(ctx: Context) {
        val p = prefs(ctx)
        user = p.getString("user", "") ?: ""
        pass = p.getString("pass", "") ?: ""
        // A missing or blank saved portal falls back to the fixed server, but user and pass may
        // stay empty, so isSet can still be false.
        base = p.getString("base", "")?.takeIf { it.isNotBlank() } ?: Remote.clean(Config.SERVER_URL)
    }

    fun save(ctx: Context) {
        prefs(ctx).edit().putString("base", base).putString("user", user).putString("pass", pass).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().clear().apply()
        // Memory is reset as well, so isSet turns false at once.
        base = ""; user = ""; pass = ""
    }
}
