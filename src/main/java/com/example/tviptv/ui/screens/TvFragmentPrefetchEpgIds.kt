package com.example.tviptv.ui.screens

import com.example.tviptv.library.LibraryItem
import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * Lazy sequence; a priorityId also present in visible is yielded twice.
 */
private fun prefetchEpgIds(
    priorityId: Long?,
    visible: List<LibraryItem>
): Sequence<Long> = sequence {
    // priority channel goes first, then every visible channel
    if (priorityId != null) yield(priorityId)
    yieldAll(visible.asSequence().map { it.id })
}
