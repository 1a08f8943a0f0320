/*
 * Shows reminder rows in a RecyclerView on a TV screen and reports a row's id to the owner on
 * click or long press. submit replaces the whole list and redraws it. Each bind fills the title
 * and subtitle and attaches click, long-click and key listeners that share the holder's
 * TvLongPressController. A first confirm key down calls start, a repeated down fires the long
 * press at once, and key up goes to release. A click is dropped when consumeClick returns true, so
 * one press does not fire both callbacks.
 */
package com.example.tviptv.ui.epg

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

class EpgRemindersAdapter(
    private val onClick: (id: String) -> Unit,
    private val onLongClick: (id: String) -> Boolean
) : RecyclerView.Adapter<EpgRemindersAdapter.VH>() {

    data class Row(
        val id: String,
        val title: String,
        val subtitle: String
    )

    private var rows: List<Row> = emptyList()

    class VH(val b: ItemRowBinding) : RecyclerView.ViewHolder(b.root) {
        val longPress: TvLongPressController = TvLongPressController()
    }

    fun submit(list: List<Row>) {
        rows = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Holders are reused, so long-press state from the row shown before must be cleared before
        // this row's listeners are attached.
        holder.longPress.reset()
        val row = rows[position]
        holder.b.title.text = row.title
        holder.b.subtitle.text = row.subtitle

        holder.itemView.setOnClickListener {
            if (holder.longPress.consumeClick()) return@setOnClickListener
            onClick(row.id)
        }
        holder.itemView.setOnLongClickListener { holder.longPress.triggerNow { onLongClick(row.id) } }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (!RemoteKey.isConfirm(keyCode)) return@setOnKeyListener false
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    if (event.repeatCount == 0) {
                        holder.longPress.start { onLongClick(row.id) }
                    } else {
                        holder.longPress.triggerNow { onLongClick(row.id) }
                    }
                    // Returning false leaves the key down unconsumed, so the view's own click
                    // handling still sees it.
                    false
                }
                KeyEvent.ACTION_UP -> holder.longPress.release()
                else -> false
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    override fun onViewRecycled(holder: VH) {
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }
}
