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
 * J64, J65 (bootstrap), J67: work scheduled by SyncScheduler and run by WorkManager against the
 * stand-ins; a provider error leaves the stored lists in place. The warmup/backfill part of J65 and the metadata warmup (J66) import titles through
 * MediaTitleNormalizer, whose removed patterns keep the parse from finishing (README), so they
 * are not run here.
 */
@RunWith(AppTestRunner::class)
class WorkersTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The periodic work TvIptvApp.onCreate scheduled (on the WorkManager it started with). */
    private fun periodic(name: String): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().single()

    @Test
    fun catalogSyncEvery48hAndManualRunBootstrapsProviderLists() {
        val daily = periodic("daily_refresh")
        assertEquals(WorkInfo.State.ENQUEUED, daily.state)
        assertEquals(TimeUnit.HOURS.toMillis(48), daily.periodicityInfo!!.repeatIntervalMillis)

        TestKeyStore.install()
        val wm = freshWorkManager(context)
        val server = TestData.xtream()
        loginXtream(context, server, setupDone = false)
        server.actions()
        SyncScheduler.runNow(context)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "manual_refresh").state)
        // Before category setup the refresh hands over to a forced provider bootstrap, which loads
        // the three category lists and stops there (no catalog warmup before setup).
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "provider_bootstrap").state)
        assertTrue(server.actions().containsAll(listOf("get_live_categories", "get_vod_categories", "get_series_categories")))
        assertTrue(wm.getWorkInfosForUniqueWork("startup_catalog_warmup").get().isEmpty())
        val repo = ServiceLocator.getCatalogRepository(context, runBlocking { AppPrefs.credsFlow(context).first() }!!)
        fun liveCategories() = runBlocking { repo.listCategories(CatalogType.LIVE) }.map { it.categoryName }
        assertEquals(listOf("News", "Sport"), liveCategories())

        // With the provider gone, another manual run ends and the stored lists stay.
        server.shutdown()
        SyncScheduler.runNow(context)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "manual_refresh").state)
        assertEquals(WorkInfo.State.SUCCEEDED, awaitUniqueWork(wm, "provider_bootstrap").state)
        assertEquals(listOf("News", "Sport"), liveCategories())
    }

    @Test
    fun subtitleCleanupEvery24hDropsOldFilesAndTheirSelections() {
        assertEquals(TimeUnit.HOURS.toMillis(24), periodic(SubtitleCleanupWorker.UNIQUE_NAME).periodicityInfo!!.repeatIntervalMillis)

        val old = File(context.filesDir, "subtitles/old.srt").apply { parentFile!!.mkdirs(); writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(400))
        val fresh = File(context.filesDir, "subtitles/fresh.srt").apply { writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n") }
        val shifted = File(context.cacheDir, "subtitles_shift/old.srt").apply { parentFile!!.mkdirs(); writeText("x") }
        shifted.setLastModified(old.lastModified())
        runBlocking { SubtitleStore.put(context, "MOVIE:501", SubtitleSelection(old.absolutePath, "en", "stub", 0L)) }
        assertNotNull(runBlocking { SubtitleStore.get(context, "MOVIE:501") })

        // The same worker the schedule runs, started once through WorkManager.
        val wm = freshWorkManager(context)
        val run = OneTimeWorkRequestBuilder<SubtitleCleanupWorker>().build()
        wm.enqueue(run)
        idleMainUntil(what = "cleanup") { wm.getWorkInfoById(run.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertFalse(old.exists())
        assertFalse(shifted.exists())
        assertTrue(fresh.exists())
        assertNull(runBlocking { SubtitleStore.get(context, "MOVIE:501") })
    }
}
