/*
 * Imports the newest backup without a file picker. The lookup runs on the IO dispatcher, then the
 * import runs. Success and failure are handled the same way as in the picker import.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.backup.BackupManager
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsFragment.importLatestBackupWithoutPicker(ctx: Context) {
    runCatching {
        val uri = withContext(Dispatchers.IO) {
            findLatestBackupUri(ctx)
        } ?: throw IllegalStateException(ctx.uiText(R.string.runtime_backup_input_stream_failed).toString())
        BackupManager.importFrom(ctx, uri)
    }.onSuccess {
        finishBackupImport(ctx)
    }.onFailure {
        toast(uiText(R.string.runtime_import_failed_value_e32168fa, it.message ?: uiText(R.string.runtime_unknown_50d8b4a9)))
    }
}
