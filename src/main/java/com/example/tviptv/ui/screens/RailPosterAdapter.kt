/*
 * Shows library items as poster tiles in a horizontal TV rail, loading artwork through Coil and
 * overlaying lock, watched and playback-progress badges. Callers replace the whole list with
 * submitList and push progress through setPlaybackProgress, and both rebind every tile. Each bind
 * sets click, long-press, focus and key listeners. Select presses go through the holder's
 * TvLongPressController, and D-pad edges and vertical moves go back to the caller's callbacks.
 * Keys starting with SHOW_ALL:, CATEGORY_ or RAIL_PAGE_ mark navigation tiles, which get no lock,
 * watch or progress state.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.request.ImageRequest

import com.example.tviptv.R
import com.example.tviptv.databinding.ItemPosterBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore

class RailPosterAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onInfo: ((LibraryItem) -> Unit)? = null,
    private val onFocus: ((LibraryItem) -> Unit)? = null,
    private val onFocusView: ((android.view.View, LibraryItem) -> Unit)? = null,
    private val onEdgeLeft: (() -> Boolean)? = null,
    private val onVerticalMove: ((Int, Int) -> Boolean)? = null,
) : RecyclerView.Adapter<RailPosterAdapter.VH>() {
    /**
     * Backing list, replaced wholesale by submitList; currentList returns this same list, not a
     * copy.
     */
    private val items = ArrayList<LibraryItem>()
    /**
     * Progress values keyed by item key and read on every bind; an item with no entry passes null
     * to the badge.
     */
    private var progressByKey: Map<String, Int> = emptyMap()

    init {
        // PREVENT_WHEN_EMPTY holds back restoring a saved scroll position until the adapter has
        // items to scroll to.
        setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY)
    }

    /**
     * Each holder owns its own long-press controller, so a held select on one tile cannot fire on
     * another.
     */
    class VH(val binding: ItemPosterBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress = TvLongPressController()
        val poster: ImageView = binding.ivPoster
        val title: TextView = binding.tvTitle
        val meta: TextView = binding.tvMeta
        val rating: TextView = binding.tvRating
        val overview: TextView = binding.tvOverview
        val watched: TextView = binding.tvWatchedBadge
        val progress: android.widget.ProgressBar = binding.posterProgress
    }

    val currentList: List<LibraryItem>
        get() = items

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): VH {
        val b = ItemPosterBinding.inflate(
            android.view.LayoutInflater.from(parent.context), parent, false
        )
        return VH(b)
    }

    /**
     * Returns -1 when no item has the key; with repeated keys the first match wins.
     */
    fun positionOfKey(key: String): Int = currentList.indexOfFirst { it.key == key }

    /**
     * Rebinds everything with no diffing; commitCallback runs synchronously right after the
     * notify, before any new layout pass.
     */
    fun submitList(list: List<LibraryItem>, commitCallback: (() -> Unit)? = null) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
        commitCallback?.invoke()
    }

    private fun getItem(position: Int): LibraryItem = items[position]

    fun setPlaybackProgress(entries: List<ContinueEntry>) {
        setPlaybackProgress(PosterPlaybackBadge.progressByKey(entries))
    }

    fun setPlaybackProgress(progress: Map<String, Int>) {
        // Skips the full rebind when an equal progress map arrives again.
        if (progressByKey == progress) return
        progressByKey = progress
        notifyDataSetChanged()
    }

    fun requestFocus(
        recyclerView: RecyclerView,
        itemKey: String,
        fallbackPosition: Int = 0,
    ): Boolean {
        // An empty rail has nothing to focus, so the caller gets false.
        if (currentList.isEmpty()) return false
        val keyedPosition = positionOfKey(itemKey)
        // Example: key not found, fallbackPosition 25 and 10 items gives position 9; a negative
        // fallback gives 0.
        val position = (if (keyedPosition >= 0) keyedPosition else fallbackPosition)
            .coerceIn(0, currentList.lastIndex)
        // Stopping the scroll first keeps an in-flight fling from carrying the rail past the
        // target after the jump.
        recyclerView.stopScroll()
        (recyclerView.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(position, 0)
            ?: recyclerView.scrollToPosition(position)
        // Succeeds only once a holder for the position is attached; right after a scroll it may
        // not be laid out yet.
        fun focusAttached(): Boolean = recyclerView.findViewHolderForAdapterPosition(position)
            ?.itemView
            ?.requestFocus() == true
        if (focusAttached()) return true
        // Retries on the next frame and after 80 ms and 180 ms to let layout catch up; the method
        // has already reported true, even if every retry fails.
        recyclerView.post { focusAttached() }
        recyclerView.postDelayed({ focusAttached() }, 80L)
        recyclerView.postDelayed({ focusAttached() }, 180L)
        return true
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position)
        val title = DisplayTextUtil.titleWithYear(
            RenameStore.displayTitle(holder.itemView.context, item),
            item.year,
        )
        holder.title.text = title
        // The title view stays hidden, but the text is still used in the content description and
        // badge label.
        holder.title.visibility = android.view.View.GONE
        // Paging and category tiles get localized accessibility labels; content tiles use the
        // title with year.
        holder.itemView.contentDescription = when {
            item.key.startsWith("RAIL_PAGE_NEXT:") -> {
                holder.itemView.context.uiText(R.string.runtime_next_20_titles)
            }
            item.key.startsWith("RAIL_PAGE_PREVIOUS:") -> {
                holder.itemView.context.uiText(R.string.runtime_previous_20_titles)
            }
            item.key.startsWith("CATEGORY_") -> {
                holder.itemView.context.uiText(R.string.runtime_value_category, title)
            }
            else -> title
        }
        holder.meta.visibility = android.view.View.GONE
        holder.rating.visibility = android.view.View.GONE
        holder.overview.visibility = android.view.View.GONE
        CatalogAppearance.apply(holder.binding, item.type, true)
        val pageLink = item.key.startsWith("RAIL_PAGE_NEXT:") ||
            item.key.startsWith("RAIL_PAGE_PREVIOUS:")
        // Navigation tiles (show all, categories, paging) carry no lock, watch or progress state
        val actionTile = item.key.startsWith("SHOW_ALL:") ||
            item.key.startsWith("CATEGORY_") ||
            pageLink
        // The lock and watch stores are consulted only for real content tiles.
        val locked = !actionTile && ContentLockStore.isLocked(holder.itemView.context, item)
        val watched = !actionTile && WatchStateStore.isWatched(holder.itemView.context, item)
        val state = if (actionTile) {
            PosterPlaybackBadge.bind(
                holder.itemView.context, holder.watched, holder.progress, false, false, null
            )
        } else {
            PosterPlaybackBadge.bind(
                holder.itemView.context, holder.watched, holder.progress,
                locked, watched, progressByKey[item.key]
            )
        }
        // A reported badge state replaces the label set above with the title plus that state.
        if (state != null) holder.itemView.contentDescription = "$title, $state"
        // Used both as placeholder and error image; for example, a CATEGORY_SERIES: key gets the
        // series icon whatever item.type is.
        val fallbackIcon = when {
            item.key.startsWith("SHOW_ALL:") || pageLink -> R.drawable.ic_show_all
            item.key.startsWith("CATEGORY_SERIES:") -> R.drawable.ic_series
            item.key.startsWith("CATEGORY_MOVIE:") -> R.drawable.ic_movies
            item.type == ContentType.SERIES -> R.drawable.ic_series
            else -> R.drawable.ic_movies
        }
        val poster = holder.poster
        val request = ImageRequest.Builder(poster.context)
            .data(item.posterUrl)
            .target(poster)
            .crossfade(false)
            .placeholder(fallbackIcon)
            .error(fallbackIcon)
            .build()
        Coil.imageLoader(poster.context).enqueue(request)

        holder.itemView.setOnClickListener {
            // Swallows the click that follows a completed long press, so one press cannot fire
            // both actions.
            if (holder.longPress.consumeClick()) return@setOnClickListener
            onClick(item)
        }
        holder.itemView.setOnLongClickListener {
            holder.longPress.triggerNow { onLongClick(item) }
        }
        holder.itemView.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                onFocus?.invoke(item)
                onFocusView?.invoke(view, item)
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (isSelectKey(keyCode)) {
                return@setOnKeyListener when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the first down of a press starts the long-press timer, so
                        // auto-repeated downs do not restart it; returning false lets the view
                        // still see the press.
                        if (event.repeatCount == 0) holder.longPress.start { onLongClick(item) }
                        false
                    }
                    // Whether the release is consumed is left to the controller's result.
                    KeyEvent.ACTION_UP -> holder.longPress.release()
                    else -> {
                        // Any other action cancels a pending long press.
                        holder.longPress.reset()
                        false
                    }
                }
            }
            // Navigation keys act only on ACTION_DOWN.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            val position = holder.bindingAdapterPosition
            // The holder can have no adapter position while it is being removed or rebound.
            if (position == RecyclerView.NO_POSITION) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Left on the first tile is consumed only when onEdgeLeft handles it;
                    // otherwise normal focus search runs.
                    if (position == 0 && onEdgeLeft?.invoke() == true) return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    // Right on the last tile is always consumed, so focus cannot leave the rail
                    // sideways.
                    if (position == itemCount - 1) return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    // onVerticalMove receives the tile position and a direction of -1 for up or 1
                    // for down.
                    if (onVerticalMove?.invoke(position, -1) == true) return@setOnKeyListener true
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (onVerticalMove?.invoke(position, 1) == true) return@setOnKeyListener true
                }
                // Info does nothing on navigation tiles, and is consumed only when an onInfo
                // callback exists.
                KeyEvent.KEYCODE_INFO -> if (!actionTile) {
                    onInfo?.invoke(item)
                    if (onInfo != null) return@setOnKeyListener true
                }
            }
            false
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Clears any pending long press so it cannot fire for an item after the holder is reused.
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    private fun isSelectKey(keyCode: Int): Boolean = RemoteKey.isConfirm(keyCode)
}
