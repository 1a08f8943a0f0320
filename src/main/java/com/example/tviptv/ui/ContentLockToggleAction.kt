/*
 * Flips the content lock on a library item and confirms the new state with a short toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast

internal suspend fun contentLockToggleAction(activity: SeriesSectionActivity, item: LibraryItem) {
    // A null result ends the action with no toast; true picks the locked message and false the
    // unlocked one.
    val locked = ContentLockStore.toggle(activity, item) ?: return
    DeltaToast.show(
        activity,
        uiText(
            activity,
            if (locked) R.string.runtime_content_locked else R.string.runtime_content_unlocked
        ),
        isLong = false,
    )
}
