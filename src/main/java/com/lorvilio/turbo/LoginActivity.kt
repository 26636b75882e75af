/*
 * Signs a user in by trying each server from the remote list in turn with typed or saved
 * credentials, then opens the main screen. showSaved fills a list of stored accounts: tapping a
 * row fills the fields and logs in, and a long press forgets the account and rebuilds the list.
 * login refuses blank fields and ignores a second attempt while job is still active. The attempt
 * runs on lifecycleScope and ends one of two ways: it stores the session and account and finishes,
 * or it re-enables the button and picks an error message from the counts of refused and
 * unreachable servers.
 */
package com.lorvilio.turbo

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Login with user and password against the panel's servers, plus the saved accounts. */
class LoginActivity : AppCompatActivity() {
    private lateinit var user: EditText
    private lateinit var pass: EditText
    private lateinit var btnLogin: Button
    private lateinit var msg: TextView
    private var job: Job? = null

    override fun onCreate(b: Bundle?) {
        // The theme is set before super.onCreate so that the layout inflated below picks it up.
        setTheme(Prefs.themeRes(this))
        super.onCreate(b)
        setContentView(R.layout.activity_login)
        Catalog.init(this)
        user = findViewById(R.id.user)
        pass = findViewById(R.id.pass)
        btnLogin = findViewById(R.id.btnLogin)
        msg = findViewById(R.id.msg)
        btnLogin.setOnClickListener { login(user.text.toString(), pass.text.toString()) }
        showSaved()
    }

    private fun showSaved() {
        val accounts = Accounts.list(this)
        val box = findViewById<LinearLayout>(R.id.savedList)
        box.removeAllViews()
        // The whole saved-accounts box is hidden when there is nothing stored.
        findViewById<View>(R.id.savedBox).visibility = if (accounts.isEmpty()) View.GONE else View.VISIBLE
        for ((u, p) in accounts) {
            val row = LayoutInflater.from(this).inflate(R.layout.item_account, box, false) as TextView
            row.text = u
            // The fields are filled so the chosen account stays visible, but login gets u and p
            // directly rather than re-reading the fields.
            row.setOnClickListener { user.setText(u); pass.setText(p); login(u, p) }
            row.setOnLongClickListener {
                Accounts.forget(this, u)
                Toast.makeText(this, R.string.saved_removed, Toast.LENGTH_SHORT).show()
                // The list is rebuilt from Accounts so the removed row disappears, and the box
                // hides once the last account is gone.
                showSaved()
                true
            }
            box.addView(row)
        }
    }

    private fun login(u: String, p: String) {
        if (u.isBlank() || p.isBlank()) { msg.setText(R.string.fill_all); return }
        // While an attempt is running, further taps and row clicks do nothing.
        if (job?.isActive == true) return
        job = lifecycleScope.launch {
            msg.setText(R.string.connecting)
            btnLogin.isEnabled = false
            // Blank entries are dropped; if none remain the loop is skipped and the message
            // becomes servers_none.
            val servers = Remote.load(this@LoginActivity).servers.filter { it.isNotBlank() }
            // Each server is asked in turn; the first that accepts the login wins.
            var refused = 0
            var unreachable = 0
            for (server in servers) {
                // Cancellation is rethrown so that leaving the screen stops the attempt instead of
                // counting as a dead server; any other exception marks the server unreachable and
                // moves on.
                val ok = try { Xtream.check(server, u, p) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { unreachable++; continue }
                // A false result means the server answered but rejected these credentials.
                if (!ok) { refused++; continue }
                Session.set(server, u, p)
                Session.save(this@LoginActivity)
                Accounts.remember(this@LoginActivity, u, p)
                startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                // The login screen is finished so Back from the main screen does not return here.
                finish()
                return@launch
            }
            btnLogin.isEnabled = true
            // With 3 servers, 3 refusals give bad_login, 3 failures give no_server, and 2 refusals
            // plus 1 failure give login_mixed.
            msg.setText(when {
                servers.isEmpty() -> R.string.servers_none
                unreachable == 0 -> R.string.bad_login
                refused == 0 -> R.string.no_server
                else -> R.string.login_mixed
            })
        }
    }
}
