/*
 * Runs the steps that follow a successful backup import: resyncs appearance and profile state,
 * clears the service locator, shows a confirmation toast, then recreates the host activity.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.localization.uiText
import com.example.tviptv.profiles.ProfilesStore
import com.example.tviptv.ui.appearance.AppearanceStore

internal class BackupImportFinisher(
    private val context: Context,
    private val fragment: SettingsFragment,
) {
    suspend fun run() {
        AppearanceStore.syncRuntimeMirror(context)
        ProfilesStore.ensureDefault(context)
        ServiceLocator.clear()
        fragment.toast(uiText(fragment, R.string.runtime_backup_imported_17c26d8c))
        // Recreation runs last so it picks up the state reset above; a fragment with no activity
        // skips it.
        fragment.activity?.recreate()
    }
}
