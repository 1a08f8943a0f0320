/*
 * Fetches every series by passing the repository's user and pass to api.seriesAll.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchAllSeries(): List<SeriesItem> {
    return api.seriesAll(user, pass)
}
