/*
 * Plays a queue of Play entries with ExoPlayer. The queue is handed over through a static field,
 * and the starting index comes through the Intent. open switches entries: it saves the position of
 * the entry being left, resets per-entry state, shows the VOD or live controls and loads the
 * stream, resuming from a stored position. A 500 ms tick loop drives the seek bar and the clocks,
 * and it offers or performs the intro skip from a per-series span that two presses of mark store
 * in the "intros" prefs. Live entries fill a now/next panel and an optional full guide from Epg,
 * and a quality choice reloads another url without changing the index.
 */
package com.lorvilio.turbo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.DefaultTimeBar
import androidx.media3.ui.PlayerView
import androidx.media3.ui.TimeBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays a queue of movies, episodes or live channels. Positions are kept under the stream url in
 * the "positions" prefs and, for movies and episodes, as Library progress.
 */
class PlayerActivity : AppCompatActivity() {
    /**
     * start must run before the activity is created, because onCreate reads queue once; an empty
     * list is ignored, so no activity is started for it.
     */
    companion object {
        /** The queue handed over by [start]; Play holds lists that an Intent can't carry. */
        private var queue: List<Play> = emptyList()

        fun start(context: Context, plays: List<Play>, index: Int) {
            if (plays.isEmpty()) return
            queue = plays
            context.startActivity(Intent(context, PlayerActivity::class.java).putExtra("index", index))
        }

        /**
         * SEEK_MS is the step of the back and forward buttons; MIN_INTRO_MS is the shortest span
         * mark accepts as an intro.
         */
        private const val SEEK_MS = 10_000L
        private const val MIN_INTRO_MS = 5_000L
    }

    private lateinit var player: ExoPlayer
    private lateinit var title: TextView
    private lateinit var loader: View
    private lateinit var seek: DefaultTimeBar
    private lateinit var btnSkip: Button
    private lateinit var btnNext: Button
    private lateinit var btnMark: Button
    private lateinit var guideBox: View
    private val guide = GuideAdapter()
    private var plays: List<Play> = emptyList()
    private var index = 0
    /**
     * The stream actually loaded; after a quality change it differs from play.url. It is empty
     * until the first load, which tells open there is nothing to save yet.
     */
    private var url = ""
    private var quality = ""
    /**
     * -1 means no intro start is waiting for its end press.
     */
    private var markStart = -1L
    private var epgJob: Job? = null
    private val play get() = plays[index]
    private val positions by lazy { getSharedPreferences("positions", MODE_PRIVATE) }
    private val intros by lazy { getSharedPreferences("intros", MODE_PRIVATE) }

    override fun onCreate(b: Bundle?) {
        setTheme(Prefs.themeRes(this))
        super.onCreate(b)
        setContentView(R.layout.activity_player)
        plays = queue
        // With an empty queue the activity closes before the player is built, which is why onPause
        // and onDestroy check isInitialized.
        if (plays.isEmpty()) { finish(); return }
        title = findViewById(R.id.pTitle)
        loader = findViewById(R.id.pLoader)
        seek = findViewById(R.id.vdSeek)
        btnSkip = findViewById(R.id.btnSkip)
        btnNext = findViewById(R.id.btnNext)
        btnMark = findViewById(R.id.btnMark)
        guideBox = findViewById(R.id.guideBox)

        // Buffer: 0 small, 1 normal, 2 large.
        val (minMs, maxMs) = when (Prefs.buffer(this)) {
            0 -> 5_000 to 15_000
            2 -> 60_000 to 180_000
            else -> DefaultLoadControl.DEFAULT_MIN_BUFFER_MS to DefaultLoadControl.DEFAULT_MAX_BUFFER_MS
        }
        player = ExoPlayer.Builder(this)
            .setLoadControl(DefaultLoadControl.Builder().setBufferDurationsMs(minMs, maxMs, 2_500, 5_000).build())
            .build()
        findViewById<PlayerView>(R.id.playerView).apply {
            // The qualified name is needed because inside apply a plain player would mean the
            // PlayerView's own property.
            player = this@PlayerActivity.player
            useController = false
            resizeMode = when (Prefs.resize(this@PlayerActivity)) {
                1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            }
        }
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                loader.visibility = if (state == Player.STATE_BUFFERING) View.VISIBLE else View.GONE
                if (state == Player.STATE_ENDED) ended()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                findViewById<Button>(R.id.vdPlay).setText(if (isPlaying) R.string.vd_pause else R.string.vd_play)
            }

            override fun onPlayerError(error: PlaybackException) {
                loader.visibility = View.GONE
                // A movie or episode error only shows a toast; a live error re-prepares the same
                // media item after 3 s.
                if (!play.live) { toast(R.string.play_error); return }
                // A live channel that drops is tried again after a pause.
                toast(R.string.reconnecting)
                lifecycleScope.launch { delay(3_000); player.prepare() }
            }
        })

        findViewById<Button>(R.id.vdPlay).setOnClickListener { player.playWhenReady = !player.playWhenReady }
        // Seeking back is clamped at 0, so at 4 s a 10 s step lands on 0.
        findViewById<Button>(R.id.vdBack).setOnClickListener { player.seekTo((player.currentPosition - SEEK_MS).coerceAtLeast(0)) }
        findViewById<Button>(R.id.vdFwd).setOnClickListener { player.seekTo(player.currentPosition + SEEK_MS) }
        seek.addListener(object : TimeBar.OnScrubListener {
            override fun onScrubStart(timeBar: TimeBar, position: Long) {}
            override fun onScrubMove(timeBar: TimeBar, position: Long) {}
            override fun onScrubStop(timeBar: TimeBar, position: Long, canceled: Boolean) {
                if (!canceled) player.seekTo(position)
            }
        })
        // Next stops at the last entry, while the live prev and next buttons wrap around: in a
        // queue of 5, prev from 0 gives (0-1+5)%5 = 4.
        btnNext.setOnClickListener { if (index < plays.size - 1) open(index + 1) }
        btnSkip.setOnClickListener { intro()?.let { player.seekTo(it.last) } }
        btnMark.setOnClickListener { mark() }
        findViewById<Button>(R.id.lvPrev).setOnClickListener { open((index - 1 + plays.size) % plays.size) }
        findViewById<Button>(R.id.lvNext).setOnClickListener { open((index + 1) % plays.size) }
        findViewById<Button>(R.id.lvQual).setOnClickListener { chooseQuality() }
        findViewById<Button>(R.id.lvGuide).setOnClickListener { toggleGuide() }
        findViewById<RecyclerView>(R.id.guideList).apply {
            layoutManager = LinearLayoutManager(this@PlayerActivity)
            adapter = guide
        }

        // The start index is clamped into the queue: 7 in a queue of 3 opens entry 2.
        open(intent.getIntExtra("index", 0).coerceIn(0, plays.size - 1))
        // The loop runs in lifecycleScope, so it ends when the activity is destroyed.
        lifecycleScope.launch { while (true) { tick(); delay(500) } }
    }

    private fun open(i: Int) {
        // Stores the position of the entry being left; on the first call url is still empty, so
        // nothing is saved.
        if (::player.isInitialized && url.isNotEmpty()) save()
        index = i
        quality = play.quality
        // Switching entries drops any half-finished intro mark.
        markStart = -1
        title.text = play.title
        guideBox.visibility = View.GONE
        findViewById<View>(R.id.vodBar).visibility = if (play.live) View.GONE else View.VISIBLE
        findViewById<View>(R.id.liveBar).visibility = if (play.live) View.VISIBLE else View.GONE
        btnNext.visibility = if (!play.live && index < plays.size - 1) View.VISIBLE else View.GONE
        btnMark.visibility = if (!play.live && play.seriesId.isNotBlank()) View.VISIBLE else View.GONE
        btnMark.setText(if (intro() != null) R.string.mark_redo else R.string.mark_start)
        btnSkip.visibility = View.GONE
        if (play.live) showLive()
        // Only movies and episodes resume, and only with the resume setting on; otherwise playback
        // starts at 0.
        val from = if (!play.live && Prefs.resume(this)) positions.getLong(play.url, 0) else 0L
        load(play.url, from)
    }

    private fun load(target: String, from: Long) {
        url = target
        player.setMediaItem(MediaItem.fromUri(target), from)
        player.prepare()
        player.playWhenReady = true
    }

    /** Keeps the position of a movie or episode, in the positions prefs and as Library progress. */
    private fun save() {
        if (play.live) return
        val pos = player.currentPosition
        val dur = player.duration
        // Nothing is stored at position 0, with an unknown duration or after the end; the last
        // check stops onPause from writing back a position that ended() has just removed.
        if (pos <= 0 || dur == C.TIME_UNSET || player.playbackState == Player.STATE_ENDED) return
        positions.edit().putLong(play.url, pos).apply()
        // The Library row is a copy of saved carrying the current position and duration.
        play.saved?.let { Library.saveProgress(this, it.copy(pos = pos, dur = dur)) }
    }

    private fun ended() {
        if (play.live) return
        positions.edit().remove(play.url).apply()
        play.saved?.let { Library.removeProgress(this, it.kind, it.id) }
        // After removing the position and progress, it moves on only when auto-next is on and this
        // is not the last entry.
        if (Prefs.autoNext(this) && index < plays.size - 1) open(index + 1)
    }

    private fun tick() {
        if (play.live) return
        val pos = player.currentPosition
        // An unknown duration shows as 0 on the bar and the clock.
        val dur = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
        seek.setPosition(pos); seek.setDuration(dur); seek.setBufferedPosition(player.bufferedPosition)
        findViewById<TextView>(R.id.vdPos).text = ResumePrompt.clock(pos)
        findViewById<TextView>(R.id.vdDur).text = ResumePrompt.clock(dur)
        val span = intro()
        // The span end is excluded, so after seeking to it the check fails and the skip is not
        // repeated: with 5000..65000, 64999 is inside and 65000 is not.
        if (span == null || pos !in span.first until span.last) { btnSkip.visibility = View.GONE; return }
        // With auto-skip on, the intro is jumped over at once; otherwise the skip button is shown
        // while the position is inside the span.
        if (Prefs.autoSkip(this)) {
            player.seekTo(span.last)
            toast(R.string.intro_skipped)
        } else btnSkip.visibility = View.VISIBLE
    }

    /** The intro span marked for this series, as start..end in ms. */
    private fun intro(): LongRange? {
        if (play.live || play.seriesId.isBlank()) return null
        val start = intros.getLong("${play.seriesId}:start", -1)
        val end = intros.getLong("${play.seriesId}:end", -1)
        // A span counts only when both keys are set and the end lies after the start.
        return if (start >= 0 && end > start) start..end else null
    }

    /**
     * The first press records the start, and the second press stores the span or rejects it.
     */
    private fun mark() {
        val pos = player.currentPosition
        if (markStart < 0) {
            markStart = pos
            btnMark.setText(R.string.mark_end)
            toast(R.string.mark_start_done)
            return
        }
        val start = markStart
        markStart = -1
        // A span of 10000 to 13000 lasts 3000 ms, below MIN_INTRO_MS, so it is rejected and the
        // start must be marked again.
        if (pos - start < MIN_INTRO_MS) {
            btnMark.setText(R.string.mark_start)
            toast(R.string.mark_too_short)
            return
        }
        // The span is keyed by seriesId, so every episode of the series shares it.
        intros.edit().putLong("${play.seriesId}:start", start).putLong("${play.seriesId}:end", pos).apply()
        btnMark.setText(R.string.mark_redo)
        toast(R.string.mark_saved)
    }

    private fun showLive() {
        // The entry is captured so the EPG coroutine fills the panel for the channel that was
        // opened.
        val p = play
        findViewById<ImageView>(R.id.lvLogo).apply { if (p.liveIcon.isNotBlank()) load(p.liveIcon) else setImageDrawable(null) }
        findViewById<TextView>(R.id.lvNum).text = p.liveNum
        findViewById<TextView>(R.id.lvName).text = p.title
        findViewById<Button>(R.id.lvQual).apply {
            visibility = if (p.qualities.size > 1) View.VISIBLE else View.GONE
            text = getString(R.string.lv_quality, quality)
        }
        val now = findViewById<TextView>(R.id.lvNow)
        val next = findViewById<TextView>(R.id.lvNextProg)
        val bar = findViewById<ProgressBar>(R.id.lvBar)
        now.text = ""; next.text = ""; bar.progress = 0
        // Cancelling the earlier load keeps a slow answer for the previous channel from
        // overwriting this one.
        epgJob?.cancel()
        epgJob = lifecycleScope.launch {
            val list = Epg.get(p.liveId)
            // Current time in seconds, the unit the programme start and end are compared in.
            val t = System.currentTimeMillis() / 1000
            // The current programme is the one whose [start, end) contains t; if none does, the
            // panel stays blank.
            val cur = list.indexOfFirst { t in it.start until it.end }
            val on = list.getOrNull(cur) ?: return@launch
            now.text = getString(R.string.epg_now, on.title)
            // For start 1000, end 4600 and t 1900, the bar is 900*100/3600 = 25.
            bar.progress = (((t - on.start) * 100) / (on.end - on.start)).toInt()
            list.getOrNull(cur + 1)?.let { next.text = getString(R.string.epg_next, it.title) }
        }
    }

    private fun chooseQuality() {
        val options = play.qualities
        AlertDialog.Builder(this)
            .setTitle(R.string.lv_quality_title)
            .setSingleChoiceItems(options.map { it.label }.toTypedArray(), options.indexOfFirst { it.label == quality }) { d, which ->
                d.dismiss()
                quality = options[which].label
                findViewById<Button>(R.id.lvQual).text = getString(R.string.lv_quality, quality)
                // The new quality plays from 0; index and play.url stay as they were.
                load(options[which].url, 0)
            }
            .show()
    }

    private fun toggleGuide() {
        if (guideBox.visibility == View.VISIBLE) { guideBox.visibility = View.GONE; return }
        guideBox.visibility = View.VISIBLE
        findViewById<TextView>(R.id.guideChannel).text = play.title
        val status = findViewById<TextView>(R.id.guideStatus)
        status.setText(R.string.loading)
        // Clearing the list keeps the previous guide from showing while the new one loads.
        guide.submit(emptyList())
        val id = play.liveId
        lifecycleScope.launch {
            val list = Epg.full(id)
            guide.submit(list)
            if (list.isEmpty()) status.setText(R.string.guide_empty) else status.text = ""
        }
    }

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    override fun onPause() {
        super.onPause()
        // Leaving the screen stores the position and pauses playback.
        if (::player.isInitialized) { save(); player.pause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::player.isInitialized) player.release()
    }
}
