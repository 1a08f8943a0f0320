/*
 * Renders paged LibraryItem posters with a title, a lock, watched or progress badge and a
 * Coil-loaded image, and routes click, long-press, focus and D-pad-left events to the constructor
 * callbacks. Playback progress is kept in a key-to-percent map that setPlaybackProgress replaces,
 * and a change rebinds every row. Each view holder owns a long-press controller that the key
 * listener starts and releases, the click listener consults, and recycling resets. requestFocus
 * finds an item by key in the current paging snapshot and retries focusing until the row has been
 * laid out.
 */
package com.example.tviptv.ui.screens

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemPosterBinding
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.WatchStateStore

/**
 * Paging-backed poster grid.
 *
 * Responsibilities:
 * - render poster cards in a [PagingDataAdapter]
 * - bind watched/progress indicators when known
 * - expose per-card focus callbacks
 */
class PosterAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onFocus: ((LibraryItem) -> Unit)? = null,
    private val onFocusPosition: ((LibraryItem, Int) -> Unit)? = null,
    private val showOverviewInCard: Boolean = false,
    private val onFocusView: ((android.view.View, LibraryItem) -> Unit)? = null,
    private var edgeLeftSpanCount: Int = 1,
    private val onEdgeLeft: (() -> Boolean)? = null,
) : PagingDataAdapter<LibraryItem, PosterAdapter.VH>(DIFF) {

    /**
     * Progress percent per item key, read during binding; the map is replaced as a whole, so
     * setPlaybackProgress can compare it by equality.
     */
    private var progressByKey: Map<String, Int> = emptyMap()

    init {
        // Scroll-state restoration waits until the adapter holds items, because paging fills the
        // list after the RecyclerView may already try to restore.
        stateRestorationPolicy = RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    class VH(
        val binding: ItemPosterBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        val poster = binding.ivPoster
        val title = binding.tvTitle
        val meta = binding.tvMeta
        val rating = binding.tvRating
        val overview = binding.tvOverview
        val watched = binding.tvWatchedBadge
        val progress = binding.posterProgress
        /**
         * One controller per holder, shared by the key, click and long-click listeners, so the
         * click listener can skip a click that the controller has consumed.
         */
        val longPress = TvLongPressController()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VH(
        ItemPosterBinding.inflate(LayoutInflater.from(parent.context), parent, false),
    )

    /**
     * Uses the index of itemKey in the loaded snapshot, otherwise fallbackPosition, clamped to
     * valid indices; for example, 12 items with fallback 40 gives 11. Returns false only when
     * nothing is loaded, and true even when focus is only retried later.
     */
    fun requestFocus(recyclerView: RecyclerView, itemKey: String, fallbackPosition: Int = 0): Boolean {
        val snapshotItems = snapshot().items
        if (snapshotItems.isEmpty()) return false
        val targetPosition = snapshotItems.indexOfFirst { it.key == itemKey }
            .takeIf { it >= 0 }
            ?: fallbackPosition
        val safePosition = targetPosition.coerceIn(snapshotItems.indices)
        recyclerView.scrollToPosition(safePosition)
        // Right after scrolling, the target row may not be laid out yet, so the holder lookup
        // fails; focus is retried after the pending layout and again after 100 and 240 ms.
        if (recyclerView.requestFocusAttached(safePosition)) return true
        recyclerView.post { recyclerView.requestFocusAttached(safePosition) }
        recyclerView.postDelayed({ recyclerView.requestFocusAttached(safePosition) }, 100)
        recyclerView.postDelayed({ recyclerView.requestFocusAttached(safePosition) }, 240)
        return true
    }

    fun setPlaybackProgress(entries: List<ContinueEntry>) {
        val next = PosterPlaybackBadge.progressByKey(entries)
        // Equal maps skip the rebind, because notifyDataSetChanged redraws every visible card.
        if (progressByKey == next) return
        progressByKey = next
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A null item is a position paging has not loaded yet; the holder is left as it is.
        val item = getItem(position) ?: return
        CatalogAppearance.apply(holder.binding, item.type, inRail = false)
        holder.title.text = DisplayTextUtil.titleWithYear(
            RenameStore.displayTitle(holder.itemView.context, item),
            item.year,
        )
        // Metadata, rating, and overview are hidden on poster cards.
        holder.meta.visibility = android.view.View.GONE
        holder.rating.visibility = android.view.View.GONE
        holder.overview.visibility = android.view.View.GONE

        val ctx = holder.itemView.context
        val isLocked = ContentLockStore.isLocked(ctx, item)
        val isWatched = WatchStateStore.isWatched(ctx, item)
        // Returns an optional label describing the badge state, which is reused for accessibility
        // below.
        val progressLabel = PosterPlaybackBadge.bind(
            context = ctx,
            badge = holder.watched,
            progressBar = holder.progress,
            locked = isLocked,
            watched = isWatched,
            progressPercent = progressByKey[item.key],
        )
        // The spoken description is the displayed title, followed by ", " and the badge label when
        // bind returned one.
        holder.itemView.contentDescription = buildString {
            append(holder.title.text)
            progressLabel?.let {
                append(", ")
                append(it)
            }
        }

        val request = ImageRequest.Builder(holder.poster.context)
            .data(item.posterUrl)
            .target(holder.poster)
            .crossfade(false)
            .placeholder(R.drawable.ic_movies)
            .error(R.drawable.ic_movies)
            .build()
        // Loads asynchronously into the ImageView, showing the movies icon while loading and on
        // failure.
        Coil.imageLoader(holder.poster.context).enqueue(request)
        holder.itemView.setOnClickListener {
            // A click that arrives after the controller has already fired the long press is
            // swallowed.
            if (!holder.longPress.consumeClick()) {
                onClick(item)
            }
        }
        holder.itemView.setOnLongClickListener {
            // The Boolean from triggerNow tells the view whether the long click was handled.
            holder.longPress.triggerNow { onLongClick(item) }
        }
        holder.itemView.setOnFocusChangeListener { focusedView, hasFocus ->
            if (hasFocus) {
                onFocus?.invoke(item)
                // The position is NO_POSITION while the holder is being removed or rebound, so the
                // position callback is skipped then.
                holder.bindingAdapterPosition
                    .takeIf { it != RecyclerView.NO_POSITION }
                    ?.let { onFocusPosition?.invoke(item, it) }
                onFocusView?.invoke(focusedView, item)
            }
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            if (isSelectKey(keyCode)) {
                when (event.action) {
                    android.view.KeyEvent.ACTION_DOWN -> {
                        // Only the first down event starts the timer, so auto-repeat while the key
                        // is held does not restart it. Returning false leaves normal click
                        // handling in place.
                        if (event.repeatCount == 0) {
                            holder.longPress.start {
                                onLongClick(item)
                            }
                        }
                        false
                    }
                    // The result of release decides whether the key-up is consumed.
                    android.view.KeyEvent.ACTION_UP -> holder.longPress.release()
                    else -> {
                        // Any other action cancels the pending long press.
                        holder.longPress.reset()
                        false
                    }
                }
            } else if (event.action == android.view.KeyEvent.ACTION_DOWN &&
                keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT &&
                holder.bindingAdapterPosition != RecyclerView.NO_POSITION &&
                holder.bindingAdapterPosition % edgeLeftSpanCount.coerceAtLeast(1) == 0 &&
                onEdgeLeft?.invoke() == true
            ) {
                // D-pad left on a first-column card is consumed only when onEdgeLeft returns true;
                // otherwise focus search proceeds. A first-column card is one whose position
                // divides evenly by the span count, such as 0, 4 and 8 with 4 columns.
                true
            } else {
                false
            }
        }
    }

    fun setSpanCount(spanCount: Int) {
        // Clamped to at least 1 so the column check in the key listener never takes a modulo by
        // zero.
        edgeLeftSpanCount = spanCount.coerceAtLeast(1)
    }

    override fun onViewRecycled(holder: VH) {
        // Clears any pending long press so it cannot fire for the item this holder is rebound to.
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    private fun isSelectKey(keyCode: Int): Boolean = RemoteKey.isConfirm(keyCode)

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LibraryItem>() {
            // Identity is the item key; content changes are detected by LibraryItem equality.
            override fun areItemsTheSame(oldItem: LibraryItem, newItem: LibraryItem) = oldItem.key == newItem.key
            override fun areContentsTheSame(oldItem: LibraryItem, newItem: LibraryItem) = oldItem == newItem
        }

        // False when the position has no attached holder yet or the view refuses focus.
        private fun RecyclerView.requestFocusAttached(position: Int): Boolean =
            findViewHolderForAdapterPosition(position)?.itemView?.requestFocus() == true
    }
}
