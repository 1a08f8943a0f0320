/*
 * Returns the stream list from api.vodStreamsAll, called with the repository's user and pass.
 */
package com.example.tviptv.xtream

suspend fun XtreamRepository.fetchAllVodStreams(): List<StreamItem> = api.vodStreamsAll(user, pass)
