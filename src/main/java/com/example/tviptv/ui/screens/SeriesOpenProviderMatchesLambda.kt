/*
 * Searches the provider catalog for series matching a library item, using the saved credentials,
 * and lets the user pick one. A progress toast appears first. A dialog then lists the matches by
 * display title. Tapping an entry opens it through onPosterClick, and the negative button opens
 * the info screen for the original item.
 */
package com.example.tviptv.ui.screens

import android.content.Context

import androidx.appcompat.app.AlertDialog

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.util.RenameStore

import kotlinx.coroutines.flow.first

/**
 * Recherche les séries correspondant au titre issu du cloud.
 */
internal suspend fun SeriesFragment.openProviderMatches(
    ctx: Context,
    item: LibraryItem
) {
    // Without stored credentials the function ends silently, before any toast.
    val creds = AppPrefs.credsFlow(ctx).first() ?: return
    val repo = ServiceLocator.getCatalogRepository(ctx, creds)
    DeltaToast.show(ctx, ctx.uiText(R.string.runtime_searching_the_provider_b4472f10), false)
    val matches = repo.findSeriesVariantsForCloudTitleSmart(item)
    // An empty result ends with a toast, and no dialog is built.
    if (matches.isEmpty()) {
        DeltaToast.show(ctx, ctx.uiText(R.string.runtime_this_title_is_not_available_from_the_84c740ba), false)
        return
    }
    // The titles keep the order of matches, so the dialog's index selects the same entry.
    val titles = matches.map { RenameStore.displayTitle(ctx, it) }.toTypedArray()
    AlertDialog.Builder(ctx)
        .setTitle(RenameStore.displayTitle(ctx, item))
        .setItems(titles) { _, which -> onPosterClick(matches[which]) }
        .setNegativeButton(uiText(R.string.runtime_info_4b631f69)) { _, _ -> openInfo(item) }
        .show()
}
