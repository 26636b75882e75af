package com.lorvilio.turbo

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import coil.dispose
import coil.load

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Adaptador compartido (canal / carátula / póster). */
// scope: donde se lanzan las cargas de carátula y de EPG.
class ItemAdapter(
    private val scope: CoroutineScope,
    private val onClick: (Item, List<Item>) -> Unit,
    private val onLongClick: (Item) -> Boolean,
    private val isFavorite: (Item) -> Boolean
) : RecyclerView.Adapter<ItemAdapter.VH>() {
    companion object { const val CARD = 0; const val ROW = 1; const val POSTER = 2; const val POSTER_ROW = 3 }

    private var items: List<Item> = emptyList()
    private var mode = CARD

    fun submit(list: List<Item>, newMode: Int) {
        items = list; mode = newMode; notifyDataSetChanged()
    }

    /**
     * Every position shares the current mode, so a list never mixes layouts. Changing the mode
     * through submit changes the view type, and RecyclerView then creates new holders with the
     * other layout.
     */
    override fun getItemViewType(position: Int): Int = mode

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val layout = when (viewType) {
            CARD -> R.layout.item_card
            ROW -> R.layout.item_channel_row
            POSTER_ROW -> R.layout.item_poster_row
            else -> R.layout.item_poster
        }
        val v = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val holder = VH(v)
        // Las esquinas redondeadas se recortan por el contorno.
        holder.img.clipToOutline = true
        // En carátulas el nombre pasa a blanco con foco y a un tono suave sin él.
        if (viewType == CARD) {
            v.setOnFocusChangeListener { view, hasFocus ->
                holder.name.setTextColor(view.context.getColor(if (hasFocus) R.color.white else R.color.soft))
            }
        }
        // Zoom de foco (FocusFx) según el tipo de vista.
        FocusFx.attach(holder.itemView, if (viewType == ROW) 1.02f else 1.06f)
        return holder
    }

    override fun getItemCount() = items.size

    override fun onViewRecycled(holder: VH) { holder.job?.cancel() }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        // A lookup still pending from the previous item is cancelled before this view takes the
        // new id.
        holder.job?.cancel()
        // Guardia anti "foto cruzada": el scroll rápido recicla las vistas; si la respuesta asíncrona de
        // un ítem que ya se recicló quiere pintar en esta, lo descartamos por el id — nunca se muestra la
        // carátula del ítem anterior. boundId es la identidad vigente de la vista.
        holder.boundId = item.id
        holder.name.text = if (isFavorite(item)) "★ ${item.name}" else item.name
        holder.num?.text = item.num
        holder.qual?.let { label ->
            label.text = item.quality
            label.visibility = if (item.quality.isEmpty()) View.GONE else View.VISIBLE
        }
        holder.progress?.let { bar ->
            bar.progress = item.progress.coerceAtLeast(0)
            bar.visibility = if (item.progress >= 0) View.VISIBLE else View.GONE
        }
        // En carátulas la imagen es el protagonista: recorte de relleno. En canal, logo completo.
        if (getItemViewType(position) >= POSTER) {
            holder.img.scaleType = if (item.kind == "live") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        }
        val filmLike = item.kind == "vod" || item.kind == "series"
        if (item.icon.isBlank()) {
            // Sin carátula propia: cancelamos la carga previa, limpiamos la imagen y buscamos una con Covers.
            holder.img.dispose(); holder.img.setImageDrawable(null)
            if (filmLike) findCover(holder, item)
        } else {
            holder.img.load(item.icon) {
                crossfade(false)
                // The fallback search on load error is only for vod and series. Other kinds are
                // left without an image.
                if (filmLike) listener(onError = { _, _ ->
                    // La URL del panel no cargó: si este ViewHolder sigue siendo el mismo
                    // (el id no cambió por reciclado), intentamos buscar otra carátula.
                    if (holder.boundId == item.id) findCover(holder, item)
                })
            }
        }
        holder.epgNow?.let { bindEpg(holder, item) }
        holder.itemView.setOnClickListener {
            // The position is read at click time, not captured at bind, because the list can be
            // replaced in between. It is -1 while the holder has no adapter position.
            holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onClick(items[it], items) }
        }
        holder.itemView.setOnLongClickListener {
            holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { pos ->
                val changed = onLongClick(items[pos])
                // onLongClick may replace the list, so pos is checked again before the refresh.
                // The returned value decides whether the long press counts as consumed.
                if (changed && pos < items.size) notifyItemChanged(pos); changed
            } ?: false
        }
    }

    // Carátula: caché al instante (sin parpadeo al reciclar); si no está, se busca tras 300 ms
    // y se aplica SOLO si el ViewHolder no se reutilizó con otro ítem.
    private fun findCover(holder: VH, item: Item) {
        val ctx = holder.itemView.context
        val cached = Covers.cached(ctx, item.kind, item.id)
        if (cached != null) {
            // A blank cached value ends the lookup with no search and no image. A cached value
            // equal to item.icon is not reloaded.
            if (cached.isNotBlank() && cached != item.icon) holder.img.load(cached) { crossfade(false) }
            return
        }
        holder.job?.cancel()
        holder.job = scope.launch {
            // The delay lets a quick scroll cancel the job before any request goes out.
            delay(300) // debounce: no pedir la carátula al pasar rápido por encima
            val url = Covers.find(ctx, item.kind, item.id, item.icon)
            // A blank url means no cover was found, and the image stays empty.
            if (holder.boundId == item.id && url.isNotBlank()) {
                holder.img.load(url) { crossfade(false) }
            }
        }
    }

    // EPG "ahora / luego" con barra de progreso: caché al instante; si no hay y es un canal en vivo,
    // se pide tras 350 ms y se aplica solo si la vista sigue enlazada al mismo ítem.
    private fun bindEpg(holder: VH, item: Item) {
        val cached = Epg.cached(item.id)
        showEpg(holder, cached)
        if (cached == null && item.kind == "live") {
            holder.job = scope.launch {
                delay(350)
                val list = Epg.get(item.id)
                if (holder.boundId == item.id) showEpg(holder, list)
            }
        }
    }

    private fun showEpg(holder: VH, list: List<Program>?) {
        val now = System.currentTimeMillis() / 1000
        // now is in seconds, and `until` leaves end out, so a program ending at the same second
        // another starts never matches twice. With no list or no match, cur is -1.
        val cur = list?.indexOfFirst { now in it.start until it.end } ?: -1
        val nowP = if (list != null && cur >= 0) list[cur] else null
        val nextP = if (list != null && cur >= 0) list.getOrNull(cur + 1) else null
        // Sin programa: se reserva el hueco (INVISIBLE) o se colapsa (GONE) según Epg.reserveSpace().
        val vis = if (Epg.reserveSpace()) View.INVISIBLE else View.GONE
        holder.epgNow?.apply {
            text = nowP?.let { context.getString(R.string.epg_now, it.title) } ?: ""
            visibility = if (nowP != null) View.VISIBLE else vis
        }
        holder.epgNext?.apply {
            text = nextP?.let { context.getString(R.string.epg_next, it.title) } ?: ""
            visibility = if (nextP != null) View.VISIBLE else vis
        }
        holder.epgBar?.apply {
            if (nowP != null && nowP.end > nowP.start) {
                // The result is the elapsed share of the current program as 0–100. For example,
                // start 1000, end 4600 and now 2800 give 1800*100/3600 = 50.
                progress = (((now - nowP.start) * 100L) / (nowP.end - nowP.start)).toInt()
                visibility = View.VISIBLE
            } else visibility = vis
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val img: ImageView = v.findViewById(R.id.img)
        val name: TextView = v.findViewById(R.id.name)
        val num: TextView? = v.findViewById(R.id.num)
        val qual: TextView? = v.findViewById(R.id.qual)
        val progress: ProgressBar? = v.findViewById(R.id.progress)
        val epgNow: TextView? = v.findViewById(R.id.epgNow)
        val epgNext: TextView? = v.findViewById(R.id.epgNext)
        val epgBar: ProgressBar? = v.findViewById(R.id.epgBar)
        var job: Job? = null
        var boundId: String = ""   // id del ítem actualmente enlazado a esta vista (guardia anti foto cruzada)
    }
}
