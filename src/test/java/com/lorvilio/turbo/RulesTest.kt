/*
 * Checks the rules under the screens directly on their objects: Xtream's item lists, image
 * addresses and redirects, Epg's cache and space reservation, GuideAdapter's binding, Library's
 * progress list, Accounts and Remote's config loading. The tests that build addresses against the
 * panel log in first. Calls that block run through AppTest's await. Two tests cut the network by
 * pointing http.proxyPort at port 1 and put the old value back in finally.
 */
package com.lorvilio.turbo

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs: the panel client, the guide, the library, the accounts, the config. */
class RulesTest : AppTest() {
    @Test
    fun itemsAreNumberedWithDefaultsAndTheNewestDate() {
        login()
        val vod = await { Xtream.items("vod", "10") }
        // Items are numbered from "01" in list order, two digits wide.
        assertEquals(listOf("01" to "201", "02" to "203"), vod.map { it.num to it.id })
        // The icon address is kept as the panel gives it, even though it answers 404 (see
        // MainTest's broken-poster case).
        assertEquals("http://server.example/img/missing-203.jpg", vod[1].icon)
        val series = await { Xtream.items("series", null) }
        assertEquals(listOf("mp4", "mp4"), series.map { it.ext })
        assertEquals(1700000500L, series[0].added)
        assertTrue(series.all { it.kind == "series" })
    }

    @Test
    fun imageAddressesAreCompleted() {
        login()
        // Cases: " null " becomes empty; "//host" gets https; a leading "/" resolves against the
        // logged-in server with the space encoded as %20; a host-like name gets http; a bare file
        // name resolves against the server root.
        assertEquals("", Xtream.image(" null "))
        assertEquals("https://cdn.example/a.png", Xtream.image("//cdn.example/a.png"))
        assertEquals("http://server.example/img/a%20b.png", Xtream.image("/img/a b.png"))
        assertEquals("http://cdn.example/p.png", Xtream.image("cdn.example/p.png"))
        assertEquals("http://server.example/p.png", Xtream.image("p.png"))
    }

    @Test
    fun redirectsAreFollowedUpToSixHops() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Path /rN answers 302 to r(N-1) until N is 0, which answers 200.
        server.createContext("/") { ex ->
            val n = ex.requestURI.path.removePrefix("/r").toInt()
            if (n > 0) ex.responseHeaders.set("Location", "r${n - 1}")
            ex.sendResponseHeaders(if (n > 0) 302 else 200, -1)
            ex.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // "/r5" takes five redirects and succeeds; "/r6" takes six and fails with an
            // IOException.
            assertEquals(200, Xtream.open("$base/r5").responseCode)
            assertTrue(runCatching { Xtream.open("$base/r6") }.exceptionOrNull() is IOException)
        } finally { server.stop(0) }
    }

    @Test
    fun guideIsCachedAndItsSpaceReservedUntilEightEmptyLookups() {
        login()
        // Ids 91 to 97 leave reserveSpace true; after 102 comes back empty, the eighth such
        // lookup, it turns false.
        for (id in 1..7) await { Epg.get("9$id") }
        assertTrue(Epg.reserveSpace())
        assertTrue(await { Epg.get("102") }.isEmpty())
        assertFalse(Epg.reserveSpace())
        // An empty answer is cached as an empty list, not null.
        assertEquals(emptyList<Program>(), Epg.cached("102"))
        val now = await { Epg.get("101") }
        // A lookup that returns programmes makes reserveSpace true again.
        assertTrue(Epg.reserveSpace())
        assertEquals(4, now.size)
        assertEquals(now, Epg.cached("101"))
        Epg.clear()
        assertEquals(null, Epg.cached("101"))
        // After clear the cache gives null, and full returns 6 programmes where get returned 4.
        assertEquals(6, await { Epg.full("101") }.size)
    }

    @Test
    fun guideMarksOnlyTheProgrammeOnAir() {
        val adapter = GuideAdapter()
        val now = System.currentTimeMillis() / 1000
        // The boundary is exact: "Past" ends at now and counts as past, while "Now" starts at now
        // and counts as on air.
        adapter.submit(listOf(Program("Past", now - 60, now), Program("Now", now, now + 60)))
        // The themed parent lets the item layout resolve the app theme's attributes when inflated.
        val parent = FrameLayout(ContextThemeWrapper(app, R.style.Theme_P2))
        val past = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 0) }
        val onAir = adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, 1) }
        // tag is the holder's marker view: hidden and dimmed to 0.55 for the past programme, shown
        // at full alpha for the one on air.
        assertEquals(View.GONE, past.tag.visibility)
        assertEquals(0.55f, past.itemView.alpha)
        assertEquals(View.VISIBLE, onAir.tag.visibility)
        assertEquals(1f, onAir.itemView.alpha)
    }

    @Test
    fun progressReplacesTheSameTitleOrSeriesAndKeepsThirty() {
        Library.saveProgress(app, Saved("episode", "3001", "Pilot", "", "mp4", "301", 1, 10))
        Library.saveProgress(app, Saved("vod", "201", "Edge", "", "mp4", pos = 1, dur = 10))
        Library.saveProgress(app, Saved("episode", "3002", "Second", "", "mp4", "301", 2, 10))
        // The second episode of series 301 replaces the first, and the newest entry comes first:
        // 3002, then 201.
        assertEquals(listOf("3002", "201"), Library.progress(app).map { it.id })
        // Forty more entries leave 30, with m40 first.
        for (i in 1..40) Library.saveProgress(app, Saved("vod", "m$i", "M$i", "", "mp4", pos = 1, dur = 10))
        assertEquals(30, Library.progress(app).size)
        assertEquals("m40", Library.progress(app).first().id)
        // pos 2 of dur 10 gives 20 percent; with no duration, progress is -1.
        assertEquals(20, Saved("vod", "1", "", "", "", pos = 2, dur = 10).toItem().progress)
        assertEquals(-1, Saved("vod", "1", "", "", "").toItem().progress)
    }

    @Test
    fun accountsKeepFiveNewestFirst() {
        // Six accounts keep the newest five, so "a" is dropped.
        for (u in listOf("a", "b", "c", "d", "e", "f")) Accounts.remember(app, u, "p$u")
        assertEquals(listOf("f", "e", "d", "c", "b"), Accounts.list(app).map { it.first })
        // " C " is trimmed to "C" and goes to the front with its new password, and the list stays
        // at five.
        Accounts.remember(app, " C ", "new")
        assertEquals(listOf("C" to "new", "f" to "pf"), Accounts.list(app).take(2))
        assertEquals(5, Accounts.list(app).size)
    }

    @Test
    fun configFallsBackToTheSavedCopyThenTheFixedServer() {
        assertEquals("http://server.example", Remote.clean(" server.example "))
        assertEquals("https://a.example", Remote.clean("https://a.example"))
        val fresh = await { Remote.load(app) }
        assertTrue(fresh.fresh)
        assertEquals(listOf(Config.SERVER_URL), fresh.servers)
        val port = System.getProperty("http.proxyPort")
        // Port 1 makes the config unreachable, so load returns the saved copy with fresh false.
        System.setProperty("http.proxyPort", "1")
        try {
            val cached = await { Remote.load(app) }
            assertEquals(listOf(Config.SERVER_URL) to false, cached.servers to cached.fresh)
            // With the saved copy cleared as well, load still gives Config.SERVER_URL, again not
            // fresh.
            app.getSharedPreferences("remote", 0).edit().clear().commit()
            assertNotNull(await { Remote.load(app) }.takeIf { it.servers == listOf(Config.SERVER_URL) && !it.fresh })
        } finally { System.setProperty("http.proxyPort", port) }
    }
}
