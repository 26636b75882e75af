/*
 * Plays titles through PlayerActivity under Robolectric and checks its controls and stored state
 * while each stream advances in real time. play hands the list to PlayerActivity.start and then
 * builds the activity with only the index in its intent, so the two steps must run in that order.
 * Positions are read from the vdPos and vdDur time texts, resume points from the "positions"
 * preferences keyed by stream URL, and the current stream from the private url field by
 * reflection. Each test starts logged in through the @Before.
 */
package com.lorvilio.turbo

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 12: the player, on the panel stand-in's 20-second streams, which come at the pace they play. */
class PlayerTest : AppTest() {
    /**
     * Set by play; p and every view helper read through it, so they need play first.
     */
    private lateinit var ctl: ActivityController<PlayerActivity>
    private val p get() = ctl.get()
    private val positions get() = app.getSharedPreferences("positions", 0)

    @Before
    fun session() = login()

    private fun play(vararg plays: Play, index: Int = 0): PlayerActivity {
        PlayerActivity.start(app, plays.toList(), index)
        // The intent carries only the index; the list reaches the activity through
        // PlayerActivity.start, called just before.
        ctl = Robolectric.buildActivity(PlayerActivity::class.java, Intent().putExtra("index", index)).setup()
        return p
    }

    private fun text(id: Int) = p.findViewById<TextView>(id).text.toString()
    /**
     * Takes the digits after the first colon: "0:07" gives 7. A time of "1:05" would give 5, so
     * this only works below one minute, which is enough for these 20-second streams.
     */
    private fun seconds() = text(R.id.vdPos).substringAfter(":").toInt()
    /**
     * "0:20" is the full stream length, so this waits until the duration is known.
     */
    private fun loaded() = settle { text(R.id.vdDur) == "0:20" }
    private fun click(id: Int) = p.findViewById<View>(id).performClick()
    /**
     * Reflection on the private field named "url": renaming that field breaks these tests.
     */
    private fun url() = PlayerActivity::class.java.getDeclaredField("url").apply { isAccessible = true }.get(p)

    private fun episode(id: String, title: String) =
        Play(Xtream.episodeUrl(id, "mp4"), title, false, "301", Saved("episode", id, title, "", "mp4", "301"))

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    fun movieResumesItsPositionAndKeepsTheNewOne() {
        val url = "http://server.example/movie/demo/demo/201.mp4"
        // The stored 5,000 ms resume point makes playback open at 5 or 6 seconds.
        positions.edit().putLong(url, 5_000).apply()
        Prefs.setResize(app, 1)
        play(Play(url, "Edge of Night", false, saved = Saved("vod", "201", "Edge of Night", "", "mp4")))
        assertEquals("Edge of Night", text(R.id.pTitle))
        // Resize setting 1 maps to RESIZE_MODE_ZOOM.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, p.findViewById<PlayerView>(R.id.playerView).resizeMode)
        assertTrue(loaded())
        // On a 360 dp wide screen, with real text measures, the duration shows whole on one line.
        assertEquals(1, p.findViewById<TextView>(R.id.vdDur).lineCount)
        assertTrue(seconds() in 5..6)
        assertTrue(settle { seconds() >= 7 })
        // Pausing stores the position and a single progress entry whose pos is that same value and
        // whose duration is 20,000 ms: 20000 / 1000 = 20.
        ctl.pause()
        assertTrue(positions.getLong(url, 0) >= 7_000)
        val saved = Library.progress(app).single()
        assertEquals("201", saved.id)
        assertEquals(positions.getLong(url, 0), saved.pos)
        assertEquals(20, (saved.dur / 1000).toInt())
    }

    @Test
    fun episodesGoOnAtTheEndWithAutoNext() {
        // Both first episodes resume at 19 s, one second before their end, so each finishes at
        // once and auto-next moves on to "Return".
        for (id in listOf("3001", "3002")) positions.edit().putLong(Xtream.episodeUrl(id, "mp4"), 19_000).apply()
        play(episode("3001", "Pilot"), episode("3002", "Second Day"), episode("3003", "Return"))
        assertTrue(p.findViewById<View>(R.id.btnNext).isShown)
        assertTrue(settle { text(R.id.pTitle) == "Return" })
        // A finished episode's resume point is removed.
        assertFalse(positions.contains(Xtream.episodeUrl("3001", "mp4")))
        // On the last episode of the list, Next is hidden.
        assertFalse(p.findViewById<View>(R.id.btnNext).isShown)
    }

    @Test
    fun withoutAutoNextOnlyTheButtonGoesOn() {
        Prefs.setAutoNext(app, false)
        positions.edit().putLong(Xtream.episodeUrl("3001", "mp4"), 19_000).apply()
        play(episode("3001", "Pilot"), episode("3002", "Second Day"))
        // The first episode still ends and loses its resume point, but the title stays on "Pilot"
        // until Next is pressed.
        assertTrue(settle { !positions.contains(Xtream.episodeUrl("3001", "mp4")) })
        settle(1)
        assertEquals("Pilot", text(R.id.pTitle))
        click(R.id.btnNext)
        assertEquals("Second Day", text(R.id.pTitle))
        assertEquals(Xtream.episodeUrl("3002", "mp4"), url())
    }

    @Test
    fun introIsMarkedThenSkipped() {
        play(episode("3001", "Pilot"))
        assertTrue(loaded())
        click(R.id.vdPlay)
        // The first press starts a mark and relabels the button mark_end; a second press with no
        // time passed is refused as too short.
        click(R.id.btnMark)
        assertEquals(str(R.string.mark_end), text(R.id.btnMark))
        click(R.id.btnMark)
        assertEquals(str(R.string.mark_too_short), ShadowToast.getTextOfLatestToast())
        // A new mark starts, vdFwd seeks to 10 s or more, and the next press saves the intro.
        click(R.id.btnMark)
        click(R.id.vdFwd)
        assertTrue(settle { seconds() >= 10 })
        click(R.id.btnMark)
        assertEquals(str(R.string.mark_saved), ShadowToast.getTextOfLatestToast())
        click(R.id.vdBack)
        // After vdBack brings playback before the marked end, the skip button appears; pressing it
        // jumps past the mark.
        assertTrue(settle { p.findViewById<View>(R.id.btnSkip).isShown })
        assertFalse(seconds() >= 10)
        click(R.id.btnSkip)
        assertTrue(settle { seconds() >= 10 })
        // With auto skip on, going back into the intro jumps forward by itself and shows
        // intro_skipped.
        Prefs.setAutoSkip(app, true)
        click(R.id.vdBack)
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == str(R.string.intro_skipped) })
        assertTrue(settle { seconds() >= 10 })
    }

    @Test
    fun liveChannelsMoveGuideAndQuality() {
        // The first quality pair becomes the current quality; a channel given no pairs gets an
        // empty quality and list.
        fun live(id: String, name: String, vararg q: Pair<String, String>) = Play(Xtream.liveUrl(id, "ts"), name, true,
            liveId = id, liveNum = id, quality = q.firstOrNull()?.first ?: "",
            qualities = q.map { QualityOption(it.first, Xtream.liveUrl(it.second, "ts"), it.second) })
        play(live("101", "News One", "SD" to "101", "HD" to "102"), live("103", "Sports Max"))
        assertTrue(p.findViewById<View>(R.id.liveBar).isShown)
        assertFalse(p.findViewById<View>(R.id.vodBar).isShown)
        assertTrue(settle { text(R.id.lvNow).startsWith(str(R.string.epg_now, "")) })
        click(R.id.lvGuide)
        val guide = p.findViewById<RecyclerView>(R.id.guideList)
        // The guide lists 6 programmes for channel 101, the same count Epg.full gives in
        // RulesTest.
        assertTrue(settle { (guide.adapter?.itemCount ?: 0) == 6 })
        click(R.id.lvQual)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Item 1 is "HD", so the stream switches to channel 102's URL.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(Xtream.liveUrl("102", "ts"), url())
        assertEquals(str(R.string.lv_quality, "HD"), text(R.id.lvQual))
        // Next from the second channel wraps to the first, and Prev from the first wraps to the
        // last: Sports Max, stream 103.
        click(R.id.lvNext)
        assertEquals("Sports Max", text(R.id.lvName))
        click(R.id.lvNext)
        assertEquals("News One", text(R.id.lvName))
        click(R.id.lvPrev)
        assertEquals(Xtream.liveUrl("103", "ts"), url())
    }
}
