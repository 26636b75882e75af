/*
 * Keeps user settings in the "prefs" SharedPreferences of the application context, with a getter
 * that supplies each default and a matching setter. Every setter goes through put, which applies
 * the edit and then bumps revision. revision lives only in memory and starts at 0 in each process,
 * so it signals that something changed since it was last read, not which setting changed.
 */
package com.lorvilio.turbo

import android.content.Context
import android.content.SharedPreferences

/** User settings, kept in SharedPreferences; every change bumps [revision]. */
object Prefs {
    /** Bumped by every setter and by touch(); MainActivity recreates itself when it changed. */
    var revision: Int = 0
        /**
         * Only Prefs can change it, through put or touch.
         */
        private set

    /**
     * The application context is used, so any activity or service reads and writes the same file.
     */
    private fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("prefs", Context.MODE_PRIVATE)

    private fun put(ctx: Context, edit: SharedPreferences.Editor.() -> Unit) {
        // The edit block runs on the editor, and apply writes asynchronously, so the counter is
        // bumped before the disk write finishes.
        prefs(ctx).edit().apply(edit).apply()
        touch()
    }

    fun touch() { revision++ }

    fun theme(ctx: Context) = prefs(ctx).getInt("theme", 0)
    fun setTheme(ctx: Context, v: Int) = put(ctx) { putInt("theme", v) }
    /**
     * Only theme 1 selects the alternative style; every other value gets the default one.
     */
    fun themeRes(ctx: Context) = if (theme(ctx) == 1) R.style.Theme_P2_Amarelo else R.style.Theme_P2

    fun resume(ctx: Context) = prefs(ctx).getBoolean("resume", true)
    fun setResume(ctx: Context, v: Boolean) = put(ctx) { putBoolean("resume", v) }

    fun hideAdult(ctx: Context) = prefs(ctx).getBoolean("hideAdult", true)
    fun setHideAdult(ctx: Context, v: Boolean) = put(ctx) { putBoolean("hideAdult", v) }

    /**
     * An empty stored pin counts as no pin.
     */
    fun hasPin(ctx: Context) = !prefs(ctx).getString("pin", null).isNullOrEmpty()
    /**
     * With no pin set this is false for any input, including the empty string.
     */
    fun checkPin(ctx: Context, pin: String) = hasPin(ctx) && prefs(ctx).getString("pin", null) == pin
    fun setPin(ctx: Context, pin: String) = put(ctx) { putString("pin", pin) }

    fun sort(ctx: Context) = prefs(ctx).getInt("sort", 0)
    fun setSort(ctx: Context, v: Int) = put(ctx) { putInt("sort", v) }

    fun groupChannels(ctx: Context) = prefs(ctx).getBoolean("group", false)
    fun setGroupChannels(ctx: Context, v: Boolean) = put(ctx) { putBoolean("group", v) }

    fun preferQuality(ctx: Context) = prefs(ctx).getString("quality", "FHD") ?: "FHD"
    fun setPreferQuality(ctx: Context, v: String) = put(ctx) { putString("quality", v) }

    /** "ts" or "m3u8". */
    fun liveFormat(ctx: Context) = prefs(ctx).getString("liveFormat", "ts") ?: "ts"
    fun setLiveFormat(ctx: Context, v: String) = put(ctx) { putString("liveFormat", v) }

    /** 0 small, 1 normal, 2 large. */
    fun buffer(ctx: Context) = prefs(ctx).getInt("buffer", 1)
    fun setBuffer(ctx: Context, v: Int) = put(ctx) { putInt("buffer", v) }

    /** 0 fit, 1 zoom, 2 fill. */
    fun resize(ctx: Context) = prefs(ctx).getInt("resize", 0)
    fun setResize(ctx: Context, v: Int) = put(ctx) { putInt("resize", v) }

    fun autoSkip(ctx: Context) = prefs(ctx).getBoolean("autoSkip", false)
    fun setAutoSkip(ctx: Context, v: Boolean) = put(ctx) { putBoolean("autoSkip", v) }

    fun autoNext(ctx: Context) = prefs(ctx).getBoolean("autoNext", true)
    fun setAutoNext(ctx: Context, v: Boolean) = put(ctx) { putBoolean("autoNext", v) }
}
