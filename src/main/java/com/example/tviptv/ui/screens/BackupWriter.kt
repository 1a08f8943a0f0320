/*
 * Writes a backup zip with BackupManager.exportTo, picking the target by API level. Below Q it
 * writes a plain file in the app's external documents directory, or an internal backups folder. On
 * Q and later it creates a pending MediaStore Downloads entry under Download/Delta, fills it, then
 * publishes it. Any failure is thrown to the caller.
 */
package com.example.tviptv.ui.screens

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.example.tviptv.backup.BackupManager
import java.io.File

internal class BackupWriter(
    private val context: Context
) {
    suspend fun run() {
        // The MediaStore Downloads collection and the RELATIVE_PATH and IS_PENDING columns only
        // exist from Q, so older versions write a file directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // getExternalFilesDir returns null when external storage is unavailable, so the
            // internal files directory is used instead.
            val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)
                ?: File(context.filesDir, "backups")
            // mkdirs returns false on failure, and error() then throws IllegalStateException.
            if (!dir.exists() && !dir.mkdirs()) error("Unable to create backup directory")
            BackupManager.exportTo(context, Uri.fromFile(File(dir, "tviptv_backup.zip")))
            return
        }

        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "tviptv_backup.zip")
            put(MediaStore.MediaColumns.MIME_TYPE, "application/zip")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Delta")
            // IS_PENDING = 1 keeps the entry hidden from other apps until it is cleared after the
            // export.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert returns null when the row cannot be created.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: error("Unable to create backup file")

        // The pending entry is removed again if the export or publishing fails.
        try {
            BackupManager.exportTo(context, uri)
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            // The original exception is rethrown after cleanup so the caller still sees the
            // failure.
            throw e
        }
        try {
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(uri, done, null, null)
        } catch (e: Throwable) {
            resolver.delete(uri, null, null)
            throw e
        }
    }
}
