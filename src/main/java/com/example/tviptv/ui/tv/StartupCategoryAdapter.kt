/*
 * Shows startup category rows as checkbox items and tracks which row last had focus. A click only
 * reports its position through onToggle. The row's enabled flag changes in place only when toggle
 * or toggleFocused is called. submit replaces all rows and resets focus to the first.
 */
package com.example.tviptv.ui.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemManageRowBinding
import com.example.tviptv.db.CatalogType
import com.example.tviptv.localization.uiText

class StartupCategoryAdapter(
    private val onToggle: (Int) -> Unit,
    private val onFocus: (Int) -> Unit
) : RecyclerView.Adapter<StartupCategoryAdapter.VH>() {
    class VH(val binding: ItemManageRowBinding) : RecyclerView.ViewHolder(binding.root)
    private val items = ArrayList<StartupCategoryRow>()
    /**
     * Holds the last position that gained focus. It is 0 after submit even for an empty list, in
     * which case toggleFocused returns false.
     */
    private var focusedPos = 0
    fun submit(list: List<StartupCategoryRow>) { items.clear(); items.addAll(list); focusedPos = 0; notifyDataSetChanged() }
    fun currentRows(): List<StartupCategoryRow> = items.toList()
    fun focusedPosition(): Int = focusedPos
    fun selectedRows(): List<StartupCategoryRow> = items.filter { it.enabled }
    fun selectedCount(): Int = items.count { it.enabled }
    /**
     * Is false on an empty list; with three rows it is true only when focusedPos is 2.
     */
    fun isFocusedLastRow(): Boolean = items.isNotEmpty() && focusedPos == items.lastIndex
    /**
     * Rows whose key, such as SERIES:5, is in keys become enabled, and every other row is cleared.
     */
    fun setSelectedKeys(keys: Set<String>) { items.forEach { it.enabled = keys.contains(it.key) }; notifyItemRangeChanged(0, items.size) }
    fun clearSelection() { items.forEach { it.enabled = false }; notifyItemRangeChanged(0, items.size) }
    fun toggleFocused(): Boolean = toggle(focusedPos)
    /**
     * Returns the new enabled state, or false without redrawing when the position is outside the
     * list.
     */
    fun toggle(position: Int): Boolean = items.getOrNull(position)?.let { it.enabled = !it.enabled; notifyItemChanged(position); it.enabled } ?: false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH = VH(ItemManageRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))
    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        val context = holder.itemView.context
        val typeLabel = context.uiText(if (row.type == CatalogType.SERIES) R.string.runtime_series_label else R.string.runtime_movies_label)
        holder.binding.title.text = row.title
        holder.binding.hint.text = typeLabel
        holder.binding.cb.isChecked = row.enabled
        // The position is read when the event fires, not when the row is bound, and NO_POSITION
        // events are dropped.
        holder.itemView.setOnClickListener { holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let(onToggle) }
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) holder.bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { focusedPos = it; onFocus(it) } }
    }
    override fun getItemCount(): Int = items.size
}
