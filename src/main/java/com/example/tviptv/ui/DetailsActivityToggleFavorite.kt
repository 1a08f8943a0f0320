/*
 * Builds a library item from the key, type and id plus the values the title and poster holders
 * hold at call time, passes it to LibraryStore.toggleFavorite, and reports the outcome with a
 * toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.library.ContentType
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText

import kotlin.jvm.internal.Ref

internal suspend fun DetailsActivity.toggleFavoriteAndReport(
    key: String,
    contentType: ContentType,
    id: Long,
    title: Ref.ObjectRef<String>,
    poster: Ref.ObjectRef<String?>
) {
    // Any exception from the store call or from the success toast lands in onFailure, so the user
    // sees the failure toast and nothing is rethrown.
    runCatching {
        LibraryStore.toggleFavorite(
            context = this,
            item = LibraryItem(
                key = key,
                type = contentType,
                id = id,
                title = title.element,
                posterUrl = poster.element
            )
        )
        toast(uiText(R.string.runtime_toggled_favorite_88b32768))
    }.onFailure {
        toast(uiText(R.string.runtime_favorite_failed_baf69cb9))
    }
}
