/*
 * Offers an in-app update when the given AppVersion has a higher version code than the installed
 * package, downloads the APK into the cache with a progress dialog, then hands it to the system
 * installer. Control runs offer → download → fetch, with fetch on the IO dispatcher. The only
 * shared state is the asked flag, which stops repeat offers for the rest of the process. For
 * mandatory versions, download clears the flag and calls offer again after every attempt, so the
 * dialog keeps coming back.
 */
package com.lorvilio.turbo

import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object Updater {

    /**
     * Lives on the singleton object, so it holds for the whole process, not one activity. It is
     * set before the dialog is shown and cleared only on the mandatory path in download.
     */
    private var asked = false   //  ofrecer solo una vez por sesión (salvo mandatoria)

    fun offer(activity: AppCompatActivity, v: AppVersion) {
        // Skips the offer when one was already made, no APK URL is given, the version is not newer
        // (offered 42 against installed 42 is skipped), or the activity is going away.
        if (asked || v.apk.isBlank() || v.code <= installedCode(activity) ||
            activity.isFinishing || activity.isDestroyed) return
        asked = true

        val title = activity.getString(
            R.string.upd_title,
            v.name.ifBlank { v.code.toString() }
        )
        val notes = v.notes.ifBlank {
            activity.getString(R.string.upd_default)
        }

        AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(notes)
            .setCancelable(!v.mandatory)   //  mandatoria = no se puede cerrar
            .setPositiveButton(R.string.upd_now) { _, _ -> download(activity, v) }
            .apply {
                // A mandatory dialog has no negative button and cannot be cancelled, so Update now
                // is the only way out.
                if (!v.mandatory) setNegativeButton(R.string.upd_later, null)
            }
            .show()
    }

    private fun download(activity: AppCompatActivity, v: AppVersion) {
        val progress = AlertDialog.Builder(activity)
            .setTitle(R.string.upd_downloading)
            .setMessage("0%")
            .setCancelable(false)
            .show()

        // The coroutine belongs to the activity's lifecycle. If it is cancelled, the rethrow below
        // skips dismiss and any re-offer.
        activity.lifecycleScope.launch {
            val apk = try {
                fetch(activity, v.apk) { pct ->
                    progress.setMessage("$pct%")
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e   //  nunca tragarse la cancelación estructurada
            } catch (e: Exception) {
                null
            }

            progress.dismiss()
            if (apk == null) {
                Toast.makeText(activity, R.string.upd_failed, Toast.LENGTH_LONG).show()
            } else {
                // The URI authority is the package name plus ".files". The read-grant flag lets
                // the installer open a file kept in this app's private cache.
                val uri = FileProvider.getUriForFile(
                    activity, activity.packageName + ".files", apk
                )
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                )
            }
            // This runs whether the installer started or the download failed.
            if (v.mandatory) {
                asked = false
                offer(activity, v)   //  seguir insistiendo hasta que instale
            }
        }
    }

    private suspend fun fetch(
        activity: AppCompatActivity,
        url: String,
        onProgress: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // Every download writes to the same cache file and replaces the previous APK.
        val dir = File(activity.cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "LorviLioTV.apk")
        // Timeouts are in milliseconds: 15 s to connect and 60 s for each read.
        val conn = (URL(url).openConnection() as java.net.HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            // Reading responseCode sends the request. Any status outside 2xx is raised as an
            // IOException.
            if (conn.responseCode !in 200..299)
                throw java.io.IOException("HTTP ${conn.responseCode}")
            // contentLength is -1 when the server sends no length. In that case no progress is
            // reported and the completeness check is skipped.
            val total = conn.contentLength.toLong()
            var done = 0L
            var lastPct = -1
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        done += n
                        if (total > 0) {
                            // Multiplying before dividing keeps precision. For example, 3 276 800
                            // of 6 553 600 bytes gives 50.
                            val pct = (done * 100 / total).toInt()
                            // The callback switches to the main thread only when the whole percent
                            // changes, so there are at most 101 updates.
                            if (pct != lastPct) {
                                lastPct = pct
                                withContext(Dispatchers.Main) { onProgress(pct) }
                            }
                        }
                    }
                }
            }
            if (total > 0 && done != total)
                throw java.io.IOException("download incompleto")
        } finally {
            conn.disconnect()
        }
        out
    }

    @Suppress("DEPRECATION")
    private fun installedCode(activity: AppCompatActivity): Long {
        val pi = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // longVersionCode exists from API 28. Older devices use the deprecated int versionCode,
        // which is why the deprecation warning is suppressed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            pi.longVersionCode
        else
            pi.versionCode.toLong()
    }
}
