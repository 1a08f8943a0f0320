/*
 * Keeps DVR recording entries as a single JSON array string in private SharedPreferences, parsing
 * the whole list on every read and rewriting all of it on every change. Each public operation goes
 * through `read` and, when it modifies rows, `write`. The mutating methods are `@Synchronized` on
 * the object, so read-modify-write sequences within the process do not interleave. The stream
 * lookups reuse the synchronized `list`.
 */
package com.example.tviptv.live

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

object DvrStore {
    private const val PREFS = "delta_dvr_v1"
    private const val KEY_ROWS = "rows"
    /**
     * Only `upsert` applies this cap; `failIfStillScheduled` and `remove` write the rows without
     * trimming.
     */
    private const val MAX_ROWS = 500

    @Synchronized
    fun list(context: Context): List<DvrEntry> {
        // Newest first, keyed on the later of the two timestamps; an entry with startedAt 100 and
        // finishedAt 0 sorts as 100.
        return read(context).sortedByDescending { max(it.startedAt, it.finishedAt) }
    }

    @Synchronized
    fun get(context: Context, id: String): DvrEntry? =
        read(context).firstOrNull { it.id == id }

    @Synchronized
    fun upsert(context: Context, entry: DvrEntry) {
        val rows = read(context).toMutableList()
        val index = rows.indexOfFirst { it.id == entry.id }
        // A replaced row keeps its position, and new rows go at the end; with 500 rows stored,
        // adding a 501st makes `takeLast` drop the first row.
        if (index >= 0) rows[index] = entry else rows += entry
        write(context, rows.takeLast(MAX_ROWS))
    }

    @Synchronized
    fun failIfStillScheduled(context: Context, id: String, message: String): Boolean {
        val rows = read(context).toMutableList()
        val index = rows.indexOfFirst { it.id == id }
        // Unknown ids and rows in any state other than SCHEDULED are left untouched and report
        // false.
        if (index < 0 || rows[index].status != DvrStatus.SCHEDULED) return false
        rows[index] = rows[index].copy(
            finishedAt = System.currentTimeMillis(),
            status = DvrStatus.FAILED,
            error = message.take(240)
        )
        write(context, rows)
        return true
    }

    @Synchronized
    fun remove(context: Context, id: String, deleteFile: Boolean = true) {
        val rows = read(context).toMutableList()
        val row = rows.firstOrNull { it.id == id }
        // The row is removed and saved before any file deletion, so the entry disappears even if
        // deleting the file fails.
        rows.removeAll { it.id == id }
        write(context, rows)
        if (deleteFile && row != null) {
            // Null or blank paths are skipped, and errors from the delete are swallowed by
            // `runCatching`.
            row.filePath?.takeIf { it.isNotBlank() }?.let { runCatching { File(it).delete() } }
        }
    }

    fun isRecording(context: Context, streamId: Long): Boolean =
        list(context).any { it.streamId == streamId && it.status == DvrStatus.RECORDING }

    fun recordingForStream(context: Context, streamId: Long): DvrEntry? =
        list(context).firstOrNull { it.streamId == streamId && it.status == DvrStatus.RECORDING }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun read(context: Context): List<DvrEntry> {
        // A missing key reads as an empty array.
        val raw = prefs(context).getString(KEY_ROWS, "[]").orEmpty()
        // Corrupt stored JSON is treated as an empty list
        val arr = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        val out = mutableListOf<DvrEntry>()
        for (i in 0 until arr.length()) {
            // Elements that are not objects, or that have a blank id, are skipped rather than
            // failing the whole read.
            val o = arr.optJSONObject(i) ?: continue
            val id = o.optString("id").trim()
            if (id.isBlank()) continue
            out += DvrEntry(
                id = id,
                streamId = o.optLong("streamId", -1L),
                title = o.optString("title"),
                providerScope = o.optString("providerScope"),
                filePath = o.optString("filePath"),
                startedAt = o.optLong("startedAt"),
                plannedEndAt = o.optLong("plannedEndAt"),
                finishedAt = o.optLong("finishedAt"),
                bytes = o.optLong("bytes"),
                status = runCatching { DvrStatus.valueOf(o.optString("status")) }.getOrDefault(DvrStatus.FAILED),
                error = o.optString("error").takeIf { it.isNotBlank() }
            )
        }
        return out
    }

    private fun write(context: Context, rows: List<DvrEntry>) {
        val arr = JSONArray()
        rows.forEach { row ->
            arr.put(
                JSONObject()
                    .put("id", row.id)
                    .put("streamId", row.streamId)
                    .put("title", row.title)
                    .put("providerScope", row.providerScope)
                    .put("filePath", row.filePath)
                    .put("startedAt", row.startedAt)
                    .put("plannedEndAt", row.plannedEndAt)
                    .put("finishedAt", row.finishedAt)
                    .put("bytes", row.bytes)
                    .put("status", row.status.name)
                    .put("error", row.error ?: "")
            )
        }
        // `apply` commits to disk asynchronously, but the preferences in memory update at once, so
        // the next `read` sees the new rows.
        prefs(context).edit().putString(KEY_ROWS, arr.toString()).apply()
    }
}
