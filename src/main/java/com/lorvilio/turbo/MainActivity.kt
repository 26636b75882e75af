/*
 * Runs the app's main browsing screen. It has a home page with a watching or hero panel and rows
 * of newest movies, series and favorites, plus live, vod and series tabs that show a category list
 * beside an item grid with a search box. Tab clicks, category clicks, refresh and typing each
 * cancel the coroutine in job or searchJob before starting a new one, so only the latest request
 * writes the shared fields cats, catIndex and current. Adult filtering, sorting and live grouping
 * are applied here before items reach ItemAdapter. Data comes from Catalog, Library, Prefs and
 * Xtream.
 */
package com.lorvilio.turbo

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.LayoutAnimationController
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    /**
     * Active tab key: "home", "live", "vod" or "series". Async code saves a copy of it and
     * compares it later, so results that arrive after the user switched tabs are dropped.
     */
    private var kind = "home"
    private lateinit var title: TextView
    private lateinit var status: TextView
    private lateinit var rvCats: RecyclerView
    private lateinit var catAdapter: TextAdapter
    private lateinit var rvItems: RecyclerView
    private lateinit var grid: GridLayoutManager
    private lateinit var itemAdapter: ItemAdapter
    private lateinit var search: EditText
    private lateinit var home: View
    private lateinit var homeList: LinearLayout
    private lateinit var loadingBar: View
    /**
     * job holds the current tab, category or home load. searchJob holds the debounced search. Each
     * is cancelled before it is replaced.
     */
    private var job: Job? = null
    private var searchJob: Job? = null
    /**
     * cats is exactly what rvCats shows, including the synthetic recent and favorites entries, so
     * a clicked position indexes straight into it.
     */
    private var cats: List<Category> = emptyList()
    private var catIndex = 0
    /**
     * The category's list before any search, restored when the query drops below two characters.
     */
    private var current: List<Item> = emptyList()
    /**
     * Snapshots of Prefs taken in selectTab (hideAdult also in showHome). visible and ordered read
     * these fields rather than Prefs.
     */
    private var hideAdult = true
    private var sort = 0
    private var groupLive = true
    private var preferQuality = "FHD"
    /**
     * Ids of the current tab's adult-named categories. This set is the default for visible.
     */
    private var adultCatIds: Set<String> = emptySet()
    private lateinit var tabs: Map<String, Button>
    /**
     * Revisions last acted on. onResume compares them with Library.revision and Prefs.revision to
     * decide whether to redraw or recreate.
     */
    private var seenLibrary = 0
    private var seenRevision = 0
    /**
     * Stays false when onCreate leaves early for login, so onResume does not touch lateinit views
     * that were never set.
     */
    private var ready = false
    /**
     * True once renderHome has drawn server data, which suppresses the load-error status on home.
     */
    private var homeServer = false
    private var landscape = false
    private var tablet = false
    /**
     * True when the panel card shows the newest movie rather than a continue-watching item. It
     * gates applyHero, fillHero and the card's click action.
     */
    private var panelHero = false

    /**
     * Label handed to Quality.group for channels without a quality tag.
     */
    private val plainLabel: String by lazy { getString(R.string.quality_plain) }

    /**
     * Items fade in and rise 14dp over 180 ms. Each child starts 0.05 × 180 = 9 ms after the
     * previous one.
     */
    private val gridIn by lazy {
        AnimationSet(true).apply {
            addAnimation(AlphaAnimation(0f, 1f))
            addAnimation(TranslateAnimation(0f, 0f, 14 * resources.displayMetrics.density, 0f))
            duration = 180
            setInterpolator(DecelerateInterpolator())
        }.let { LayoutAnimationController(it, 0.05f) }
    }

    /**
     * The theme is set before super.onCreate so it applies to inflated views. The session check
     * comes before setContentView, and the return skips all view setup when no login is saved.
     */
    override fun onCreate(b: Bundle?) {
        setTheme(Prefs.themeRes(this))
        super.onCreate(b)
        seenRevision = Prefs.revision
        Catalog.init(this)
        Session.load(this)
        if (!Session.isSet) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // 600dp smallest width is the tablet threshold used by the span and mode calculations.
        tablet = resources.configuration.smallestScreenWidthDp >= 600

        title = findViewById(R.id.title)
        status = findViewById(R.id.status)
        loadingBar = findViewById(R.id.loader)
        home = findViewById(R.id.home)
        homeList = findViewById(R.id.homeList)
        rvCats = findViewById(R.id.rvCats)
        search = findViewById(R.id.search)
        tabs = mapOf(
            "home" to findViewById<Button>(R.id.tabHome),
            "live" to findViewById<Button>(R.id.tabLive),
            "vod" to findViewById<Button>(R.id.tabVod),
            "series" to findViewById<Button>(R.id.tabSeries)
        )
        tabs.forEach { (k, b) -> b.setOnClickListener { selectTab(k) } }
        // Refresh drops the cached catalog (passing true) and the EPG, then reloads the same tab
        // with announce so a toast confirms it.
        findViewById<View>(R.id.btnRefresh).setOnClickListener {
            Catalog.clear(true)
            Epg.clear()
            selectTab(kind, announce = true)
        }
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Hiding the box clears its text, and through the watcher that restores the unfiltered
        // category list.
        findViewById<View>(R.id.btnSearch)?.setOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (search.visibility == View.VISIBLE) {
                search.setText("")
                search.visibility = View.GONE
                imm.hideSoftInputFromWindow(search.windowToken, 0)
            } else {
                search.visibility = View.VISIBLE
                search.requestFocus()
                imm.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)
            }
        }
        // A category click cancels both jobs and clears the query before loading. A stale load or
        // search result can't then overwrite the new category.
        catAdapter = TextAdapter(
            if (landscape) R.layout.item_cat else R.layout.item_chip
        ) { pos -> job?.cancel(); searchJob?.cancel(); if (search.text.isNotEmpty()) search.setText(""); job = lifecycleScope.launch { loadItems(pos) } }
        rvCats.layoutManager = LinearLayoutManager(
            this, if (landscape) LinearLayoutManager.VERTICAL else LinearLayoutManager.HORIZONTAL, false
        )
        rvCats.adapter = catAdapter
        rvCats.itemAnimator = null

        itemAdapter = newAdapter()
        // Starts at 3 columns. selectTab resets spanCount for each tab.
        grid = PreloadGridLayoutManager(this, 3)
        rvItems = findViewById(R.id.rvItems)
        rvItems.setHasFixedSize(true)
        rvItems.setItemViewCacheSize(12)
        rvItems.layoutManager = grid
        rvItems.adapter = itemAdapter
        rvItems.itemAnimator = null

        // Every edit calls onQuery. Debouncing happens there.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = onQuery()
        })

        // Order matters: ready must be set before onResume can act, and selectTab needs every view
        // above.
        ready = true
        checkPanel()
        Catalog.prefetchAll()
        selectTab("home")
        tabs["home"]?.requestFocus()
    }

    /**
     * A Prefs revision change recreates the activity so theme and layout choices are re-read. A
     * Library change alone only redraws the library-driven views.
     */
    override fun onResume() {
        super.onResume()
        if (!ready) return
        if (seenRevision != Prefs.revision) { recreate(); return }
        if (seenLibrary != Library.revision) refreshLibraryViews()
    }

    // When the remote config no longer lists our server, try the listed ones with the saved login.
    private fun checkPanel() {
        lifecycleScope.launch {
            val remote = Remote.load(this@MainActivity)
            // If the config isn't fresh, or still lists the current server, nothing changes
            // besides an update offer when a version is present.
            if (!remote.fresh || Session.base in remote.servers) {
                remote.version?.let { Updater.offer(this@MainActivity, it) }
                return@launch
            }
            val user = Session.user
            val pass = Session.pass
            var fresh = false
            // Servers are tried in the listed order with the saved user and password, and the
            // first successful login wins. Cancellation is rethrown so leaving the screen stops
            // the loop.
            for (candidate in remote.servers) {
                Session.set(candidate, user, pass)
                val ok = try { Xtream.login() } catch (ce: CancellationException) { throw ce } catch (_: Exception) { false }
                if (ok) { fresh = true; break }
            }
            // Caches are cleared either way because they came from the old server.
            Catalog.clear(); Epg.clear()
            if (fresh) {
                Session.save(this@MainActivity)
                recreate()
            } else {
                Session.clear(this@MainActivity)
                Library.clear(this@MainActivity)
                toast(R.string.server_moved)
                startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Shared by the main grid and every home row. Favorite state is read from Library each time
     * isFavorite is called.
     */
    private fun newAdapter() = ItemAdapter(lifecycleScope,
        onClick = { item, list -> open(item, list) },
        onLongClick = { toggleFavorite(it) },
        isFavorite = { Library.isFavorite(this, it.kind, it.id) })

    private fun toast(res: Int) = Toast.makeText(this, res, Toast.LENGTH_SHORT).show()

    /**
     * Any tab other than live, home included, gives 2. Live gives 0 in landscape or on a tablet,
     * and 1 on a portrait phone. The value goes with every submit.
     */
    private fun mode(): Int = when {
        kind != "live" -> 2
        landscape || tablet -> 0
        else -> 1
    }

    /**
     * Case-insensitive substring test, e.g. "Filmes XXX" lowercases to "filmes xxx", which
     * contains "xxx".
     */
    private fun isAdultName(name: String): Boolean {
        val n = name.lowercase()
        return ADULT_WORDS.any { n.contains(it) }
    }

    /**
     * Fetches kind k's categories, so callers outside the current tab get the right set. Returns
     * empty when the filter is off.
     */
    private suspend fun adultIds(k: String): Set<String> =
        if (!hideAdult) emptySet()
        else Catalog.categories(k).filter { isAdultName(it.name) }.map { it.id }.toSet()

    /**
     * The default ids belong to the current tab. Callers working on another kind (quickHome,
     * syncHome) pass their own set.
     */
    fun visible(list: List<Item>, ids: Set<String> = adultCatIds): List<Item> =
        if (!hideAdult) list else list.filter { !it.adult && it.catId !in ids }

    /**
     * Latest added first. Year, also descending, breaks ties.
     */
    fun newest(list: List<Item>): List<Item> =
        list.sortedWith(compareByDescending<Item> { it.added }.thenByDescending { it.year })

    /**
     * Live lists are grouped by quality only when groupLive is on. Otherwise sort 1 keeps server
     * order, 2 sorts by lowercased name, and any other value, 0 included, sorts newest first.
     */
    fun ordered(list: List<Item>): List<Item>
        = if (kind == "live") (if (groupLive) Quality.group(list, plainLabel, preferQuality) else list) else when (sort) {
            1 -> list
            2 -> list.sortedBy { it.name.lowercase() }
            else -> newest(list)
        }

    /**
     * In landscape the title, category list and search button stay put, and only the boxes and
     * divider toggle.
     */
    private fun setBrowseVisible(show: Boolean) {
        val v = if (show) View.VISIBLE else View.GONE
        findViewById<View>(R.id.catsBox)?.visibility = v
        findViewById<View>(R.id.catsDivider)?.visibility = v
        findViewById<View>(R.id.headerRow)?.visibility = v
        if (!landscape) {
            title.visibility = v
            rvCats.visibility = v
            findViewById<View>(R.id.btnSearch)?.visibility = v
            if (!show) search.visibility = View.GONE
        }
    }

    /**
     * Resets selection, cancels loads and clears the query before anything else, so the previous
     * tab's work can't draw into this one.
     */
    private fun selectTab(k: String, announce: Boolean = false) {
        kind = k
        tabs.forEach { (key, btn) -> btn.isSelected = key == k }
        job?.cancel()
        searchJob?.cancel()
        if (search.text.isNotEmpty()) search.setText("")

        if (k == "home") { showHome(announce); return }

        home.visibility = View.GONE
        setBrowseVisible(true)
        title.setText(when (k) {
            "live" -> R.string.title_live
            "vod" -> R.string.title_vod
            else -> R.string.title_series
        })
        search.setHint(when (k) {
            "live" -> R.string.search_live
            "vod" -> R.string.search_vod
            else -> R.string.search_series
        })
        // Column count from the width (in dp) left for the grid.
        val dm = resources.displayMetrics
        val screenDp = dm.widthPixels / dm.density
        // Landscape subtracts 84 + 200 + 40 = 324 dp for side areas, portrait 24. A 411dp portrait
        // phone on vod gives 387 / 112 = 3.4, so 3 columns. An 800dp landscape vod gives 476 / 108
        // = 4.4, so 4. A live tab on a portrait phone is always 1.
        val available = if (landscape) screenDp - 84 - 200 - 40 else screenDp - 24
        val isLive = k == "live"
        val spans = when {
            isLive && !landscape && !tablet -> 1
            tablet && !landscape -> max(3, (available / (if (isLive) 170 else 140)).toInt())
            isLive -> max(4, (available / 118).toInt())
            else -> max(3, (available / (if (landscape) 108 else 112)).toInt())
        }
        grid.spanCount = spans

        // Cleared first so the old tab's categories can't be clicked while loading.
        current = emptyList()
        catAdapter.submit(emptyList())
        job = lifecycleScope.launch {
            showSkeleton()
            try {
                val loaded = Catalog.categories(kind)
                // Prefs are re-read on each tab selection so Settings changes apply without a
                // restart.
                hideAdult = Prefs.hideAdult(this@MainActivity)
                sort = Prefs.sort(this@MainActivity)
                groupLive = Prefs.groupChannels(this@MainActivity)
                preferQuality = Prefs.preferQuality(this@MainActivity)
                adultCatIds = if (!hideAdult) emptySet() else
                    loaded.filter { isAdultName(it.name) }.map { it.id }.toSet()
                val kept = loaded.filter { it.id !in adultCatIds }
                // If every category was adult-named and removed, only the empty status is shown.
                if (kept.isEmpty()) {
                    current = emptyList(); showCurrent(); setLoading(false)
                    setStatus(getString(R.string.empty)); return@launch
                }
                val fav = Category(FAV_ID, getString(R.string.cat_fav))
                val hasFav = Library.favorites(this@MainActivity).any { it.kind == kind }
                var startAt = 0
                // Live gets favorites first and starts on it only when live favorites exist,
                // otherwise on index 1. Other kinds get recent, then favorites, and start on
                // recent at index 0.
                cats = when (kind) {
                    "live" -> {
                        startAt = if (hasFav) 0 else 1
                        listOf(fav) + kept
                    }
                    else -> {
                        val recent = Category(RECENT_ID, getString(R.string.cat_recent))
                        listOf(recent, fav) + kept
                    }
                }
                catAdapter.submit(cats.map { it.name }, startAt)
                loadItems(startAt)
                if (announce) toast(R.string.refreshed)
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) {
                current = emptyList(); showCurrent(); setLoading(false)
                setStatus(getString(R.string.load_error))
            }
        }
    }

    /**
     * Clears the status and grid and shows the loader while a load is running.
     */
    private fun showSkeleton() {
        setStatus(null)
        itemAdapter.submit(emptyList(), mode())
        setLoading(true)
    }

    private fun setLoading(on: Boolean) {
        loadingBar.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * An out-of-range position returns with nothing changed. Recent uses Catalog.recent when
     * available and otherwise quickRecent. Favorites come straight from Library without the adult
     * filter. Any other category is filtered and ordered.
     */
    suspend fun loadItems(pos: Int) {
        val cat = cats.getOrNull(pos) ?: return
        catIndex = pos
        showSkeleton()
        try {
            val list = when (cat.id) {
                RECENT_ID -> {
                    Catalog.recent(kind)?.let { visible(it).take(RECENT_LIMIT) }
                        ?: quickRecent()
                }
                FAV_ID -> Library.favorites(this).filter { it.kind == kind }.map { it.toItem() }
                else -> ordered(visible(Catalog.items(kind, cat.id)))
            }
            current = list
            // Recorded so onResume doesn't reload favorites that were just loaded.
            seenLibrary = Library.revision
            showCurrent()
            rvItems.layoutAnimation = gridIn
            rvItems.scheduleLayoutAnimation()
            setLoading(false)
            setStatus(
                when {
                    current.isNotEmpty() -> null
                    cat.id == FAV_ID -> getString(R.string.fav_hint)
                    else -> getString(R.string.empty)
                }
            )
            // Refresh the recent list once newer content shows up on the server.
            if (cat.id == RECENT_ID && kind != "live") {
                // k is saved because the user may switch tabs during these suspensions. Each
                // update also checks that catIndex is still pos.
                val k = kind
                if (quickNews(k) && kind == k && catIndex == pos) {
                    Catalog.recent(k)?.let { current = visible(it).take(RECENT_LIMIT); showCurrent() }
                }
                // Once the full catalog is cached there is nothing newer to fetch. Otherwise all
                // items are loaded and recent is re-read.
                if (Catalog.hasFull(k)) return
                val fresh = try {
                    Catalog.all(k)
                    Catalog.recent(k)
                } catch (ce: CancellationException) { throw ce } catch (_: Exception) { null }
                if (fresh != null && kind == k && catIndex == pos) {
                    val top = visible(fresh).take(RECENT_LIMIT)
                    // Redraws only when the id and icon pairs differ, so an unchanged list doesn't
                    // flicker or replay.
                    if (top.map { it.id to it.icon } != current.map { it.id to it.icon }) { current = top; showCurrent() }
                }
            }
        } catch (ce: CancellationException) { throw ce } catch (_: Exception) {
            current = emptyList(); showCurrent(); setLoading(false)
            setStatus(getString(R.string.load_error))
        }
    }

    /**
     * Samples up to 3 real categories, preferring names that contain the current year or a
     * NEW_WORDS word. For "Ação", "Estreias", "Drama", "Comédia", news is ["Estreias"] and the
     * sample is Estreias, Ação, Drama. distinct removes the repeat of a news category in a.
     */
    private suspend fun quickRecent(): List<Item> {
        val a = cats.filter { it.id != RECENT_ID && it.id != FAV_ID }
        val y = Calendar.getInstance().get(Calendar.YEAR).toString()
        val news = a.filter { cat ->
            val n = cat.name.lowercase()
            n.contains(y) || NEW_WORDS.any { n.contains(it) }
        }
        val sample = (news + a).distinct().take(3)
        val k = kind
        // The three item lists load in parallel. Sorting runs on Default to keep the main thread
        // free.
        val lists = coroutineScope {
            sample.map { cat -> async { Catalog.items(k, cat.id) } }.awaitAll()
        }

        return withContext(Dispatchers.Default) {
            newest(visible(lists.flatten())).take(RECENT_LIMIT)
        }
    }

    /**
     * Samples categories the same way as quickRecent, after removing adult ones, and asks
     * Catalog.quickCheck. Any failure other than cancellation counts as false.
     */
    private suspend fun quickNews(k: String): Boolean = try {
        val ids = adultIds(k)
        val a = Catalog.categories(k).filter { it.id !in ids }
        val y = Calendar.getInstance().get(Calendar.YEAR).toString()
        val news = a.filter { cat ->
            val n = cat.name.lowercase()
            n.contains(y) || NEW_WORDS.any { n.contains(it) }
        }
        val sample = (news + a).distinct().take(3)
        Catalog.quickCheck(k, sample.map { it.id })
    } catch (ce: CancellationException) { throw ce } catch (_: Exception) { false }

    private fun showCurrent() = itemAdapter.submit(current, mode())

    /**
     * Below two characters the category list comes back, unless a load job is active that will
     * show its own result.
     */
    private fun onQuery() {
        if (kind == "home") return
        val q = search.text.toString().trim()
        searchJob?.cancel()
        if (q.length < 2) {
            if (job?.isActive != true) { showCurrent(); setLoading(false); setStatus(null) }
            return
        }
        searchJob = lifecycleScope.launch {
            // Each keystroke cancels the previous searchJob, so a search runs only after 350 ms
            // without typing.
            delay(350)
            setStatus(getString(R.string.searching))
            itemAdapter.submit(emptyList(), mode()); setLoading(true)
            try {
                // Searches the whole kind, not just the chosen category. It shows up to 300 hits
                // and a status line when there are more.
                val all = Catalog.all(kind)
                val found = withContext(Dispatchers.Default) {
                    visible(all).filter { it.name.contains(q, ignoreCase = true) }
                }
                itemAdapter.submit(found.take(SEARCH_LIMIT), mode()); setLoading(false)
                setStatus(when {
                    found.isEmpty() -> getString(R.string.search_empty, q)
                    found.size > SEARCH_LIMIT -> getString(R.string.search_limit, SEARCH_LIMIT)
                    else -> null
                })
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) { setLoading(false); setStatus(getString(R.string.load_error)) }
        }
    }

    /**
     * Null hides the line. Any string, even empty, shows it.
     */
    private fun setStatus(text: String?) {
        status.text = text ?: ""
        status.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    /**
     * renderHome(null) draws the panel and favorites at once. Cached home data is used only when
     * its filtered flag matches hideAdult, otherwise quickHome builds it behind the loader. After
     * that the hero plot, news checks and full-catalog sync run, with a second sync if a stale
     * catalog refreshes.
     */
    private fun showHome(announce: Boolean = false) {
        job?.cancel()
        searchJob?.cancel()
        seenLibrary = Library.revision
        setBrowseVisible(false)
        itemAdapter.submit(emptyList(), 2)
        home.visibility = View.VISIBLE
        setStatus(null)
        hideAdult = Prefs.hideAdult(this)
        renderHome(null)
        job = lifecycleScope.launch {
            try {
                val cached = Catalog.readHome()?.takeIf { it.filtered == hideAdult }
                val fast = cached ?: run { setLoading(true); quickHome() }
                setLoading(false)
                renderHome(fast)
                if (announce) toast(R.string.refreshed)
                val shown = fillHero(fast)

                quickNews("vod")
                quickNews("series")
                val newHome = syncHome(shown)
                if (Catalog.isStale("vod") || Catalog.isStale("series")) {
                    val refreshed = try {
                        Catalog.refresh("vod")
                        Catalog.refresh("series")
                        true
                    } catch (ce: CancellationException) { throw ce } catch (_: Exception) { false }
                    if (refreshed) syncHome(newHome)
                }
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) { setLoading(false); if (!homeServer) setStatus(getString(R.string.load_error)) }
        }
    }

    /**
     * Rebuilds the whole list each time. The hero is the first movie with an icon, else the first
     * movie. Its plot applies only when the cached heroId matches that movie.
     */
    private fun renderHome(data: HomeData?) {
        homeList.removeAllViews()
        homeServer = data != null
        val hero = data?.movies?.let { movies -> movies.firstOrNull { it.icon.isNotBlank() } ?: movies.firstOrNull() }
        val panel = addPanel(Library.progress(this).map { it.toItem() }, hero)
        if (panelHero && hero != null && data != null && data.heroId == hero.id) applyHero(panel, data.plot, data.backdrop)
        if (data != null && data.movies.isNotEmpty())
            addRow(data.movieTitle.ifEmpty { getString(R.string.row_new_movies) }, data.movies, null)
        if (data != null && data.series.isNotEmpty())
            addRow(data.seriesTitle.ifEmpty { getString(R.string.row_new_series) }, data.series, null)

        val favView = addRow(getString(R.string.row_favorites), Library.favorites(this).map { it.toItem() }, getString(R.string.fav_hint))
        panel.findViewById<Button>(R.id.homeFavs).setOnClickListener {
            // Posted so the scroll runs after layout, when favView.top is set.
            home.post {
                home.scrollTo(0, favView.top)
                favView.requestFocus()
            }
        }
    }

    /**
     * Uses only the first visible category of each kind, so it needs no full catalog. Row titles
     * are those category names.
     */
    private suspend fun quickHome(): HomeData {
        // First visible category of a kind, with its newest items.
        suspend fun first(k: String): Pair<String, List<Item>> {
            val ids = adultIds(k)
            val c = Catalog.categories(k).firstOrNull { it.id !in ids } ?: return "" to emptyList()
            return c.name to newest(visible(Catalog.items(k, c.id), ids)).take(ROW_LIMIT)
        }

        val vod = first("vod")
        val series = first("series")
        return HomeData(vod.second, series.second, vod.first, series.first, hideAdult)
    }

    // Builds the home rows from the full catalog, caches them and redraws only what changed.
    private suspend fun syncHome(shown: HomeData): HomeData {
        val movieAll = Catalog.all("vod")
        val movieBlock = adultIds("vod")
        val movies = withContext(Dispatchers.Default) { newest(visible(movieAll, movieBlock)).take(ROW_LIMIT) }
        val seriesAll = Catalog.all("series")
        val seriesBlock = adultIds("series")
        val series = withContext(Dispatchers.Default) { newest(visible(seriesAll, seriesBlock)).take(ROW_LIMIT) }
        val hero = movies.firstOrNull { it.icon.isNotBlank() } ?: movies.firstOrNull()
        var plot = ""
        var backdrop = ""
        if (hero != null) {
            // An unchanged hero reuses its cached plot and backdrop, skipping a vodInfo call. A
            // failed call leaves both empty.
            if (hero.id == shown.heroId && (shown.plot.isNotBlank() || shown.backdrop.isNotBlank())) {
                plot = shown.plot
                backdrop = shown.backdrop
            } else try {
                val info = Xtream.vodInfo(hero.id)
                plot = info.plot
                backdrop = info.backdrop
            } catch (ce: CancellationException) { throw ce } catch (_: Exception) { }
        }
        // Titles are left empty, so rows fall back to the default row strings.
        val data = HomeData(movies, series, "", "", hideAdult, hero?.id ?: "", plot, backdrop)
        Catalog.writeHome(data)
        // Needs matching id and icon pairs and empty shown titles, so quickHome data with category
        // titles always counts as changed.
        val same = data.movies.map { it.id to it.icon } == shown.movies.map { it.id to it.icon } &&
            data.series.map { it.id to it.icon } == shown.series.map { it.id to it.icon } &&
            shown.movieTitle.isEmpty() && shown.seriesTitle.isEmpty()
        if (kind == "home") {
            // No redraw while a row holds focus, so D-pad focus isn't lost. The new data is still
            // cached and returned.
            if (!same && !homeList.hasFocus()) {
                renderHome(data)
                return data
            }
            // With rows unchanged but a new plot, only the panel's text is updated in place.
            if (same && data.plot != shown.plot) {
                val panel = homeList.getChildAt(0)
                if (panel?.findViewById<View>(R.id.heroTitle) != null) applyHero(panel, plot, backdrop)
            }
        }
        return data
    }

    /**
     * The card shows the first in-progress item, else the hero. The panel is inserted at index 0,
     * where fillHero and syncHome look for it.
     */
    private fun addPanel(watching: List<Item>, hero: Item?): View {
        val v = layoutInflater.inflate(R.layout.home_panel, homeList, false)
        v.findViewById<Button>(R.id.homeLive).setOnClickListener { selectTab("live") }
        val card = v.findViewById<View>(R.id.heroCard)
        val target = watching.firstOrNull() ?: hero
        panelHero = watching.isEmpty() && hero != null
        if (target == null) {
            // INVISIBLE in landscape keeps the card's space in the layout. GONE in portrait
            // removes it.
            card.visibility = if (landscape) View.INVISIBLE else View.GONE
        } else {
            v.findViewById<TextView>(R.id.heroLabel)
                .setText(if (panelHero) R.string.hero_label else R.string.row_continue)
            v.findViewById<TextView>(R.id.heroTitle).text = target.name
            // A negative progress means no bar.
            if (target.progress >= 0) {
                val bar = v.findViewById<ProgressBar>(R.id.heroProgress)
                bar.progress = target.progress; bar.visibility = View.VISIBLE
            }
            val poster = v.findViewById<ImageView>(R.id.heroPoster)
            poster.clipToOutline = true
            if (target.icon.isNotBlank()) {
                poster.load(target.icon) {
                    crossfade(false)
                }
            }
            card.setOnClickListener {
                // The hero plays at once. A continue item opens with the whole watching list as
                // context.
                if (panelHero) playMovie(target) else open(target, watching)
            }
            card.setOnLongClickListener { toggleFavorite(target) }
        }
        homeList.addView(v, 0)
        return v
    }

    /**
     * Only the plot is shown, and only when the card is in hero mode.
     */
    private fun applyHero(panelView: View, plot: String, backdrop: String) {
        if (!panelHero) return
        if (plot.isNotBlank()) panelView.findViewById<TextView>(R.id.heroPlot).apply {
            text = plot; visibility = View.VISIBLE
        }
    }

    /**
     * Returns shown unchanged when there's no hero card, no movie, a plot already present, or a
     * failed fetch. Otherwise it fills the panel and returns a copy carrying the fetched details,
     * which syncHome then compares.
     */
    private suspend fun fillHero(shown: HomeData): HomeData {
        if (!panelHero) return shown
        val hero = shown.movies.firstOrNull { it.icon.isNotBlank() } ?: shown.movies.firstOrNull()
            ?: return shown
        if (hero.id == shown.heroId && (shown.plot.isNotBlank() || shown.backdrop.isNotBlank())) return shown
        val info = try { Xtream.vodInfo(hero.id) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { return shown }
        homeList.getChildAt(0)?.let { panel ->
            if (panel.findViewById<View>(R.id.heroTitle) != null)
                applyHero(panel, info.plot, info.backdrop)
        }
        return shown.copy(heroId = hero.id, plot = info.plot, backdrop = info.backdrop)
    }

    /**
     * An empty list shows the hint instead of the list. Filled rows use mode 3.
     */
    private fun addRow(title: String, items: List<Item>, hint: String?): View {
        val v = layoutInflater.inflate(R.layout.home_row, homeList, false)
        v.findViewById<TextView>(R.id.rowTitle).text = title
        val rv = v.findViewById<RecyclerView>(R.id.rowList)
        if (items.isEmpty()) {
            rv.visibility = View.GONE
            v.findViewById<TextView>(R.id.rowHint).apply {
                text = hint ?: ""; visibility = View.VISIBLE
            }
        } else {
            val a = newAdapter()
            rv.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            rv.adapter = a
            rv.itemAnimator = null
            a.submit(items, 3)
        }
        homeList.addView(v)
        return v
    }

    /**
     * Only live, vod and series can be favorites. Other kinds return false so the long click isn't
     * consumed.
     */
    private fun toggleFavorite(item: Item): Boolean {
        if (item.kind != "live" && item.kind != "vod" && item.kind != "series") return false
        val added = Library.toggleFavorite(this, Saved(item.kind, item.id, item.name, item.icon, item.ext))
        toast(if (added) R.string.fav_added else R.string.fav_removed)
        refreshLibraryViews()
        return true
    }

    /**
     * Home is redrawn completely. While browsing, only the favorites category is reloaded, and
     * only when no search is showing.
     */
    private fun refreshLibraryViews() {
        seenLibrary = Library.revision
        if (kind == "home") showHome() else {
            val cat = cats.getOrNull(catIndex)
            if (cat?.id == FAV_ID && search.text.isEmpty()) {
                job?.cancel(); job = lifecycleScope.launch { loadItems(catIndex) }
            }
        }
    }

    private fun playMovie(item: Item) {
        PlayerActivity.start(this, listOf(Play(Xtream.movieUrl(item.id, item.ext), item.name, false,
            saved = Saved("vod", item.id, item.name, item.icon, item.ext))), 0)
    }

    /**
     * Live builds one Play per live item in the list, each with its quality variants, and starts
     * at the clicked one, or 0 if it's missing. A vod with progress plays directly, otherwise it
     * opens details. An episode asks whether to resume first. Anything else opens the series
     * screen.
     */
    private fun open(item: Item, list: List<Item>) {
        when (item.kind) {
            "live" -> {
                val format = Prefs.liveFormat(this)
                val lives = list.filter { it.kind == "live" }
                val plays = lives.map { variant ->
                    val currentQuality = variant.variants.firstOrNull { it.id == variant.id }?.quality ?: ""
                    Play(Xtream.liveUrl(variant.id, format), variant.name, true, liveId = variant.id,
                        liveIcon = variant.icon, liveNum = variant.num, quality = currentQuality,
                        qualities = variant.variants.map { QualityOption(it.quality, Xtream.liveUrl(it.id, format), it.id) })
                }
                PlayerActivity.start(this, plays, lives.indexOf(item).coerceAtLeast(0))
            }
            "vod" -> if (item.progress >= 0) playMovie(item) else
                       startActivity(Intent(this, DetailsActivity::class.java)
                           .putExtra("id", item.id).putExtra("name", item.name)
                           .putExtra("icon", item.icon).putExtra("ext", item.ext))
            "episode" -> ResumePrompt.ask(this, item.name, Xtream.episodeUrl(item.id, item.ext),
                "episode", item.id) {
                PlayerActivity.start(this, listOf(Play(
                    Xtream.episodeUrl(item.id, item.ext), item.name, false,
                    item.seriesId,
                    saved = Saved("episode", item.id, item.name, item.icon, item.ext,
                        item.seriesId))), 0)
            }
            else -> startActivity(Intent(this, SeriesActivity::class.java)
                .putExtra("id", item.id).putExtra("name", item.name).putExtra("cover", item.icon))
        }
    }

    private companion object {
        /**
         * Matched against lowercased names, so entries are lowercase and include accented and
         * plain spellings.
         */
        val NEW_WORDS = listOf("lançamento", "lancamento", "recente", "estreia", "novidade")
        val ADULT_WORDS = listOf("adult", "xxx", "+18", "18+", "porn", "sexo", "sexy", "erotic", "erótic")

        /**
         * Ids of the synthetic categories that loadItems recognises.
         */
        const val RECENT_ID = "__recentes__"
        const val FAV_ID = "__minha_lista__"
        const val RECENT_LIMIT = 100
        const val ROW_LIMIT = 20
        const val SEARCH_LIMIT = 300
    }
}
