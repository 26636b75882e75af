/*
 * Drives the main screen as a user would and checks what it shows against the panel's catalogue,
 * the saved progress and favorites, and the cache files and covers it leaves behind. start logs in
 * through AppTest's login() and opens MainActivity into main. The helpers find lists by id and
 * wait with settle until adapters have rows and the loader is hidden, and the tests then compare
 * the texts read from the views. Every helper reads the lateinit main, so start must run first in
 * each test.
 */
package com.lorvilio.turbo

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Jobs 4 to 8, 13 and 14: the main screen. */
class MainTest : AppTest() {
    /**
     * Assigned only by start; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity

    /**
     * login must come before open: StartLoginTest shows MainActivity without a session starting
     * LoginActivity and finishing.
     */
    private fun start(): MainActivity {
        login()
        main = open()
        return main
    }

    /**
     * Looked up on every call, so it always reflects the activity's current view tree.
     */
    private fun rv(id: Int) = main.findViewById<RecyclerView>(id)

    /** The names the list shows, once it shows at least one. */
    private fun names(id: Int): List<String> {
        // Both conditions are needed because texts reads the laid-out child views: an adapter with
        // items but no rows yet would give an empty list. Blank texts are dropped so only visible
        // labels are compared.
        settle { (rv(id).adapter?.itemCount ?: 0) > 0 && rv(id).childCount > 0 }
        return texts(rv(id)).filter { it.isNotBlank() }
    }

    private fun tab(id: Int) {
        main.findViewById<View>(id).performClick()
        // The wait ends only once the category list has rows and the loader view is no longer
        // shown, so later reads do not catch a half-loaded list.
        settle { (rv(R.id.rvCats).adapter?.itemCount ?: 0) > 0 && !main.findViewById<View>(R.id.loader).isShown }
    }

    private fun category(pos: Int) {
        // findViewHolderForAdapterPosition stays null until that row is laid out. In the movie
        // tab, position 0 is Recent, 1 is Favorites and 2 is Action, by the lists asserted below.
        settle { rv(R.id.rvCats).findViewHolderForAdapterPosition(pos) != null }
        rv(R.id.rvCats).findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        settle { !main.findViewById<View>(R.id.loader).isShown }
    }

    @Test
    fun homeShowsHeroRowsAndFavorites() {
        start()
        val home = main.findViewById<LinearLayout>(R.id.homeList)
        // The hero's description and the new-movies row title are waited on together, so both the
        // hero and the rows have been built before the snapshot is taken.
        assertTrue(settle { texts(home).containsAll(listOf("A night guard finds a way out.", str(R.string.row_new_movies))) })
        val shown = texts(home)
        // The hero is the newest movie that has a poster, and its poster shows.
        assertEquals(str(R.string.hero_label), shown[shown.indexOf("Edge of Night") - 1])
        // The poster drawable arrives after the texts, so it gets its own wait.
        assertTrue(settle { home.findViewById<ImageView>(R.id.heroPoster).drawable != null })
        // With no favorites saved, the favorites row shows the fav_hint text.
        assertTrue(shown.containsAll(listOf(str(R.string.row_new_movies), "Lost Poster", "Quiet River",
            str(R.string.row_new_series), "Office Days", str(R.string.row_favorites), str(R.string.fav_hint))))
        assertFalse(shown.contains("Late Film"))
        // readHome, from AppTest, gives the stored home state; 201 is the id of "Edge of Night",
        // the hero found above.
        assertEquals("201", readHome()?.heroId)
        main.findViewById<View>(R.id.homeLive).performClick()
        assertTrue(main.findViewById<View>(R.id.tabLive).isSelected)
    }

    @Test
    fun continueCardPlaysWhatIsInProgress() {
        // 5,000 of 20,000 ms watched gives the 25 percent checked on heroProgress: 5000 × 100 /
        // 20000 = 25.
        Library.saveProgress(app, Saved("vod", "201", "Edge of Night", "", "mp4", pos = 5_000, dur = 20_000))
        start()
        // The first child of homeList holds heroCard; with progress saved, it carries the continue
        // label instead of the hero label.
        val panel = main.findViewById<LinearLayout>(R.id.homeList).getChildAt(0)
        assertEquals(listOf(str(R.string.row_continue), "Edge of Night"), texts(panel.findViewById(R.id.heroCard)))
        assertEquals(25, panel.findViewById<android.widget.ProgressBar>(R.id.heroProgress).progress)
        panel.findViewById<View>(R.id.heroCard).performClick()
        // started(main) gives the intent of the next activity started, here PlayerActivity.
        assertEquals(PlayerActivity::class.java.name, started(main)?.component?.className)
    }

    @Test
    fun browseHidesAdultCategoriesAndSorts() {
        // The sort is stored before start so the screen reads it when it first loads.
        Prefs.setSort(app, 2)
        start()
        tab(R.id.tabVod)
        // The list is compared exactly: Recent and Favorites come before the panel's own
        // categories, and any other category the panel has is absent.
        assertEquals(listOf(str(R.string.cat_recent), str(R.string.cat_fav), "Action", "Drama"), names(R.id.rvCats))
        // Recent: the newest of the whole catalogue, saved by the full load.
        assertTrue(settle { Catalog.file("recentes_vod.json")!!.exists() })
        // Recent mixes titles from several categories, newest first.
        assertEquals(listOf("Edge of Night", "Lost Poster", "Quiet River"), names(R.id.rvItems))
        category(2)
        // The first check proves the set of titles and the second their order, which with sort 2
        // matches alphabetical order for these titles.
        assertEquals(listOf("Edge of Night", "Lost Poster"), names(R.id.rvItems).sorted())
        assertEquals(listOf("Edge of Night", "Lost Poster"), names(R.id.rvItems))
        tab(R.id.tabLive)
        // The live tab has Favorites but no Recent entry.
        assertEquals(listOf(str(R.string.cat_fav), "News", "Sports"), names(R.id.rvCats))
    }

    @Test
    fun searchWithinTheTab() {
        start()
        tab(R.id.tabSeries)
        val search = main.findViewById<EditText>(R.id.search)
        // A width above zero shows the search button is laid out with a size, not only present in
        // the tree.
        assertTrue(main.findViewById<View>(R.id.btnSearch).width > 0)
        main.findViewById<View>(R.id.btnSearch).performClick()
        assertTrue(search.isShown)
        search.setText("c")
        // After the one-letter query, the status view must stay hidden: no empty-result message is
        // shown for "c".
        settle(1)
        assertTrue(main.findViewById<View>(R.id.status).visibility != View.VISIBLE)
        search.setText("case")
        settle { names(R.id.rvItems) == listOf("Case Files") }
        assertEquals(listOf("Case Files"), names(R.id.rvItems))
        search.setText("zzz")
        // A query with no match shows search_empty formatted with the query text.
        assertTrue(settle { shows(main, str(R.string.search_empty, "zzz")) })
    }

    @Test
    fun refreshDropsTheCachesAndReloads() {
        // A stale categories file written before start makes the first load show "Old list" from
        // the cache.
        Catalog.file("categorias_vod.json")!!.writeText("""[{"id":"77","name":"Old list"}]""")
        start()
        tab(R.id.tabVod)
        assertTrue(names(R.id.rvCats).contains("Old list"))
        main.findViewById<View>(R.id.btnRefresh).performClick()
        // Refresh throws that cache away, so the panel's categories, Action first, come back in
        // its place.
        settle { names(R.id.rvCats).contains("Action") }
        assertEquals(listOf(str(R.string.cat_recent), str(R.string.cat_fav), "Action", "Drama"), names(R.id.rvCats))
        assertTrue(settle { ShadowToast.getTextOfLatestToast() == str(R.string.refreshed) })
    }

    @Test
    fun favoritesByLongPress() {
        start()
        tab(R.id.tabVod)
        category(2)
        names(R.id.rvItems)
        // Position 0 of Action is "Edge of Night" (id 201), by the order asserted in
        // browseHidesAdultCategoriesAndSorts.
        rv(R.id.rvItems).findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        assertEquals(str(R.string.fav_added), ShadowToast.getTextOfLatestToast())
        assertTrue(Library.isFavorite(app, "vod", "201"))
        category(1)
        // The Favorites category lists the saved title with a star in front.
        assertEquals(listOf("★ Edge of Night"), names(R.id.rvItems))
        main.findViewById<View>(R.id.tabHome).performClick()
        assertTrue(settle { texts(main.findViewById(R.id.homeList)).contains("★ Edge of Night") })
    }

    @Test
    fun liveRowsShowTheProgrammeOnAir() {
        start()
        tab(R.id.tabLive)
        // epg_now formatted with an empty title gives just the label's prefix, so startsWith
        // matches whatever programme is on air.
        assertTrue(settle { texts(rv(R.id.rvItems)).any { it.startsWith(str(R.string.epg_now, "")) } })
        assertTrue(texts(rv(R.id.rvItems)).any { it.startsWith(str(R.string.epg_next, "")) })
    }

    @Test
    fun brokenPosterIsLookedUpFromTheInfo() {
        start()
        tab(R.id.tabVod)
        category(2)
        names(R.id.rvItems)
        // Lost Poster's own address answers 404: the movie_image of its info shows instead.
        assertTrue(settle { poster("Lost Poster") != null })
        // Covers.cached keeps the address that was looked up, keyed by kind and id.
        assertEquals("http://server.example/img/203.jpg", Covers.cached(app, "vod", "203"))
        // A poster that loads is not looked up.
        assertTrue(poster("Edge of Night") != null)
        assertNull(Covers.cached(app, "vod", "201"))
    }

    /**
     * Searches only the rows laid out now and matches on the name text; it returns null when no
     * such row exists or its image has not loaded.
     */
    private fun poster(name: String): Drawable? = (0 until rv(R.id.rvItems).childCount).map { rv(R.id.rvItems).getChildAt(it) }
        .firstOrNull { it.findViewById<TextView>(R.id.name).text == name }?.findViewById<ImageView>(R.id.img)?.drawable
}
