/*
 * Fetches the series of one category by passing categoryId, user and pass to api.series.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchSeries(categoryId: String): List<SeriesItem> {
    return api.series(user, pass, categoryId = categoryId)
}
