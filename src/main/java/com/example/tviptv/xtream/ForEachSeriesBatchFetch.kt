/*
 * Streams one series category response into onBatch in chunks of batchSize and returns the count
 * from parseJsonArrayInBatches.
 */
package com.example.tviptv.xtream

suspend fun forEachSeriesBatchFetch(
    repository: XtreamRepository,
    batchSize: Int,
    categoryId: String,
    onBatch: suspend (List<SeriesItem>) -> Unit
): Int {
    // A zero or negative size fails here, before any request is made.
    require(batchSize > 0) { "batchSize must be positive" }
    repository.api
        .seriesRaw(
            user = repository.user,
            pass = repository.pass,
            categoryId = categoryId
        )
        .use { body ->
            return repository.parseJsonArrayInBatches(
                body = body,
                adapter = XtreamRepository.SERIES_ITEM_ADAPTER,
                batchSize = batchSize,
                contextLabel = "Xtream Series category $categoryId",
                onBatch = onBatch
            )
        }
}
