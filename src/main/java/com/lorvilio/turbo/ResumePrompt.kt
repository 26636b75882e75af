/*
 * Offers a resume dialog before playback. It appears only when the resume setting is on and the
 * "positions" preferences hold a positive position keyed by the url; otherwise play runs at once.
 * Continue dismisses the dialog and plays. Restart first clears the stored position and the
 * Library progress, then plays.
 */
package com.lorvilio.turbo

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.math.min

// Shared "resume where you left off" dialog, offered before playback starts.
object ResumePrompt {

    // Ask only when there's a saved position; otherwise play() runs right away.
    fun ask(
        activity: AppCompatActivity,
        title: String,
        url: String,
        kind: String,
        id: String,
        play: () -> Unit,
    ) {
        val store = activity.getSharedPreferences("positions", Context.MODE_PRIVATE)
        // A missing key reads as 0, so an unseen url falls through to play at once.
        val resumeAt = store.getLong(url, 0)
        if (!Prefs.resume(activity) || resumeAt <= 0) {
            play()
            return
        }

        val view = activity.layoutInflater.inflate(R.layout.dialog_resume, null)
        view.findViewById<TextView>(R.id.resumeTitle).text = title
        view.findViewById<TextView>(R.id.resumeAt).text =
            activity.getString(R.string.resume_at, clock(resumeAt))

        val dialog = AlertDialog.Builder(activity).setView(view).create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val cont = view.findViewById<Button>(R.id.resumeContinue)
        cont.setOnClickListener { dialog.dismiss(); play() }
        view.findViewById<Button>(R.id.resumeRestart).setOnClickListener {
            // Removing the key before play means the next ask for this url skips the dialog.
            store.edit().remove(url).apply()
            Library.removeProgress(activity, kind, id)
            dialog.dismiss()
            play()
        }

        // Size the window explicitly: a fixed card width capped to the screen.
        dialog.show()
        val dm = activity.resources.displayMetrics
        // At density 2.0 on a 1080 px wide screen, w = min(760, 1080 - 64) = 760 px.
        val w = min((380 * dm.density).toInt(), dm.widthPixels - (32 * dm.density).toInt())
        dialog.window?.setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT)
        // Continue starts focused, so a key or D-pad press picks resuming.
        cont.requestFocus()
    }

    internal fun clock(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // 3725000 ms gives s 3725, h 1, m 2, sec 5, so "1:02:05"; 65000 ms gives "1:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }
}
