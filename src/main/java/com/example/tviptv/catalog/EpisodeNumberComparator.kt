/*
 * Orders episodes by episode number alone, ascending.
 */
package com.example.tviptv.catalog

import com.example.tviptv.db.EpisodeEntity

class EpisodeNumberComparator : Comparator<EpisodeEntity> {
    override fun compare(a: EpisodeEntity, b: EpisodeEntity): Int = compareValues(a.episodeNum, b.episodeNum)
}
