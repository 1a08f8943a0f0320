/*
 * RecyclerView adapter for a compact channel list in which each row shows a zero-padded channel
 * number, a title, a logo loaded through Coil and a badge on the selected row. It keeps two
 * positions: selectedIndex decides which row shows the badge, and focusedIndex follows whichever
 * row last gained focus. submit and setSelectedIndex clamp the selection into range and reset
 * focusedIndex to match it. Clicks are reported through onClick and focus changes through onFocus,
 * and callers can read the latest focused position through focusedIndex().
 */
package com.example.tviptv.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.ImageRequest
import com.example.tviptv.R

class TvChannelMiniAdapter(
    private val onClick: (index: Int) -> Unit,
    private val onFocus: (index: Int) -> Unit = {}
) : RecyclerView.Adapter<TvChannelMiniAdapter.VH>() {

    data class ChannelRow(
        val id: Long,
        val title: String,
        val logoUrl: String?,
        val number: Int
    )

    private var rows: List<ChannelRow> = emptyList()
    private var selectedIndex: Int = 0
    private var focusedIndex: Int = 0

    fun submit(list: List<ChannelRow>) {
        rows = list
        // The upper bound is coerced to at least 0 so that an empty list gives coerceIn(0, 0) and
        // does not throw; with 5 rows, a selection of 7 becomes 4.
        selectedIndex = selectedIndex.coerceIn(0, (rows.size - 1).coerceAtLeast(0))
        focusedIndex = selectedIndex
        notifyDataSetChanged()
    }

    fun setSelectedIndex(i: Int) {
        if (rows.isEmpty()) {
            selectedIndex = 0
            focusedIndex = 0
            return
        }
        // The old index is kept only if it is still valid, so no rebind is requested for a row
        // that no longer exists.
        val old = selectedIndex.takeIf { it in rows.indices }
        // With 10 rows, i = -3 becomes 0 and i = 12 becomes 9.
        selectedIndex = i.coerceIn(rows.indices)
        focusedIndex = selectedIndex
        // Only the rows whose badge changes are rebound, instead of the whole list.
        if (old != null && old != selectedIndex) notifyItemChanged(old)
        notifyItemChanged(selectedIndex)
    }

    fun focusedIndex(): Int = focusedIndex

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val number: TextView = v.findViewById(R.id.tvNumber)
        val logo: ImageView = v.findViewById(R.id.ivLogo)
        val title: TextView = v.findViewById(R.id.tvTitle)
        val badge: View = v.findViewById(R.id.vSelected)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_mini, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = rows[position]
        // Channel 7 is shown as "007", while numbers with three or more digits are left as they
        // are.
        holder.number.text = item.number.toString().padStart(3, '0')
        holder.title.text = item.title

        // INVISIBLE keeps the badge's space in the layout, so rows stay aligned whether or not
        // they are selected.
        holder.badge.visibility = if (position == selectedIndex) View.VISIBLE else View.INVISIBLE

        val logoUrl = item.logoUrl
        if (!logoUrl.isNullOrBlank()) {
            val loader: ImageLoader = Coil.imageLoader(holder.logo.context)
            val request = ImageRequest.Builder(holder.logo.context)
                .data(logoUrl)
                .target(holder.logo)
                .crossfade(true)
                .build()
            loader.enqueue(request)
        } else {
            // Clears the logo so that a recycled view does not keep showing the previous channel's
            // logo.
            holder.logo.setImageDrawable(null)
        }

        holder.itemView.setOnClickListener {
            // The position is read at click time rather than captured at bind, because rows can
            // move after binding; NO_POSITION means the holder is no longer bound.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }

        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    // Focus moves focusedIndex independently of the selection until the next
                    // submit or setSelectedIndex call resets it.
                    focusedIndex = pos
                    onFocus(pos)
                }
            }
        }
    }
}
