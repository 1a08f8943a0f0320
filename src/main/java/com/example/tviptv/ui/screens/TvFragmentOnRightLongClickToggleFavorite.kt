/*
 * Toggles an item's favorite state, refreshes the TV list in one of two ways, and shows the same
 * saved toast in both branches.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.flow.first

internal suspend fun TvFragment.onRightLongClickToggleFavorite(ctx: Context, item: LibraryItem) {
        LibraryStore.toggleFavorite(ctx, item)
        // In the favorites view the list itself must change, so favorites are reloaded, reduced to
        // LIVE items and filtered again.
        if (currentLeft?.id == "builtin:favorites") {
            val favs = LibraryStore.favoritesFlow(ctx).first()
            channelsAll = favs.filter { it.type == ContentType.LIVE }
            applyFilter()
            DeltaToast.show(ctx, uiText(ctx, R.string.runtime_saved_c0ae8f6e), false)
        } else {
            // In other views the list keeps the same items, so only the visible rows are
            // resubmitted.
            submitVisibleRows()
            DeltaToast.show(ctx, uiText(ctx, R.string.runtime_saved_c0ae8f6e), false)
        }
    }
