/*
 * Tests the background work that SyncScheduler enqueues and WorkManager runs against the Xtream
 * server from TestData. Each test logs in with loginXtream and then reads the results back through
 * the catalog repository that catalog() builds from the saved credentials. The work covered is the
 * periodic schedules set when the app starts, a manual refresh that hands over to the provider
 * bootstrap, the bootstrap followed by warmup and backfill, per-category loads, the metadata
 * warmup and the subtitle cleanup. Both tests that call periodic do so before freshWorkManager.
 */
package com.example.tviptv.sync

import com.example.tviptv.AppTestRunner
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.db.CatalogType
import kotlinx.coroutines.flow.first
import com.example.tviptv.TestKeyStore
import com.example.tviptv.actions
import com.example.tviptv.awaitUniqueWork
import com.example.tviptv.freshWorkManager
import com.example.tviptv.idleMainUntil
import com.example.tviptv.loginXtream
import com.example.tviptv.subtitles.SubtitleCleanupWorker
import com.example.tviptv.subtitles.SubtitleSelection
import com.example.tviptv.subtitles.SubtitleStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/**
 * J64–J67: work scheduled by SyncScheduler and run by WorkManager against the stand-ins; a
 * provider error leaves the stored lists in place.
 */
@RunWith(AppTestRunner::class)
class WorkersTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads the first saved credentials and fails on !! if none are stored, so it is called only
     * after loginXtream.
     */
    private fun catalog() = ServiceLocator.getCatalogRepository(context, runBlocking { AppPrefs.credsFlow(context).first() }!!)

    /** The periodic work TvIptvApp.onCreate scheduled (on the WorkManager it started with). */
    private fun periodic(name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun catalogSyncEvery48hAndManualRunBootstrapsProviderLists() {
        // The unique work "daily_refresh" must be enqueued and repeat every 48 hours, which is
        // 172,800,000 ms.
        val daily = periodic("daily_refresh")
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
        assertEquals(TimeUnit.HOURS.toMillis(48), daily.periodicityInfo!!.repeatIntervalMillis)

        // The key store, the fresh WorkManager and the server are set up only after the periodic
        // check above.
        TestKeyStore.install()
        val wm = freshWorkManager(context)
        val server = TestData.xtream()
        // setupDone = false leaves category setup unfinished; that is the state in which the
        // refresh hands over to the bootstrap.
        loginXtream(context, server, setupDone = false)
        server.actions()
        SyncScheduler.runNow(context)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "manual_refresh").state)
        // Before category setup the refresh hands over to a forced provider bootstrap, which loads
        // the three category lists and stops there (no catalog warmup before setup).
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "provider_bootstrap").state)
        assertTrue(server.actions().containsAll(listOf("get_live_categories", "get_vod_categories", "get_series_categories")))
        // Nothing is ever enqueued under the warmup's unique name, not even finished work.
        assertTrue(wm.getWorkInfosForUniqueWork("startup_catalog_warmup").get().isEmpty())
        val repo = catalog()
        // Reads the categories again through the repository on each call, so the second check
        // after shutdown sees what is stored locally.
        fun liveCategories() = runBlocking { repo.listCategories(CatalogType.LIVE) }.map { it.categoryName }
        assertEquals(listOf("News", "Sport"), liveCategories())

        // With the provider gone, another manual run ends and the stored lists stay.
        server.shutdown()
        // With the server gone, both workers still end in SUCCEEDED, and the list of categories
        // does not change.
        SyncScheduler.runNow(context)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "manual_refresh").state)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "provider_bootstrap").state)
        assertEquals(listOf("News", "Sport"), liveCategories())
    }

    @Test
    fun subtitleCleanupEvery24hDropsOldFilesAndTheirSelections() {
        assertEquals(TimeUnit.HOURS.toMillis(24), periodic(SubtitleCleanupWorker.UNIQUE_NAME).periodicityInfo!!.repeatIntervalMillis)

        // old.srt is dated 400 days back; fresh.srt keeps the current time, and the worker must
        // keep it.
        val old = File(context.filesDir, "subtitles/old.srt").apply { parentFile!!.mkdirs(); writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400))
        val fresh = File(context.filesDir, "subtitles/fresh.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        // A file with the same name in cacheDir/subtitles_shift gets old.srt's timestamp, and the
        // cleanup must delete it too.
        val shifted = File(context.cacheDir, "subtitles_shift/old.srt").apply { parentFile!!.mkdirs(); writeText("x") }
        shifted.setLastModified(old.lastModified())
        // A selection that points at old.srt; it must be gone once the file is deleted.
        runBlocking { SubtitleStore.put(context, "MOVIE:501", SubtitleSelection(old.absolutePath, "en", "stub", 0L)) }
        assertNotNull(runBlocking { SubtitleStore.get(context, "MOVIE:501") })

        // The same worker the schedule runs, started once through WorkManager.
        val wm = freshWorkManager(context)
        // A one-time request for the same worker class runs it at once instead of waiting for the
        // 24-hour period.
        val run = OneTimeWorkRequestBuilder<SubtitleCleanupWorker>().build()
        wm.enqueue(run)
        idleMainUntil(what = "cleanup") { wm.getWorkInfoById(run.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertFalse(old.exists())
        assertFalse(shifted.exists())
        assertTrue(fresh.exists())
        assertNull(runBlocking { SubtitleStore.get(context, "MOVIE:501") })
    }

    @Test
    fun warmupLoadsStartupCategoryAndBackfillImportsTheRest() {
        val wm = freshWorkManager(context)
        val server = TestData.xtream()
        loginXtream(context, server)
        // Movie category 10 is the one chosen to preload first, saved as the startup-category screen saves it.
        runBlocking {
            // Movie category "10" and an empty series choice;
            // startupCategoryLoadFillsEachQueuedCategory passes "11" and "20" instead.
            AppPrefs.setStartupCategories(context, "10", "")
            AppPrefs.setMediaCategorySetupDone(context, true)
        }
        // After setup the bootstrap goes on to the warmup, which hands the other categories to the backfill.
        SyncScheduler.runProviderBootstrap(context, force = true)
        val chain = listOf(ProviderBootstrapWorker.UNIQUE_NAME, StartupCatalogWarmupWorker.UNIQUE_NAME, ProviderBackfillWorker.UNIQUE_NAME)
        // Waits until each of the three unique names has at least one WorkInfo and all of them are
        // finished; isFinished is also true for FAILED and CANCELLED, so the repository checks
        // below are what show that the work succeeded.
        idleMainUntil(120_000, "bootstrap, warmup and backfill", { chain.map { n -> n to wm.getWorkInfosForUniqueWork(n).get().map { it.state } } }) {
            chain.all { name -> wm.getWorkInfosForUniqueWork(name).get().let { it.isNotEmpty() && it.all { w -> w.state.isFinished } } }
        }
        val repo = catalog()
        runBlocking {
            // Category 10 is the preloaded one; categories 11 and 20 can only be filled by the
            // backfill.
            assertEquals(listOf("Fast Road (2021)"), repo.moviesPreviewByCategory(10, 10).map { it.title })
            assertEquals(listOf("Quiet House (2019)"), repo.moviesPreviewByCategory(11, 10).map { it.title })
            assertEquals(listOf("Harbor Files (2020)", "Cold Coast (2019)"), repo.seriesPreviewByCategory(20).map { it.title })
            // Requires the backfill to have marked itself complete.
            assertTrue(repo.isProviderBackfillComplete())
        }
        server.shutdown()
    }

    @Test
    fun startupCategoryLoadFillsEachQueuedCategory() {
        val wm = freshWorkManager(context)
        val server = TestData.xtream()
        loginXtream(context, server)
        runBlocking {
            // Queues movie category 11 and series category 20; each gets its own
            // ProviderCategoryWorker under uniqueName(type, id), which the loop below waits on.
            AppPrefs.setStartupCategories(context, "11", "20")
            SyncScheduler.runStartupCategoryWarmup(context)
        }
        for ((type, id) in listOf(CatalogType.MOVIE to 11L, CatalogType.SERIES to 20L)) {
            assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, ProviderCategoryWorker.uniqueName(type, id)).state)
        }
        val repo = catalog()
        runBlocking {
            assertEquals(listOf("Quiet House (2019)"), repo.moviesPreviewByCategory(11, 10).map { it.title })
            assertEquals(listOf("Harbor Files", "Cold Coast (2019)"), repo.seriesPreviewByCategory(20).map { it.title })
            // Movie category 10 was not queued, so nothing is stored for it.
            assertEquals(0, repo.categoryLocalCount(CatalogType.MOVIE, 10))
        }
        server.shutdown()
    }

    @Test
    fun metadataWarmupStoresCloudMetadataOnProviderTitles() {
        val wm = freshWorkManager(context)
        val server = TestData.xtream()
        loginXtream(context, server)
        val repo = catalog()
        runBlocking {
            // Stores the provider titles first, so series 701 exists locally without a tmdbId
            // before the warmup runs.
            repo.ensureCategoryFresh(CatalogType.MOVIE, 10)
            repo.ensureCategoryFresh(CatalogType.SERIES, 20)
            assertNull(repo.localSeriesItemById(701)!!.tmdbId)
        }
        SyncScheduler.runMetadataWarmup(context)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, MetadataWarmupWorker.UNIQUE_NAME).state)
        runBlocking {
            val harbor = repo.localSeriesItemById(701)!!
            // After the warmup, series 701 carries TMDB id 9101, year 2020 and rating 7.5.
            assertEquals(listOf<Any?>(9101, 2020, 7.5), listOf(harbor.tmdbId, harbor.year, harbor.rating))
            // The "popular" rail returns only provider titles that were matched to TMDB entries.
            assertEquals(listOf("Fast Road (2021)"), repo.moviesMatchedCloudRailItems("popular").map { it.title })
            assertEquals(listOf("Harbor Files (2020)"), repo.seriesMatchedCloudRailItems("popular").map { it.title })
        }
        server.shutdown()
    }
}
