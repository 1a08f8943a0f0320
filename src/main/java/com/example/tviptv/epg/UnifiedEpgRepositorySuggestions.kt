/*
 * Suggests channels from one EPG source that match a query, ranked by the matcher. If the caller
 * allows it, the source is imported first when it has no stored channels.
 */
package com.example.tviptv.epg

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun UnifiedEpgRepository.suggestions(
    refreshIfEmpty: Boolean,
    source: EpgSource,
    query: String,
    limit: Int,
    providerChannelName: String
): List<EpgChannelCandidate> = withContext(Dispatchers.IO) {
    if (refreshIfEmpty && db.channelDao().count(source.id) == 0) {
        importer.refreshSource(source, creds, force = false)
    }
    val channels = db.channelDao().list(source.id, limit = 5000)
    // A channel passes if its normalized name contains the normalized query, if its display name
    // contains the query ignoring case, or if it scores at least 0.55.
    val filtered = if (query.trim().isBlank()) channels else {
        val normalized = EpgMatcher.normalize(query.trim())
        channels.filter {
            it.normalizedName.contains(normalized) ||
                it.displayName.contains(query.trim(), ignoreCase = true) ||
                EpgMatcher.score(query.trim(), it.displayName) >= 0.55
        }
    }
    // A blank query ranks by the provider channel name instead. The limit is clamped to 1..250, so
    // a limit of 0 still returns up to one result.
    EpgMatcher.rank(query.trim().ifBlank { providerChannelName }, filtered).take(limit.coerceIn(1, 250))
}
