/*
 * Shows one series: it reads id, name and cover from the launching intent, then loads details and
 * episodes through Xtream in a coroutine and fills the plot, meta and cast lines, a season list
 * and the episodes of the chosen season. Episodes are grouped into bySeason, ordered into seasons
 * and flattened into all. target() matches Library progress against all to pick the episode the
 * play button starts or continues. Picking an episode goes through ResumePrompt, then opens
 * PlayerActivity with a queue of the whole series. updateButtons and showSeason depend on the
 * loaded fields, and onResume reruns them to refresh labels and resume marks.
 */
package com.lorvilio.turbo

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Ficha de la serie: póster + sinopsis, lista de capítulos y favoritos. */
class SeriesActivity : AppCompatActivity() {

    private lateinit var epAdapter: TextAdapter
    private lateinit var btnPlay: Button
    private lateinit var btnFav: Button
    private var seriesId = ""
    private var name = ""
    private var cover = ""
    var seasons: List<String> = emptyList()
    var bySeason: Map<String, List<Episode>> = emptyMap()
    var all: List<Episode> = emptyList()
    /**
     * Episodes of the season on screen; a row index in epAdapter maps straight into this list.
     */
    private var current: List<Episode> = emptyList()
    private var seasonIndex = 0
    /**
     * Only checked for a key in showSeason: an episode URL present here gets the resume mark.
     */
    private val positions by lazy { getSharedPreferences("positions", MODE_PRIVATE) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so the inflated views pick it up.
        setTheme(Prefs.themeRes(this))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        Session.load(this)

        seriesId = intent.getStringExtra("id") ?: ""
        name = intent.getStringExtra("name") ?: ""
        cover = intent.getStringExtra("cover") ?: ""
        findViewById<TextView>(R.id.title).text = name
        val status = findViewById<TextView>(R.id.status)
        val backdrop = findViewById<ImageView?>(R.id.sBackdrop)
        findViewById<ImageView?>(R.id.cover)?.apply {
            clipToOutline = true
            if (cover.isNotBlank()) load(cover) { crossfade(false) }
        }
        btnPlay = findViewById(R.id.sPlay)
        btnFav = findViewById(R.id.sFav)
        // Before loading finishes target() is null, so a tap does nothing; the continue flag is
        // ignored here.
        btnPlay.setOnClickListener { target()?.let { (ep, _) -> play(ep) } }
        btnFav.setOnClickListener {
            // toggleFavorite reports whether the series was added, which picks the toast, and the
            // label is then refreshed.
            val added = Library.toggleFavorite(this, Saved("series", seriesId, name, cover, ""))
            Toast.makeText(this, if (added) R.string.fav_added else R.string.fav_removed, Toast.LENGTH_SHORT).show()
            updateButtons()
        }

        // Temporadas: lista vertical en apaisado, chips horizontales en vertical.
        val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        val seasonAdapter = TextAdapter(
            if (landscape) R.layout.item_cat else R.layout.item_chip
        ) { showSeason(it) }
        findViewById<RecyclerView>(R.id.rvSeasons).apply {
            layoutManager = LinearLayoutManager(
                this@SeriesActivity,
                if (landscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false)
            adapter = seasonAdapter
            itemAnimator = null
        }
        // getOrNull ignores a row index that no longer fits current.
        epAdapter = TextAdapter(R.layout.item_episode) { current.getOrNull(it)?.let(::play) }
        findViewById<RecyclerView>(R.id.rvEpisodes).apply {
            layoutManager = LinearLayoutManager(this@SeriesActivity)
            adapter = epAdapter
            itemAnimator = null
        }

        // Runs before loading with all empty, so target() is null and the generic play label
        // shows.
        updateButtons()
        lifecycleScope.launch {
            status.text = getString(R.string.loading)
            try {
                val detail = Xtream.series(seriesId)
                // The backdrop falls back to the cover, and nothing loads when both are blank.
                detail.info.backdrop.ifBlank { cover }.takeIf { it.isNotBlank() }
                    ?.let { backdrop?.load(it) { crossfade(false) } }
                show(R.id.sPlot, detail.info.plot)
                // Blank parts are dropped, so year "2019", empty genre and rating "7.5" give
                // "2019", the separator and the rating text.
                show(R.id.sMeta, listOf(detail.info.year, detail.info.genre,
                    if (detail.info.rating.isBlank()) "" else getString(R.string.det_rating, detail.info.rating))
                    .filter { it.isNotBlank() }.joinToString("   •   "))
                show(R.id.sCast, if (detail.info.cast.isBlank()) "" else getString(R.string.det_cast, detail.info.cast))

                bySeason = detail.episodes.groupBy { it.season }
                // Numeric seasons sort by value and others go last, so "10", "2", "Specials"
                // become "2", "10", "Specials".
                seasons = bySeason.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                // all follows season order, then each season's order from detail.episodes.
                all = seasons.flatMap { bySeason[it].orEmpty() }
                if (seasons.isEmpty()) {
                    status.text = getString(R.string.empty)
                    return@launch
                }
                status.visibility = View.GONE
                // Opens on the season holding the target episode, otherwise the first.
                val start = target()?.let { (ep, _) -> seasons.indexOf(ep.season).coerceAtLeast(0) } ?: 0
                seasonAdapter.submit(seasons.map { getString(R.string.season, it) }, start)
                showSeason(start)
                updateButtons()
                btnPlay.requestFocus()
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                status.text = getString(R.string.load_error)
                // Podemos al menos mostrar el póster grande.
                if (cover.isNotBlank()) backdrop?.load(cover) { crossfade(false) }
            }
        }
    }

    private fun show(id: Int, text: String) {
        val view = findViewById<TextView>(id)
        view.text = text
        // Blank fields are hidden so they take no space.
        view.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // Skipped until seasons load; rerunning it recomputes resume marks after playback.
        if (seasons.isNotEmpty()) showSeason(seasonIndex)  // refresca "resume"
        updateButtons()
    }

    /** Capítulo que toca: el último empezado (continuar) o el primero. */
    fun target(): Pair<Episode, Boolean>? {
        // Takes the first episode entry for this series in Library.progress that still exists in
        // all.
        val last = Library.progress(this)
            .firstOrNull { it.kind == "episode" && it.seriesId == seriesId }
            ?.let { p -> all.firstOrNull { it.id == p.id } }
        // The second value being true selects the continue label.
        if (last != null) return last to true
        return all.firstOrNull()?.let { it to false }
    }

    fun updateButtons() {
        val target = target()
        btnPlay.text = when {
            target == null -> getString(R.string.hero_play)
            else -> {
                val ep = target.first
                // The number is the 1-based position within its season, so the third episode of
                // season "2" shows as 2 and 3.
                val number = (bySeason[ep.season]?.indexOf(ep) ?: 0) + 1
                getString(if (target.second) R.string.ser_continue else R.string.ser_play,
                    ep.season, number)
            }
        }
        btnFav.setText(if (Library.isFavorite(this, "series", seriesId)) R.string.hero_fav_remove
                       else R.string.hero_fav_add)
    }

    private fun showSeason(index: Int) {
        seasonIndex = index
        // An index out of range leaves the list empty.
        current = seasons.getOrNull(index)?.let(bySeason::get).orEmpty()
        epAdapter.submit(current.mapIndexed { i, ep ->
            val line = "${i + 1}  ·  ${ep.title}"
            if (positions.contains(Xtream.episodeUrl(ep.id, ep.ext)))
                getString(R.string.resume_mark, line) else line
        })
    }

    /**
     * ResumePrompt handles resume-or-restart; start only runs from its callback.
     */
    private fun play(ep: Episode) =
        ResumePrompt.ask(this, ep.title, Xtream.episodeUrl(ep.id, ep.ext),
            "episode", ep.id) { start(ep) }

    private fun start(ep: Episode) {
        // The queue spans every season, not just current, so playback can move on across seasons.
        val queue = all.map { episode ->
            val label = "$name - ${episode.title}"
            Play(Xtream.episodeUrl(episode.id, episode.ext),
                label, false, seriesId,
                Saved("episode", episode.id, label, cover, episode.ext, seriesId))
        }
        // An episode missing from all starts the queue at 0.
        PlayerActivity.start(this, queue, all.indexOf(ep).coerceAtLeast(0))
    }
}
