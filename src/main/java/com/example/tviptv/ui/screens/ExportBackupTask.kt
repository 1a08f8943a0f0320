/*
 * Exports a backup to the chosen URI, showing a toast on success. On any failure, it falls back to
 * the fragment's export that needs no document picker.
 */
package com.example.tviptv.ui.screens

import android.net.Uri
import com.example.tviptv.R
import com.example.tviptv.backup.BackupManager
import com.example.tviptv.localization.uiText

internal class ExportBackupTask(
    private val fragment: SettingsFragment,
    private val uri: Uri,
) {
    suspend fun run() {
        // Without a context the export is skipped entirely and no fallback runs.
        val ctx = fragment.context ?: return
        runCatching {
            BackupManager.exportTo(ctx, uri)
        }.onSuccess {
            fragment.toast(uiText(fragment, R.string.runtime_backup_exported_2e8746f3))
        }.onFailure {
            // Fall back to exporting the backup without the document picker
            fragment.exportBackupWithoutPicker()
        }
    }
}
