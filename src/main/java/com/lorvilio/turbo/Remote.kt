/*
 * Builds the server list and optional update info from a JSON document, keeping the raw text in
 * the "remote" preferences. load tries the network first and falls back to the cached text, then
 * to the single built-in server. saved reads only the cache.
 */
package com.lorvilio.turbo

import android.content.Context
import org.json.JSONObject
import java.util.concurrent.CancellationException

/** Удалённая конфигурация: список серверов, с кэшем в SharedPreferences. */
object Remote {
    /** Обрезает пробелы и добавляет http://, если у непустого адреса нет схемы. */
    fun clean(url: String): String {
        val u = url.trim()
        return if (u.isNotEmpty() && !u.startsWith("http://") && !u.startsWith("https://")) "http://$u" else u
    }

    private fun fallback() = RemoteConfig(listOf(clean(Config.SERVER_URL)), null, false)

    private fun parse(json: String, fresh: Boolean): RemoteConfig {
        val o = JSONObject(json)
        val servers = ArrayList<String>()
        o.optJSONArray("servers")?.let { a ->
            for (i in 0 until a.length()) {
                val u = clean(a.optJSONObject(i)?.optString("url").orEmpty())
                // Empty URLs and repeats are dropped, keeping first-seen order.
                if (u.isNotEmpty() && u !in servers) servers += u
            }
        }
        // Update info is read only when Config.CHECK_UPDATES is set; otherwise version stays null.
        val version = o.optJSONObject("version")?.takeIf { Config.CHECK_UPDATES }?.let {
            AppVersion(it.optInt("code"), it.optString("name"), it.optString("apk"), it.optString("notes"), it.optBoolean("mandatory"))
        }
        return RemoteConfig(servers, version, fresh)
    }

    /** Сохранённая конфигурация локально (без сети), либо null. */
    fun saved(ctx: Context): RemoteConfig? =
        ctx.getSharedPreferences("remote", Context.MODE_PRIVATE).getString("json", null)?.let {
            try { parse(it, false) } catch (e: Exception) { null }
        }

    suspend fun load(ctx: Context): RemoteConfig {
        val base = clean("http://config.example:8090")
        if (base.isEmpty()) return fallback()
        val prefs = ctx.getSharedPreferences("remote", Context.MODE_PRIVATE)
        try {
            val json = Xtream.fetch("$base/api/app")
            val cfg = parse(json, fresh = true)
            // The text is stored only after it parses, so the cache never receives a response that
            // failed here.
            prefs.edit().putString("json", json).apply()
            return cfg
        } catch (ce: CancellationException) {
            // Rethrown so a cancelled coroutine stops instead of reading the cache.
            throw ce
        } catch (e: Exception) {// офлайн либо ошибка: из кэша, иначе дефолты
        }
        val cached = prefs.getString("json", null)
        // Cached configs are marked not fresh; an unparseable cache also yields the fallback.
        return cached?.let { try { parse(it, false) } catch (e: Exception) { fallback() } } ?: fallback()
    }
}
