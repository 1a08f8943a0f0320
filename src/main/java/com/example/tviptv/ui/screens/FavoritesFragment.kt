/*
 * Shows the user's library as a vertical list of horizontal rails in the right pane of the
 * two-pane base layout, with the left category list hidden. Three LibraryStore flows, plus a
 * one-time read of the watched keys, go through FavoritesSectionPolicy.build into RailSection
 * objects, which are handed to the RailSectionAdapter and kept in currentSections for the action
 * menu. Clicks go through openItem, which handles cloud titles, content locks, movie playback and
 * series episodes. Long presses open an action dialog whose entries change the stores and then
 * rebuild the shelves. Focus is saved per item in TvFocusMemory and restored after every rebuild
 * while the main menu is collapsed.
 */
package com.example.tviptv.ui.screens

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.CloudRailRepository
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.FavoritesSectionPolicy
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.DetailsActivity
import com.example.tviptv.ui.EpisodesActivity
import com.example.tviptv.ui.HomeActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.navigation.RemoteKey
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.ui.util.RenameDialog
import com.example.tviptv.util.RenameStore
import com.example.tviptv.util.TvFocusMemory
import com.example.tviptv.util.WatchStateStore
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class FavoritesFragment : BaseTwoPaneFragment() {
    /**
     * The last section list given to the adapter. The flow collector and refreshFromSnapshots
     * replace it as a whole, and openActions reads it to tell whether an item is already a
     * favorite.
     */
    private var currentSections: List<RailSection> = emptyList()
    /**
     * The plain onClick and onLongClick callbacks carry no section, so the action menu they open
     * has no shelf-specific remove entries. onEdgeLeft reports true only when HomeActivity
     * actually revealed its menu for the left key; otherwise the rail handles the key itself.
     */
    private val railAdapter = RailSectionAdapter(
        onClick = ::openItem,
        onLongClick = { item -> openActions(null, item) },
        onSectionItemClick = { _, item -> openItem(item) },
        onSectionItemFocus = { section, item, position ->
            context?.let { TvFocusMemory.save(it, FOCUS_SCOPE, section.id, item.key, position) }
            showFavoriteHero(section, item, position)
        },
        onSectionItemInfo = { _, item -> openInfo(item) },
        onSectionItemLongClick = { section, item -> openActions(section, item) },
        onEdgeLeft = {
            (activity as? HomeActivity)?.revealMainMenuForDirectionalKey(KeyEvent.KEYCODE_DPAD_LEFT) == true
        },
    )

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the rail list is used here, so the category shell, left list and section top bar
        // are hidden.
        binding.tvCategoryShell.visibility = View.GONE
        binding.rvLeft.visibility = View.GONE
        binding.sectionTopBar.visibility = View.GONE
        binding.rvRight.layoutManager = LinearLayoutManager(requireContext())
        binding.rvRight.adapter = railAdapter
        binding.rvRight.setPadding(0, 0, 0, 0)
        binding.rvRight.clipToPadding = true
        binding.rvRight.setItemViewCacheSize(4)
        // When the rail itself holds focus, hand it back to the remembered item.
        binding.rvRight.setOnKeyListener { rail, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN &&
                rail.findFocus() == rail &&
                (RemoteKey.isUp(keyCode) || RemoteKey.isDown(keyCode) || RemoteKey.isLeft(keyCode) || RemoteKey.isRight(keyCode) || RemoteKey.isConfirm(keyCode))
            ) {
                // A key that reaches the RecyclerView while the list itself, not one of its
                // children, holds focus is consumed, and focus is sent back to the remembered
                // card. Any other key returns false so normal navigation runs.
                restoreFavoritesFocusIfNeeded()
                true
            } else {
                false
            }
        }

        // The callback is tied to viewLifecycleOwner, so it is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val activity = this@FavoritesFragment.activity as? HomeActivity
                // If the main menu is collapsed, Back reveals it and stays here. Otherwise the
                // callback disables itself and dispatches Back again so the next handler runs. It
                // then stays disabled for the rest of this view's life.
                if (activity?.isMainMenuCollapsed() == true) {
                    revealMainMenu()
                } else {
                    isEnabled = false
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // combine emits only after each of the three flows has emitted once, and again on any
        // later change. Watched keys are read at each emission but not observed, so marking an
        // item watched alone does not trigger this collector.
        viewLifecycleOwner.lifecycleScope.launch {
            combine(
                LibraryStore.favoritesFlow(requireContext()),
                LibraryStore.recentFlow(requireContext()),
                LibraryStore.continueItemsFlow(requireContext()),
            ) { favorites, recent, continueItems ->
                Triple(favorites, recent, continueItems)
            }.collect { (favorites, recent, continueItems) ->
                val shelves = FavoritesSectionPolicy.build(
                    favorites = favorites,
                    recent = recent,
                    continueItems = continueItems,
                    watchedKeys = WatchStateStore.allWatchedKeys(requireContext()),
                    titles = localizedShelfTitles(),
                )
                // Each policy shelf maps one-to-one to a RailSection with the same id, title and
                // items. The shelf ids are what openActions and confirmRemove branch on.
                currentSections = shelves.map { shelf ->
                    RailSection(
                        id = shelf.id,
                        title = shelf.title,
                        items = shelf.items,
                    )
                }
                railAdapter.submit(currentSections)
                // With no shelves, the hero is cleared and the empty message is shown. Otherwise
                // the content state returns and focus is restored onto the new rows.
                if (currentSections.isEmpty()) {
                    showHero(null)
                    showEmptyState(
                        title = uiText(R.string.runtime_your_library_is_empty),
                        message = uiText(R.string.runtime_hold_ok_add_favorite_or_watched),
                    )
                } else {
                    showContentState()
                    restoreFavoritesFocusIfNeeded()
                }
            }
        }

        // Playback progress is collected on its own, so progress bars update without rebuilding
        // the sections.
        viewLifecycleOwner.lifecycleScope.launch {
            LibraryStore.continueFlow(requireContext()).collect { progress ->
                railAdapter.setPlaybackProgress(progress)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The view can be gone while the fragment resumes. The rebuild picks up changes made in
        // other screens, such as watched marks, which the flows do not carry.
        if (_binding != null) {
            refreshFromSnapshots()
        }
    }

    private fun showFavoriteHero(section: RailSection, item: LibraryItem, position: Int) {
        showHero(item)
        binding.tvHeroCategory.visibility = View.VISIBLE
        // Root locale keeps upper-casing independent of the device language.
        binding.tvHeroCategory.text = section.title.uppercase(Locale.ROOT)
        binding.tvHeroNavigationHint.visibility = View.VISIBLE
        binding.tvHeroNavigationHint.text = uiText(R.string.runtime_ok_open_info_details_hold_ok_options_c4e2c104)
        binding.tvHeroPageInfo.visibility = View.VISIBLE
        // The position is zero-based, so the first of 12 items gives 1 and 12 to the format
        // string.
        binding.tvHeroPageInfo.text = uiText(R.string.runtime_value_of_value_60463087, position + 1, section.items.size)
    }

    /**
     * Cloud items are never played directly; they are first matched against the provider catalog.
     */
    private fun openItem(item: LibraryItem) {
        if (CloudRailRepository.isCloudItem(item)) {
            openCloudMatch(item)
            return
        }
        val ctx = requireContext()
        if (ContentLockStore.isLocked(ctx, item)) {
            viewLifecycleOwner.lifecycleScope.launch {
                // The access check suspends, so it runs in a coroutine. On success openItem is
                // entered again and checks the lock once more before opening.
                if (ContentLockStore.ensureAccess(requireActivity(), item)) {
                    openItem(item)
                }
            }
            return
        }
        when (item.type) {
            ContentType.MOVIE -> playMovie(item)
            ContentType.SERIES -> {
                startActivity(
                    Intent(ctx, EpisodesActivity::class.java)
                        .putExtra("extra_series_id", item.id)
                        .putExtra("extra_series_title", RenameStore.displayTitle(ctx, item))
                        .putExtra("extra_poster_url", item.posterUrl),
                )
                // The series is recorded as recent only after EpisodesActivity has been started.
                viewLifecycleOwner.lifecycleScope.launch {
                    LibraryStore.addRecent(requireContext(), item)
                }
            }
            else -> DeltaToast.show(ctx, ctx.uiText(R.string.runtime_this_item_cannot_be_opened_here_30bfc5d8), isLong = false)
        }
    }

    private fun playMovie(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()
                // Without saved credentials the coroutine ends with no message.
                val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
                val repo = ServiceLocator.getXtreamRepository(ctx, creds)
                // Resume from the saved position, or -1 when there is none.
                val saved = LibraryStore.continueFlow(ctx).first()
                    .firstOrNull { it.key == item.key }
                    ?.positionMs
                    ?: -1L
                // The stream URL comes from the Xtream repository for this id and container
                // extension.
                val url = repo.movieUrl(item.id, item.containerExt)
                startActivity(
                    Intent(ctx, PlayerActivity::class.java)
                        .putExtra("extra_url", url)
                        .putExtra("extra_title", RenameStore.displayTitle(ctx, item))
                        .putExtra("extra_content_key", item.key)
                        .putExtra("extra_content_type", item.type.name)
                        .putExtra("extra_content_id", item.id)
                        .putExtra("extra_poster_url", item.posterUrl)
                        .putExtra("extra_start_pos_ms", saved),
                )
                // The item is recorded as recent only when startActivity did not throw.
                LibraryStore.addRecent(ctx, item)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled coroutine is not shown to the user as a
                // playback error.
                throw e
            } catch (error: Throwable) {
                context?.let {
                    // context is checked because the fragment may be detached by the time the
                    // failure arrives. The error's own message wins over the generic text.
                    DeltaToast.show(it, error.message ?: uiText(R.string.runtime_the_provider_could_not_open_this_movie_e6f4291d), isLong = true)
                }
            }
        }
    }

    private fun openCloudMatch(item: LibraryItem) {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            // As in playMovie, missing credentials end the search with no message.
            val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
            val repo = ServiceLocator.getCatalogRepository(ctx, creds)
            DeltaToast.show(ctx, ctx.uiText(R.string.runtime_searching_the_provider_b4472f10), isLong = false)
            // Only movies and series are searched; other types get no matches and fall through to
            // the not-available message.
            val matches = when (item.type) {
                ContentType.MOVIE -> repo.findMovieVariantsForCloudTitleSmart(item)
                ContentType.SERIES -> repo.findSeriesVariantsForCloudTitleSmart(item)
                else -> emptyList()
            }
            if (matches.isEmpty()) {
                DeltaToast.show(ctx, ctx.uiText(R.string.runtime_this_title_is_not_available_from_the_84c740ba), isLong = false)
                return@launch
            }
            // Labels and matches share an index, so the chosen row index selects the match passed
            // to openItem.
            val labels = matches.map { RenameStore.displayTitle(ctx, it) }.toTypedArray<CharSequence>()
            AlertDialog.Builder(ctx)
                .setTitle(RenameStore.displayTitle(ctx, item))
                .setItems(labels) { _, which -> openItem(matches[which]) }
                .setNegativeButton(uiText(R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
                .show()
        }
    }

    private fun openInfo(item: LibraryItem) {
        startActivity(
            Intent(requireContext(), DetailsActivity::class.java)
                .putExtra("extra_type", item.type.name)
                .putExtra("extra_id", item.id)
                .putExtra("extra_key", item.key)
                .putExtra("extra_title", RenameStore.displayTitle(requireContext(), item))
                .putExtra("extra_poster", item.posterUrl)
                .putExtra("extra_overview", item.overview)
                .apply {
                    // Optional fields are added only when present, so DetailsActivity finds the
                    // extra missing rather than null.
                    item.year?.let { putExtra("extra_year", it) }
                    item.rating?.let { putExtra("extra_rating", it) }
                    item.tmdbId?.let { putExtra("extra_tmdb_id", it) }
                },
        )
    }

    /**
     * Each entry pairs a label with an action. The dialog row index picks the pair, so the order
     * in buildList is the order shown: open, info, rename, watched toggle, favorite toggle, shelf
     * remove, lock toggle.
     */
    private fun openActions(section: RailSection?, item: LibraryItem) {
        val ctx = requireContext()
        // Favorite shelves offer "remove from favorites" instead of the favorite toggle.
        val inFavoritesShelf = runCatching {
            section?.id == "favorites:movies" || section?.id == "favorites:series"
        }.getOrElse { false }
        val actions = buildList {
            add(uiText(R.string.runtime_open) to { openItem(item) })
            add(uiText(R.string.runtime_info_4b631f69) to { openInfo(item) })
            // All rows are rebound so the new display title shows.
            add(uiText(R.string.runtime_rename_d3f4cb89) to { RenameDialog.show(ctx, item) { railAdapter.notifyDataSetChanged() }; })
            add(
                (
                    if (section?.id == "favorites:watched") {
                        uiText(R.string.runtime_remove_watched_mark)
                    } else {
                        if (WatchStateStore.isWatched(ctx, item)) uiText(R.string.runtime_mark_unwatched) else uiText(R.string.runtime_mark_watched)
                    }
                    ) to {
                    WatchStateStore.toggle(ctx, item)
                    // A rebuild is needed because watched keys are not part of the observed flows.
                    refreshFromSnapshots()
                },
            )
            // Favorite shelves leave out this toggle; they use the confirmed remove entry below
            // instead.
            if (!inFavoritesShelf) {
                add(
                    (
                        if (LibraryStoreFavoritesSnapshot.isFavorite(currentSections, item.key)) {
                            uiText(R.string.runtime_remove_favorite)
                        } else {
                            uiText(R.string.runtime_add_favorite)
                        }
                        ) to {
                        viewLifecycleOwner.lifecycleScope.launch {
                            LibraryStore.toggleFavorite(ctx, item)
                        }
                    },
                )
            }
            // Only the continue and favorite shelves get a confirmed remove entry; the watched
            // shelf relies on the toggle above.
            if (section?.id == "favorites:continue") {
                add(uiText(R.string.runtime_remove_from_continue_watching) to { confirmRemove(section, item) })
            } else if (section?.id == "favorites:movies" || section?.id == "favorites:series") {
                add(uiText(R.string.runtime_remove_from_favorites) to { confirmRemove(section, item) })
            }

            // The lock state is read when the menu is built, which chooses the label; the toggle
            // runs later on the activity.
            val contentLocked = ContentLockStore.isLocked(ctx, item)
            add(
                (
                    if (contentLocked) {
                        uiText(R.string.runtime_unlock_content)
                    } else {
                        uiText(R.string.runtime_lock_content)
                    }
                    ) to {
                    viewLifecycleOwner.lifecycleScope.launch {
                        ContentLockStore.toggle(requireActivity(), item)
                        // All rows are rebound after the toggle so the lock state shown matches
                        // the store.
                        railAdapter.notifyDataSetChanged()
                    }
                },
            )
        }
        AlertDialog.Builder(ctx)
            .setTitle(RenameStore.displayTitle(ctx, item))
            .setItems(actions.map { it.first }.toTypedArray<CharSequence>()) { _, which ->
                actions[which].second.invoke()
            }
            .show()
    }

    private fun confirmRemove(section: RailSection, item: LibraryItem) {
        val ctx = requireContext()
        AlertDialog.Builder(requireContext())
            .setTitle(uiText(R.string.runtime_remove_item_32d3a5e4))
            .setMessage(
                uiText(
                    R.string.runtime_remove_value_from_value_65010bb6,
                    RenameStore.displayTitle(ctx, item),
                    section.title,
                ),
            )
            .setNegativeButton(uiText(R.string.runtime_cancel_77dfd213), null)
            .setPositiveButton(uiText(R.string.runtime_remove_e963907d)) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    val appContext = requireContext()
                    val key = item.key
                    // The store is chosen by shelf id; any other id removes nothing. Either way
                    // the shelves are rebuilt afterwards, which covers the watched shelf whose
                    // data is not flow-driven.
                    when (section.id) {
                        "favorites:movies",
                        "favorites:series",
                        -> LibraryStore.removeFavorite(appContext, key)
                        "favorites:continue" -> LibraryStore.removeContinue(appContext, key)
                        "favorites:watched" -> WatchStateStore.setWatched(appContext, item, false)
                    }
                    refreshFromSnapshots()
                }
            }
            .show()
    }

    private fun revealMainMenu(): Boolean {
        (activity as? HomeActivity)?.revealMainMenu()
        // Always returns true; the back handler ignores the result.
        return true
    }

    /**
     * Takes one snapshot of the same three flows and builds the shelves exactly as the collector
     * does. Actions that change only watched state call it, because no flow would emit for them.
     */
    private fun refreshFromSnapshots() {
        viewLifecycleOwner.lifecycleScope.launch {
            val ctx = requireContext()
            val favorites = LibraryStore.favoritesFlow(ctx).first()
            val recent = LibraryStore.recentFlow(ctx).first()
            val continueItems = LibraryStore.continueItemsFlow(ctx).first()
            val shelves = FavoritesSectionPolicy.build(
                favorites = favorites,
                recent = recent,
                continueItems = continueItems,
                watchedKeys = WatchStateStore.allWatchedKeys(ctx),
                titles = localizedShelfTitles(),
            )
            currentSections = shelves.map { RailSection(it.id, it.title, it.items) }
            railAdapter.submit(currentSections)
            if (currentSections.isEmpty()) {
                showHero(null)
                showEmptyState(uiText(R.string.runtime_your_library_is_empty), uiText(R.string.runtime_hold_ok_add_favorite_or_watched))
            } else {
                showContentState()
                restoreFavoritesFocusIfNeeded()
            }
        }
    }

    /**
     * Titles are resolved at each build, so a language change shows on the next rebuild.
     */
    private fun localizedShelfTitles(): FavoritesSectionPolicy.ShelfTitles =
        FavoritesSectionPolicy.ShelfTitles(
            movies = uiText(R.string.runtime_movie_favorites),
            series = uiText(R.string.runtime_series_favorites),
            continueWatching = uiText(R.string.runtime_continue_watching),
            watched = uiText(R.string.runtime_watched),
        )

    /**
     * Runs after a post so the adapter has laid out the data just submitted. With the default of
     * 3, a window without focus gets up to three more tries 80 ms apart, about 240 ms in total,
     * before giving up.
     */
    private fun restoreFavoritesFocusIfNeeded(attemptsLeft: Int = 3) {
        val requestBinding = _binding ?: return
        requestBinding.rvRight.post {
            // Stops if the view was recreated in the meantime (a different binding) or is not on
            // screen.
            if (_binding !== requestBinding || !requestBinding.root.isShown) return@post
            // The window may not have focus yet; retry a few times.
            if (!requestBinding.root.hasWindowFocus()) {
                if (attemptsLeft > 0) {
                    requestBinding.rvRight.postDelayed({ restoreFavoritesFocusIfNeeded(attemptsLeft - 1) }, 80L)
                }
                return@post
            }
            val hostActivity = activity as? HomeActivity ?: return@post
            // Focus is left to the menu while it is expanded.
            if (!hostActivity.isMainMenuCollapsed()) return@post
            val changingFocus = requestBinding.rvRight.findFocus()
                ?.takeIf { it !== requestBinding.rvRight }
                ?.let(requestBinding.rvRight::findContainingViewHolder)
            // If focus already sits on a card with a valid adapter position, it is the user's
            // current choice and is left alone.
            if ((changingFocus?.bindingAdapterPosition ?: RecyclerView.NO_POSITION) != RecyclerView.NO_POSITION) return@post
            val memory = TvFocusMemory.read(requireContext(), FOCUS_SCOPE)
            // The remembered section id and item key select the card to focus, and 0 is passed as
            // the final argument.
            railAdapter.requestFocus(requestBinding.rvRight, memory.sectionId, memory.itemKey, 0)
        }
    }

    private companion object {
        /**
         * The same scope key is used for saving focus in the adapter callback and reading it back
         * here.
         */
        const val FOCUS_SCOPE = "favorites_home"
    }
}
