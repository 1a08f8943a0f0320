package com.example.tviptv.catalog

import android.content.Context
import com.example.tviptv.cloud.CloudMediaResolveBatchItem
import com.example.tviptv.cloud.CloudMediaResolveBatchRequest
import com.example.tviptv.cloud.CloudMediaResolveBatchResult
import com.example.tviptv.cloud.IptvCloudClient
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogRepository(
        private val context: Context,
        private val db: CatalogDatabase = CatalogDatabase.get(context),
        private val prefs: AppPreferencesStore =
                AppPreferencesStore(context.applicationContext),
        private val metadata: MetadataRepository = MetadataRepository(context),
) {

    private val movies = db.movieDao()
    private val series = db.seriesDao()

  /**
   * Asks the cloud to resolve metadata for up to maxItems rows of one catalog type, in chunks.
   * Returns how many rows the apply step accepted. onProgress runs once per chunk.
   */
  suspend fun enrichMissingMetadataFromCloud(
          type: CatalogType,
          maxItems: Int,
          chunkSize: Int,
          onProgress: ((processed: Int, total: Int, resolved: Int) -> Unit)? = null,
  ): Int = withContext(Dispatchers.IO) {
    if (!IptvCloudConfig.ENABLED) return@withContext 0
    // Only movies and series can be enriched; any other type returns 0.
    if (type != CatalogType.MOVIE && type != CatalogType.SERIES) return@withContext 0
    // Both limits are clamped, so a bad argument never means zero work or an oversized request.
    // For example, maxItems 0 becomes 1 and chunkSize 500 becomes 150.
    val cap = maxItems.coerceIn(1, 5000)
    val chunk = chunkSize.coerceIn(10, 150)
    val movieCands =
            if (type == CatalogType.MOVIE) {
              movies.listCloudRailMoviesNeedingMetadata(allowedCloudMovieRailKeys(), cap)
            } else {
              emptyList()
            }
    val seriesCands =
            if (type == CatalogType.SERIES) {
              series.listCloudRailSeriesNeedingMetadata(allowedCloudSeriesRailKeys(), cap)
            } else {
              emptyList()
            }
    val total = if (type == CatalogType.MOVIE) movieCands.size else seriesCands.size
    // Returns before building the client when nothing needs metadata.
    if (total <= 0) return@withContext 0
    val api = IptvCloudClient.api(context.applicationContext)
    var resolved = 0
    var processed = 0

    if (type == CatalogType.MOVIE) {
      for (batch in movieCands.chunked(chunk)) {
        val items =
                batch.mapNotNull { m ->
                  val title = metadataLookupTitle(m.name)
                  // A name that yields a blank lookup title is not sent, but it still counts
                  // toward processed.
                  if (title.isBlank()) return@mapNotNull null
                  CloudMediaResolveBatchItem(
                          localId = m.streamId.toString(),
                          providerStreamId = m.streamId.toString(),
                          providerTitle = title,
                          mediaTypeHint = "movie",
                          year = m.year,
                          tmdbId = m.tmdbId,
                  )
                }
        if (items.isNotEmpty()) {
          // Cancellation propagates; any other failure skips this batch.
          val resp =
                  try {
                    api.resolveMediaBatch(
                            IptvCloudConfig.APP_KEY,
                            CloudMediaResolveBatchRequest(
                                    items = items,
                                    mediaTypeHint = "movie",
                                    announce = false,
                                    refreshStale = false,
                                    maxItems = chunk,
                            ),
                    )
                  } catch (e: CancellationException) {
                    throw e
                  } catch (e: Throwable) {
                    null
                  }
          // A failed call or a non-ok reply leaves every row in this batch untouched.
          if (resp?.ok == true) {
            // Results are keyed by localId, or by providerStreamId when localId is blank. If both
            // are blank the key is null. If two results share a key, the later one wins.
            val byId =
                    resp.items.associateBy {
                      it.localId?.takeIf { id -> id.isNotBlank() }
                              ?: it.providerStreamId?.takeIf { id -> id.isNotBlank() }
                    }
            items.forEach { item ->
              val id =
                      item.localId?.toLongOrNull()
                              ?: item.providerStreamId?.toLongOrNull()
                              ?: return@forEach
              // A candidate missing from the response still goes to the apply step, as a
              // placeholder result built from the request fields. It counts as resolved only if
              // the apply returns true.
              val resolvedMeta =
                      byId[item.localId] ?: byId[item.providerStreamId] ?: CloudMediaResolveBatchResult(
                              localId = item.localId,
                              providerStreamId = item.providerStreamId,
                              providerTitle = item.providerTitle,
                              false,
                      )
              if (applyMovieResolvedMetadata(id, resolvedMeta)) resolved += 1
            }
          }
        }
        // Counts the whole batch, including items dropped for a blank title or skipped after a
        // failed call, so progress always ends at total.
        processed += batch.size
        onProgress?.invoke(processed, total, resolved)
      }
    } else {
      for (batch in seriesCands.chunked(chunk)) {
        val items =
                batch.mapNotNull { s ->
                  val title = metadataLookupTitle(s.name)
                  if (title.isBlank()) return@mapNotNull null
                  CloudMediaResolveBatchItem(
                          localId = s.seriesId.toString(),
                          providerStreamId = s.seriesId.toString(),
                          providerTitle = title,
                          mediaTypeHint = "series",
                          year = s.year,
                          tmdbId = s.tmdbId,
                  )
                }
        if (items.isNotEmpty()) {
          // Cancellation propagates; any other failure skips this batch.
          val resp =
                  try {
                    api.resolveMediaBatch(
                            IptvCloudConfig.APP_KEY,
                            CloudMediaResolveBatchRequest(
                                    items = items,
                                    mediaTypeHint = "series",
                                    announce = false,
                                    refreshStale = false,
                                    maxItems = chunk,
                            ),
                    )
                  } catch (e: CancellationException) {
                    throw e
                  } catch (e: Throwable) {
                    null
                  }
          if (resp?.ok == true) {
            val byId =
                    resp.items.associateBy {
                      it.localId?.takeIf { id -> id.isNotBlank() }
                              ?: it.providerStreamId?.takeIf { id -> id.isNotBlank() }
                    }
            items.forEach { item ->
              val id =
                      item.localId?.toLongOrNull()
                              ?: item.providerStreamId?.toLongOrNull()
                              ?: return@forEach
              val resolvedMeta =
                      byId[item.localId] ?: byId[item.providerStreamId] ?: CloudMediaResolveBatchResult(
                              localId = item.localId,
                              providerStreamId = item.providerStreamId,
                              providerTitle = item.providerTitle,
                              false,
                      )
              if (applySeriesResolvedMetadata(id, resolvedMeta)) resolved += 1
            }
          }
        }
        processed += batch.size
        onProgress?.invoke(processed, total, resolved)
      }
    }

    // This counts only rows where the apply step returned true.
    resolved
  }
}
