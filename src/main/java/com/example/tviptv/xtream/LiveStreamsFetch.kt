/*
 * Fetches the live streams of a single category using the repository's stored credentials.
 */
package com.example.tviptv.xtream

suspend fun liveStreamsFetch(
    repository: XtreamRepository,
    categoryId: String
): List<StreamItem> {
    return repository.api.liveStreams(
        user = repository.user,
        pass = repository.pass,
        categoryId = categoryId
    )
}
