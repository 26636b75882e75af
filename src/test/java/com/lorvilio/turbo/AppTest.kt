package com.lorvilio.turbo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Base of the tests: the panel stand-in on the proxy port, the app's singletons reset, a session. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetApp() {
        stubs.Panel.start(System.getProperty("stub.data"), System.getProperty("http.proxyPort").toInt())
        // The singletons outlive a test; the next one gets them as on a fresh start.
        Catalog.clear(); Epg.clear()
        for ((owner, names) in listOf(Catalog to listOf("dir", "app"), Library to listOf("favs", "prog"), Updater to listOf("asked"))) {
            for (name in names) owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
                .set(owner, if (name == "asked") false else null)
        }
        Catalog.init(app)
        Covers.clear(app)
        Session.base = ""; Session.user = ""; Session.pass = ""
    }

    fun login(pass: String = "demo", server: String = Config.SERVER_URL) {
        Session.set(server, "demo", pass); Session.save(app)
    }

    /** Runs the main looper, its clock going with real time, until the condition holds. */
    fun settle(seconds: Int = 10, until: () -> Boolean = { false }): Boolean {
        repeat(seconds * 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (until()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** A suspending call on the main dispatcher, as the app makes it, while the looper turns. */
    fun <T> await(block: suspend () -> T): T {
        var result: Result<T>? = null
        val job = MainScope().launch { result = runCatching { block() } }
        settle { result != null }
        job.cancel()
        return result!!.getOrThrow()
    }

    inline fun <reified T : Activity> open(intent: Intent? = null): T =
        Robolectric.buildActivity(T::class.java, intent).setup().get()

    fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    /** Texts of the visible TextViews under v. */
    fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(a: Activity, text: String) = texts(a.window.decorView).any { it.contains(text) }

    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)
}
