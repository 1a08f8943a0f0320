/*
 * Shows a vertical list of rail sections, each row holding its own horizontal poster list that is
 * cut into pages by RailPagingPolicy, with synthetic previous and next tiles at the edges. The
 * outer adapter remembers a page per section id, and each row reports every page it shows back
 * into that map through its onPageSelected callback, so a rebind reopens the same page. Focus
 * restoration scrolls the outer list to a section, then repeatedly asks the attached row to focus
 * a poster by key. D-pad up and down from a poster goes through the row's moveToAdjacentRail,
 * which scrolls the outer list and focuses the first poster of the neighbouring row. Clicks are
 * routed by key prefix: paging tiles turn the page, SHOW_ALL tiles open the whole section, and
 * other posters go to the section-aware callbacks.
 */
package com.example.tviptv.ui.screens

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.R
import com.example.tviptv.databinding.ItemRailSectionBinding
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.ContinueEntry
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.navigation.RailPagingPolicy
import com.example.tviptv.util.FocusRestorationPolicy

class RailSectionAdapter(
    private val onClick: (LibraryItem) -> Unit,
    private val onLongClick: (LibraryItem) -> Unit,
    private val onFocus: ((LibraryItem) -> Unit)? = null,
    private val onSeeAll: ((RailSection) -> Unit)? = null,
    private val onPick: ((RailSection) -> Unit)? = null,
    private val onSectionItemClick: ((RailSection, LibraryItem) -> Unit)? = null,
    private val onSectionItemLongClick: ((RailSection, LibraryItem) -> Unit)? = null,
    private val onSectionItemFocus: ((RailSection, LibraryItem, Int) -> Unit)? = null,
    private val onSectionItemInfo: ((RailSection, LibraryItem) -> Unit)? = null,
    private val onEdgeLeft: (() -> Boolean)? = null
) : RecyclerView.Adapter<RailSectionAdapter.VH>() {

    companion object {
        /**
         * Returns false when the row at that position is not attached or is not a VH. The posted
         * retries ignore the result.
         */
        private fun requestFocusRestoreAttached(
            recyclerView: RecyclerView,
            position: Int,
            itemKey: String
        ): Boolean {
            val holder = recyclerView.findViewHolderForAdapterPosition(position) as? VH
            return holder?.requestPosterFocus(itemKey) == true
        }
    }

    /**
     * Order matches adapter positions, so an index here is a row position.
     */
    private val sections = mutableListOf<RailSection>()
    /**
     * Written by submit, by requestFocus and by the row callback on every showPage, and read on
     * each bind.
     */
    private val pageBySectionId = mutableMapOf<String, Int>()
    private var progressByKey: Map<String, Int> = emptyMap()

    init {
        // getItemId hashes the section id, so a row keeps its identity across the full refreshes
        // below.
        setHasStableIds(true)
        // Saved scroll state is held back until at least one section has been submitted.
        stateRestorationPolicy = StateRestorationPolicy.PREVENT_WHEN_EMPTY
    }

    fun submit(list: List<RailSection>) {
        sections.clear(); sections.addAll(list)
        // Forgets pages of sections that are no longer present, so a section that returns later
        // starts again at page 0.
        pageBySectionId.keys.retainAll(list.mapTo(mutableSetOf()) { it.id })
        list.forEach { section ->
            val remembered = pageBySectionId[section.id] ?: 0
            // Passes the remembered page through the policy for the new item count and stores
            // whichever page the policy settles on.
            pageBySectionId[section.id] = RailPagingPolicy.window(section.items.size, remembered).page
        }
        notifyDataSetChanged()
    }

    fun setPlaybackProgress(entries: List<ContinueEntry>) {
        // The map is compared by content, so an unchanged progress list causes no rebind.
        val next = PosterPlaybackBadge.progressByKey(entries)
        if (progressByKey == next) return
        progressByKey = next
        notifyDataSetChanged()
    }

    fun requestFocus(
        recyclerView: RecyclerView,
        sectionId: String,
        itemKey: String,
        fallbackSection: Int = 0
    ): Boolean {
        if (sections.isEmpty()) return false
        // The result is used directly as an index into sections.
        val position = FocusRestorationPolicy.targetIndex(
            sections.map { it.id },
            sectionId,
            fallbackSection
        )
        val section = sections[position]
        // Gives -1 when the key is not in the section, and then the stored page is left alone.
        val itemIndex = section.items.indexOfFirst { it.key == itemKey }
        if (itemIndex >= 0) {
            // Rails are paged in blocks of 20 items
            val targetPage = itemIndex / 20
            if (pageBySectionId[section.id] != targetPage) {
                pageBySectionId[section.id] = targetPage
                // Rebinding this row makes bind read the new page from the map.
                notifyItemChanged(position)
            }
        }
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
        if (layoutManager != null) {
            // Offset 0 puts the target row at the top edge.
            layoutManager.scrollToPositionWithOffset(position, 0)
        } else {
            recyclerView.scrollToPosition(position)
        }
        // Retry a few times, the target row may not be attached yet
        recyclerView.post { requestFocusRestoreAttached(recyclerView, position, itemKey) }
        recyclerView.postDelayed({ requestFocusRestoreAttached(recyclerView, position, itemKey) }, 100)
        recyclerView.postDelayed({ requestFocusRestoreAttached(recyclerView, position, itemKey) }, 240)
        // Returns true as soon as scrolling starts, even if every posted focus attempt later
        // fails.
        return true
    }

    /**
     * Holds one section's horizontal rail and the page it currently shows. The section, the page
     * and every poster callback are held per holder, so they are all reset on each bind.
     */
    class VH(
        private val binding: ItemRailSectionBinding,
        private val onClick: (LibraryItem) -> Unit,
        private val onLongClick: (LibraryItem) -> Unit,
        private val onFocus: ((LibraryItem) -> Unit)?,
        private val onSeeAll: ((RailSection) -> Unit)?,
        private val onPick: ((RailSection) -> Unit)?,
        private val onSectionItemClick: ((RailSection, LibraryItem) -> Unit)?,
        private val onSectionItemLongClick: ((RailSection, LibraryItem) -> Unit)?,
        private val onSectionItemFocus: ((RailSection, LibraryItem, Int) -> Unit)?,
        private val onSectionItemInfo: ((RailSection, LibraryItem) -> Unit)?,
        private val onEdgeLeft: (() -> Boolean)?,
        private val onPageSelected: (String, Int) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        companion object {
            /**
             * Keys built by pageTile start with one of these, and that marks a tile as paging
             * rather than content.
             */
            private const val PAGE_NEXT_PREFIX = "RAIL_PAGE_NEXT:"
            private const val PAGE_PREVIOUS_PREFIX = "RAIL_PAGE_PREVIOUS:"

            private fun isPagingTile(item: LibraryItem): Boolean =
                item.key.startsWith(PAGE_NEXT_PREFIX) || item.key.startsWith(PAGE_PREVIOUS_PREFIX)

            /**
             * Used after a vertical move, and returns false while the target row is not yet
             * attached.
             */
            private fun moveToAdjacentRailFocusTarget(
                recyclerView: RecyclerView,
                position: Int
            ): Boolean {
                val holder = recyclerView.findViewHolderForAdapterPosition(position) as? VH
                return holder?.requestFirstPosterFocus() == true
            }
        }

        private var currentSection: RailSection? = null
        private var currentPage = 0
        private val adapter = RailPosterAdapter(
            onClick = { item ->
                when {
                    item.key.startsWith(PAGE_NEXT_PREFIX) -> showPage(currentPage + 1, focusFirstTitle = true)
                    item.key.startsWith(PAGE_PREVIOUS_PREFIX) -> showPage(currentPage - 1, focusFirstTitle = true)
                    item.key.startsWith("SHOW_ALL:") -> currentSection?.let { onSeeAll?.invoke(it) }
                    else -> currentSection?.let { section ->
                        onSectionItemClick?.invoke(section, item)
                    } ?: onClick(item)
                }
            },
            onLongClick = { item ->
                when {
                    item.key.startsWith(PAGE_NEXT_PREFIX) -> showPage(currentPage + 1, focusFirstTitle = true)
                    item.key.startsWith(PAGE_PREVIOUS_PREFIX) -> showPage(currentPage - 1, focusFirstTitle = true)
                    item.key.startsWith("SHOW_ALL:") -> currentSection?.let { onSeeAll?.invoke(it) }
                    else -> currentSection?.let { section ->
                        onSectionItemLongClick?.invoke(section, item)
                    } ?: onLongClick(item)
                }
            },
            onInfo = { item -> currentSection?.takeUnless { isPagingTile(item) }?.let { onSectionItemInfo?.invoke(it, item) } },
            onFocus = { item ->
                if (!isPagingTile(item)) {
                    onFocus?.invoke(item)
                    currentSection?.let { section ->
                        val globalIndex = section.items.indexOfFirst { it.key == item.key }
                        val stableIndex = globalIndex.coerceAtLeast(0)
                        onSectionItemFocus?.invoke(section, item, stableIndex)
                    }
                }
            },
            onFocusView = { view, _ -> centerHorizontal(binding.rvRail, view) },
            onEdgeLeft = onEdgeLeft,
            onVerticalMove = { _, delta -> moveToAdjacentRail(delta) }
        )

        init {
            binding.rvRail.layoutManager = LinearLayoutManager(binding.root.context, LinearLayoutManager.HORIZONTAL, false)
            binding.rvRail.adapter = adapter
            binding.rvRail.setHasFixedSize(true)
            // Without an animator, swapping pages replaces tiles without change animations.
            binding.rvRail.itemAnimator = null
            binding.rvRail.setItemViewCacheSize(22)
            // The rail takes focus itself only when none of its posters want it.
            binding.rvRail.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }

        fun bind(section: RailSection, requestedPage: Int, progressByKey: Map<String, Int>) {
            // currentPage is set early for the callbacks, then recomputed by showPage.
            currentSection = section; currentPage = requestedPage; adapter.setPlaybackProgress(progressByKey)
            binding.tvSectionTitle.text = section.title
            // Holders are reused, so the hidden title is made inert and every listener left by an
            // earlier bind is removed.
            binding.tvSectionTitle.visibility = android.view.View.GONE
            binding.tvSectionTitle.isFocusable = false
            binding.tvSectionTitle.isClickable = false
            binding.tvSectionTitle.setOnClickListener(null)
            binding.tvSectionTitle.setOnLongClickListener(null)
            binding.tvSectionTitle.onFocusChangeListener = null
            binding.tvSectionTitle.setOnKeyListener(null)
            binding.tvSectionTitle.contentDescription = section.title
            // The pick button appears only when a pick callback exists and the id carries one of
            // these two prefixes.
            if (onPick != null && (section.id.startsWith("tmdb:genre:") || section.id.startsWith("tmdb:lang:"))) {
                binding.btnPick.visibility = android.view.View.VISIBLE
                binding.btnPick.setOnClickListener { onPick.invoke(section) }
                binding.btnPick.setOnLongClickListener { onPick.invoke(section); true }
            } else {
                binding.btnPick.visibility = android.view.View.GONE
            }
            // The button is always hidden, so see-all is reached only through a SHOW_ALL tile.
            binding.btnSeeAll.visibility = android.view.View.GONE
            showPage(requestedPage, focusFirstTitle = false)
        }

        private fun showPage(requestedPage: Int, focusFirstTitle: Boolean) {
            val section = currentSection ?: return
            // For example, a window with startIndex 20, endIndexExclusive 40 and both flags set
            // produces 22 tiles: previous, twenty posters, then next.
            val window = RailPagingPolicy.window(section.items.size, requestedPage)
            currentPage = window.page
            // This runs on bind as well, so the outer map always holds the page the row actually
            // shows.
            onPageSelected(section.id, currentPage)
            val content = section.items.subList(window.startIndex, window.endIndexExclusive)
            val pageItems = buildList {
                if (window.hasPrevious) add(pageTile(section, next = false))
                addAll(content)
                if (window.hasNext) add(pageTile(section, next = true))
            }
            // Focus waits for the commit callback, because the new tiles do not exist before the
            // list is applied.
            adapter.submitList(pageItems) {
                if (focusFirstTitle && content.isNotEmpty()) {
                    // Skips the previous tile so focus lands on the first real poster.
                    val titlePosition = if (window.hasPrevious) 1 else 0
                    adapter.requestFocus(
                        binding.rvRail,
                        content.first().key,
                        titlePosition
                    )
                }
            }
        }

        /**
         * Falls back to the first content position when the key is not on the current page.
         */
        fun requestPosterFocus(itemKey: String): Boolean =
            adapter.requestFocus(binding.rvRail, itemKey, firstContentPosition())

        private fun requestFirstPosterFocus(): Boolean {
            val section = currentSection ?: return false
            val firstItem = RailPagingPolicy.window(section.items.size, currentPage)
                .let { section.items.getOrNull(it.startIndex) }
                ?: return false
            return adapter.requestFocus(binding.rvRail, firstItem.key, firstContentPosition())
        }

        /**
         * Treats any page above 0 as having a previous tile at position 0.
         */
        private fun firstContentPosition(): Int = if (currentPage > 0) 1 else 0

        private fun moveToAdjacentRail(delta: Int): Boolean {
            // The row's root sits directly inside the outer RecyclerView. Otherwise the move is
            // not handled.
            val recyclerView = binding.root.parent as? RecyclerView ?: return false
            val currentPosition = bindingAdapterPosition
            if (currentPosition == RecyclerView.NO_POSITION) return false
            val targetPosition = currentPosition + delta
            val itemCount = recyclerView.adapter?.itemCount ?: return false
            // At the first or last row the key is still consumed, so focus does not escape up or
            // down.
            if (targetPosition !in 0 until itemCount) return true
            // Stops any smooth scroll in progress, which could otherwise carry the list past the
            // jump.
            recyclerView.stopScroll()
            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
            if (layoutManager != null) {
                layoutManager.scrollToPositionWithOffset(targetPosition, 0)
            } else {
                recyclerView.scrollToPosition(targetPosition)
            }
            // Repeats the jump on the next frame, once layout may have attached the target row,
            // then tries to focus it.
            recyclerView.postOnAnimation {
                recyclerView.stopScroll()
                val manager = recyclerView.layoutManager as? LinearLayoutManager
                if (manager != null) {
                    manager.scrollToPositionWithOffset(targetPosition, 0)
                } else {
                    recyclerView.scrollToPosition(targetPosition)
                }
                moveToAdjacentRailFocusTarget(recyclerView, targetPosition)
            }
            // Later retries cover rows that take longer to lay out.
            recyclerView.postDelayed(
                { moveToAdjacentRailFocusTarget(recyclerView, targetPosition) },
                80
            )
            recyclerView.postDelayed(
                { moveToAdjacentRailFocusTarget(recyclerView, targetPosition) },
                180
            )
            return true
        }

        private fun centerHorizontal(parent: RecyclerView, child: android.view.View) {
            parent.post {
                val target = parent.width / 2
                val childCenter = child.left + child.width / 2
                // For example, width 1000 gives a target of 500, and a child at left 600 with
                // width 200 has its centre at 700, so the rail scrolls 200 to the right. Moves of
                // 8 pixels or less are skipped.
                val delta = childCenter - target
                if (kotlin.math.abs(delta) > 8) parent.smoothScrollBy(delta, 0)
            }
        }

        // Builds the synthetic "previous/next 20" tile shown at the rail edges
        private fun pageTile(section: RailSection, next: Boolean): LibraryItem {
            val type = when {
                // The tile's type follows the section id first, then the first item, and otherwise
                // defaults to MOVIE.
                section.id.contains(":series", ignoreCase = true) -> ContentType.SERIES
                section.items.firstOrNull()?.type == ContentType.SERIES -> ContentType.SERIES
                else -> ContentType.MOVIE
            }
            val prefix = if (next) PAGE_NEXT_PREFIX else PAGE_PREVIOUS_PREFIX
            // The key includes the section id and current page, so tiles from different sections
            // or pages differ. The ids -2 and -3 tell next and previous apart.
            return LibraryItem(
                key = "$prefix${section.id}:$currentPage",
                type = type, id = if (next) -2L else -3L,
                title = if (next) binding.root.context.uiText(R.string.runtime_next_20_arrow)
                else binding.root.context.uiText(R.string.runtime_previous_20_arrow)
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // attachToParent must be false, because RecyclerView attaches the row itself.
        val b = ItemRailSectionBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // The trailing lambda is the row's onPageSelected, which writes each shown page back into
        // the shared map.
        return VH(
            b,
            onClick,
            onLongClick,
            onFocus,
            onSeeAll,
            onPick,
            onSectionItemClick,
            onSectionItemLongClick,
            onSectionItemFocus,
            onSectionItemInfo,
            onEdgeLeft
        ) { sectionId, page -> pageBySectionId[sectionId] = page }
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val section = sections[position]
        // A section with no remembered page opens on page 0.
        holder.bind(section, pageBySectionId[section.id] ?: 0, progressByKey)
    }

    override fun getItemCount(): Int = sections.size

    // Stable id derived from a hash of the section id
    override fun getItemId(position: Int): Long {
        // A position outside the list hashes an empty id.
        val id = sections.getOrNull(position)?.id.orEmpty()
        var result = 1125899906842597L
        // Each character folds into a 31-based polynomial that wraps on overflow. Equal ids always
        // give equal ids, but distinct ids can collide.
        id.forEach { char -> result = 31L * result + char.code }
        return result
    }
}
