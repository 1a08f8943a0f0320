/*
 * Asks the fragment for its latest direct backup URI using the application context, returning its
 * possibly null result unchanged.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import android.net.Uri

internal class LatestBackupUriLookup(
    private val fragment: SettingsFragment,
    private val ctx: Context,
) {
    fun find(): Uri? = fragment.latestDirectBackupUri(ctx.applicationContext)
}
