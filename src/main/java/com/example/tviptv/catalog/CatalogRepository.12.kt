package com.example.tviptv.catalog

import android.util.Log
import com.example.tviptv.cloud.IptvCloudApi
import com.example.tviptv.cloud.IptvCloudConfig
import com.example.tviptv.db.CloudCatalogTitleDao
import java.util.concurrent.CancellationException
import kotlinx.coroutines.yield

class CatalogRepository(
    private val cloudTitles: CloudCatalogTitleDao,
) {

    companion object {
        private const val TAG = "CatalogRepository"
        private const val CLOUD_CATALOG_TITLE_WRITE_CHUNK_SIZE = 200
        private const val CLOUD_MEDIA_PAGE_LIMIT = 500
        private const val CLOUD_MEDIA_MAX_PAGES_PER_TYPE = 64
    }

    // The cloud media snapshot is synced page by page: each page is fetched, checked, stored in
    // chunks, and the stored rows are reconciled against the total reported by the server.
    private suspend fun syncPagedCloudMediaType(
        cloud: IptvCloudApi,
        mediaType: String,
        syncStamp: Long,
    ): CloudMediaSnapshotResult {
        var total = -1
        var offset = 0
        var syncVersion = ""
        var imported = 0
        var acceptedPageRows = 0
        var pagesFetched = 0

        while (pagesFetched < CLOUD_MEDIA_MAX_PAGES_PER_TYPE) {
            val page = try {
                cloud.discoveryItems(
                    appKey = IptvCloudConfig.APP_KEY,
                    mediaType = mediaType,
                    limit = CLOUD_MEDIA_PAGE_LIMIT,
                    offset = offset,
                )
            } catch (e: CancellationException) {
                // Rethrow cancellation so a cancelled sync stops instead of being logged and
                // reported as a failed page.
                throw e
            } catch (error: Throwable) {
                Log.w(TAG, "Cloud page failed type=$mediaType offset=$offset", error)
                null
            } ?: return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
            if (!page.ok) {
                Log.w(TAG, "Cloud page not ok type=$mediaType offset=$offset error=${page.error}")
                return CloudMediaSnapshotResult(mediaType, false, imported, page.total.coerceAtLeast(0), page.version.orEmpty())
            }
            // The total is fixed by the first page. Later pages reporting a negative total are not
            // compared.
            if (total < 0) total = page.total.coerceAtLeast(0)
            if (page.total >= 0 && total != page.total) {
                Log.w(TAG, "Cloud total changed during sync type=$mediaType old=$total new=${page.total}")
                return CloudMediaSnapshotResult(mediaType, false, imported, page.total, page.version.orEmpty())
            }
            if (syncVersion.isBlank()) syncVersion = page.version.orEmpty()
            if (syncVersion.isNotBlank() && !page.version.isNullOrBlank() && syncVersion != page.version) {
                Log.w(TAG, "Cloud version changed during sync type=$mediaType")
                return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), page.version.orEmpty())
            }

            val pageTitles = page.items.mapIndexedNotNull { index, item ->
                val railKey = item.railKey?.trim().orEmpty()
                // Items without a rail key are not stored, but they still count toward
                // pageRowCount.
                if (railKey.isBlank()) {
                    null
                } else {
                    // The fallback position is 1-based across pages, so offset 500 and index 0
                    // give 501.
                    val pagePosition = item.position?.takeIf { it > 0 } ?: (offset + index + 1)
                    item.toCloudCatalogTitleEntity(
                        mediaType = mediaType,
                        railKey = railKey,
                        position = pagePosition,
                        now = syncStamp,
                    )
                }
            }
            if (pageTitles.isNotEmpty()) {
                pageTitles.chunked(CLOUD_CATALOG_TITLE_WRITE_CHUNK_SIZE).forEach { chunk ->
                    cloudTitles.upsertAll(chunk)
                }
                imported += pageTitles.size
            }
            val pageRowCount = page.rowCount.takeIf { it > 0 } ?: page.items.size
            acceptedPageRows += pageRowCount

            // A nextOffset that does not move forward is ignored. For example, offset 500 with 500
            // rows and nextOffset 0 continues at 1000.
            val safeNextOffset = page.nextOffset.takeIf { it > offset } ?: (offset + pageRowCount)
            val shouldContinue = page.hasMore && safeNextOffset < total.coerceAtLeast(0)
            if (!shouldContinue) break
            if (pageRowCount <= 0 || safeNextOffset <= offset) {
                Log.w(TAG, "Cloud pagination stalled type=$mediaType offset=$offset total=$total")
                return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
            }
            offset = safeNextOffset
            pagesFetched += 1
            yield()
        }

        // Reaching this point without a break means 64 pages all asked to continue, so the
        // snapshot is treated as incomplete.
        if (pagesFetched >= CLOUD_MEDIA_MAX_PAGES_PER_TYPE) {
            Log.w(TAG, "Cloud pagination exceeded safety page limit type=$mediaType total=$total")
            return CloudMediaSnapshotResult(mediaType, false, imported, total.coerceAtLeast(0), syncVersion)
        }

        val expectedTotal = total.coerceAtLeast(0)
        val usableAfterSync = cloudTitles.countMediaTypeUpdatedAt(mediaType, syncStamp)
        // The rows consumed across all pages must equal the total from the first page. A non-empty
        // total must also leave at least one row stamped by this sync.
        if (total < 0 || acceptedPageRows != total || (total != 0 && usableAfterSync <= 0)) {
            Log.w(
                TAG,
                "Cloud snapshot row mismatch type=$mediaType expected=$total consumed=$acceptedPageRows usable=$usableAfterSync imported=$imported",
            )
            return CloudMediaSnapshotResult(mediaType, false, imported, expectedTotal, syncVersion)
        }
        // Stale rows are removed only after every check has passed, so any failed or partial sync
        // leaves the previous snapshot in place.
        cloudTitles.deleteMediaTypeNotUpdatedAt(mediaType, syncStamp)
        val usable = cloudTitles.countMediaType(mediaType)
        // The last page exits through break before pagesFetched is incremented, hence the +1.
        Log.i(TAG, "Cloud snapshot complete type=$mediaType rawTotal=$total usableRows=$usable imported=$imported pages=${pagesFetched + 1}")
        return CloudMediaSnapshotResult(mediaType, usable == usableAfterSync, imported, expectedTotal, syncVersion)
    }

}
