/*
 * Fetches every live stream in one request, with no category filter.
 */
package com.example.tviptv.xtream

suspend fun liveStreamsAllFetch(
    repository: XtreamRepository
): List<StreamItem> {
    return repository.api.liveStreamsAll(
        user = repository.user,
        pass = repository.pass
    )
}
