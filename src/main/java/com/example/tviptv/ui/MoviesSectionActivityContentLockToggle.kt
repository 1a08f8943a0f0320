/*
 * Toggles the content lock on one library item and tells the user the new state with a short
 * toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ContentLockStore
import com.example.tviptv.ui.util.DeltaToast

internal class MoviesSectionActivityContentLockToggle(private val activity: MoviesSectionActivity, private val item: LibraryItem) {

        suspend operator fun invoke() {
            // A null result from the store ends here with no toast; otherwise true means the item
            // is now locked.
            val locked = ContentLockStore.toggle(activity, item) ?: return

            DeltaToast.show(
                activity,
                uiText(activity, if (locked) R.string.runtime_content_locked else R.string.runtime_content_unlocked),
                false
            )
        }
    }
