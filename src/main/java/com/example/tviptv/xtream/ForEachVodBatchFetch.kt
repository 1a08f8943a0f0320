/*
 * Streams one VOD category response into onBatch in chunks of batchSize and returns the count from
 * parseJsonArrayInBatches.
 */
package com.example.tviptv.xtream

suspend fun forEachVodBatchFetch(
    repository: XtreamRepository,
    batchSize: Int,
    categoryId: String,
    onBatch: suspend (List<StreamItem>) -> Unit
): Int {
    // A zero or negative size fails here, before any request is made.
    require(batchSize > 0) { "batchSize must be positive" }
    repository.api
        .vodStreamsRaw(
            user = repository.user,
            pass = repository.pass,
            categoryId = categoryId
        )
        .use { body ->
            return repository.parseJsonArrayInBatches(
                body = body,
                adapter = XtreamRepository.STREAM_ITEM_ADAPTER,
                batchSize = batchSize,
                contextLabel = "Xtream VOD category $categoryId",
                onBatch = { items ->
                    items.forEach { item ->
                        repository.rememberVodExtension(item.streamId, item.containerExtension)
                    }
                    onBatch(items)
                }
            )
        }
}
