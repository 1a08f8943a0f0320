/*
 * Shows generic EPG rows in a RecyclerView and passes the whole Row to the owner on click, and on
 * long press if a long-click callback was given. submit swaps the list in one go and redraws every
 * item. Each bind wires click, long-click and key listeners to the holder's TvLongPressController.
 * With a long-click callback, confirm keys drive start, release and reset. Every other key event,
 * and every key event when there is no long-click callback, goes to onKey with the row's current
 * adapter position.
 */
package com.example.tviptv.ui.epg

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

class EpgRowsAdapter(
    private val onClick: (item: Row) -> Unit,
    private val onLongClick: ((item: Row) -> Unit)? = null,
    private val onKey: ((item: Row, position: Int, event: KeyEvent) -> Boolean)? = null
) : RecyclerView.Adapter<EpgRowsAdapter.VH>() {

    data class Row(
        val id: String,
        val title: String,
        val subtitle: String = ""
    )

    private var rows: List<Row> = emptyList()

    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress: TvLongPressController = TvLongPressController()
    }

    fun submit(items: List<Row>) {
        rows = items
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = rows[position]
        holder.binding.title.text = row.title
        holder.binding.subtitle.text = row.subtitle

        // Copied to a local val so the null checks below smart-cast and the lambdas can call it
        // directly.
        val longClick = onLongClick
        holder.itemView.setOnClickListener {
            if (holder.longPress.consumeClick()) return@setOnClickListener
            onClick(row)
        }

        holder.itemView.setOnLongClickListener {
            // With no long-click callback the long click is left unhandled.
            if (longClick == null) return@setOnLongClickListener false
            holder.longPress.triggerNow { longClick(row) }
        }

        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (longClick != null && isSelectKey(keyCode)) {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        if (event.repeatCount == 0) holder.longPress.start { longClick(row) }
                        false
                    }
                    KeyEvent.ACTION_UP -> holder.longPress.release()
                    else -> { holder.longPress.reset(); false }
                }
            } else {
                val pos = holder.bindingAdapterPosition
                // A holder that is no longer bound to a position passes nothing to onKey.
                if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
                onKey?.invoke(row, pos, event) ?: false
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onViewRecycled(holder: VH) {
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    private fun isSelectKey(keyCode: Int): Boolean = RemoteKey.isConfirm(keyCode)
}
