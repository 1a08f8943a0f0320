/*
 * Imports a backup from the given URI, passing success to the fragment's finishing step and
 * reporting any failure in a toast.
 */
package com.example.tviptv.ui.screens

import android.net.Uri
import com.example.tviptv.R
import com.example.tviptv.backup.BackupManager
import com.example.tviptv.localization.uiText

internal class BackupImportTask(
    private val fragment: SettingsFragment,
    private val uri: Uri,
) {
    suspend fun run() {
        // A fragment with no context ends the task silently, with no toast.
        val ctx = fragment.context ?: return
        // Any exception from the import is caught here; the toast shows its message, or a generic
        // unknown text when it has none.
        runCatching {
            BackupManager.importFrom(ctx, uri)
        }.onSuccess {
            fragment.finishBackupImport(ctx)
        }.onFailure { e ->
            fragment.toast(
                uiText(
                    fragment,
                    R.string.runtime_import_failed_value_e32168fa,
                    e.message ?: uiText(fragment, R.string.runtime_unknown_50d8b4a9),
                ),
            )
        }
    }
}
