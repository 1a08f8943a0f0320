/*
 * Toggles a content lock for an item and reports the new state in a toast.
 */
package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.R

internal suspend fun TvFragment.onRightLongClickToggleLock(item: LibraryItem) {
        val now = ContentLockStore.toggle(requireActivity(), item)
        // A null result shows no toast, true shows the locked message and false the unlocked one.
        if (now != null) {
            toast(uiText(this, if (now) R.string.runtime_channel_locked else R.string.runtime_channel_unlocked))
        }
    }
