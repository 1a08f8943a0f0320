/*
 * Renders a fixed list of menu entries as RecyclerView rows styled by an appearance profile, and
 * keeps one selected index that all rows share. Each row holder wires focus, click, key and touch
 * listeners. Focus or click moves the selection, and a confirm key or touch held for two seconds
 * fires the hold callback and swallows the click that follows. D-pad keys become index steps per
 * layout, and moveFocus records a pending target, scrolls, then retries focus on later frames,
 * while onViewAttachedToWindow finishes the job if the target row attaches afterwards. Selection
 * highlights are pushed only to rows that are currently attached, and binding covers the rest.
 */
package com.example.tviptv.ui.menu

import android.content.Context
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemLeftMenuBinding
import com.example.tviptv.ui.appearance.AppearanceProfile
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.HomeMenuLayout
import com.example.tviptv.ui.appearance.MenuDensity
import com.example.tviptv.ui.navigation.RemoteKey
import kotlin.math.abs

class MenuAdapter(
    private val items: List<MenuItem>,
    private val appearance: AppearanceProfile,
    private val onClick: (MenuItem) -> Unit,
    private val onFocus: (MenuItem) -> Unit = {},
    private val onHold: (MenuItem) -> Unit = {}
) : RecyclerView.Adapter<MenuAdapter.VH>() {
    // Index of the highlighted row, starting at 0; it changes through focus, click, hold, D-pad
    // moves and selectTitle.
    private var selected: Int = 0
    private var attachedRecyclerView: RecyclerView? = null
    // Row that moveFocus still wants focused, or NO_POSITION; the first successful requestFocus in
    // requestPendingFocus or onViewAttachedToWindow clears it.
    private var pendingFocusPosition = RecyclerView.NO_POSITION

    init {
        // Stable ids require getItemId, which is derived from titles; PREVENT_WHEN_EMPTY holds
        // back restoring scroll state until the list has items.
        setHasStableIds(true)
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    inner class VH(private val binding: ItemLeftMenuBinding) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Main-looper handler, so the hold runnable and the delayed reset run on the UI thread,
         * like the listeners that read holdTriggered.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val holdDelayMs = 2_000L
        private var holdRunnable: Runnable? = null
        /**
         * Set when a hold fires; the click listener reads and clears it to drop the click that
         * ends the hold.
         */
        private var holdTriggered = false

        fun bind(item: MenuItem, isSelected: Boolean) {
            applyAppearance()
            // Under the retro style the settings entry swaps to the CRT settings icon; every other
            // icon is used as given.
            val iconRes = if (
                item.iconRes == R.drawable.delta_current_ic_settings && appearance.usesRetroStyle()
            ) {
                R.drawable.retro_crt_ic_settings
            } else {
                item.iconRes
            }
            binding.icon.setImageResource(iconRes)
            binding.title.text = item.title
            binding.root.isSelected = isSelected
            binding.root.setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus) {
                    return@setOnFocusChangeListener
                }
                updateSelection()
                onFocus(item)
            }
            binding.root.setOnClickListener {
                if (holdTriggered) {
                    holdTriggered = false
                    return@setOnClickListener
                }
                updateSelection()
                onClick(item)
            }

            binding.root.setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // Directional key-downs are always consumed, because moveFocus returns true
                    // even at list edges, so RecyclerView's own focus search never moves focus out
                    // of the menu.
                    directionalDelta(keyCode)?.let { delta ->
                        return@setOnKeyListener moveFocus(delta)
                    }
                }

                if (!RemoteKey.isConfirm(keyCode)) {
                    return@setOnKeyListener false
                }

                when (event.action) {
                    KeyEvent.ACTION_DOWN -> {
                        // Only the first key-down starts the timer; auto-repeat events would
                        // otherwise cancel and restart it, and the two-second hold would never
                        // fire.
                        if (event.repeatCount == 0) startHold(item)
                    }
                    KeyEvent.ACTION_UP -> releaseHold()
                }
                // Let the normal click listener handle a short tap. A held key
                // sets holdTriggered so the following click is consumed.
                false
            }

            binding.root.setOnTouchListener { _, event ->
                when (event.actionMasked) {
                    MotionEvent.ACTION_DOWN -> startHold(item)
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_OUTSIDE -> releaseHold()
                }
                // Returning false leaves touch handling to the view, so a short tap still produces
                // the normal click.
                false
            }
        }

        private fun startHold(item: MenuItem) {
            // Clears any earlier timer so that each holder has at most one pending hold runnable.
            cancelHold()
            holdTriggered = false
            holdRunnable = Runnable {
                holdTriggered = true
                updateSelection()
                onHold(item)
            }
            handler.postDelayed(holdRunnable!!, holdDelayMs)
        }

        private fun releaseHold() {
            // A release before the two-second delay cancels the timer while holdTriggered is still
            // false, so the following click runs normally.
            val wasTriggered = holdTriggered
            cancelHold()
            if (wasTriggered) {
                // Swallow the key/touch-up click that follows a long-press so it
                // does not immediately re-run the tapped destination.
                handler.postDelayed({ holdTriggered = false }, 350L)
            }
        }

        private fun updateSelection() {
            val adapterPosition = bindingAdapterPosition
            // The position is NO_POSITION while the holder is unbound or being removed; the
            // selection is then left as it is.
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return
            }

            val old = selected
            selected = adapterPosition
            if (old != selected) {
                updateAttachedSelection(old, selected)
            }
            binding.root.isSelected = true
        }

        /**
         * Returns the index step for a key in the current layout, or null for keys that are not
         * moves; for example, in CATALOG, UP from index 3 gives -2 and targets index 1.
         */
        private fun directionalDelta(keyCode: Int): Int? = when (appearance.menuLayout) {
            HomeMenuLayout.VERTICAL,
            HomeMenuLayout.LIST -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> -1
                KeyEvent.KEYCODE_DPAD_DOWN -> 1
                else -> null
            }

            HomeMenuLayout.HORIZONTAL -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> null
            }

            HomeMenuLayout.CATALOG -> when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> -CATALOG_COLUMNS
                KeyEvent.KEYCODE_DPAD_DOWN -> CATALOG_COLUMNS
                KeyEvent.KEYCODE_DPAD_LEFT -> -1
                KeyEvent.KEYCODE_DPAD_RIGHT -> 1
                else -> null
            }
        }

        private fun moveFocus(delta: Int): Boolean {
            if (items.isEmpty()) {
                return true
            }
            val recyclerView = binding.root.parent as? RecyclerView ?: return true
            // The current index comes from the binding position, then the absolute position, and
            // finally the stored selection if the holder has no position.
            val current = bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?: absoluteAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }
                ?: selected
            val target = current + delta

            if (appearance.menuLayout == HomeMenuLayout.CATALOG && abs(delta) == 1) {
                // Keep left/right moves inside the current catalog row so focus
                // does not jump one row up or down at the row edge.
                if (target < 0 || target >= items.size || current / CATALOG_COLUMNS != target / CATALOG_COLUMNS) {
                    return true
                }
            }

            // Out-of-range targets, such as UP from index 0 or DOWN from the last row, are
            // consumed with no change.
            if (target in items.indices) {
                val old = selected
                selected = target
                updateAttachedSelection(old, selected)
                pendingFocusPosition = target
                // Stopping any running scroll first keeps a fling from carrying the target row
                // away from the requested position.
                recyclerView.stopScroll()
                recyclerView.scrollToPosition(target)
                // Four retries give up to five frame-timed focus attempts while the target row is
                // being laid out.
                requestPendingFocus(recyclerView, target, attempts = 4)
            }
            return true
        }

        private fun requestPendingFocus(
            recyclerView: RecyclerView,
            target: Int,
            attempts: Int
        ) {
            recyclerView.postOnAnimation {
                // A newer move has replaced the pending target, so this retry chain stops.
                if (pendingFocusPosition != target) {
                    return@postOnAnimation
                }
                val focused = recyclerView.findViewHolderForAdapterPosition(target)
                    ?.itemView
                    ?.requestFocus()
                    ?: false
                if (focused) {
                    pendingFocusPosition = RecyclerView.NO_POSITION
                } else if (attempts > 0) {
                    recyclerView.scrollToPosition(target)
                    requestPendingFocus(recyclerView, target, attempts - 1)
                }
            }
        }

        private fun applyAppearance() {
            // The factory-default profile keeps the inflated XML styling untouched.
            if (appearance.isFactoryDefault()) {
                return
            }

            val ctx = binding.root.context
            binding.root.stateListAnimator = null
            binding.root.background = AppearanceRuntime.menuItemBackground(ctx, appearance)
            binding.iconPlate.background = AppearanceRuntime.iconPlateBackground(ctx, appearance)
            binding.icon.imageTintList = AppearanceRuntime.iconTint(appearance)
            binding.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, appearance.menuTextSp.toFloat())
            binding.title.typeface = if (appearance.usesRetroStyle()) Typeface.MONOSPACE else Typeface.DEFAULT

            // Horizontal rows use a fixed width from the profile; the other layouts fill the
            // list's width.
            val itemWidth = when (appearance.menuLayout) {
                HomeMenuLayout.HORIZONTAL -> ctx.dp(appearance.menuItemWidthDp)
                HomeMenuLayout.VERTICAL,
                HomeMenuLayout.LIST,
                HomeMenuLayout.CATALOG -> RecyclerView.LayoutParams.MATCH_PARENT
            }
            // Gap between rows in dp, which becomes the trailing margin in HORIZONTAL and the
            // bottom margin otherwise.
            val spacing = when (appearance.menuDensity) {
                MenuDensity.COMPACT -> 6
                MenuDensity.COMFORTABLE -> 9
                MenuDensity.SPACIOUS -> 13
            }
            binding.root.layoutParams = RecyclerView.LayoutParams(
                itemWidth,
                ctx.dp(appearance.menuItemHeightDp)
            ).apply {
                when (appearance.menuLayout) {
                    HomeMenuLayout.HORIZONTAL -> setMargins(0, 0, ctx.dp(spacing), 0)
                    HomeMenuLayout.CATALOG -> setMargins(
                        ctx.dp(5),
                        0,
                        ctx.dp(5),
                        ctx.dp(spacing)
                    )
                    HomeMenuLayout.VERTICAL,
                    HomeMenuLayout.LIST -> setMargins(0, 0, 0, ctx.dp(spacing))
                }
            }

            val catalog = appearance.menuLayout == HomeMenuLayout.CATALOG
            val showIcon = appearance.showMenuIcons
            binding.iconPlate.visibility = if (showIcon) View.VISIBLE else View.GONE
            // Catalog tiles stack the icon above a centred two-line title; other layouts place
            // them side by side.
            binding.root.orientation = if (catalog) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            binding.root.gravity = Gravity.CENTER
            if (catalog) {
                binding.root.setPadding(ctx.dp(12), ctx.dp(12), ctx.dp(12), ctx.dp(10))
                binding.iconPlate.layoutParams = LinearLayout.LayoutParams(ctx.dp(44), ctx.dp(44))
                binding.title.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = if (showIcon) ctx.dp(7) else 0
                }
                binding.title.gravity = Gravity.CENTER
                binding.title.maxLines = 2
                binding.title.ellipsize = TextUtils.TruncateAt.END
            } else {
                binding.root.setPadding(ctx.dp(12), 0, ctx.dp(14), 0)
                binding.iconPlate.layoutParams = LinearLayout.LayoutParams(ctx.dp(40), ctx.dp(40))
                // Zero width with weight 1 lets the title take the width left beside the icon
                // plate.
                binding.title.layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    marginStart = if (showIcon) ctx.dp(13) else 0
                }
                // Without an icon, the single-line title is centred on both axes.
                binding.title.gravity = if (showIcon) Gravity.CENTER_VERTICAL else Gravity.CENTER
                binding.title.maxLines = 1
                binding.title.ellipsize = TextUtils.TruncateAt.END
            }
        }

        private fun cancelHold() {
            holdRunnable?.let(handler::removeCallbacks)
            holdRunnable = null
        }

        /**
         * Cancels a pending hold so a recycled holder cannot fire onHold for the item it showed
         * before.
         */
        fun recycle() {
            cancelHold()
            holdTriggered = false
            binding.root.setOnFocusChangeListener(null)
            binding.root.setOnClickListener(null)
            binding.root.setOnKeyListener(null)
            binding.root.setOnTouchListener(null)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val b = ItemLeftMenuBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(b)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position], position == selected)
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        val position = holder.bindingAdapterPosition
        // A holder reattached from the cache may skip binding, so its highlight is set again
        // against the current selection.
        holder.itemView.isSelected = position == selected
        if (position == pendingFocusPosition) {
            // Posting defers focus until after the attach pass, and the second check skips it if a
            // newer move changed the target meanwhile.
            holder.itemView.post {
                if (position == pendingFocusPosition && holder.itemView.requestFocus()) {
                    pendingFocusPosition = RecyclerView.NO_POSITION
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    // Ids come from title hashes, so equal titles give equal ids.
    override fun getItemId(position: Int): Long = items[position].title.hashCode().toLong()

    // Returns an empty string when the list is empty or the selection is out of range.
    fun selectedTitle(): String = items.getOrNull(selected)?.title.orEmpty()

    // Clamped to the list: with 5 items a stored 7 gives 4, and an empty list gives 0.
    fun selectedPosition(): Int = selected.coerceIn(0, (items.size - 1).coerceAtLeast(0))

    // Selects the first item with an exactly equal title; unknown titles are ignored, and neither
    // onFocus nor onClick is called.
    fun selectTitle(title: String) {
        val index = items.indexOfFirst { it.title == title }
        if (index < 0) {
            return
        }
        val old = selected
        if (old == index) {
            return
        }
        selected = index
        updateAttachedSelection(old, selected)
    }

    // Only holders currently laid out are updated. Others pick up the selection in
    // onBindViewHolder or onViewAttachedToWindow.
    private fun updateAttachedSelection(oldPosition: Int, newPosition: Int) {
        // Before the adapter is attached, no rows are touched.
        val recyclerView = attachedRecyclerView ?: return
        recyclerView.findViewHolderForAdapterPosition(oldPosition)
            ?.itemView
            ?.isSelected = false
        recyclerView.findViewHolderForAdapterPosition(newPosition)
            ?.itemView
            ?.isSelected = true
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        // Clears the reference only when the detaching list is the one recorded, so detaching from
        // another RecyclerView leaves it in place.
        if (attachedRecyclerView === recyclerView) {
            attachedRecyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onViewRecycled(holder: VH) {
        holder.recycle()
        super.onViewRecycled(holder)
    }

    private companion object {
        const val CATALOG_COLUMNS = 2

        /**
         * Converts dp to pixels by truncating, so 13 dp at density 1.5 gives 19.5, which becomes
         * 19 px.
         */
        fun Context.dp(value: Int): Int =
            (value * resources.displayMetrics.density).toInt()
    }
}
