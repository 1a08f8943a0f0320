/*
 * Shows a list of channel rows for a TV remote, applying the caller's display options and passing
 * click, long-click, focus and key events back as adapter positions. ListAdapter diffs each
 * submitted list in the background, matching rows by channel id and comparing them with equals.
 * setUiOptions sets layout defaults and setAppearanceOptions sets exact sizes that override those
 * defaults, and both rebind the visible rows. For the select key, each holder posts a delayed
 * runnable on key down, and key up cancels it and clicks unless the long click already ran.
 * Rebinding and recycling also cancel any pending runnable.
 */
package com.example.tviptv.ui.screens

import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.databinding.ItemChannelRowBinding
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.util.RenameStore

class TvChannelAdapter(
    private val onClick: (Int) -> Unit,
    private val onLongClick: ((Int) -> Unit)? = null,
    private val onFocus: ((Int) -> Unit)? = null,
    private val onKey: ((Int, Int, KeyEvent) -> Boolean)? = null,
    private val showRowEpg: Boolean = true
) : ListAdapter<ChannelRowItem, TvChannelAdapter.VH>(DIFF) {

    private var showLogo: Boolean = true
    private var showEpg: Boolean = true
    private var compact: Boolean = false
    private var fontScale: Int = 0
    /**
     * These stay null until setAppearanceOptions runs, and onBindViewHolder uses the fontScale and
     * compact defaults meanwhile; nothing in this class sets them back to null.
     */
    private var appearanceTextSp: Int? = null
    private var appearanceRowHeightDp: Int? = null
    private var appearanceEpgWidthPercent: Int? = null

    init {
        // getItemId returns the channel id, so ids must be unique within a list for stable ids to
        // work.
        setHasStableIds(true)
        // The RecyclerView does not restore its saved scroll state until the adapter has items, so
        // a restored position survives the wait for the first submitted list.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    override fun getItemId(position: Int): Long = getItem(position).channel.id

    /**
     * Reads currentList directly and throws for an index outside the list; getOrNull below returns
     * null for such an index instead.
     */
    public override fun getItem(position: Int): ChannelRowItem = currentList[position]

    fun getOrNull(position: Int): ChannelRowItem? = currentList.getOrNull(position)

    fun setUiOptions(showLogo: Boolean, showEpg: Boolean, compact: Boolean, fontScale: Int) {
        // The incoming values are compared before fontScale is clamped, and the rows rebind only
        // when at least one value differs.
        val changed = this.showLogo != showLogo || this.showEpg != showEpg ||
            this.compact != compact || this.fontScale != fontScale
        this.showLogo = showLogo
        this.showEpg = showEpg
        this.compact = compact
        // Only 0 and 1 are kept, and only 1 selects the larger default text sizes.
        this.fontScale = fontScale.coerceIn(0, 1)
        if (changed) notifyDataSetChanged()
    }

    fun setAppearanceOptions(textSp: Int, rowHeightDp: Int, epgWidthPercent: Int) {
        // Each value is clamped to its range, so textSp 30 becomes 28 and rowHeightDp 40 becomes
        // 52.
        appearanceTextSp = textSp.coerceIn(14, 28)
        appearanceRowHeightDp = rowHeightDp.coerceIn(52, 112)
        appearanceEpgWidthPercent = epgWidthPercent.coerceIn(30, 72)
        notifyDataSetChanged()
    }

    fun submit(list: List<ChannelRowItem>, onCommitted: (() -> Unit)? = null) {
        // onCommitted runs after the diff is applied and currentList holds the new list.
        if (onCommitted == null) submitList(list) else submitList(list) { onCommitted() }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemChannelRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // A reused holder may still have a long-press runnable from its previous row, so it is
        // dropped before binding.
        holder.cancelPendingSelect()
        val item = getOrNull(position) ?: return
        val binding = holder.binding
        // The number is padded to three digits, so 7 shows as "007" and 1234 stays "1234".
        binding.channelNumber.text = item.channelNumber?.toString()?.padStart(3, '0').orEmpty()
        binding.channelNumber.visibility = if (item.channelNumber != null) View.VISIBLE else View.GONE
        binding.title.text = RenameStore.displayTitle(holder.itemView.context, item.channel)

        val epg = item.epgText.orEmpty()
        val showEpgText = showRowEpg && showEpg && epg.isNotBlank()
        binding.epg.text = if (showEpgText) epg else ""
        binding.epg.visibility = when {
            showEpgText -> View.VISIBLE
            // When the EPG column is enabled but the text is blank, the view stays INVISIBLE so it
            // keeps its space and the rows stay aligned.
            showRowEpg && showEpg -> View.INVISIBLE
            else -> View.GONE
        }
        binding.logo.visibility = if (showLogo) View.VISIBLE else View.GONE
        if (showLogo) {
            val poster = item.channel.posterUrl
            if (!poster.isNullOrBlank()) {
                val logo = binding.logo
                Coil.imageLoader(logo.context).enqueue(
                    ImageRequest.Builder(logo.context).data(poster).target(logo).build()
                )
            } else {
                // Clears the image left by the row this view showed before.
                binding.logo.setImageDrawable(null)
            }
        }

        val titleSp = appearanceTextSp?.toFloat()
            ?: if (fontScale == 1) 19f else 16f
        // The EPG text is scaled to the title size, so textSp 20 gives 15.2sp.
        val epgSp = appearanceTextSp?.let { it * 0.76f }
            ?: if (fontScale == 1) 14f else 12f
        binding.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSp)
        binding.epg.setTextSize(TypedValue.COMPLEX_UNIT_SP, epgSp)
        // The default height is 58dp when compact or when the EPG is hidden, and 72dp otherwise.
        val rowHeight = appearanceRowHeightDp ?: if (compact || !showRowEpg || !showEpg) 58 else 72
        binding.root.minimumHeight = dp(holder.itemView, rowHeight)
        // The title and EPG weights add up to 100, so 40 gives the title 60 and the EPG 40. The
        // EPG height is rowHeight minus 12dp but at least 40dp, so 72 gives 60dp and 52 gives
        // 40dp.
        appearanceEpgWidthPercent?.let { width ->
            val titleParams = binding.title.layoutParams as LinearLayout.LayoutParams
            titleParams.weight = (100 - width).toFloat()
            binding.title.layoutParams = titleParams
            val epgParams = binding.epg.layoutParams as LinearLayout.LayoutParams
            epgParams.weight = width.toFloat()
            epgParams.height = dp(holder.itemView, (rowHeight - 12).coerceAtLeast(40))
            binding.epg.layoutParams = epgParams
        }

        holder.itemView.setOnClickListener {
            // The position is read when the event happens and not when the row is bound, so it
            // stays correct after the diff moves rows.
            val pos = holder.bindingAdapterPosition
            if (pos != RecyclerView.NO_POSITION) onClick(pos)
        }
        holder.itemView.setOnLongClickListener {
            val pos = holder.bindingAdapterPosition
            // Returns false when there is no long-click handler, so the event is not consumed.
            if (pos != RecyclerView.NO_POSITION && onLongClick != null) {
                onLongClick.invoke(pos)
                true
            } else {
                false
            }
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) onFocus?.invoke(pos)
            }
        }
        // Select key: a short press clicks, holding it past the long-press timeout triggers the long click.
        holder.itemView.setOnKeyListener { _, keyCode, event ->
            val pos = holder.bindingAdapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnKeyListener false
            if (isSelectKey(keyCode)) {
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the first down event starts the timer, so the repeated downs from
                        // holding the key don't restart it.
                        if (event.repeatCount == 0) {
                            holder.cancelPendingSelect()
                            holder.longSelectTriggered = false
                            val runnable = Runnable {
                                val currentPos = holder.bindingAdapterPosition
                                val callback = onLongClick
                                if (currentPos != RecyclerView.NO_POSITION && callback != null) {
                                    holder.longSelectTriggered = true
                                    callback.invoke(currentPos)
                                }
                            }
                            holder.pendingSelect = runnable
                            holder.itemView.postDelayed(runnable, ViewConfiguration.getLongPressTimeout().toLong())
                        }
                    }
                    KeyEvent.ACTION_UP -> {
                        holder.cancelPendingSelect()
                        // A key up after the runnable has fired ends the long press and does not
                        // click.
                        if (!holder.longSelectTriggered) {
                            onClick(pos)
                        }
                        holder.longSelectTriggered = false
                    }
                    else -> holder.cancelPendingSelect()
                }
                // The select key is consumed for every action so it is never passed on to the
                // default click handling.
                true
            } else {
                // Other keys go to onKey, and they are unhandled when onKey is missing or returns
                // false.
                onKey?.invoke(pos, keyCode, event) == true
            }
        }
    }

    override fun onViewRecycled(holder: VH) {
        // Stops a pending long press from firing on a view that is now detached from its row.
        holder.cancelPendingSelect()
        super.onViewRecycled(holder)
    }

    class VH(val binding: ItemChannelRowBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * This state belongs to the holder and lasts for one select-key press, from key down to
         * key up or cancel.
         */
        var pendingSelect: Runnable? = null
        var longSelectTriggered: Boolean = false

        fun cancelPendingSelect() {
            pendingSelect?.let { itemView.removeCallbacks(it) }
            pendingSelect = null
        }
    }

    companion object {
        /**
         * Converts dp to pixels and drops any fraction, so 72dp at density 2.0 gives 144 pixels.
         */
        private fun dp(view: View, dp: Int): Int =
            (dp * view.resources.displayMetrics.density).toInt()

        private val DIFF = object : DiffUtil.ItemCallback<ChannelRowItem>() {
            // Rows are the same item when their channel ids match, and their content is checked
            // with equals.
            override fun areItemsTheSame(oldItem: ChannelRowItem, newItem: ChannelRowItem): Boolean =
                oldItem.channel.id == newItem.channel.id

            override fun areContentsTheSame(oldItem: ChannelRowItem, newItem: ChannelRowItem): Boolean =
                oldItem == newItem
        }

        private fun isSelectKey(keyCode: Int) = RemoteKey.isConfirm(keyCode)
    }
}
