/*
 * A background job that prunes cached subtitle files. It reads a retention period and a size cap
 * from preferences, clamps both, and computes an age cutoff. It then deletes files older than the
 * cutoff from the `subtitles` folder, and deletes the oldest remaining ones until the folder fits
 * the cap. The shift cache is pruned by age only, and `SubtitleStore` is then asked to drop
 * entries for missing files. The only result it returns is success.
 */
package com.example.tviptv.subtitles

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.example.tviptv.AppPrefs
import java.io.File
import kotlinx.coroutines.flow.first

class SubtitleCleanupWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // The day count is clamped to 1..365. For example, 7 days puts the cutoff 604,800,000 ms
        // before now.
        val days = AppPrefs.subtitleCacheDaysFlow(ctx).first().toInt().coerceIn(1, 365)
        val maxMb = AppPrefs.subtitleCacheMaxMbFlow(ctx).first().toInt().coerceIn(10, 2048)
        // For example, 50 MB gives 52,428,800 bytes.
        val maxBytes = maxMb.toLong() * 1024L * 1024L
        val cutoff = System.currentTimeMillis() - days.toLong() * 24L * 60L * 60L * 1000L

        val root = File(ctx.filesDir, "subtitles")
        if (root.exists()) {
            root.listFiles()?.filter { it.isFile && it.lastModified() < cutoff }?.forEach { f ->
                runCatching { f.delete() }
            }

            // Over the size limit: delete oldest files first until it fits.
            val allFiles = root.listFiles()?.filter { it.isFile } ?: emptyList()
            var total = allFiles.sumOf { it.length() }
            if (total > maxBytes) {
                for (f in allFiles.sortedBy { it.lastModified() }) {
                    if (total <= maxBytes) break
                    val len = f.length()
                    // Total shrinks only on a successful delete, so an undeletable file is skipped
                    // and the loop moves on to the next oldest.
                    if (runCatching { f.delete() }.getOrDefault(false)) total -= len
                }
            }
        }

        // Also prune the shifted-subtitle cache folder.
        val dir = File(ctx.cacheDir, "subtitles_shift")
        // If the folder is absent, `listFiles` gives null and nothing runs.
        dir.listFiles()?.filter { it.isFile && it.lastModified() < cutoff }?.forEach { f ->
            runCatching { f.delete() }
        }

        // A failure here is logged and does not change the job's result.
        runCatching {
            SubtitleStore.removeMissingFiles(ctx)
        }.onFailure {
            Log.w("TvIptv", "SubtitleStore cleanup failed", it)
        }

        return Result.success()
    }

    companion object {
        const val UNIQUE_NAME = "subtitle_cleanup"
    }
}
