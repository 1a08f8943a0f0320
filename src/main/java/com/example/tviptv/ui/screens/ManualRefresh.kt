/*
 * Starts a manual provider or catalog refresh from the settings screen and reports the outcome in
 * the status text and a toast. Earlier session work is cancelled and stored progress is cleared
 * before the refresh is prepared and queued. Any failure other than cancellation shows a
 * could-not-start message instead. Both refresh buttons are re-enabled at the end in every case.
 */
package com.example.tviptv.ui.screens

import android.content.Context
import com.example.tviptv.R
import com.example.tviptv.localization.uiText
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import java.util.concurrent.CancellationException

internal class ManualRefresh(
    private val appContext: Context,
    private val fragment: SettingsFragment,
    private val catalogOnly: Boolean
) {
    suspend fun run() {
        try {
            SyncScheduler.cancelProviderSessionWork(appContext)
            SyncProgressStore.clear(appContext)
            prepareManualRefresh(appContext)
            refreshAndReport()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            reportCouldNotStart()
        } finally {
            // finally also runs on cancellation, so the buttons never stay disabled.
            enableRefreshButtons()
        }
    }

    private fun refreshAndReport() {
        // catalogOnly picks both the refresh to queue and the messages shown.
        if (catalogOnly) {
            SyncScheduler.runCatalogRefresh(appContext)
        } else {
            SyncScheduler.runProviderRefresh(appContext)
        }

        fragment._b?.tvLastSync?.text = if (catalogOnly) {
            uiText(fragment, R.string.runtime_catalog_repair_queued_existing_stays_available)
        } else {
            uiText(fragment, R.string.runtime_provider_refresh_queued_existing_stays_available)
        }
        fragment.toast(
            uiText(
                fragment,
                if (catalogOnly) R.string.runtime_catalog_refresh_started else R.string.runtime_provider_refresh_started
            )
        )
    }

    private fun reportCouldNotStart() {
        fragment._b?.tvLastSync?.text = uiText(fragment, R.string.runtime_refresh_could_not_start_existing_data_was_6ee9c6fd)
        fragment.toast(uiText(fragment, R.string.runtime_refresh_could_not_start_please_try_again_176c460f))
    }

    private fun enableRefreshButtons() {
        fragment._b?.btnRefreshNow?.isEnabled = true
        fragment._b?.btnRefreshCatalog?.isEnabled = true
    }
}
