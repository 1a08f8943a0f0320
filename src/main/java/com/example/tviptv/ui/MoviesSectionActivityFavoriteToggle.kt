/*
 * Toggles a library item's favorite mark and then shows a short toast.
 */
package com.example.tviptv.ui

import com.example.tviptv.R
import com.example.tviptv.library.LibraryItem
import com.example.tviptv.library.LibraryStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.ui.util.DeltaToast

internal class MoviesSectionActivityFavoriteToggle(private val activity: MoviesSectionActivity, private val item: LibraryItem) {

        suspend operator fun invoke() {
            LibraryStore.toggleFavorite(activity, item)

            // The same saved message is shown whichever way the toggle went, because the result of
            // toggleFavorite is not read.
            DeltaToast.show(
                activity,
                uiText(activity, R.string.runtime_saved_c0ae8f6e),
                false
            )
        }
    }
