/*
 * Drives DetailsActivity and SeriesActivity against the stub panel data: info fields, the Continue
 * and Play labels, favourites, season switching and the resume prompt. Positions are seeded in the
 * same "positions" prefs PlayerActivity uses, keyed by Xtream's movie and episode urls, and saved
 * progress goes into Library. After each click, the tests check those stores and the activity that
 * was started.
 */
package com.lorvilio.turbo

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 to 11: movie details, series and the resume prompt. */
class DetailsSeriesTest : AppTest() {
    /**
     * Mode 0 is MODE_PRIVATE, the same file PlayerActivity writes.
     */
    private val positions get() = app.getSharedPreferences("positions", 0)

    @Before
    fun session() = login()

    /**
     * A hidden view reads as empty, so the assertions cover visibility as well as text.
     */
    private fun TextView.shown() = if (isShown) text.toString() else ""

    @Test
    fun movieDetailsShowTheInfoAndContinue() {
        // A stored position of 60 s makes the play button say continue and shows restart.
        positions.edit().putLong(Xtream.movieUrl("201", "mp4"), 60_000).apply()
        val a = open<DetailsActivity>(Intent().putExtra("id", "201").putExtra("name", "Edge of Night").putExtra("ext", "mp4"))
        val plot = a.findViewById<TextView>(R.id.dPlot)
        // The plot appears only after the info load, so the test waits up to 10 s for it.
        assertTrue(settle { plot.isShown })
        assertEquals("A night guard finds a way out.", plot.text.toString())
        // The present fields are joined with a bullet between wide spaces; the rating goes through
        // its own format string.
        assertEquals("2021   •   Action   •   1h 45min   •   ${str(R.string.det_rating, "7.5")}", a.findViewById<TextView>(R.id.dMeta).shown())
        assertEquals(str(R.string.det_cast, "Ana Lima, Rui Costa"), a.findViewById<TextView>(R.id.dCast).shown())
        assertEquals(str(R.string.det_director, "Joana Reis"), a.findViewById<TextView>(R.id.dDirector).shown())
        assertEquals(str(R.string.det_continue), a.findViewById<Button>(R.id.dPlay).text.toString())
        // Restart removes the stored position before starting the player.
        a.findViewById<View>(R.id.dRestart).performClick()
        assertFalse(positions.contains(Xtream.movieUrl("201", "mp4")))
        assertEquals(PlayerActivity::class.java.name, started(a)?.component?.className)
        a.findViewById<View>(R.id.dFav).performClick()
        assertTrue(Library.isFavorite(app, "vod", "201"))
    }

    @Test
    fun movieInfoLeavesOutWhatIsMissing() {
        val a = open<DetailsActivity>(Intent().putExtra("id", "202").putExtra("name", "Quiet River").putExtra("ext", "mkv"))
        assertTrue(settle { a.findViewById<View>(R.id.dPlot).isShown })
        // Without cast, director or rating, the meta line holds three fields, and no stored
        // position means no restart button and the plain play label.
        assertEquals("2019   •   Drama   •   1h 30min", a.findViewById<TextView>(R.id.dMeta).shown())
        assertFalse(a.findViewById<View>(R.id.dCast).isShown)
        assertFalse(a.findViewById<View>(R.id.dRestart).isShown)
        assertEquals(str(R.string.hero_play), a.findViewById<Button>(R.id.dPlay).text.toString())
    }

    private fun series(): SeriesActivity {
        val a = open<SeriesActivity>(Intent().putExtra("id", "301").putExtra("name", "Office Days"))
        // The helper returns once the episode list has rows, since seasons and episodes load
        // asynchronously.
        settle { a.findViewById<RecyclerView>(R.id.rvEpisodes).childCount > 0 }
        return a
    }

    @Test
    fun seriesShowsSeasonsEpisodesAndContinues() {
        // Progress and a position on episode 3002 of series 301 should mark that episode and turn
        // the play button into continue.
        Library.saveProgress(app, Saved("episode", "3002", "Office Days - Second Day", "", "mp4", "301", 5_000, 20_000))
        positions.edit().putLong(Xtream.episodeUrl("3002", "mp4"), 5_000).apply()
        val a = series()
        assertEquals("Life at a small office.", a.findViewById<TextView>(R.id.sPlot).shown())
        assertEquals(listOf(str(R.string.season, "1"), str(R.string.season, "2")), texts(a.findViewById(R.id.rvSeasons)))
        assertEquals(listOf("1  ·  Pilot", str(R.string.resume_mark, "2  ·  Second Day")), texts(a.findViewById(R.id.rvEpisodes)))
        // Continue names season "1" and episode number 2.
        assertEquals(str(R.string.ser_continue, "1", 2), a.findViewById<Button>(R.id.sPlay).text.toString())
        a.findViewById<RecyclerView>(R.id.rvSeasons).getChildAt(1).performClick()
        // Tapping the second season replaces the episode list with its single episode.
        assertTrue(settle { texts(a.findViewById(R.id.rvEpisodes)) == listOf("1  ·  Return") })
        a.findViewById<View>(R.id.sFav).performClick()
        assertEquals(str(R.string.hero_fav_remove), a.findViewById<Button>(R.id.sFav).text.toString())
        assertTrue(Library.isFavorite(app, "series", "301"))
    }

    @Test
    fun resumePromptContinuesOrRestarts() {
        val url = Xtream.episodeUrl("3002", "mp4")
        // 65000 ms shows in the prompt as 1:05.
        Library.saveProgress(app, Saved("episode", "3002", "Office Days - Second Day", "", "mp4", "301", 65_000, 1_200_000))
        positions.edit().putLong(url, 65_000).apply()
        val a = series()
        a.findViewById<View>(R.id.sPlay).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(str(R.string.resume_at, "1:05"), dialog.findViewById<TextView>(R.id.resumeAt).text.toString())
        dialog.findViewById<View>(R.id.resumeContinue).performClick()
        assertEquals(PlayerActivity::class.java.name, started(a)?.component?.className)
        // Continue leaves the stored position in place for the player.
        assertEquals(65_000L, positions.getLong(url, 0))
        a.findViewById<View>(R.id.sPlay).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.resumeRestart).performClick()
        // Restart removes both the stored position and the Library progress.
        assertFalse(positions.contains(url))
        assertTrue(Library.progress(app).isEmpty())
        assertEquals(PlayerActivity::class.java.name, started(a)?.component?.className)
        // With no position left, an episode plays at once.
        a.findViewById<RecyclerView>(R.id.rvEpisodes).getChildAt(0).performClick()
        // With nothing to resume, no dialog is left showing and the player starts directly.
        assertNull(ShadowDialog.getLatestDialog().takeIf { it.isShowing })
        assertEquals(PlayerActivity::class.java.name, started(a)?.component?.className)
    }
}
