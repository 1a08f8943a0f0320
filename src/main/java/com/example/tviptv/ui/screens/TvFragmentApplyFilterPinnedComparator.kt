package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.faza3.Faza3Kind
import com.example.tviptv.faza3.Faza3UserLists
import com.example.tviptv.library.LibraryItem

internal class TvFragmentApplyFilterPinnedComparator(
    private val context: Context
) : Comparator<LibraryItem> {
        override fun compare(a: LibraryItem, b: LibraryItem): Int {
            val pa = Faza3UserLists.isPinned(context, Faza3Kind.TV, a.id)
            val pb = Faza3UserLists.isPinned(context, Faza3Kind.TV, b.id)
            // Arguments are reversed so pinned items sort first; two items with the same pin state
            // compare equal.
            return pb.compareTo(pa)
        }
    }
