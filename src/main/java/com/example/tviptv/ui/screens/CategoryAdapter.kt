/*
 * Backs a left-pane list of `LeftPaneItem` rows with D-pad focus handling. `submit` replaces the
 * rows and picks a row to focus again. `onBindViewHolder` applies text size, row height, icon and
 * selection state, and attaches key and focus listeners. `requestFocusAt` focuses an attached row
 * at once, or scrolls to it and retries after posting. `pendingFocusPosition` and
 * `lastFocusedPosition` are shared by all these paths, and each of them clears or updates the
 * pair, so that focus survives list replacement and rows that are not yet laid out.
 */
package com.example.tviptv.ui.screens

import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.updateLayoutParams
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemCategoryBinding

class CategoryAdapter(
    private val onClick: (LeftPaneItem) -> Unit,
    private val onKey: ((LeftPaneItem, Int, KeyEvent) -> Boolean)? = null,
    private val onFocus: ((LeftPaneItem) -> Unit)? = null,
    private val discreteVerticalNavigation: Boolean = false,
    private var titleTextSizeSp: Float? = null,
    private var rowHeightDp: Int? = null
) : RecyclerView.Adapter<CategoryAdapter.VH>() {

    private val items = ArrayList<LeftPaneItem>()
    /**
     * Id of the row drawn as selected while it does not hold focus; null selects none.
     */
    private var activeId: String? = null
    /**
     * Row that should take focus once it is bound or attached; -1 means none. Cleared whenever any
     * row actually gains focus.
     */
    private var pendingFocusPosition: Int = -1
    /**
     * Last row known to hold focus, kept after focus leaves so `submit` and `moveFocus` can fall
     * back to it.
     */
    private var lastFocusedPosition: Int = -1

    init {
        // Ids come from `stableLongId`, which also hashes title, kind and icon, so changing any of
        // those gives the row a new id.
        setHasStableIds(true)
        // Saved scroll state is applied only once the adapter has rows.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    class VH(b: ItemCategoryBinding) : RecyclerView.ViewHolder(b.root) {
        val icon: ImageView = b.icon
        val title: TextView = b.tvTitle
    }

    override fun getItemId(position: Int): Long {
        // An out-of-range position falls back to the position itself as its id.
        val item = items.getOrNull(position) ?: return position.toLong()
        return stableLongId(item)
    }

    fun submit(list: List<LeftPaneItem>) {
        // Read the focused row's id before clearing, since afterwards the position would index the
        // new list.
        val focusedId = items.getOrNull(lastFocusedPosition)?.id
        items.clear()
        items.addAll(list)
        val restoredPosition = focusedId
            ?.let { id -> items.indices.firstOrNull { index -> items[index].id == id } }
            ?: -1
        pendingFocusPosition = restoredPosition
        // If the focused id is gone, keep the same index when it still fits. Old focus at 5 and 8
        // new rows gives pending 5; with 3 new rows pending stays -1.
        if (pendingFocusPosition == -1 && lastFocusedPosition in 0 until items.size) {
            pendingFocusPosition = lastFocusedPosition
        }
        // Full rebind, so whichever holder binds at `pendingFocusPosition` can claim focus.
        notifyDataSetChanged()
    }

    fun setActive(id: String?) {
        if (activeId == id) return
        activeId = id
        // Rebinds every row so each recomputes `isSelected` against the new id.
        notifyItemRangeChanged(0, itemCount)
    }

    fun setDisplayOptions(titleTextSizeSp: Float, rowHeightDp: Int) {
        this.titleTextSizeSp = titleTextSizeSp
        this.rowHeightDp = rowHeightDp
        notifyDataSetChanged()
    }

    fun requestFocusAt(recyclerView: RecyclerView, position: Int = 0): Boolean {
        if (items.isEmpty()) return false
        // Clamps into range, e.g. 12 with 10 rows becomes 9.
        val safePosition = position.coerceIn(0, items.lastIndex)
        pendingFocusPosition = safePosition
        recyclerView.stopScroll()
        // The row is already attached, so focus it directly and skip scrolling.
        recyclerView.findViewHolderForAdapterPosition(safePosition)?.itemView?.let { itemView ->
            pendingFocusPosition = -1
            lastFocusedPosition = safePosition
            itemView.requestFocus()
            return true
        }
        (recyclerView.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(safePosition, 0)
            ?: recyclerView.scrollToPosition(safePosition)
        // After scrolling, the row may not be laid out yet, so focus is retried on the next loop
        // and again after 40 and 90 ms. A bind at the pending position can also claim focus first.
        recyclerView.post { requestAttachedFocus(recyclerView, safePosition) }
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, safePosition) }, 40L)
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, safePosition) }, 90L)
        return true
    }

    private fun requestAttachedFocus(recyclerView: RecyclerView, position: Int) {
        // The list may have shrunk between posting and running.
        if (position !in 0 until itemCount) return
        recyclerView.findViewHolderForAdapterPosition(position)?.itemView?.let { itemView ->
            pendingFocusPosition = -1
            lastFocusedPosition = position
            itemView.requestFocus()
        }
    }

    fun moveFocus(recyclerView: RecyclerView, delta: Int): Boolean {
        // Returns true even with no rows, so the key is still consumed.
        if (itemCount <= 0) return true
        val focusedPosition = (recyclerView.focusedChild ?: recyclerView.findFocus())
            ?.let(recyclerView::getChildAdapterPosition)
            ?.takeIf { position -> position != RecyclerView.NO_POSITION }
        val firstVisiblePosition = (recyclerView.layoutManager as? LinearLayoutManager)
            ?.findFirstVisibleItemPosition()
            ?.takeIf { position -> position != RecyclerView.NO_POSITION }
        // Reference order is pending target, then focused child, then last focused, then first
        // visible, then 0. With focus on row 3 and delta +1, row 4 is requested; at the last row,
        // +1 stays put.
        val referencePosition = pendingFocusPosition.takeIf { position -> position in items.indices }
            ?: focusedPosition
            ?: lastFocusedPosition.takeIf { position -> position in items.indices }
            ?: firstVisiblePosition
            ?: 0
        requestFocusAt(recyclerView, (referencePosition + delta).coerceIn(0, itemCount - 1))
        return true
    }

    private fun moveVerticalFocus(holder: VH, delta: Int): Boolean {
        // If the row is not inside a RecyclerView, the key is consumed without moving.
        val recyclerView = holder.itemView.parent as? RecyclerView ?: return true
        (holder.bindingAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
            ?: holder.absoluteAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
        )?.let { position -> lastFocusedPosition = position }
        // Records this row's position first, so `moveFocus` has a fallback if no child reports
        // focus.
        return moveFocus(recyclerView, delta)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inf = LayoutInflater.from(parent.context)
        val b = ItemCategoryBinding.inflate(inf, parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        titleTextSizeSp?.let { holder.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, it) }
        rowHeightDp?.let { dp ->
            holder.itemView.updateLayoutParams<ViewGroup.LayoutParams> {
                // Converts dp to pixels with truncation, e.g. 48 dp at density 2.0 gives 96 px.
                height = (dp * holder.itemView.resources.displayMetrics.density).toInt()
            }
        }
        holder.icon.setImageResource(resolvedIcon(item))

        // Highlights the active row; the focus listener overrides this while a row is focused.
        holder.itemView.isSelected = item.id == activeId

        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_UP
            ) {
                // In discrete mode, held-key repeats are swallowed, so each press moves exactly
                // one row.
                if (discreteVerticalNavigation && event.repeatCount > 0) return@setOnKeyListener true
                return@setOnKeyListener moveVerticalFocus(holder, -1)
            }
            if (event.action == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_DPAD_DOWN
            ) {
                if (discreteVerticalNavigation && event.repeatCount > 0) return@setOnKeyListener true
                return@setOnKeyListener moveVerticalFocus(holder, 1)
            }
            // Other keys go to `onKey`; with no handler the event is not consumed.
            onKey?.invoke(item, keyCode, event) == true
        }
        holder.itemView.setOnFocusChangeListener { focusedView, hasFocus ->
            if (hasFocus) {
                // A focused row always shows as selected, whether or not it is active.
                focusedView.isSelected = true
                (holder.bindingAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
                    ?: holder.absoluteAdapterPosition.takeIf { position -> position != RecyclerView.NO_POSITION }
                )?.let { position -> lastFocusedPosition = position }
                pendingFocusPosition = -1
                onFocus?.invoke(item)
            } else {
                focusedView.isSelected = false
                // Deferred so a rebind or a regained focus can be seen first. The active highlight
                // is restored only if the holder still shows the same item and is unfocused.
                focusedView.post {
                    val currentPosition = holder.bindingAdapterPosition
                        .takeIf { position -> position != RecyclerView.NO_POSITION }
                        ?: holder.absoluteAdapterPosition
                        .takeIf { position -> position != RecyclerView.NO_POSITION }
                        ?: return@post
                    if (items.getOrNull(currentPosition)?.id != item.id || focusedView.hasFocus()) return@post
                    focusedView.isSelected = item.id == activeId
                }
            }
        }
        // Completes a pending focus request once this position is bound; the post waits for
        // layout.
        if (position == pendingFocusPosition) {
            holder.itemView.post {
                val currentPosition = holder.bindingAdapterPosition
                    .takeIf { current -> current != RecyclerView.NO_POSITION }
                    ?: holder.absoluteAdapterPosition
                    .takeIf { current -> current != RecyclerView.NO_POSITION }
                    ?: return@post
                // Skips the request if the holder moved or another request replaced the target.
                if (currentPosition != pendingFocusPosition) return@post
                pendingFocusPosition = -1
                lastFocusedPosition = currentPosition
                holder.itemView.requestFocus()
            }
        }
    }

    override fun getItemCount(): Int = items.size

    private fun stableLongId(item: LeftPaneItem): Long {
        // Polynomial hash over the fields that identify a row.
        val key = buildString {
            append(item.id)
            append('|')
            append(item.title)
            append('|')
            append(item.kind.name)
            append('|')
            append(item.iconRes)
        }

        // Long arithmetic wraps on overflow, and different keys can still produce the same id.
        var hash = 1125899906842597L
        for (ch in key) {
            hash = 31 * hash + ch.code
        }
        return hash
    }

    private fun resolvedIcon(item: LeftPaneItem): Int {
        // An explicit icon always wins over id matching.
        if (item.iconRes != 0) return item.iconRes
        val id = item.id.lowercase()
        // The first matching substring wins, so order matters: "recent_movies" matches "recent"
        // and gets the recent icon, not the movies one.
        return when {
            id.contains("favorite") -> R.drawable.ic_favorites
            id.contains("search") -> R.drawable.ic_search
            id.contains("continue") || id.contains("resume") -> R.drawable.ic_continue
            id.contains("watched") || id.contains("completed") -> R.drawable.ic_watched
            id.contains("recent") || id.contains("history") -> R.drawable.ic_recent
            id.contains("last") -> R.drawable.ic_playback
            id.contains("pinned") -> R.drawable.ic_pinned
            id.contains("hidden") -> R.drawable.ic_hidden
            id.contains("top") -> R.drawable.ic_top
            id.contains("all") || id.contains("show_all") -> R.drawable.ic_grid
            id.contains("movie") -> R.drawable.ic_movies
            id.contains("series") || id.contains("show") -> R.drawable.ic_series
            // "tv" must match the whole id, not just part of it.
            id.contains("live") || id == "tv" -> R.drawable.ic_tv
            item.kind == LeftPaneItem.Kind.CATEGORY -> R.drawable.ic_category
            else -> R.drawable.ic_grid
        }
    }
}
