/*
 * Writes one series' episode changes: changed rows are upserted in a single call, then each
 * removed season and episode pair is deleted one at a time.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.EpisodeEntity
import kotlin.Pair

class PersistEpisodesBlock(
    private val changed: List<EpisodeEntity>,
    private val repository: CatalogRepository,
    private val removed: List<Pair<Int, Int>>,
    private val seriesId: Long
) {
    suspend operator fun invoke() {
        // The empty check avoids an upsert call with no rows.
        if (changed.isNotEmpty()) repository.episodes.upsertAll(changed)
        removed.forEach { (season, ep) -> repository.episodes.deleteOne(seriesId, season, ep) }
    }
}
