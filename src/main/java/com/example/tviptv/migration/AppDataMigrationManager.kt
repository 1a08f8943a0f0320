package com.example.tviptv.migration

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.example.tviptv.AppPrefs
import com.example.tviptv.prefs.migrateSubtitleFontDefaultToSeven
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One-time migrations of stored app data. Each one's done flag is written to the app preferences
 * only after it succeeds, so a failed migration runs again on the next launch.
 */
object AppDataMigrationManager {
    /**
     * TvIptvApp and LauncherActivity both start the migrations at launch; the lock lets the second
     * caller find them done instead of running them twice.
     */
    private val mutex = Mutex()

    private val KEY_CREDENTIALS_TO_VAULT_DONE = booleanPreferencesKey("migration_credentials_to_vault_done")
    private val KEY_SUBTITLE_FONT_SEVEN_DONE = booleanPreferencesKey("migration_subtitle_font_seven_done")

    suspend fun runRequiredMigrations(context: Context) {
        val app = context.applicationContext
        mutex.withLock {
            runOnce(app, KEY_CREDENTIALS_TO_VAULT_DONE) { AppPrefs.migrateCredentialsToVault(app) }
            runOnce(app, KEY_SUBTITLE_FONT_SEVEN_DONE) {
                AppPrefs.dataStore(app).edit { it.migrateSubtitleFontDefaultToSeven() }
            }
        }
    }

    private suspend fun runOnce(context: Context, doneKey: Preferences.Key<Boolean>, migration: suspend () -> Unit) {
        val store = AppPrefs.dataStore(context)
        if (store.data.first()[doneKey] == true) return
        migration()
        store.edit { it[doneKey] = true }
    }
}
