/*
 * Checks the launch routing, the login form and the saved-accounts list. type fills both fields,
 * presses login and waits until the activity finishes or the message shows something other than
 * the connecting text, then returns that message. Tests compare it with string resources or check
 * which activity was started.
 */
package com.lorvilio.turbo

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1 to 3: the start, the login and the saved accounts. */
class StartLoginTest : AppTest() {
    @Test
    fun startOpensLoginWithoutSessionAndMainWithOne() {
        // Without a session, MainActivity starts LoginActivity and finishes; after login it stays
        // open and shows the home list.
        val first = open<MainActivity>()
        assertEquals(LoginActivity::class.java.name, started(first)?.component?.className)
        assertTrue(first.isFinishing)
        login()
        val main = open<MainActivity>()
        assertFalse(main.isFinishing)
        assertTrue(main.findViewById<View>(R.id.homeList).isShown)
    }

    private fun type(a: LoginActivity, user: String, pass: String): String {
        a.findViewById<EditText>(R.id.user).setText(user)
        a.findViewById<EditText>(R.id.pass).setText(pass)
        a.findViewById<View>(R.id.btnLogin).performClick()
        val msg = a.findViewById<TextView>(R.id.msg)
        // Waiting on isFinishing as well covers a successful login, after which the message may
        // still read connecting.
        settle { a.isFinishing || (msg.text.isNotEmpty() && msg.text != str(R.string.connecting)) }
        return msg.text.toString()
    }

    @Test
    fun loginSavesSessionAndAccount() {
        val a = open<LoginActivity>()
        type(a, "demo", "demo")
        assertEquals(MainActivity::class.java.name, started(a)?.component?.className)
        Session.base = ""
        Session.load(app)
        assertEquals("demo", Session.user)
        // The account is remembered as a user and password pair.
        assertEquals(listOf("demo" to "demo"), Accounts.list(app))
    }

    @Test
    fun loginErrors() {
        val a = open<LoginActivity>()
        // A blank password counts as missing and gets fill_all.
        assertEquals(str(R.string.fill_all), type(a, "demo", " "))
        assertEquals(str(R.string.bad_login), type(a, "demo", "wrong"))
        assertNull(started(a))
        // With no panel at all the fixed server is still tried, and it can't be reached.
        val port = System.getProperty("http.proxyPort")
        System.setProperty("http.proxyPort", "1")
        try { assertEquals(str(R.string.no_server), type(a, "demo", "demo")) } finally { System.setProperty("http.proxyPort", port) }
    }

    @Test
    fun savedAccountsLogInWithATapAndGoWithALongPress() {
        // The later account is shown first.
        Accounts.remember(app, "ana", "1234")
        Accounts.remember(app, "demo", "demo")
        val a = open<LoginActivity>()
        val list = a.findViewById<LinearLayout>(R.id.savedList)
        assertTrue(a.findViewById<View>(R.id.savedBox).isShown)
        assertEquals(listOf("demo", "ana"), texts(list))
        // A long press removes the account from both the list and the stored accounts.
        list.getChildAt(1).performLongClick()
        assertEquals(listOf("demo"), texts(list))
        assertEquals(listOf("demo"), Accounts.list(app).map { it.first })
        // A tap logs in with the stored password.
        list.getChildAt(0).performClick()
        settle { a.isFinishing }
        assertEquals(MainActivity::class.java.name, started(a)?.component?.className)
        assertEquals("demo", Session.user)
    }
}
