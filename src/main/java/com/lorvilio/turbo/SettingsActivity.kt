/*
 * Builds a settings screen by inflating header and title/value rows into one LinearLayout; each
 * row's click handler reads the current value from Prefs, stores the new one and rewrites the
 * value TextView that row() returns. Multi-option settings go through choice() single-choice
 * dialogs, and PIN entry goes through askPin(), whose callback runs only on OK. onCreate applies
 * the saved theme, loads Session, builds the list and then fills the account row asynchronously
 * through loadAccount. Showing adult content requires checking or creating a 4-digit PIN, while
 * hiding it does not; logout clears session and caches and restarts at the login screen in a fresh
 * task.
 */
package com.lorvilio.turbo

import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Preferências + conta + sobre, numa lista única. Tudo nasce de
 *  Prefs/Session; os dados da conta são lidos à parte e o conteúdo adulto
 *  é destrancado com PIN. */
class SettingsActivity : AppCompatActivity() {

    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView so that inflated views
        // pick it up; after the theme row calls recreate(), this line is what applies the new
        // choice.
        setTheme(Prefs.themeRes(this))   // recreate() no tema precisa disso de verdade
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        Catalog.init(this)
        list = findViewById(R.id.list)

        Session.load(this)
        buildList()
        // accountValue is assigned inside buildList, so loading can only start once the row
        // exists; until then the row shows the loading text.
        accountValue?.let { loadAccount(it) }
    }

    private var accountValue: TextView? = null

    /** Monta a lista — chamado ao abrir. */
    private fun buildList() {
        // ── Conta ──────────────────────────────────────────────────────────
        header(R.string.set_account)
        // The click handler is empty because this row only displays data; the TextView is kept so
        // loadAccount can replace its text later.
        accountValue = row(getString(R.string.set_account_info),
                           getString(R.string.set_account_loading)) {}
        row(getString(R.string.set_logout), getString(R.string.set_logout_value)) {
            AlertDialog.Builder(this)
                .setMessage(R.string.set_logout_confirm)
                .setPositiveButton(R.string.set_logout) { _, _ -> logout() }
                .setNegativeButton(R.string.cancel, null).show()
        }

        // ── Reprodutor ─────────────────────────────────────────────────────
        header(R.string.set_player)

        // Ao vivo: TS ou HLS (m3u8).
        fun liveIdx() = if (Prefs.liveFormat(this) == "m3u8") 1 else 0
        val formats = arrayOf(getString(R.string.set_format_ts), getString(R.string.set_format_hls))
        // liveIdx maps a stored "m3u8" to index 1 and any other value, including an unset one, to
        // 0 (TS).
        row(getString(R.string.set_format), formats[liveIdx()]) { v ->
            choice(R.string.set_format, formats, liveIdx()) {
                // Index 1 stores "m3u8" and every other index stores "ts", which mirrors liveIdx.
                Prefs.setLiveFormat(this, if (it == 1) "m3u8" else "ts")
                v.text = formats[it]
            }
        }

        // Agrupar canais: liga/desliga.
        row(getString(R.string.set_group), groupText(Prefs.groupChannels(this))) { v ->
            val now = !Prefs.groupChannels(this)
            // The toggle stores the inverse of the current value, then relabels the row from that
            // same value, so the label and the stored value stay in step.
            Prefs.setGroupChannels(this, now)
            v.text = groupText(now)
        }

        // The quality labels are the Quality.ORDER strings themselves, so the stored string is
        // shown as is. If the stored value is not in ORDER, indexOf returns -1 and the dialog
        // opens with nothing checked.
        val quals = Quality.ORDER.toTypedArray()
        row(getString(R.string.set_quality), Prefs.preferQuality(this)) { v ->
            choice(R.string.set_quality, quals, quals.indexOf(Prefs.preferQuality(this))) {
                Prefs.setPreferQuality(this, quals[it]); v.text = quals[it]
            }
        }

        val buffers = arrayOf(getString(R.string.set_buffer_small),
                              getString(R.string.set_buffer_normal),
                              getString(R.string.set_buffer_large))
        // coerceIn keeps the display index inside the array; for example, a stored 5 shows the
        // third label.
        row(getString(R.string.set_buffer), buffers[Prefs.buffer(this).coerceIn(0, 2)]) { v ->
            choice(R.string.set_buffer, buffers, Prefs.buffer(this)) {
                Prefs.setBuffer(this, it); v.text = buffers[it]
            }
        }

        val resizes = arrayOf(getString(R.string.set_resize_fit), getString(R.string.set_resize_zoom),
                              getString(R.string.set_resize_fill))
        row(getString(R.string.set_resize), resizes[Prefs.resize(this).coerceIn(0, 2)]) { v ->
            choice(R.string.set_resize, resizes, Prefs.resize(this)) {
                Prefs.setResize(this, it); v.text = resizes[it]
            }
        }

        row(getString(R.string.set_resume), onOff(Prefs.resume(this))) { v ->
            val now = !Prefs.resume(this); Prefs.setResume(this, now); v.text = onOff(now)
        }
        row(getString(R.string.set_autoskip), autoSkipText(Prefs.autoSkip(this))) { v ->
            val now = !Prefs.autoSkip(this); Prefs.setAutoSkip(this, now); v.text = autoSkipText(now)
        }
        row(getString(R.string.set_autonext), onOff(Prefs.autoNext(this))) { v ->
            val now = !Prefs.autoNext(this); Prefs.setAutoNext(this, now); v.text = onOff(now)
        }

        // ── Aparência ──────────────────────────────────────────────────────
        header(R.string.set_look)
        val themes = arrayOf(getString(R.string.theme_0), getString(R.string.theme_1))
        // recreate() runs only when the pick differs from the stored theme, so choosing the
        // current theme does nothing. Recreating reruns onCreate, which rebuilds the whole list.
        row(getString(R.string.set_theme), themes[Prefs.theme(this).coerceIn(0, 1)]) {
            choice(R.string.set_theme, themes, Prefs.theme(this).coerceIn(0, 1)) { idx ->
                if (idx != Prefs.theme(this)) { Prefs.setTheme(this, idx); recreate() }
            }
        }

        // ── Controle de pais ───────────────────────────────────────────────
        header(R.string.set_parental)
        // This is declared lateinit because toggleAdult needs the PIN row, which is created later;
        // it is assigned before any click can run.
        lateinit var pinValue: TextView
        fun toggleAdult(v: TextView) {
            if (!Prefs.hideAdult(this)) {   // esconder é livre; liberar pede o PIN
                Prefs.setHideAdult(this, true); v.text = adultText(true)
            } else if (Prefs.hasPin(this)) {
                askPin(R.string.pin_enter) { pin ->
                    if (Prefs.checkPin(this, pin)) {
                        Prefs.setHideAdult(this, false); v.text = adultText(false)
                    } else toast(R.string.pin_wrong)
                }
            } else {    // primeira liberação: cria o PIN
                // On the first unlock there is no PIN yet, so the entered value becomes the PIN.
                // The input is capped at 4 digits, so shorter entries are rejected here, and the
                // PIN row is updated to show that a PIN is set.
                askPin(R.string.pin_create) { pin ->
                    if (pin.length == 4) {
                        Prefs.setPin(this, pin); pinValue.setText(R.string.set_pin_set)
                        Prefs.setHideAdult(this, false); v.text = adultText(false)
                    } else toast(R.string.pin_invalid)
                }
            }
        }
        row(getString(R.string.set_adult), adultText(Prefs.hideAdult(this))) { toggleAdult(it) }

        // When a PIN exists, changing it first asks for the current PIN, and setNew runs only if
        // that check passes; without a PIN, setNew runs directly.
        pinValue = row(getString(R.string.set_pin),
                       getString(if (Prefs.hasPin(this)) R.string.set_pin_set else R.string.set_pin_none)) { v ->
            fun setNew() = askPin(R.string.pin_new) { pin ->
                if (pin.length == 4) {
                    Prefs.setPin(this, pin); v.setText(R.string.set_pin_set); toast(R.string.pin_saved)
                } else toast(R.string.pin_invalid)
            }
            if (Prefs.hasPin(this)) askPin(R.string.pin_current) {
                if (Prefs.checkPin(this, it)) setNew() else toast(R.string.pin_wrong)
            } else setNew()
        }

        // ── Conteúdo & dados ───────────────────────────────────────────────
        header(R.string.set_content)
        val sorts = arrayOf(getString(R.string.set_sort_recent), getString(R.string.set_sort_server),
                            getString(R.string.set_sort_az))
        row(getString(R.string.set_sort), sorts[Prefs.sort(this).coerceIn(0, 2)]) { v ->
            choice(R.string.set_sort, sorts, Prefs.sort(this)) {
                Prefs.setSort(this, it); v.text = sorts[it]
            }
        }
        row(getString(R.string.refresh_desc), getString(R.string.set_refresh_value)) {
            // Refresh clears the Catalog (with true), clears the EPG and calls Prefs.touch,
            // without leaving the screen.
            Catalog.clear(true); Epg.clear(); Prefs.touch(); toast(R.string.refreshed)
        }
        row(getString(R.string.set_history), getString(R.string.set_history_value)) {
            // Clearing history wipes the whole "positions" preferences file and the Library
            // progress.
            getSharedPreferences("positions", MODE_PRIVATE).edit().clear().apply()
            Library.clearProgress(this)
            toast(R.string.set_history_done)
        }

        // ── Sobre ──────────────────────────────────────────────────────────
        header(R.string.set_about)
        // Falls back to an empty string if versionName is null or the package lookup throws.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName ?: ""
        } catch (_: Exception) { "" }
        row(getString(R.string.set_version), version) {}
    }

    private fun loadAccount(tv: TextView) {
        // The coroutine is tied to the activity lifecycle, so it is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            tv.text = try {
                val a = Xtream.account()
                val exp = a.expires?.let { ts ->
                    val d = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(ts * 1000))
                    getString(R.string.set_account_exp, d)
                } ?: getString(R.string.set_account_noexp)
                listOf(
                    getString(R.string.set_account_user, Session.user),
                    exp,
                    getString(R.string.set_account_cons, a.activeCons, a.maxCons),
                ).joinToString("\n")
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that lifecycle cancellation is not shown as an
                // account error; any other exception puts the error text in the row.
                throw e
            } catch (_: Exception) {
                getString(R.string.set_account_error)
            }
        }
    }

    private fun logout() {
        // Session is cleared first, then the catalog, EPG and library caches. NEW_TASK together
        // with CLEAR_TASK removes this activity and its back stack, so Back cannot return to
        // settings.
        Session.clear(this)
        Catalog.clear(); Epg.clear(); Library.clear(this)
        startActivity(Intent(this, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private fun onOff(on: Boolean) = getString(if (on) R.string.on else R.string.off)
    private fun groupText(on: Boolean) = getString(if (on) R.string.set_group_on else R.string.off)
    private fun autoSkipText(on: Boolean) = getString(if (on) R.string.set_autoskip_on else R.string.off)
    private fun adultText(hidden: Boolean) =
        getString(if (hidden) R.string.set_adult_on else R.string.set_adult_off)
    private fun toast(text: Int) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // ── Construção de linhas ───────────────────────────────────────────────

    private fun header(text: Int) {
        // The view is inflated against list with attachToRoot false so it gets the list's layout
        // params, then it is added explicitly.
        val tv = LayoutInflater.from(this).inflate(R.layout.item_setting_header, list, false) as TextView
        tv.setText(text)
        list.addView(tv)
    }

    /** Uma linha título·valor clicável. Devolve o TextView do valor, pra quem
     *  ajusta depois (conta, PIN) poder refletir a mudança. */
    private fun row(title: String, value: String, onClick: (TextView) -> Unit): TextView {
        val v = LayoutInflater.from(this).inflate(R.layout.item_setting, list, false)
        v.findViewById<TextView>(R.id.setTitle).text = title
        val tvValue = v.findViewById<TextView>(R.id.setValue).apply { text = value }
        // The whole row is clickable, and the handler receives the value TextView so it can
        // relabel it.
        v.setOnClickListener { onClick(tvValue) }
        list.addView(v)
        return tvValue
    }

    private fun choice(title: Int, options: Array<String>, current: Int, onPick: (Int) -> Unit) {
        // Picking an option dismisses the dialog, then passes the chosen index to onPick; Cancel
        // calls nothing.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(options, current) { d, which -> d.dismiss(); onPick(which) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun askPin(title: Int, onOk: (String) -> Unit) {
        val input = EditText(this).apply {
            // A numeric password input type shows a number keypad and masks the digits.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            filters = arrayOf(InputFilter.LengthFilter(4))
            setHint(R.string.pin_hint)
        }
        // 20 dp converted to pixels; for example, density 2.0 gives 40 px on the sides and 20 px
        // on top.
        val pad = (20 * resources.displayMetrics.density).toInt()
        val wrap = FrameLayout(this).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        // The OK callback passes the raw text, possibly empty; each caller checks the length or
        // the PIN itself.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(wrap)
            .setPositiveButton(R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(R.string.cancel, null)
            .show()
        // Focus is requested after show() so the field is active when the dialog appears.
        input.requestFocus()
    }
}
