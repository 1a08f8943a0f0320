/*
 * Delivers a category's VOD items to onBatch page by page via pagedMovieBatches. It tries
 * categoryParams first, then only a category key, and returns the first attempt's Int when it is
 * above zero.
 */
package com.example.tviptv.stalker

import com.example.tviptv.xtream.StreamItem
import java.io.IOException
import java.util.concurrent.CancellationException

suspend fun StalkerRepository.forEachVodBatch(
    batchSize: Int,
    categoryId: String,
    onBatch: suspend (List<StreamItem>) -> Unit
): Int {
    require(batchSize > 0) { "batchSize must be positive" }
    var lastError: Throwable? = null

    // A failure is only swallowed (so the next parameter set can be tried) if no batch was delivered yet.
    suspend fun attempt(params: Map<String, String>): Int? {
        var started = false
        return try {
            pagedMovieBatches("vod", "get_ordered_list", params, batchSize) { batch ->
                started = true
                onBatch(batch)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            if (started) throw error
            lastError = error
            null
        }
    }

    val firstResult = attempt(categoryParams(categoryId))
    firstResult?.takeIf { it > 0 }?.let { return it }
    // The fallback result is returned even if 0, so a zero first result is used only when this
    // attempt failed.
    attempt(mapOf("category" to categoryId))?.let { return it }
    // Throws the last failure only if both attempts failed before delivering a batch.
    return firstResult
        ?: throw (lastError ?: IOException("All Stalker VOD category endpoints failed"))
}
