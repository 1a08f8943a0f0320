/*
 * Shows library items as numbered TV rows in a RecyclerView, with text, row and poster sizes taken
 * from clamped display options and posters loaded through Coil. Two fields, lastFocusedPosition
 * and pendingFocusPosition, are shared by submit, requestFocus, the focus listener and
 * onBindViewHolder, so focus can be put back after list updates or scrolling. Left and right D-pad
 * presses leave the list through the edge callbacks. The confirm key becomes a click or long click
 * through a delayed runnable kept on each holder. Stable ids are hashed from each item's key, the
 * same field DiffUtil uses to match items.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.dispose
import coil.request.ImageRequest
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemVerticalMediaRowBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.util.RenameStore
import java.util.Locale

/**
 * Every callback looks up the item at the holder's adapter position when the event happens, not
 * when the row was bound, so a row that has moved reports its current item.
 */
class VerticalMediaListAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onFocus: (LibraryItem, Int) -> Unit,
    private val onEdgeLeft: () -> Unit,
    private val onEdgeRight: (LibraryItem, Int) -> Unit
) : ListAdapter<LibraryItem, VerticalMediaListAdapter.VH>(DIFF) {
    private var textSizeSp = 18
    private var rowHeightDp = 96
    /**
     * Position that focus returns to, and the default for requestFocus; the focus listener, submit
     * and requestFocus update it.
     */
    private var lastFocusedPosition = 0
    /**
     * Row that should take focus as soon as it is bound, or NO_POSITION when nothing is waiting;
     * it is cleared whenever a row gains focus.
     */
    private var pendingFocusPosition = RecyclerView.NO_POSITION

    init {
        // getItemId below supplies the ids this flag requires, so RecyclerView can keep a view
        // tied to its item across updates.
        setHasStableIds(true)
        // Saved scroll state is held back until the adapter has items, so it is not applied to an
        // empty list.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    fun setDisplayOptions(textSizeSp: Int, rowHeightDp: Int) {
        // For example, 12 becomes 15, 40 becomes 28, and a row height of 200 becomes 144.
        this.textSizeSp = textSizeSp.coerceIn(15, 28)
        this.rowHeightDp = rowHeightDp.coerceIn(72, 144)
        // Every bound row reads these fields for its sizes, so all rows are rebound.
        notifyDataSetChanged()
    }

    fun submit(items: List<LibraryItem>, onCommitted: (() -> Unit)? = null) {
        // Keep the focused item's position in step with where it lands in the new list
        val selectedKey = currentList.getOrNull(lastFocusedPosition)?.key
        // If the focused key is missing from the new list, the old index is kept, and requestFocus
        // clamps it later; a key moving from index 3 to 0 moves the stored position to 0.
        selectedKey
            ?.let { key -> items.indexOfFirst { it.key == key }.takeIf { it >= 0 } }
            ?.let { lastFocusedPosition = it }
        // Rows that only moved keep their holder, so every row is rebound for its new number.
        submitList(items) {
            // No payload overload is overridden, so each row is fully rebound and its padded
            // number recomputed. onCommitted runs only after this diff has been applied.
            notifyItemRangeChanged(0, itemCount, "position")
            onCommitted?.invoke()
        }
    }

    /**
     * Out-of-range positions give null here, whereas getItem throws.
     */
    fun getOrNull(position: Int): LibraryItem? = currentList.getOrNull(position)

    /**
     * Returns false only for an empty list; otherwise true, even when focus arrives later through
     * the posted retries.
     */
    fun requestFocus(recyclerView: RecyclerView, preferredPosition: Int = lastFocusedPosition): Boolean {
        if (itemCount == 0) return false
        // With 5 items, a preferred position of 12 becomes 4 and a negative one becomes 0.
        val target = preferredPosition.coerceIn(0, itemCount - 1)
        // Set before scrolling so that if the row is bound during the scroll, the check at the end
        // of onBindViewHolder gives it focus.
        pendingFocusPosition = target
        lastFocusedPosition = target
        // Stops any fling so the target row is not carried away while focus is pending.
        recyclerView.stopScroll()
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(target)
        val attachedView = viewHolder?.itemView
        if (attachedView != null && attachedView.requestFocus()) {
            pendingFocusPosition = RecyclerView.NO_POSITION
            return true
        }

        (recyclerView.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(target, 0)
            ?: recyclerView.scrollToPosition(target)
        // The row may not be laid out yet after scrolling, so retry a few times
        recyclerView.post { requestAttachedFocus(recyclerView, target) }
        // Each retry returns early if the row is still not attached or the list has shrunk.
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, target) }, 50L)
        recyclerView.postDelayed({ requestAttachedFocus(recyclerView, target) }, 110L)
        return true
    }

    /**
     * This must follow the same key that DIFF uses to match items, or views would be paired with
     * the wrong items.
     */
    override fun getItemId(position: Int): Long = stableId(getItem(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemVerticalMediaRowBinding.inflate(inflater, parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A reused holder may still have a long-press runnable from a confirm key held on its
        // previous item.
        holder.cancelPendingSelect()
        val item = getItem(position)
        val row = holder.binding
        val context = holder.itemView.context

        // Position 0 shows "01" and 9 shows "10"; padStart never truncates, so 99 shows "100".
        row.itemNumber.text = (position + 1).toString().padStart(2, '0')
        row.itemTitle.text = RenameStore.displayTitle(context, item)
        row.itemTitle.textSize = textSizeSp.toFloat()
        // The meta text is 72% of the title size with an 11sp floor: a 15sp title gives 10.8,
        // raised to 11, and 18 gives 12.96.
        row.itemMeta.textSize = (textSizeSp * 0.72f).coerceAtLeast(11f)
        row.itemMeta.text = item.metadata()

        val rowHeightPx = rowHeightDp.dp(holder.itemView)
        val itemLayoutParams = holder.itemView.layoutParams
        itemLayoutParams.height = rowHeightPx
        holder.itemView.layoutParams = itemLayoutParams
        // At density 1, a 96dp row gives a poster 82px high and 55px wide (82 × 0.68 = 55.76,
        // truncated). The 52dp floor applies only on short rows.
        val posterHeight = (rowHeightPx - 14.dp(holder.itemView)).coerceAtLeast(52.dp(holder.itemView))
        val posterWidth = (posterHeight * 0.68f).toInt()
        val posterLayoutParams = row.itemPoster.layoutParams
        posterLayoutParams.height = posterHeight
        posterLayoutParams.width = posterWidth
        row.itemPoster.layoutParams = posterLayoutParams
        val posterUrl = item.posterUrl
        if (!posterUrl.isNullOrBlank()) {
            // Undoes the padding and scale type that the fallback branch may have set on this
            // reused holder.
            row.itemPoster.setPadding(0, 0, 0, 0)
            row.itemPoster.scaleType = ImageView.ScaleType.CENTER_CROP
            // The frame placeholder shows while the image loads, and the brand icon replaces it on
            // failure.
            Coil.imageLoader(row.itemPoster.context).enqueue(
                ImageRequest.Builder(row.itemPoster.context)
                    .data(posterUrl)
                    .target(row.itemPoster)
                    .crossfade(140)
                    .placeholder(R.drawable.bg_poster_frame)
                    .error(R.drawable.ic_delta_brand)
                    .build()
            )
        } else {
            // A poster still loading for the holder's previous item must not land on this one.
            row.itemPoster.dispose()
            row.itemPoster.setImageResource(R.drawable.ic_delta_brand)
            row.itemPoster.scaleType = ImageView.ScaleType.FIT_CENTER
            row.itemPoster.setPadding(
                10.dp(holder.itemView),
                10.dp(holder.itemView),
                10.dp(holder.itemView),
                10.dp(holder.itemView)
            )
        }

        // Listeners are set again on every bind, but they only read the position when they fire.
        holder.itemView.setOnClickListener { invokeAt(holder, onClick) }
        holder.itemView.setOnLongClickListener {
            invokeAt(holder, onLongClick)
            // Consuming the long click stops a normal click from following it.
            true
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // bindingAdapterPosition is NO_POSITION while the holder is being removed or the
                // adapter has pending updates, so such events are ignored.
                val adapterPosition = holder.bindingAdapterPosition
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    lastFocusedPosition = adapterPosition
                    pendingFocusPosition = RecyclerView.NO_POSITION
                    onFocus(getItem(adapterPosition), adapterPosition)
                }
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            val adapterPosition = holder.bindingAdapterPosition
            if (adapterPosition == RecyclerView.NO_POSITION) return@setOnKeyListener false
            when {
                // Only ACTION_DOWN is consumed for left and right; their ACTION_UP falls to else
                // and is passed on.
                RemoteKey.isLeft(keyCode) && event.action == KeyEvent.ACTION_DOWN -> {
                    onEdgeLeft()
                    true
                }
                RemoteKey.isRight(keyCode) && event.action == KeyEvent.ACTION_DOWN -> {
                    onEdgeRight(getItem(adapterPosition), adapterPosition)
                    true
                }
                // Both down and up of the confirm key go to handleSelectKey, which needs the pair
                // to tell a click from a long click.
                RemoteKey.isConfirm(keyCode) -> handleSelectKey(holder, event)
                else -> false
            }
        }
        if (position == pendingFocusPosition) {
            // Posted so the view is attached before it asks for focus.
            holder.itemView.post {
                // Checked again because, by the time the post runs, the holder may hold another
                // position or another row may already have taken focus.
                if (holder.bindingAdapterPosition == pendingFocusPosition) {
                    pendingFocusPosition = RecyclerView.NO_POSITION
                    lastFocusedPosition = holder.bindingAdapterPosition
                    holder.itemView.requestFocus()
                }
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Without this, a pending long press could fire on a holder that has been recycled.
        holder.cancelPendingSelect()
        super.onViewRecycled(holder)
    }

    // A confirm key held past the long-press timeout acts as a long click, otherwise as a click on release
    private fun handleSelectKey(holder: VH, event: KeyEvent): Boolean {
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Auto-repeat downs are consumed without restarting the timer, so the hold is
                // timed from the first press.
                if (event.repeatCount != 0) return true
                holder.cancelPendingSelect()
                holder.longSelectTriggered = false
                val runnable = Runnable {
                    val adapterPosition = holder.bindingAdapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // Setting this flag stops the following ACTION_UP from also sending a
                        // click.
                        holder.longSelectTriggered = true
                        onLongClick(getItem(adapterPosition))
                    }
                }
                holder.pendingSelect = runnable
                holder.itemView.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                return true
            }
            KeyEvent.ACTION_UP -> {
                // Releasing before the timeout removes the runnable, so only onClick runs.
                holder.cancelPendingSelect()
                val adapterPosition = holder.bindingAdapterPosition
                if (!holder.longSelectTriggered && adapterPosition != RecyclerView.NO_POSITION) {
                    onClick(getItem(adapterPosition))
                }
                holder.longSelectTriggered = false
                return true
            }
            else -> holder.cancelPendingSelect()
        }
        return true
    }

    private fun invokeAt(holder: VH, callback: (LibraryItem) -> Unit) {
        val adapterPosition = holder.bindingAdapterPosition
        if (adapterPosition != RecyclerView.NO_POSITION) {
            callback(getItem(adapterPosition))
        }
    }

    private fun requestAttachedFocus(recyclerView: RecyclerView, position: Int) {
        // The list may have shrunk between posting and running this.
        if (position !in 0 until itemCount) return
        val target = recyclerView.findViewHolderForAdapterPosition(position)?.itemView ?: return
        pendingFocusPosition = RecyclerView.NO_POSITION
        lastFocusedPosition = position
        target.requestFocus()
    }

    /**
     * A movie from 2020 rated 8.26 gives "MOVIE  •  2020  •  ★ 8.3". A year or rating that is null
     * or not positive is left out, and Locale.US keeps the decimal point.
     */
    private fun LibraryItem.metadata(): String = buildList {
        add(
            when (type) {
                ContentType.MOVIE -> "MOVIE"
                // Episodes are labelled the same as series.
                ContentType.SERIES, ContentType.SERIES_EPISODE -> "SERIES"
                ContentType.LIVE -> "LIVE"
            }
        )
        year?.takeIf { it > 0 }?.let { add(it.toString()) }
        rating?.takeIf { it > 0.0 }?.let { add("★ ${"%.1f".format(Locale.US, it)}") }
    }.joinToString("  •  ")

    // 64-bit polynomial hash of the item key, used as the stable id
    private fun stableId(item: LibraryItem): Long {
        var hash = 1125899906842597L
        // Long overflow wraps without error, and equal keys always give equal ids.
        item.key.forEach { character -> hash = 31L * hash + character.code.toLong() }
        return hash
    }

    class VH(val binding: ItemVerticalMediaRowBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Long-press runnable waiting on itemView, kept so it can be removed on release, rebind or
         * recycle.
         */
        var pendingSelect: Runnable? = null
        /**
         * Set once the long press has fired; read and reset on the next ACTION_UP.
         */
        var longSelectTriggered = false

        fun cancelPendingSelect() {
            pendingSelect?.let { itemView.removeCallbacks(it) }
            pendingSelect = null
        }
    }

    companion object {
        /**
         * The result is truncated: 14dp at density 1.5 is 21px, and 10dp at density 1.75 is 17px.
         */
        private fun Int.dp(view: View): Int = (this * view.resources.displayMetrics.density).toInt()
        private val DIFF = object : DiffUtil.ItemCallback<LibraryItem>() {
            // Items are matched by key alone, and their contents are compared with equals.
            override fun areItemsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean =
                oldItem == newItem
        }
    }
}
