package com.example.tviptv.ui

import androidx.core.view.isVisible
import coil.Coil
import coil.request.ImageRequest
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.cloud.CloudMediaResolveRequest
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.library.ContentType
import com.example.tviptv.localization.uiText
import com.example.tviptv.util.AutoScrollHelper
import com.example.tviptv.util.DisplayTextUtil
import com.example.tviptv.util.MediaTitleNormalizer
import com.example.tviptv.util.RenameStore
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.first

/**
 * Loads the details for one catalog entry and writes them into the activity's views, and `title`
 * and `poster` are Kotlin `Ref.ObjectRef` holders, so whoever shares the same refs sees the values
 * assigned to their `element` here.
 */
internal class DetailsLoader(
    private val activity: DetailsActivity,
    private val id: Long,
    private val contentType: ContentType?,
    private val type: String,
    private val title: Ref.ObjectRef<String>,
    private val poster: Ref.ObjectRef<String?>,
    private val cleanSearchTitle: String,
    private val initialYear: Int?,
    private val initialRating: Double?,
    private val initialOverview: String,
    private val initialTmdbId: Long?,
    private val loadingDetailsText: String,
) {
    /**
     * Runs in two stages: it first merges the locally stored catalog item over the initial values,
     * then asks the cloud resolver unless it is disabled or the local item already has metadata,
     * and finally saves what the cloud returned back into the local database.
     */
    suspend fun load() {
        var year: Int? = initialYear
        var rating: Double? = initialRating
        var overview = initialOverview
        var tmdbId: Long? = initialTmdbId
        var cloudReadyMetadata = false
        // The cleaned search title is used for the cloud query, and the raw title is used only
        // when the cleaned one is blank.
        var metaTitle = if (cleanSearchTitle.isBlank()) title.element else cleanSearchTitle

        try {
            val creds = AppPrefs.credsFlow(activity).first()
            // No lookup happens without credentials or with a non-positive id, and content types
            // other than MOVIE and SERIES also give a null item.
            val item = if (creds == null || id <= 0L) {
                null
            } else {
                ServiceLocator.getCatalogRepository(activity, creds).let { repository ->
                    when (contentType) {
                        ContentType.MOVIE -> repository.localMovieItemById(id)
                        ContentType.SERIES -> repository.localSeriesItemById(id)
                        else -> null
                    }
                }
            }

            if (item != null) {
                // Local values replace the initial ones only when they are non-null and non-blank,
                // so an item with a null year keeps `initialYear`.
                title.element = item.title.ifBlank { title.element }
                metaTitle = MediaTitleNormalizer.parse(item.title).cleanTitle.ifBlank { item.title }
                poster.element = item.posterUrl ?: poster.element
                year = item.year ?: year
                rating = item.rating ?: rating
                overview = item.overview?.trim().orEmpty().ifBlank { overview }
                tmdbId = item.tmdbId?.toLong() ?: tmdbId
                // A non-null `metadataUpdatedAt` marks the local item as already enriched, which
                // skips the cloud stage below.
                cloudReadyMetadata = item.metadataUpdatedAt != null

                activity.vb.tvTitle.text = RenameStore.displayTitle(activity, type, id, title.element)
                activity.vb.tvMeta.text = activity.buildMetaLine(year, rating)
                poster.element?.takeIf { it.isNotBlank() }?.let { url ->
                    loadPoster(url)
                }
                if (overview.isNotBlank()) {
                    activity.vb.tvOverview.text = overview
                    AutoScrollHelper.start(activity.vb.svOverview)
                }
            }
        } catch (_: Throwable) {
            // Keep passed-in values as fallback.
        }

        // Skip the cloud lookup when it is disabled or the local item already carries metadata.
        if (!IptvCloudConfig.ENABLED || cloudReadyMetadata) {
            // On the early return, the overview is written only if the view still shows nothing or
            // the loading text.
            showOverviewIfEmpty(overview)
            return
        }

        try {
            val cloudType = if (contentType == ContentType.SERIES) "series" else "movie"
            val resolved = IptvCloudClient.api(activity).resolveMedia(
                appKey = IptvCloudConfig.APP_KEY,
                body = CloudMediaResolveRequest(
                    providerTitle = metaTitle,
                    type = cloudType,
                    year = year,
                    tmdbId = tmdbId,
                    forceRefresh = false,
                ),
            )
            // Cloud values win over local ones when present, and the overview falls back from the
            // cloud text to the local or initial text and then to a no-description string.
            year = resolved.year ?: year
            rating = resolved.rating ?: rating
            val overviewText = resolved.overview?.trim().orEmpty().ifBlank { overview.ifBlank { activity.uiText(R.string.runtime_no_description) } }

            // The title falls back from `tmdbTitle` to `title` to `metaTitle`, and the resulting
            // year is appended through `titleWithYear`.
            val displayTitle = resolved.tmdbTitle?.trim().orEmpty()
                .ifBlank { resolved.title?.trim().orEmpty() }
                .ifBlank { metaTitle }
                .let { DisplayTextUtil.titleWithYear(it, year) }
            activity.vb.tvTitle.text = RenameStore.displayTitle(
                activity,
                type,
                id,
                displayTitle.ifBlank { title.element },
            )
            activity.vb.tvMeta.text = activity.buildMetaLine(year, rating)

            // Genres are trimmed, blanks are dropped, duplicates are removed and at most six are
            // kept, so `[" Drama", "Drama", "", "Crime"]` becomes `"Drama • Crime"`.
            val genreText = resolved.genres
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(6)
                .joinToString(" • ")
            activity.vb.tvGenre.text = genreText
            // The genre row is hidden when no genre survives the filtering.
            activity.vb.tvGenre.isVisible = genreText.isNotBlank()

            activity.vb.tvOverview.text = overviewText
            AutoScrollHelper.start(activity.vb.svOverview)

            val resolvedPoster = resolved.poster?.trim().orEmpty()
            // A resolved poster is used only when there is no poster yet, so it never replaces one
            // from the local item or the caller.
            if (poster.element.isNullOrBlank() && resolvedPoster.isNotBlank()) {
                poster.element = resolvedPoster
                loadPoster(resolvedPoster)
            }

            // The resolved details are written to the local database, with a null content type
            // stored as MOVIE.
            if (id > 0L) {
                val creds = AppPrefs.credsFlow(activity).first()
                if (creds != null) {
                    ServiceLocator.getCatalogRepository(activity, creds)
                        .applyResolvedDetailsToLocalDb(
                            type = contentType ?: ContentType.MOVIE,
                            localId = id,
                            response = resolved,
                        )
                }
            }
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so the coroutine stops, instead of falling into the generic
            // handler that shows fallback text.
            throw cancelled
        } catch (_: Throwable) {
            // If the failure came after the overview was already set, that text is kept, and only
            // an empty view or the loading text is replaced.
            val currentText = activity.vb.tvOverview.text
            if (currentText.isNullOrBlank() || activity.vb.tvOverview.text.toString() == loadingDetailsText) {
                activity.vb.tvOverview.text = overview.ifBlank {
                    activity.uiText(R.string.runtime_metadata_unavailable_from_vps)
                }
                AutoScrollHelper.start(activity.vb.svOverview)
            }
        }

    }

    // Replaces the overview only while it is still empty or shows the loading text.
    private fun showOverviewIfEmpty(overview: String) {
        val currentText = activity.vb.tvOverview.text
        if (currentText.isNullOrBlank() || activity.vb.tvOverview.text.toString() == loadingDetailsText) {
            activity.vb.tvOverview.text = overview
            AutoScrollHelper.start(activity.vb.svOverview)
        }
    }

    /**
     * Starts an asynchronous Coil load into the poster view and shows the movies icon both while
     * it loads and when the load fails.
     */
    private fun loadPoster(data: String?) {
        val ivPoster = activity.vb.ivPoster
        val loader = Coil.imageLoader(ivPoster.context)
        val request = ImageRequest.Builder(ivPoster.context)
            .data(data)
            .target(ivPoster)
            .placeholder(R.drawable.ic_movies)
            .error(R.drawable.ic_movies)
            .build()
        loader.enqueue(request)
    }
}
