/*
 * Writes a diagnostics string to a content URI and throws if no output stream opens.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.net.Uri

internal class DiagnosticsWriter(
    private val ctx: Context,
    private val uri: Uri,
    private val payload: String,
) {
    fun write() {
        // "wt" truncates any previous content of the chosen file
        ctx.contentResolver.openOutputStream(uri, "wt")?.bufferedWriter()?.use {
            it.write(payload)
        } ?: throw IllegalStateException("Unable to open the selected file")
    }
}
