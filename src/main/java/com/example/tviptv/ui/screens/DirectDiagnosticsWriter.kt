/*
 * Delegates direct diagnostics writing to the fragment, passing the application context instead of
 * the given one.
 */
package com.example.tviptv.ui.screens

import android.content.Context

internal class DirectDiagnosticsWriter(
    private val fragment: SettingsFragment,
    private val ctx: Context,
    private val payload: String,
) {
    fun run() {
        fragment.writeDiagnosticsDirectly(ctx.applicationContext, payload)
    }
}
