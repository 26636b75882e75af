/*
 * Shows one movie built from the launching intent's extras and lets the user play, restart or
 * favorite it. The title and poster render at once; a coroutine then fetches the provider's info
 * and fills the backdrop, plot, metadata, cast and director, falling back to the poster as
 * backdrop when the fetch fails. Saved playback positions live in the "positions" preferences
 * keyed by the stream URL, which decides whether Continue and Restart are offered. The button
 * labels are refreshed on every resume and after each favorite toggle.
 */
package com.lorvilio.turbo

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import coil.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Movie details: cover, synopsis, cast, director, and "Continue/Play" buttons.
 * Backdrop + metadata come from the provider's VOD info (best-effort — the
 * basics always render even if info can't be fetched).
 */
class DetailsActivity : AppCompatActivity() {

    /**
     * Always of type "vod"; missing extras become empty strings, and the extension defaults to
     * "mp4".
     */
    private lateinit var movie: Saved
    private lateinit var btnPlay: Button
    private lateinit var btnRestart: Button
    private lateinit var btnFav: Button
    /**
     * Lazy because preferences need an attached context, so first use happens in onCreate or
     * later.
     */
    private val positions by lazy { getSharedPreferences("positions", Context.MODE_PRIVATE) }
    /**
     * Recomputed on each read, so updateButtons and play use the same preferences key for the same
     * movie.
     */
    private val url get() = Xtream.movieUrl(movie.id, movie.ext)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate for the theme to apply to the inflated layout.
        setTheme(Prefs.themeRes(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        Session.load(this)

        movie = Saved("vod",
            intent.getStringExtra("id") ?: "",
            intent.getStringExtra("name") ?: "",
            intent.getStringExtra("icon") ?: "",
            intent.getStringExtra("ext") ?: "mp4")

        findViewById<TextView>(R.id.dTitle).text = movie.name
        val backdrop = findViewById<ImageView>(R.id.dBackdrop)
        if (movie.icon.isNotBlank()) {
            val poster = findViewById<ImageView>(R.id.dPoster)
            poster.clipToOutline = true
            poster.load(movie.icon) { crossfade(false) }
        }

        btnPlay = findViewById(R.id.dPlay)
        btnRestart = findViewById(R.id.dRestart)
        btnFav = findViewById(R.id.dFav)
        btnPlay.setOnClickListener { play(fromStart = false) }
        btnRestart.setOnClickListener { play(fromStart = true) }
        btnFav.setOnClickListener {
            val on = Library.toggleFavorite(this, movie)
            Toast.makeText(this, if (on) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
            updateButtons()
        }
        btnPlay.requestFocus()

        lifecycleScope.launch {
            val info = try {
                Xtream.vodInfo(movie.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            if (info != null) {
                val bg = info.backdrop.ifBlank { movie.icon }
                if (bg.isNotBlank()) backdrop.load(bg) { crossfade(false) }
                show(R.id.dPlot, info.plot)
                // For example, year "2020", blank genre, duration "1h40" and rating "7" give "2020
                // •   1h40   •   " followed by the formatted rating.
                val meta = listOf(info.year, info.genre, info.duration,
                    if (info.rating.isNotBlank()) getString(R.string.det_rating, info.rating) else "")
                    .filter(String::isNotBlank)
                show(R.id.dMeta, meta.joinToString("   •   "))
                show(R.id.dCast, if (info.cast.isNotBlank()) getString(R.string.det_cast, info.cast) else "")
                show(R.id.dDirector, if (info.director.isNotBlank()) getString(R.string.det_director, info.director) else "")
            } else if (movie.icon.isNotBlank()) {
                backdrop.load(movie.icon) { crossfade(false) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing here picks up progress or favorite changes made while the player was in
        // front.
        updateButtons()
    }

    /**
     * Blank text hides the view entirely, so absent fields take no space.
     */
    private fun show(id: Int, text: String) {
        findViewById<TextView>(id).apply {
            this.text = text
            visibility = if (text.isBlank()) View.GONE else View.VISIBLE
        }
    }

    /** Play/Continue is the default action; "Restart" appears only when there's saved progress. */
    private fun updateButtons() {
        // Needs the resume setting on and a stored position above zero; a missing key reads as 0.
        val resumable = Prefs.resume(this) && positions.getLong(url, 0) > 0L
        btnPlay.setText(if (resumable) R.string.det_continue else R.string.hero_play)
        btnRestart.visibility = if (resumable) View.VISIBLE else View.GONE
        btnFav.setText(if (Library.isFavorite(this, "vod", movie.id)) R.string.hero_fav_remove else R.string.hero_fav_add)
    }

    private fun play(fromStart: Boolean) {
        if (fromStart) {
            // Clears both the local position and the library progress, so playback starts at zero.
            positions.edit().remove(url).apply()
            Library.removeProgress(this, "vod", movie.id)
        }
        PlayerActivity.start(this, listOf(Play(url, movie.name, false, saved = movie)), 0)
    }
}
