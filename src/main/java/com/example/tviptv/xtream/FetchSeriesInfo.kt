/*
 * Fetches the details of one series by passing seriesId, user and pass to api.seriesInfo.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchSeriesInfo(seriesId: Long): SeriesInfoResponse {
    return api.seriesInfo(user, pass, seriesId = seriesId)
}
