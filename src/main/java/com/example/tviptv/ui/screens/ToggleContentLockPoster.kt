/*
 * Toggles the content lock on a library item and shows a short toast saying whether it is now
 * locked or unlocked.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun MoviesHubFragment.toggleContentLockPoster(item: LibraryItem) {
    // A null result ends the call with no toast.
    val locked = ContentLockStore.toggle(requireActivity(), item) ?: return
    DeltaToast.show(
        requireContext(),
        uiText(
            this,
            if (locked) {
                R.string.runtime_content_locked
            } else {
                R.string.runtime_content_unlocked
            },
        ),
        isLong = false,
    )
}
