/*
 * Drives SettingsActivity's rows and dialogs, then checks the stored preferences, and covers what
 * the panel's config brings: a moved server, and the update offer and install. row finds a setting
 * by its title and returns its value view. click presses the value's parent row, and pick chooses
 * from the latest AlertDialog's list. pin types into the dialog's first EditText and confirms
 * through ok, which idles the main looper so the answer is handled before the next assertion.
 */
package com.lorvilio.turbo

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Job 15, the settings, and jobs 16 and 17, what the panel's config brings. */
class SettingsPanelTest : AppTest() {
    private lateinit var settings: SettingsActivity

    private fun row(title: Int): TextView {
        val list = settings.findViewById<LinearLayout>(R.id.list)
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView?>(R.id.setTitle)?.text == str(title) }
        return row.findViewById(R.id.setValue)
    }

    /**
     * Relies on the value view sitting directly inside the clickable row.
     */
    private fun click(title: Int) = (row(title).parent as View).performClick()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun pick(which: Int) = dialog().listView.performItemClick(null, which, which.toLong())

    private fun pin(pin: String) {
        // Depth-first search of the dialog's view tree, returning the first EditText found.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        val d = dialog()
        edit(d.window!!.decorView)!!.setText(pin)
        ok(d)
    }

    /** The dialog's positive button; its answer comes through the main looper. */
    private fun ok(d: AlertDialog = dialog()) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Resolves colorAccent from that activity's own theme; data is the colour int.
     */
    private fun accent(a: android.app.Activity) =
        TypedValue().also { a.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, it, true) }.data

    @Test
    fun settingsShowTheAccountAndChangeThePreferences() {
        login()
        settings = open()
        assertTrue(settle { row(R.string.set_account_info).text.startsWith(str(R.string.set_account_user, "demo")) })
        // The account line includes set_account_cons formatted with "0" and "2".
        assertTrue(row(R.string.set_account_info).text.contains(str(R.string.set_account_cons, "0", "2")))
        // The resume row flips at once, with no dialog.
        click(R.string.set_resume)
        assertFalse(Prefs.resume(app))
        assertEquals(str(R.string.off), row(R.string.set_resume).text.toString())
        click(R.string.set_format)
        // List item 1 of the format dialog stores "m3u8".
        pick(1)
        assertEquals("m3u8", Prefs.liveFormat(app))
        click(R.string.set_buffer)
        pick(2)
        assertEquals(2, Prefs.buffer(app))
        assertEquals(str(R.string.set_buffer_large), row(R.string.set_buffer).text.toString())
        click(R.string.set_sort)
        pick(2)
        assertEquals(2, Prefs.sort(app))
        app.getSharedPreferences("positions", 0).edit().putLong("u", 1).apply()
        Library.saveProgress(app, Saved("vod", "201", "Edge of Night", "", "mp4", pos = 1, dur = 2))
        // Clearing history empties both the positions preferences and the progress list.
        click(R.string.set_history)
        assertTrue(app.getSharedPreferences("positions", 0).all.isEmpty())
        assertTrue(Library.progress(app).isEmpty())
        // The accent is read before the change; the settings screen already open keeps its theme,
        // so the new accent is checked on a newly opened MainActivity.
        val blue = accent(settings)
        click(R.string.set_theme)
        pick(1)
        assertEquals(1, Prefs.theme(app))
        val main = open<MainActivity>()
        assertNotEquals(blue, accent(main))
        // The selected tab takes the theme's accent too.
        assertEquals(accent(main), (main.findViewById<View>(R.id.tabHome).background.current as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun adultContentNeedsTheFourDigitPin() {
        login()
        settings = open()
        click(R.string.set_adult)
        // Two digits are refused with pin_invalid, and adult content stays hidden.
        pin("12")
        assertEquals(str(R.string.pin_invalid), ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.hideAdult(app))
        click(R.string.set_adult)
        // The first valid PIN is stored and adult content is shown at the same time.
        pin("1234")
        assertFalse(Prefs.hideAdult(app))
        assertEquals(str(R.string.set_pin_set), row(R.string.set_pin).text.toString())
        // Hiding again needs no PIN; showing again does, and a wrong one is refused.
        click(R.string.set_adult)
        assertTrue(Prefs.hideAdult(app))
        click(R.string.set_adult)
        pin("4321")
        assertEquals(str(R.string.pin_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(Prefs.hideAdult(app))
        // A new PIN only after the current one.
        click(R.string.set_pin)
        // The current PIN is asked first, then the new one.
        pin("1234")
        pin("5555")
        assertTrue(Prefs.checkPin(app, "5555"))
        assertFalse(Prefs.checkPin(app, "1234"))
    }

    @Test
    fun logoutForgetsTheSession() {
        login()
        settings = open()
        Library.toggleFavorite(app, Saved("vod", "201", "Edge of Night", "", "mp4"))
        click(R.string.set_logout)
        // The logout confirmation only acts after its positive button is pressed.
        ok()
        val next = started(settings)!!
        assertEquals(LoginActivity::class.java.name, next.component?.className)
        // CLEAR_TASK means the login screen replaces the whole stack.
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        Session.load(app)
        assertFalse(Session.isSet)
        // Logging out also empties the favorites saved before it.
        assertTrue(Library.favorites(app).isEmpty())
    }

    @Test
    fun movedServerIsReplacedByAListedOne() {
        login(server = "http://old.example")
        open<MainActivity>()
        // Session.base turns to the listed server before its login is tried: wait until it is saved.
        assertTrue(settle { app.getSharedPreferences("session", 0).getString("base", "") == Config.SERVER_URL })
        // Clearing Session.base first proves the value comes back from storage, not from memory.
        Session.base = ""
        Session.load(app)
        assertEquals(Config.SERVER_URL, Session.base)
    }

    @Test
    fun movedServerWithoutTheLoginSendsToLogin() {
        // The listed server rejects this password, so the main screen gives up and sends the user
        // to log in again.
        login(pass = "old", server = "http://old.example")
        val main = open<MainActivity>()
        assertTrue(settle { main.isFinishing })
        assertEquals(LoginActivity::class.java.name, started(main)?.component?.className)
        assertEquals(str(R.string.server_moved), ShadowToast.getTextOfLatestToast())
        Session.load(app)
        assertFalse(Session.isSet)
    }

    @Test
    fun updateIsOfferedDownloadedAndHandedToTheInstaller() {
        login()
        val main = open<MainActivity>()
        // As shipped, the panel's version is not read (Config.CHECK_UPDATES is off).
        settle { Remote.saved(app) != null }
        assertNull(Remote.saved(app)!!.version)
        // Offered directly with a fixed AppVersion, since the config carries no version here.
        Updater.offer(main, AppVersion(2, "2.0", "http://server.example/turbo-2.0.apk", "Faster start.", false))
        val offer = dialog()
        assertTrue(offer.isShowing)
        // Confirming starts the download; the installer intent is started only once it finishes,
        // hence the wait.
        ok(offer)
        lateinit var install: Intent
        assertTrue(settle { started(main)?.also { install = it } != null })
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI reads back the downloaded file, whose body here is the text "turbo 2.0
        // 2".
        assertEquals("turbo 2.0 2", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
        assertTrue(app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions!!.contains(android.Manifest.permission.REQUEST_INSTALL_PACKAGES))
    }
}
