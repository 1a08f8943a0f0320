/*
 * Holds up to three live-channel lists in memory, each under a random token, so one screen can
 * pass a token and another can read the list back. Entries expire four hours after creation and
 * are pruned on every put and get, and the oldest entry is evicted when the store is full. Arrays
 * are copied on the way in and out, so callers cannot change stored data.
 */
package com.example.tviptv.ui

import java.util.UUID

object LivePlaybackSessionStore {
    private const val MAX_SESSIONS = 3
    private const val SESSION_TTL_MS = 4 * 60 * 60 * 1000L

    data class Snapshot(
        val ids: LongArray,
        val titles: Array<String>,
        val logos: Array<String>,
        val selectedIndex: Int,
        val primaryPlaybackUrl: String? = null
    )

    private data class Entry(
        val snapshot: Snapshot,
        val createdAt: Long
    )

    private val entries = linkedMapOf<String, Entry>()

    @Synchronized
    fun put(
        ids: LongArray,
        titles: Array<String>,
        logos: Array<String>,
        selectedIndex: Int,
        primaryPlaybackUrl: String? = null
    ): String {
        require(ids.isNotEmpty()) { "A live playback session needs at least one channel" }
        prune()
        /**
         * The insertion-ordered map keeps the oldest entry first, so with three stored, one is
         * dropped before the new one is added.
         */
        while (entries.size >= MAX_SESSIONS) {
            val firstKey = entries.keys.firstOrNull()
                ?: break
            entries.remove(firstKey)
        }
        val token = UUID.randomUUID().toString()
        entries[token] = Entry(
            snapshot = Snapshot(
                ids = ids.copyOf(),
                titles = titles.copyOf(),
                logos = logos.copyOf(),
                selectedIndex = selectedIndex.coerceIn(0, ids.lastIndex),
                primaryPlaybackUrl = primaryPlaybackUrl
            ),
            createdAt = System.currentTimeMillis()
        )
        return token
    }

    @Synchronized
    fun get(token: String?): Snapshot? {
        // Reading does not remove the entry, so a token can be read again until it expires or is
        // evicted.
        if (token.isNullOrBlank()) return null
        prune()
        val entry = entries[token] ?: return null
        return Snapshot(
            ids = entry.snapshot.ids.copyOf(),
            titles = entry.snapshot.titles.copyOf(),
            logos = entry.snapshot.logos.copyOf(),
            selectedIndex = entry.snapshot.selectedIndex,
            primaryPlaybackUrl = entry.snapshot.primaryPlaybackUrl
        )
    }

    private fun prune() {
        val cutoff = System.currentTimeMillis() - SESSION_TTL_MS
        entries.entries.removeAll { it.value.createdAt < cutoff }
    }
}
