/*
 * Delivers a category's series to onBatch page by page. It tries the series endpoint, then vod
 * with categoryParams, then vod with only a category key, and returns the first Int result above
 * zero.
 */
package com.example.tviptv.stalker

import com.example.tviptv.xtream.SeriesItem
import java.io.IOException
import java.util.concurrent.CancellationException

suspend fun StalkerRepository.forEachSeriesBatch(
    batchSize: Int,
    categoryId: String,
    onBatch: suspend (List<SeriesItem>) -> Unit
): Int {
    require(batchSize > 0) { "batchSize must be positive" }
    var lastError: Throwable? = null

    // A failure is only swallowed (so the next endpoint can be tried) if no batch was delivered yet.
    suspend fun attempt(endpoint: String, params: Map<String, String>): Int? {
        var started = false
        return try {
            pagedSeriesBatches(endpoint, "get_ordered_list", params, batchSize) { batch ->
                started = true
                onBatch(batch)
            }
        } catch (error: CancellationException) {
            // Cancellation propagates instead of being recorded as an endpoint failure.
            throw error
        } catch (error: Throwable) {
            if (started) throw error
            lastError = error
            null
        }
    }

    val seriesResult = attempt("series", categoryParams(categoryId))
    seriesResult?.takeIf { it > 0 }?.let { return it }
    val vodResult = attempt("vod", categoryParams(categoryId))
    vodResult?.takeIf { it > 0 }?.let { return it }
    val categoryFallback = attempt("vod", mapOf("category" to categoryId))
    // This last fallback wins even with 0, so earlier zero results are returned only if it failed.
    categoryFallback?.let { return it }
    vodResult?.let { return it }
    // Throws only when every attempt failed before any batch was delivered.
    return seriesResult
        ?: throw (lastError ?: IOException("All Stalker Series category endpoints failed"))
}
