package com.example.tviptv.ui.screens

import android.util.Log
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.db.CatalogType
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.library.UsageStatsStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.tv.TvCustomCategoryStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class TvFragment : BaseTwoPaneFragment() {

    var channelsAll: List<LibraryItem> = emptyList()
    var visibleChannels: List<LibraryItem> = emptyList()

    private var currentLeft: LeftPaneItem? = null
    private var categoryLoadToken: Long = 0L

    // Selects a left-pane entry and loads its channels; on failure the previous selection is restored.
    private fun onLeftSelected(item: LeftPaneItem) {
        val previousLeft = currentLeft
        val previousChannels = channelsAll
        currentLeft = item
        leftAdapter.setActive(item.id)
        rememberCategoryFocus(item)

        binding.tvChannelListHeader.text = uiText(
            R.string.runtime_value_opening_4ad1d9b2,
            item.title.removePrefix("🔒 ")
        )
        showContentState()

        // Each selection takes a new token; a load that finishes after a newer selection sees a
        // mismatch and leaves the newer state alone.
        val loadToken = ++categoryLoadToken
        // Cleared before loading so the previous entry's channels are never shown under the new
        // header.
        channelsAll = emptyList()
        visibleChannels = emptyList()
        rightAdapter.submit(emptyList())

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val ctx = requireContext()

                // Without saved credentials nothing loads and the pane stays cleared.
                val creds = AppPrefs.credsFlow(ctx).first() ?: return@launch
                val repo = ServiceLocator.getCatalogRepository(ctx, creds)

                val loaded: List<LibraryItem> = when (item.kind) {
                    LeftPaneItem.Kind.BUILTIN -> when (item.id) {

                        "builtin:top" -> {
                            val topKeys = UsageStatsStore.topKeys(
                                ctx,
                                prefix = "LIVE:",
                                limit = 50
                            )
                            // Keys look like "LIVE:123": the part after the first colon is parsed,
                            // so "LIVE:123" gives 123; keys without a numeric part are dropped,
                            // and duplicates are removed.
                            val ids = topKeys
                                .mapNotNull { k -> k.split(":", limit = 2).getOrNull(1)?.toLongOrNull() }
                                .distinct()

                            val map = repo.liveLiteByIds(ids)
                            // Output follows the order of ids, not the map; ids the repository no
                            // longer knows are skipped.
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        imageUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:favorites" -> {
                            val favs = LibraryStore.favoritesFlow(ctx).first()
                            favs.filter { it.type == ContentType.LIVE }
                        }

                        "builtin:last" -> {
                            val lastId = AppPrefs.lastLiveIdFlow(ctx).first()
                            // Zero or a negative id means no channel has been recorded yet.
                            if (lastId <= 0L) {
                                toast(uiText(R.string.runtime_no_last_channel_yet_18e8b4d3))
                                emptyList()
                            } else {
                                val one = repo.liveChannelById(lastId)
                                if (one == null) {
                                    toast(uiText(R.string.runtime_last_channel_not_found_refresh_tv_list_3ce98b8c))
                                }
                                if (one != null) listOf(one) else emptyList()
                            }
                        }

                        "builtin:hidden" -> {
                            val ids = Faza3UserLists.hiddenIds(ctx, Faza3Kind.TV)
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        imageUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:pinned" -> {
                            val ids = Faza3UserLists.pinnedIds(ctx, Faza3Kind.TV)
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        imageUrl = pair.second
                                    )
                                }
                            }
                        }

                        "builtin:recent" -> {
                            val recent = LibraryStore.recentFlow(ctx).first()
                            recent.filter { it.type == ContentType.LIVE }
                        }

                        else -> emptyList()
                    }

                    LeftPaneItem.Kind.CATEGORY -> {
                        // A non-numeric category id stops the load and leaves the pane empty.
                        val catId = item.id.toLongOrNull() ?: return@launch
                        AppPrefs.setLastTvCategory(ctx, item.id)

                        if (TvCustomCategoryStore.isCustomId(catId)) {
                            val custom = TvCustomCategoryStore.find(ctx, catId)
                            val ids = custom?.channelIds.orEmpty()
                            val map = repo.liveLiteByIds(ids)
                            ids.mapNotNull { id ->
                                map[id]?.let { pair ->
                                    LibraryItem(
                                        key = "LIVE:$id",
                                        type = ContentType.LIVE,
                                        id = id,
                                        title = pair.first,
                                        imageUrl = pair.second
                                    )
                                }
                            }
                        } else {
                            val isLocked = ProfilesStore.isCategoryLocked(ctx, ProfilesStore.LockedType.LIVE, catId)
                            // If the lock is not lifted, the previous selection and channels come
                            // back, but only while this is still the newest load.
                            if (isLocked && !unlockCategoryIfNeeded(ProfilesStore.LockedType.LIVE, catId)) {
                                if (loadToken == categoryLoadToken) {
                                    currentLeft = previousLeft
                                    leftAdapter.setActive(previousLeft?.id)
                                    channelsAll = previousChannels
                                    applyFilter()
                                }
                                return@launch
                            }
                            repo.markCategoryUsed(CatalogType.LIVE, catId)

                            val channels = repo.liveChannels(catId)
                            val savedOrder = AppPrefs.tvChannelOrderFlow(ctx, catId).first()
                            // The user's saved ordering for this category is applied to the loaded
                            // channels.
                            applyChannelOrder(channels, savedOrder)
                        }
                    }
                }

                // A newer selection superseded this one, so its result is discarded.
                if (loadToken != categoryLoadToken) return@launch
                channelsAll = loaded
                applyFilter()
                // Checked after applyFilter, so a section whose channels are all filtered out is
                // shown as empty, and focus moves back to the left pane.
                if (visibleChannels.isEmpty()) {
                    exitGuideMode()
                    showEmptyState(
                        text = uiText(R.string.runtime_no_channels_in_this_section),
                        details = uiText(R.string.runtime_choose_another_category_or_refresh_tv_catalog),
                        action = null
                    )
                    focusLeftCategory(item.id)
                } else {
                    showContentState()
                    enterGuideMode()
                    restoreChannelFocus()
                }

            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                Log.e("TvFragment", "TV category load failed: ${item.id}", error)
                // No rollback if a newer selection exists or the view is already gone.
                if (loadToken != categoryLoadToken || _binding == null) return@launch
                currentLeft = previousLeft
                leftAdapter.setActive(previousLeft?.id)
                channelsAll = previousChannels
                applyFilter()
                exitGuideMode(false)
                toast(uiText(R.string.runtime_category_could_not_be_opened_please_try_8875d7ba))
                // Focus goes to the restored entry, or to the failed one if nothing was selected
                // before.
                focusLeftCategory(previousLeft?.id ?: item.id)
            }
        }
    }

}
