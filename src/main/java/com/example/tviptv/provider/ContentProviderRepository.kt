/*
 * Describes a content source: a validity check, categories and item lists for live, VOD and series
 * content, per-stream playback URLs and a short EPG. The two batch helpers have default bodies
 * that load one category once through vodStreams or series and feed it to a callback in chunks, so
 * implementers need only the list methods.
 */
package com.example.tviptv.provider

import com.example.tviptv.xtream.Category
import com.example.tviptv.xtream.EpgListing
import com.example.tviptv.xtream.SeriesInfoResponse
import com.example.tviptv.xtream.SeriesItem
import com.example.tviptv.xtream.StreamItem

interface ContentProviderRepository {
    suspend fun validate(): Boolean

    suspend fun liveCategories(): List<Category>
    suspend fun liveStreams(categoryId: String): List<StreamItem>
    suspend fun liveStreamsAll(): List<StreamItem>

    suspend fun vodCategories(): List<Category>
    suspend fun vodStreams(categoryId: String): List<StreamItem>
    suspend fun vodStreamsAll(): List<StreamItem>
    suspend fun forEachVodBatch(
        categoryId: String,
        batchSize: Int = 200,
        onBatch: suspend (List<StreamItem>) -> Unit,
    ): Int {
        require(batchSize > 0) { "batchSize must be positive" }
        val rows = vodStreams(categoryId)
        var delivered = 0
        // For 450 rows and batchSize 200 the callback gets 200, 200, then 50, and 450 is returned;
        // an empty category never calls it and returns 0.
        rows.chunked(batchSize).forEach { batch ->
            onBatch(batch)
            // Counted only after onBatch returns, so an exception from the callback propagates and
            // no total is returned.
            delivered += batch.size
        }
        return delivered
    }

    suspend fun seriesCategories(): List<Category>
    suspend fun series(categoryId: String): List<SeriesItem>
    suspend fun seriesAll(): List<SeriesItem>
    suspend fun forEachSeriesBatch(
        categoryId: String,
        batchSize: Int = 200,
        onBatch: suspend (List<SeriesItem>) -> Unit,
    ): Int {
        require(batchSize > 0) { "batchSize must be positive" }
        // Mirrors forEachVodBatch, drawing rows from series instead.
        val rows = series(categoryId)
        var delivered = 0
        rows.chunked(batchSize).forEach { batch ->
            onBatch(batch)
            delivered += batch.size
        }
        return delivered
    }
    suspend fun seriesInfo(seriesId: Long): SeriesInfoResponse

    suspend fun liveUrl(streamId: Long): String?
    suspend fun movieUrl(streamId: Long, extHint: String? = null): String?
    suspend fun seriesEpisodeUrl(streamId: Long): String?
    suspend fun shortEpg(streamId: Long, limit: Int = 12): List<EpgListing>
}
