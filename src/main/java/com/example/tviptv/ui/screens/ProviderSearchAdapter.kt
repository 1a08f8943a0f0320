/*
 * Shows search results as focusable rows, each with a display title and type-dependent artwork,
 * and routes click, long press, focus, the Info key and DPAD left to the constructor callbacks.
 * ListAdapter diffs each submitted list by item key. Every view holder owns one
 * TvLongPressController, which is reset on bind and on recycle so a pending press never carries
 * over to another item. Confirm-key down and up events drive that controller, and the key listener
 * reads the adapter position at press time rather than at bind time.
 */
package com.example.tviptv.ui.screens

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemProviderSearchResultBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.TvLongPressController
import com.example.tviptv.util.RenameStore

class ProviderSearchAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onInfo: (LibraryItem) -> Unit,
    private val onFocus: (LibraryItem) -> Unit,
    private val onEdgeLeft: (adapterPosition: Int) -> Boolean
) : ListAdapter<LibraryItem, ProviderSearchAdapter.VH>(DIFF) {

    init {
        // Restoring saved scroll state waits until the adapter has items, so state applied before
        // results arrive is not lost.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    class VH(val binding: ItemProviderSearchResultBinding) : RecyclerView.ViewHolder(binding.root) {
        val longPress = TvLongPressController()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemProviderSearchResultBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Clears any press state left from the item this holder showed before.
        holder.longPress.reset()
        val item = getItem(position)
        val context = holder.itemView.context
        // The title comes from RenameStore rather than the item directly. It is used both for the
        // text and the content description.
        val displayTitle = RenameStore.displayTitle(context, item)
        holder.binding.tvResultTitle.text = displayTitle
        // Live logos are fitted without cropping; other artwork fills the view by cropping.
        holder.binding.ivResultArtwork.scaleType =
            if (item.type == ContentType.LIVE) ImageView.ScaleType.CENTER_INSIDE
            else ImageView.ScaleType.CENTER_CROP
        // The same type icon serves as placeholder and error image, so rows with missing or
        // failing artwork still show their type. As an expression without else, this when must
        // cover every ContentType.
        val placeholderRes = when (item.type) {
            ContentType.LIVE -> R.drawable.ic_tv
            ContentType.MOVIE -> R.drawable.ic_movies
            ContentType.SERIES, ContentType.SERIES_EPISODE -> R.drawable.ic_series
        }
        val artwork = holder.binding.ivResultArtwork
        val request = ImageRequest.Builder(artwork.context)
            .data(item.posterUrl)
            .target(artwork)
            .crossfade(false)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .build()
        Coil.imageLoader(artwork.context).enqueue(request)
        holder.itemView.contentDescription = displayTitle

        holder.itemView.setOnClickListener {
            // When consumeClick returns true, this click is dropped and onClick is not called.
            if (holder.longPress.consumeClick()) return@setOnClickListener
            onClick(item)
        }
        holder.itemView.setOnLongClickListener {
            // Returning true marks the platform long click as handled.
            holder.longPress.triggerNow { onLongClick(item) }
            true
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) onFocus(item)
        }
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            val pos = holder.bindingAdapterPosition
            // A row being removed has no position, so the key is left unhandled.
            if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
            if (RemoteKey.isConfirm(keyCode)) {
                return@setOnKeyListener when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // The first down starts the controller. A repeated down from a held key
                        // triggers the long press at once. Returning false leaves the normal click
                        // path to the view.
                        if (event.repeatCount == 0) holder.longPress.start { onLongClick(item) }
                        else holder.longPress.triggerNow { onLongClick(item) }
                        false
                    }
                    // The result of release() decides whether the up event is consumed.
                    KeyEvent.ACTION_UP -> holder.longPress.release()
                    else -> false
                }
            }
            // All other keys act only on down, so their up events pass through.
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_INFO -> {
                    onInfo(item)
                    true
                }
                // onEdgeLeft gets the row position and decides whether the left press is consumed.
                KeyEvent.KEYCODE_DPAD_LEFT -> onEdgeLeft(pos)
                else -> false
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Drops any pending press before the holder is reused for another item.
        holder.longPress.reset()
        super.onViewRecycled(holder)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<LibraryItem>() {
            // Rows keep their identity by key, while content changes are detected with
            // LibraryItem's equals.
            override fun areItemsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean =
                oldItem.key == newItem.key

            override fun areContentsTheSame(oldItem: LibraryItem, newItem: LibraryItem): Boolean =
                oldItem == newItem
        }
    }
}
