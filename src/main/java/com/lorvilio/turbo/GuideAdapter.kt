/*
 * Shows a channel's program guide as rows with start time, title and optional description; the
 * program airing now also gets a tag and progress bar, and finished ones are dimmed. submit swaps
 * the whole list and redraws every row. Start and end are treated as epoch seconds.
 */
package com.lorvilio.turbo

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GuideAdapter : RecyclerView.Adapter<GuideAdapter.VH>() {
    private var items: List<Program> = emptyList()
    private val clock = SimpleDateFormat("HH:mm", Locale("pt", "BR"))
    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<Program>) { items = list; notifyDataSetChanged() }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_guide, parent, false))
    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: VH, position: Int) {
        val p = items[position]
        // Program times are in seconds, so the millisecond clock is divided by 1000.
        val now = System.currentTimeMillis() / 1000
        // End is exclusive, so a program ending exactly now counts as past.
        val onAir = now in p.start until p.end
        val past = p.end <= now
        holder.time.text = clock.format(Date(p.start * 1000))
        holder.title.text = p.title
        holder.desc.text = p.description
        holder.desc.visibility = if (p.description.isBlank()) View.GONE else View.VISIBLE
        holder.tag.visibility = if (onAir) View.VISIBLE else View.GONE
        holder.bar.visibility = if (onAir) View.VISIBLE else View.GONE
        // Percent elapsed, e.g. start 1000, end 4600, now 2800 gives 1800*100/3600 = 50; the floor
        // of 1 stops division by zero.
        if (onAir) holder.bar.progress =
            ((now - p.start) * 100 / (p.end - p.start).coerceAtLeast(1)).toInt()
        holder.itemView.alpha = if (past) 0.55f else 1f
    }
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val time: TextView = v.findViewById(R.id.gTime)
        val tag: TextView = v.findViewById(R.id.gTag)
        val title: TextView = v.findViewById(R.id.gTitle)
        val desc: TextView = v.findViewById(R.id.gDesc)
        val bar: ProgressBar = v.findViewById(R.id.gBar)
    }
}
