/*
 * Shows a list of strings as inflated TextViews and keeps at most one row marked selected. submit
 * replaces the items and the selection and redraws everything. A tap moves the selection, redraws
 * the old and new rows, then reports the tapped position through onClick.
 */
package com.lorvilio.turbo

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Simple TextView list (categories / chips). */
class TextAdapter(
    private val layout: Int,
    private val onClick: (Int) -> Unit,
) : RecyclerView.Adapter<TextAdapter.VH>() {

    private var items: List<String> = emptyList()
    /**
     * -1 means no row is selected, so binding marks none.
     */
    private var selected: Int = -1

    fun submit(list: List<String>, sel: Int = -1) {
        items = list; selected = sel
        notifyDataSetChanged()
    }

    class VH(val tv: TextView) : RecyclerView.ViewHolder(tv)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val tv = LayoutInflater.from(parent.context).inflate(layout, parent, false) as TextView
        /**
         * The focus effect depends on the layout; any other layout gets no effect.
         */
        when (layout) {
            R.layout.item_cat -> FocusFx.attachSlide(tv)
            R.layout.item_chip -> FocusFx.attach(tv, 1.05f)
        }
        return VH(tv)
    }
    override fun getItemCount() = items.size

    override fun onBindViewHolder(h: VH, position: Int) {
        h.tv.text = items[position]
        h.tv.isSelected = position == selected
        h.tv.setOnClickListener {
            // The position is read when the tap happens because it can shift after binding; a
            // negative value means the holder is no longer tied to an item, so the tap is ignored.
            val p = h.bindingAdapterPosition
            if (p < 0) return@setOnClickListener
            val old = selected
            selected = p
            // The old row is redrawn only when one was selected, which clears its highlight.
            if (old >= 0) notifyItemChanged(old)
            notifyItemChanged(p)
            onClick(p)
        }
    }
}
