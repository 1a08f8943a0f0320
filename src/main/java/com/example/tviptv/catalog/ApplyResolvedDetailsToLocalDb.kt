/*
 * Turns a single cloud resolve response into the batch-result record that the movie and series
 * metadata writers take, then hands it to the writer that matches the content type. Movies go to
 * applyMovieResolvedMetadata and series go to applySeriesResolvedMetadata. The Boolean returned is
 * whatever the chosen writer returns. Any other content type returns false and nothing is built or
 * written. Apart from localId, providerStreamId, providerTitle and ok, each field of the record is
 * copied from the response field with the same name.
 */
package com.example.tviptv.catalog

import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.CloudMediaResolveResponse
import com.example.tviptv.library.ContentType

/** Writes the resolved metadata back to the local movie or series entry; other types are left untouched. */
internal suspend fun CatalogRepository.applyResolvedDetailsToLocalDb(
    localId: Long,
    response: CloudMediaResolveResponse,
    type: ContentType,
): Boolean =
    when (type) {
        // ok is true when any of tmdbId, a non-blank overview or a non-blank poster is present.
        // localId and providerStreamId carry the local id as text. providerTitle prefers the
        // response's providerTitle and falls back to title.
        ContentType.MOVIE ->
            applyMovieResolvedMetadata(
                localId,
                CloudMediaResolveBatchResult(
                    localId = localId.toString(),
                    providerStreamId = localId.toString(),
                    providerTitle = response.providerTitle ?: response.title,
                    ok = response.tmdbId != null || response.overview.isNullOrBlank().not() || response.poster.isNullOrBlank().not(),
                    title = response.title,
                    tmdbTitle = response.tmdbTitle,
                    tmdbId = response.tmdbId,
                    imdbId = response.imdbId,
                    type = response.type,
                    year = response.year,
                    rating = response.rating,
                    overview = response.overview,
                    overviewLanguage = response.overviewLanguage,
                    metadataLanguage = response.metadataLanguage,
                    poster = response.poster,
                    backdrop = response.backdrop,
                    genres = response.genres,
                    cached = response.cached,
                    error = response.error,
                    message = response.message,
                ),
            )
        // This branch builds the same record as the movie branch, so any change to how a field is
        // derived must be made in both places to keep movies and series consistent. Example:
        // tmdbId null, blank overview and poster "p.jpg" give ok true. With all three absent, ok
        // is false, but the record is still passed to the writer.
        ContentType.SERIES ->
            applySeriesResolvedMetadata(
                localId,
                CloudMediaResolveBatchResult(
                    localId = localId.toString(),
                    providerStreamId = localId.toString(),
                    providerTitle = response.providerTitle ?: response.title,
                    ok = response.tmdbId != null || response.overview.isNullOrBlank().not() || response.poster.isNullOrBlank().not(),
                    title = response.title,
                    tmdbTitle = response.tmdbTitle,
                    tmdbId = response.tmdbId,
                    imdbId = response.imdbId,
                    type = response.type,
                    year = response.year,
                    rating = response.rating,
                    overview = response.overview,
                    overviewLanguage = response.overviewLanguage,
                    metadataLanguage = response.metadataLanguage,
                    poster = response.poster,
                    backdrop = response.backdrop,
                    genres = response.genres,
                    cached = response.cached,
                    error = response.error,
                    message = response.message,
                ),
            )
        else -> false
    }
