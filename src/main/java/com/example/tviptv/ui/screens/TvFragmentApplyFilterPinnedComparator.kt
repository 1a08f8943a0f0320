/*
 * Orders library items so that pinned TV items come before unpinned ones, asking UserLists for
 * each item on every comparison.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.faza3.ItemKind
import com.example.tviptv.faza3.UserLists
import com.example.tviptv.library.LibraryItem

internal class TvFragmentApplyFilterPinnedComparator(
    private val context: Context
) : Comparator<LibraryItem> {
        override fun compare(a: LibraryItem, b: LibraryItem): Int {
            val pa = UserLists.isPinned(context, ItemKind.TV, a.id)
            val pb = UserLists.isPinned(context, ItemKind.TV, b.id)
            // The arguments are reversed, so a pinned a with an unpinned b gives a negative result
            // and a sorts first.
            return pb.compareTo(pa)
        }
    }
