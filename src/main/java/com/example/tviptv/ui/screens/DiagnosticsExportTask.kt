/*
 * Writes the fragment's diagnostics text to a picked document on the IO dispatcher and confirms
 * with a toast. On any failure, it retries through the fragment's export that needs no document
 * picker.
 */
package com.example.tviptv.ui.screens

import android.net.Uri
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DiagnosticsExportTask(
    private val fragment: SettingsFragment,
    private val uri: Uri,
) {
    suspend fun run() {
        val ctx = fragment.context ?: return
        // The payload is built before the IO switch, so the fallback reuses exactly the same text.
        val payload = fragment.diagnosticsText()
        runCatching {
            withContext(Dispatchers.IO) {
                DiagnosticsWriter(ctx, uri, payload).write()
            }
        }.onSuccess {
            fragment.toast(uiText(fragment, R.string.runtime_diagnostics_exported_c0168d08))
        }.onFailure {
            // Fall back to writing the diagnostics without the document picker
            fragment.exportDiagnosticsWithoutPicker(payload)
        }
    }
}
