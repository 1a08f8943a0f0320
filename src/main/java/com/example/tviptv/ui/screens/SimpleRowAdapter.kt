/*
 * Shows RowItem rows with a title, an optional subtitle, a badge and a progress bar, and reports
 * clicks and long presses to callers as adapter positions. Each holder owns a
 * TvLongPressController that is reset on bind and recycle. Click, long-click and key listeners all
 * go through it, so a press held on the remote's confirm key can take over the click that follows.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemRowBinding
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController

class SimpleRowAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: ((Int) -> Unit)? = null
) : ListAdapter<RowItem, SimpleRowAdapter.VH>(DIFF) {

    companion object {
        /**
         * Rows are the same item when title and subtitle match, so a badge, progress or selection
         * change rebinds in place; two rows sharing both strings look identical to the diff.
         */
        private val DIFF = object : DiffUtil.ItemCallback<RowItem>() {
            override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem): Boolean =
                oldItem.title == newItem.title && oldItem.subtitle == newItem.subtitle

            override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem): Boolean = oldItem == newItem
        }
    }

    fun submit(list: List<RowItem>) = submitList(list)

    /**
     * Indexes currentList directly, so an out-of-range position throws where getOrNull returns
     * null.
     */
    public override fun getItem(position: Int): RowItem = currentList[position]

    fun getOrNull(position: Int): RowItem? = currentList.getOrNull(position)

    class VH(val binding: ItemRowBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress = TvLongPressController()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onViewRecycled(holder: VH) {
        // Clears any pending press so a recycled holder cannot fire for its old row.
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.longPress.reset()
        val item = getOrNull(position) ?: return
        holder.binding.title.text = item.title
        holder.binding.subtitle.text = item.subtitle.orEmpty()
        holder.binding.subtitle.visibility =
            if (item.subtitle.isNullOrBlank()) View.GONE else View.VISIBLE
        holder.binding.statusBadge.text = item.badge.orEmpty()
        holder.binding.statusBadge.visibility = if (item.badge.isNullOrBlank()) View.GONE else View.VISIBLE
        // Clamped so a shown bar is never empty or full: 0 becomes 1 and 100 becomes 99; null
        // hides the bar and sets it to 0.
        val progress = item.progressPercent?.coerceIn(1, 99)
        holder.binding.rowProgress.progress = progress ?: 0
        holder.binding.rowProgress.visibility = if (progress == null) View.GONE else View.VISIBLE
        holder.itemView.isSelected = item.selected
        holder.itemView.contentDescription = listOfNotNull(item.title, item.subtitle, item.badge).joinToString(". ")
        holder.itemView.setOnClickListener {
            // Drops the click when the controller reports that a long press took it.
            if (holder.longPress.consumeClick()) return@setOnClickListener
            // Read when the event fires, so the current row is reported after moves; NO_POSITION
            // during removal is ignored.
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition != RecyclerView.NO_POSITION) onClick(adapterPosition)
        }
        holder.itemView.setOnLongClickListener(
            if (onLongClick == null) {
                null
            } else {
                View.OnLongClickListener {
                    holder.longPress.triggerNow {
                        val adapterPosition = holder.bindingAdapterPosition
                        if (adapterPosition != RecyclerView.NO_POSITION) onLongClick.invoke(adapterPosition)
                    }
                }
            }
        )
        // Holding the confirm key on a remote fires the long-press action
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (onLongClick == null || !RemoteKey.isConfirm(keyCode)) return@setOnKeyListener false
            when (event.action) {
                KeyEvent.ACTION_DOWN -> {
                    val action: () -> Unit = {
                        val adapterPosition = holder.bindingAdapterPosition
                        if (adapterPosition != RecyclerView.NO_POSITION) onLongClick(adapterPosition)
                    }
                    // The first down starts the controller; auto-repeats while held fire at once,
                    // and false leaves the down unconsumed.
                    if (event.repeatCount == 0) holder.longPress.start(action) else holder.longPress.triggerNow(action)
                    false
                }
                KeyEvent.ACTION_UP -> holder.longPress.release()
                else -> {
                    // Any other action cancels the pending press.
                    holder.longPress.reset()
                    false
                }
            }
        }
    }
}
