/*
 * Keeps an editable, ordered list of ManageRow entries for a RecyclerView and tracks the focused
 * position itself, updated from each row's focus listener. submit, sortByTitle and reorderByIds
 * replace the order and reset focus to the first row. removeIds clamps focus into the remaining
 * range, and prepend shifts it so the same row stays focused. Toggles flip a row's enabled flag in
 * place, and the move methods relocate the focused row and let focus follow it. Callers read the
 * result back through currentRows and selectedRows.
 */
package com.example.tviptv.ui.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.databinding.ItemManageRowBinding

/**
 * Both callbacks receive adapter positions; a click only reports the position, so the caller
 * decides whether to call toggle(pos).
 */
class TvManageListAdapter(
    private val onToggle: (pos: Int) -> Unit,
    private val onFocus: (pos: Int) -> Unit,
) : RecyclerView.Adapter<TvManageListAdapter.VH>() {

    /**
     * List order is display order; rows are shared objects whose enabled flag is changed in place.
     */
    private val items = ArrayList<ManageRow>()

    /** Seçim için odak pozisyonunu manuel takip ediyoruz. */
    private var focusedPos: Int = 0

    /**
     * The whole list is replaced without diffing, so a full refresh is the only notification that
     * fits.
     */
    fun submit(list: List<ManageRow>) {
        items.clear()
        items.addAll(list)
        focusedPos = 0
        notifyDataSetChanged()
    }

    /**
     * Returns a copy of the list, but the rows inside are the same objects the adapter mutates.
     */
    fun currentRows(): List<ManageRow> = items.toList()

    /**
     * Returns null when the list is empty.
     */
    fun focusedRow(): ManageRow? = items.getOrNull(focusedPos)

    /**
     * An empty list yields 0, because the upper bound is raised to 0 before coerceIn.
     */
    fun focusedPosition(): Int = focusedPos.coerceIn(0, (items.size - 1).coerceAtLeast(0))

    fun isFocusedLastRow(): Boolean =
        items.isNotEmpty() && focusedPos == items.lastIndex

    fun selectedRows(): List<ManageRow> = items.filter { it.enabled }

    fun append(row: ManageRow) {
        items += row
        notifyItemInserted(items.lastIndex)
    }

    /**
     * Inserting at 0 pushes the focused row down one, e.g. focus 2 becomes 3; on a previously
     * empty list focus stays 0.
     */
    fun prepend(row: ManageRow) {
        items.add(0, row)
        if (items.size > 1) focusedPos += 1
        notifyItemInserted(0)
    }

    fun removeIds(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val set = ids.toHashSet()
        items.removeAll { it.id in set }
        // Example: 4 rows focused at 3, two removed, so 2 rows remain and focus becomes 1.
        focusedPos = focusedPos.coerceIn(0, (items.size - 1).coerceAtLeast(0))
        notifyDataSetChanged()
    }

    fun sortByTitle(ascending: Boolean) {
        // Compares lowercased titles; both sorts are stable, so equal titles keep their relative
        // order.
        val sorted = if (ascending) items.sortedBy { it.title.lowercase() } else items.sortedByDescending { it.title.lowercase() }
        items.clear()
        items.addAll(sorted)
        focusedPos = 0
        notifyDataSetChanged()
    }

    /** Listeyi verilen id sırasına hizalar; sırada olmayan satırlar önceki sıralarıyla sona gider. */
    fun reorderByIds(order: List<Long>) {
        if (items.isEmpty() || order.isEmpty()) return
        // With duplicate ids in order the last index wins. Example: order [7,3], item ids [3,5,7]
        // give 7→0, 3→1, missing 2, so the result is 7,3,5.
        val index = order.withIndex().associate { it.value to it.index }
        val missingPosition = order.size
        val sorted = items.withIndex()
            .sortedWith(compareBy({ index[it.value.id] ?: missingPosition }, { it.index }))
            .map { it.value }
        items.clear()
        items.addAll(sorted)
        focusedPos = 0
        notifyDataSetChanged()
    }

    /**
     * Rows change in place, so lists returned earlier by currentRows see the new flags too.
     */
    fun setAllEnabled(enabled: Boolean) {
        if (items.isEmpty()) return
        items.forEach { it.enabled = enabled }
        notifyItemRangeChanged(0, items.size)
    }

    /**
     * Does nothing on an empty list or an out-of-range focus, since toggle ignores missing
     * positions.
     */
    fun toggleFocused() = toggle(focusedPos)

    fun toggle(position: Int) {
        val row = items.getOrNull(position) ?: return
        row.enabled = !row.enabled
        notifyItemChanged(position)
    }

    fun moveFocused(delta: Int) {
        if (items.isEmpty()) return
        val from = focusedPos
        // Clamped to the ends, e.g. 4 rows, focus 1 and delta +5 give to = 3.
        val to = (from + delta).coerceIn(0, items.lastIndex)
        if (from == to) return
        val item = items.removeAt(from)
        items.add(to, item)
        focusedPos = to
        notifyItemMoved(from, to)
        // Rebinds the moved row after the move notification so its view shows current data.
        notifyItemChanged(to)
    }

    /**
     * Odaktaki satırı yalnız aynı grup içinde taşır; özel ve diğer kanallar
     * birbirine karışmadığı için satır grup sınırını aşamaz.
     */
    fun moveFocusedWithinGroup(delta: Int) {
        val current = items.getOrNull(focusedPos) ?: return
        // Uses the same clamping as moveFocused, so the group check applies to the row the move
        // would land on.
        val target = (focusedPos + delta).coerceIn(0, items.lastIndex)
        // Example: custom flags [true,true,false], focus 1 and delta +1 hit a row of the other
        // group, so nothing moves.
        if (target == focusedPos || items[target].custom != current.custom) return
        moveFocused(delta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemManageRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    /**
     * Listeners are reattached on each bind and read bindingAdapterPosition when the event fires,
     * because the bound position goes stale after moves.
     */
    override fun onBindViewHolder(holder: VH, position: Int) {
        val row = items[position]
        holder.binding.title.text = row.title
        holder.binding.cb.isChecked = row.enabled

        holder.itemView.setOnClickListener {
            val p = holder.bindingAdapterPosition
            if (p != RecyclerView.NO_POSITION) onToggle(p)
        }
        // Besides the reset and clamp methods, this is where D-pad focus is copied into
        // focusedPos.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val p = holder.bindingAdapterPosition
                if (p != RecyclerView.NO_POSITION) {
                    focusedPos = p
                    onFocus(p)
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    class VH(val binding: ItemManageRowBinding) : RecyclerView.ViewHolder(binding.root)
}
