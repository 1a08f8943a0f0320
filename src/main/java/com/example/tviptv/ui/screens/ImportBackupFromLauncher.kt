/*
 * Imports a backup from a URI supplied by a launcher, then finishes the import on success or shows
 * the error message in a toast.
 */
package com.example.tviptv.ui.screens

import android.net.Uri
import com.example.tviptv.R
import com.example.tviptv.backup.BackupManager
import com.example.tviptv.localization.uiText

private suspend fun SettingsFragment.importBackupFromLauncher(uri: Uri) {
    // Returns silently when the fragment is detached.
    val ctx = context ?: return
    runCatching {
        BackupManager.importFrom(ctx, uri)
    }.onSuccess {
        finishBackupImport(ctx)
    }.onFailure {
        toast(uiText(R.string.runtime_import_failed_value_e32168fa, it.message ?: uiText(R.string.runtime_unknown_50d8b4a9)))
    }
}
