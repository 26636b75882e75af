/*
 * Runs the app by hand with no assertions, so it fails only on an exception. It starts stubs.Panel
 * on a free port, sends plain http requests through it as a proxy, opens MainActivity and follows
 * the LoginActivity it starts when there is no session. show prints every shown text and draws the
 * window into a PNG under target/. When the start.user property is set, the login is typed in and
 * the screen after it is shown too.
 */
package com.lorvilio.turbo

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.ServerSocket
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, with Robolectric as the device (README: mvn test -Dtest=Start): the
 * panel stand-in on a free port, the launcher activity, and with start.user/start.pass the login
 * typed in as a user would. Each screen's texts are printed and its picture saved in target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // Opening and closing a ServerSocket on port 0 yields a free port number for the panel.
        val port = ServerSocket(0).use { it.localPort }
        stubs.Panel.start("stubs/panel.json", port)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Only without a session does MainActivity start another activity; that intent then builds
        // the login screen.
        shadowOf(screen).nextStartedActivity?.let { screen = Robolectric.buildActivity(LoginActivity::class.java, it).setup().get() }
        settle()
        show(screen, "start")
        // Without start.user, only the first screen is shown.
        val user = System.getProperty("start.user") ?: return
        screen.findViewById<EditText>(R.id.user).setText(user)
        screen.findViewById<EditText>(R.id.pass).setText(System.getProperty("start.pass", ""))
        screen.findViewById<View>(R.id.btnLogin).performClick()
        settle()
        // A failed login starts nothing, so the login screen with its message is shown instead.
        shadowOf(screen).nextStartedActivity?.let {
            screen = Robolectric.buildActivity(MainActivity::class.java, it).setup().get()
            settle()
        }
        show(screen, "after-login")
    }

    /**
     * Sixty rounds of 50 ms real sleep plus 50 ms of looper time, about three seconds, let
     * background requests finish while main-looper tasks run.
     */
    private fun settle() = repeat(60) { Thread.sleep(50); shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)) }

    private fun show(screen: Activity, name: String) {
        val root = screen.window.decorView
        println("== ${screen.javaClass.simpleName}")
        fun walk(v: View) {
            // A hidden view is skipped along with everything inside it.
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) println("  " + v.text.toString().replace("\n", " / "))
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        // Bitmap.createBitmap rejects a zero width or height, hence the minimum of 1.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  picture: target/$name.png")
    }
}
