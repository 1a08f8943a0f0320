/*
 * Flips the content lock on a poster's item and reports the new state with a short locked or
 * unlocked toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun SeriesFragment.togglePosterLock(item: LibraryItem) {
    // A null result from the lock store ends the call with no toast.
    val locked = ContentLockStore.toggle(requireActivity(), item) ?: return
    DeltaToast.show(
        requireContext(),
        uiText(if (locked) R.string.runtime_content_locked else R.string.runtime_content_unlocked),
        isLong = false,
    )
}
