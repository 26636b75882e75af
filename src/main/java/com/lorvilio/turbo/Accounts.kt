/*
 * Stores up to five username/password pairs as a JSON array under one SharedPreferences key,
 * newest first. Reading returns whatever entries parse and drops blank usernames, and any parse
 * error ends the read early. Every write rebuilds the whole list through save, which cuts it to
 * MAX.
 */
package com.lorvilio.turbo

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

// ── Múltiplas contas (até 5) ──
object Accounts {
    private const val MAX = 5
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("contas", Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        try {
            val a = JSONArray(prefs(ctx).getString("lista", "[]"))
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                val u = o.optString("u"); val p = o.optString("p")
                if (u.isNotBlank()) out += u to p
            }
        } catch (_: Exception) {}
        return out
    }

    private fun save(ctx: Context, list: List<Pair<String, String>>) {
        val a = JSONArray()
        list.take(MAX).forEach { (u, p) -> a.put(JSONObject().put("u", u).put("p", p)) }
        prefs(ctx).edit().putString("lista", a.toString()).apply()
    }

    fun remember(ctx: Context, user: String, pass: String) {
        val u = user.trim(); if (u.isEmpty()) return
        // The user goes to the front, and older entries with the same name in any letter case are
        // removed. For example, remembering "A" over [b, a] gives [A, b], and a sixth distinct
        // user pushes out the oldest.
        save(ctx, listOf(u to pass.trim()) + list(ctx).filter { !it.first.equals(u, true) })
    }

    fun forget(ctx: Context, user: String) {
        save(ctx, list(ctx).filter { !it.first.equals(user, true) })
    }
}
