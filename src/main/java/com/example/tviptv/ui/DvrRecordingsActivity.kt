/*
 * Shows the DVR recordings stored in DvrStore and acts on them. On every resume, refresh first
 * settles entries still marked RECORDING whose recording service is no longer active, then
 * rebuilds the list. The rows field holds exactly what the adapter displays, so click positions
 * index into it. A click is dispatched by status to play, cancel or delete, and a long click asks
 * to delete.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager

import com.example.tviptv.R
import com.example.tviptv.databinding.ActivityDvrRecordingsBinding
import com.example.tviptv.live.DvrEntry
import com.example.tviptv.live.DvrRecordingService
import com.example.tviptv.live.DvrScheduler
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.ui.screens.RowItem
import com.example.tviptv.ui.screens.SimpleRowAdapter

import java.io.File
import java.text.DateFormat
import java.util.Date

class DvrRecordingsActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityDvrRecordingsBinding
    /**
     * Replaced only together with adapter.submit, so adapter positions and list indices stay in
     * step.
     */
    private var rows: List<DvrEntry> = emptyList()
    private val adapter = SimpleRowAdapter(
        onClick = ::openRow,
        onLongClick = ::deleteRow
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDvrRecordingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.rvRecordings.layoutManager = LinearLayoutManager(this)
        binding.rvRecordings.adapter = adapter
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    private fun refresh() {
        // Settle entries still marked as recording whose service is no longer running
        DvrStore.list(this)
            .filter { it.status == DvrStatus.RECORDING && !DvrRecordingService.isActive(it.id) }
            .forEach { entry ->
                val primary = entry.filePath.takeIf { it.isNotBlank() }?.let(::File)
                // The in-progress file sits beside the final one, named with a ".partial" suffix.
                val partial = entry.filePath.takeIf { it.isNotBlank() }?.let { File("$it.partial") }
                when {
                    // When the final file is missing and the partial file holds more than 3760
                    // bytes, the partial is renamed into place. A smaller partial is left where it
                    // is, and the entry then ends as FAILED.
                    primary?.isFile == false && partial?.isFile == true && partial.length() > 3760L -> partial.renameTo(primary)
                    // When the final file exists, any leftover partial is deleted; deleting a
                    // partial that does not exist has no effect.
                    primary?.isFile == true && partial != null -> partial.delete()
                }
                // Only the final file counts. For example, a 5000-byte partial that was renamed
                // gives 5000 bytes and COMPLETED. A blank filePath or a failed rename gives 0
                // bytes, FAILED and an empty path.
                val bytes = primary?.takeIf { it.isFile }?.length() ?: 0L
                DvrStore.upsert(
                    this,
                    entry.copy(
                        status = if (bytes > 0L) DvrStatus.COMPLETED else DvrStatus.FAILED,
                        filePath = primary?.takeIf { it.isFile }?.absolutePath ?: "",
                        bytes = bytes,
                        finishedAt = System.currentTimeMillis()
                    )
                )
            }
        // The store is read again so the rows show the statuses just settled above.
        rows = DvrStore.list(this)
        adapter.submit(
            rows.map { entry ->
                val date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(entry.startedAt))
                val size = if (entry.bytes > 0L) " • ${formatBytes(entry.bytes)}" else ""
                RowItem(
                    title = entry.title,
                    subtitle = "$date • ${statusLabel(entry.status)}$size",
                    payload = entry.id
                )
            }
        )
        binding.tvEmpty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        // Posting defers the focus request until the RecyclerView has laid out its new rows.
        if (rows.isNotEmpty()) binding.rvRecordings.post { binding.rvRecordings.requestFocus() }
    }

    private fun openRow(position: Int) {
        // A position that is out of range, for example from a list that has since been refreshed,
        // is ignored.
        val entry = rows.getOrNull(position) ?: return
        when (entry.status) {
            DvrStatus.RECORDING, DvrStatus.SCHEDULED -> confirmCancel(entry)
            DvrStatus.COMPLETED -> play(entry)
            // A FAILED entry whose file still exists stays playable; otherwise the click offers
            // deletion.
            DvrStatus.FAILED -> if (File(entry.filePath).isFile) play(entry) else deleteRow(position)
            DvrStatus.CANCELLED -> deleteRow(position)
        }
    }

    private fun play(entry: DvrEntry) {
        val file = File(entry.filePath)
        // If the file is gone, only the store entry is removed (deleteFile = false) and the list
        // is redrawn instead of opening the player.
        if (!file.isFile) {
            DvrStore.remove(this, entry.id, deleteFile = false)
            refresh()
            return
        }
        // The recording is played as a MOVIE under the content key "DVR:<id>", using the entry's
        // streamId as the content id.
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra("extra_url", Uri.fromFile(file).toString())
                .putExtra("extra_title", entry.title)
                .putExtra("extra_content_type", "MOVIE")
                .putExtra("extra_content_key", "DVR:${entry.id}")
                .putExtra("extra_content_id", entry.streamId)
        )
    }

    private fun confirmCancel(entry: DvrEntry) {
        AlertDialog.Builder(this)
            .setTitle(R.string.dvr_cancel_recording)
            .setMessage(entry.title)
            .setPositiveButton(R.string.dvr_stop_recording) { _, _ ->
                DvrScheduler.cancel(this, entry.id)
                // The store is re-read so the row shows whatever the cancel changed.
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun deleteRow(position: Int) {
        val entry = rows.getOrNull(position) ?: return
        AlertDialog.Builder(this)
            .setTitle(R.string.dvr_delete_recording)
            .setMessage(entry.title)
            .setPositiveButton(R.string.runtime_delete_f6fdbe48) { _, _ ->
                if (entry.status == DvrStatus.RECORDING || entry.status == DvrStatus.SCHEDULED) {
                    // Entries that are active or scheduled are cancelled before their store entry
                    // is removed.
                    DvrScheduler.cancel(this, entry.id)
                }
                DvrStore.remove(this, entry.id)
                refresh()
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun statusLabel(status: DvrStatus): String = getString(
        when (status) {
            DvrStatus.RECORDING -> R.string.dvr_status_recording
            DvrStatus.SCHEDULED -> R.string.dvr_status_scheduled
            DvrStatus.COMPLETED -> R.string.dvr_status_completed
            DvrStatus.FAILED -> R.string.dvr_status_failed
            DvrStatus.CANCELLED -> R.string.dvr_status_cancelled
        }
    )

    /**
     * Uses binary units with the default locale's decimal separator. For example, 1,572,864 bytes
     * gives "1.5 MB", while anything under 1024 bytes shows as "0 KB" because of integer division.
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_073_741_824L -> String.format("%.1f GB", bytes / 1_073_741_824.0)
        bytes >= 1_048_576L -> String.format("%.1f MB", bytes / 1_048_576.0)
        else -> "${bytes / 1024L} KB"
    }
}
