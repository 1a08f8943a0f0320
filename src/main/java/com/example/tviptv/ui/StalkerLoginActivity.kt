/*
 * Shows a form for a Stalker portal URL and MAC address and checks the portal with a short-lived
 * repository. On success it replaces the active provider account: session work and EPG reminders
 * are stopped, the account is stored and activated, shared state is cleared, reminders are
 * rescheduled and sync is restarted. New or changed credentials also drop the old catalog database
 * and command data, preload movie and series categories, and lead to category setup. Otherwise the
 * screen opens home in a cleared task. A failure after the session was stopped restarts reminders
 * and sync before an error dialog is shown.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.databinding.ActivityStalkerLoginBinding
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.DeviceIdentityStore
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.stalker.StalkerCommandStore
import com.example.tviptv.stalker.StalkerRepository
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.util.DeltaToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Can be opened empty, or pre-filled through the three companion extras; the edit id makes the
 * save update that existing account.
 */
class StalkerLoginActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityStalkerLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        binding = ActivityStalkerLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.etPortalUrl.setText(intent.getStringExtra(EXTRA_PORTAL_URL).orEmpty())
        binding.etMacAddress.setText(intent.getStringExtra(EXTRA_MAC_ADDRESS).orEmpty())
        binding.cbAllowInsecureHttp.isChecked =
            intent.getStringExtra(EXTRA_PORTAL_URL).orEmpty().startsWith("http://", ignoreCase = true) ||
                intent.getStringExtra(EXTRA_PORTAL_URL).isNullOrBlank()

        // Request initial focus once the view is attached.
        binding.etPortalUrl.post {
            // The posted block runs later, so the activity may already be finishing; any focus
            // failure is only logged.
            if (!isFinishing && !isDestroyed) {
                runCatching { binding.etPortalUrl.requestFocus() }
                    .onFailure { Log.w(TAG, "Initial Stalker field focus failed: ${it.javaClass.simpleName}") }
            }
        }

        lifecycleScope.launch {
            // If migration or the lookup fails, the default of false keeps the saved-providers
            // button hidden.
            val hasSaved = runCatching {
                withContext(Dispatchers.IO) {
                    ProviderAccountsStore.ensureMigrated(this@StalkerLoginActivity)
                    ProviderAccountsStore.hasSavedAccountsNow(this@StalkerLoginActivity)
                }
            }.onFailure {
                Log.e(TAG, "Provider migration failed while opening Stalker login: ${it.javaClass.simpleName}")
            }.getOrDefault(false)
            // The coroutine resumes after IO work, so the screen is checked again before touching
            // views.
            if (!isFinishing && !isDestroyed) {
                binding.btnSavedProviders.isVisible = hasSaved
            }
        }

        binding.btnSavedProviders.setOnClickListener {
            startActivity(Intent(this, ProviderAccountsActivity::class.java))
        }
        binding.btnSave.setOnClickListener { connectAndSave() }
    }

    private fun connectAndSave() {
        val portal = ProviderAccountsStore.normalizePortalUrl(binding.etPortalUrl.text?.toString().orEmpty())
        val mac = ProviderAccountsStore.normalizeMac(binding.etMacAddress.text?.toString().orEmpty())
        // The blank check runs on the normalized URL, so the result of normalization decides
        // whether the input is empty.
        if (portal.isBlank()) {
            DeltaToast.show(this, uiText(R.string.runtime_enter_the_stalker_ministra_portal_url_9b7c7fac), false)
            binding.etPortalUrl.requestFocus()
            return
        }
        if (!ProviderAccountsStore.isValidMac(mac)) {
            DeltaToast.show(this, uiText(R.string.runtime_enter_a_valid_provider_issued_mac_for_6fd6c0a2), true)
            binding.etMacAddress.requestFocus()
            return
        }

        // Plain HTTP is accepted only when the user has ticked the box; HTTPS portals ignore the
        // box.
        if (portal.startsWith("http://", ignoreCase = true) && !binding.cbAllowInsecureHttp.isChecked) {
            DeltaToast.show(this, uiText(R.string.runtime_this_portal_uses_http_enable_the_http_597a3c0c), true)
            binding.cbAllowInsecureHttp.requestFocus()
            return
        }

        // The button stays disabled for the whole attempt. Success finishes the activity, and only
        // the failure path enables it again.
        binding.btnSave.isEnabled = false
        binding.btnSave.setText(uiText(R.string.runtime_checking_portal_e71d4de9))
        val allowInsecureHttp = binding.cbAllowInsecureHttp.isChecked
        val editingAccountId = intent.getStringExtra(EXTRA_EDIT_ACCOUNT_ID)
        lifecycleScope.launch {
            // Records whether provider session work has already been cancelled, so the failure
            // path knows whether to restore it.
            var sessionStopped = false
            runCatching {
                val existingAccount = editingAccountId?.let { accountId ->
                    ProviderAccountsStore.accountsNow(this@StalkerLoginActivity).firstOrNull { it.id == accountId }
                }
                // When editing, the stored device identity of that account is reused, so the check
                // runs with the same identity.
                val existingIdentity = existingAccount?.let {
                    DeviceIdentityStore.loadForAccount(this@StalkerLoginActivity, it.id, it.baseUrl)
                }
                var resolvedPortal = portal
                // The 60-second limit covers validation and URL resolution. A timeout throws
                // inside runCatching and goes to the failure dialog, while the screen's own scope
                // stays active.
                withTimeout(60_000L) {
                    withContext(Dispatchers.IO) {
                        // The check runs under the fixed id login_check rather than the edited
                        // account's id.
                        val repo = StalkerRepository(
                            context = this@StalkerLoginActivity,
                            portalUrl = portal,
                            macAddress = mac,
                            accountId = "login_check",
                            identity = existingIdentity,
                            allowInsecureHttp = allowInsecureHttp
                        )
                        repo.validate()
                        // The portal URL resolved by the repository, not the typed one, is what
                        // gets saved below.
                        resolvedPortal = repo.resolvedPortalUrl()
                    }
                }

                // Set before anything is cancelled, so that any later failure restores reminders
                // and sync.
                sessionStopped = true
                SyncScheduler.cancelProviderSessionWork(this@StalkerLoginActivity)
                // Every stored reminder is cancelled before the switch; rescheduleFuture below
                // sets up the future ones again.
                with(EpgReminderStore.list(this@StalkerLoginActivity)) {
                    forEach { EpgReminderScheduler.cancel(this@StalkerLoginActivity, it.id) }
                }
                val activation = ProviderAccountsStore.addStalkerAndActivate(
                    this@StalkerLoginActivity, resolvedPortal, mac,
                    editAccountId = editingAccountId
                )
                // Cleared after activation, so the catalog repository requested below is fetched
                // after the account switch.
                ServiceLocator.clear()
                SyncProgressStore.clear(this@StalkerLoginActivity)
                EpgReminderScheduler.rescheduleFuture(this@StalkerLoginActivity)

                // On changed credentials, the old identity entry is removed and the same identity
                // is saved under the new base URL. The old catalog database and command data are
                // then deleted off the main thread.
                if (activation.credentialsChanged) {
                    existingAccount?.let { DeviceIdentityStore.removeAccount(this@StalkerLoginActivity, it.id, it.baseUrl) }
                    existingIdentity?.let { DeviceIdentityStore.save(this@StalkerLoginActivity, activation.account.baseUrl, it) }
                    withContext(Dispatchers.IO) {
                        CatalogDatabase.deleteProviderDatabase(this@StalkerLoginActivity, activation.account.catalogDatabase)
                        StalkerCommandStore.clearAccount(this@StalkerLoginActivity, activation.account.id)
                    }
                }

                // Both a brand-new account and changed credentials need category setup and a
                // forced bootstrap.
                val needsSetup = activation.isNew || activation.credentialsChanged
                if (needsSetup) {
                    AppPrefs.setMediaCategorySetupDone(this@StalkerLoginActivity, false)
                    binding.btnSave.setText(uiText(R.string.runtime_loading_categories_20496445))
                    // Category preload is best effort. After 18 seconds the block returns null
                    // without failing, and each refresh is wrapped separately so a movie failure
                    // does not stop the series refresh.
                    withTimeoutOrNull(18_000L) {
                        withContext(Dispatchers.IO) {
                            val repo = ServiceLocator.getCatalogRepository(this@StalkerLoginActivity, activation.account.credentials())
                            runCatching { repo.refreshCategories(CatalogType.MOVIE) }
                            runCatching { repo.refreshCategories(CatalogType.SERIES) }
                        }
                    }
                }
                // Runs on every successful save, forced only when setup is needed.
                SyncScheduler.runProviderBootstrap(this@StalkerLoginActivity, force = needsSetup)
                activation
            }.onSuccess { activation ->
                if (activation.isNew || activation.credentialsChanged) {
                    DeltaToast.show(this@StalkerLoginActivity, uiText(R.string.runtime_portal_saved_choose_startup_movies_series_categories_78ca12f5), true)
                    startActivity(Intent(this@StalkerLoginActivity, StartupCategorySetupActivity::class.java).putExtra("extra_setup_mode", true))
                } else {
                    DeltaToast.show(this@StalkerLoginActivity, uiText(R.string.runtime_saved_portal_activated_its_catalog_and_settings_04a7eff2), true)
                    // Clears the back stack, so back from home does not return to this login
                    // screen.
                    startActivity(Intent(this@StalkerLoginActivity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                finish()
            }.onFailure { error ->
                if (sessionStopped) {
                    EpgReminderScheduler.rescheduleFuture(this@StalkerLoginActivity)
                    SyncScheduler.runProviderBootstrap(this@StalkerLoginActivity, force = false)
                }
                // A cancelled scope means the screen is gone; the cancellation is passed on.
                ensureActive()
                binding.btnSave.isEnabled = true
                binding.btnSave.setText(uiText(R.string.runtime_connect_and_save_7cce1bfb))
                val dialog = AlertDialog.Builder(this@StalkerLoginActivity)
                    .setTitle(uiText(R.string.runtime_stalker_ministra_connection_failed_96158c5d))
                    .setMessage(error.message ?: uiText(R.string.runtime_portal_connection_failed))
                    .setPositiveButton(uiText(R.string.runtime_close_bbfa773e), null)
                    .create()
                // Focuses the Close button once the dialog is shown, so a remote can dismiss it at
                // once.
                dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
                dialog.show()
            }
        }
    }

    companion object {
        private const val TAG = "StalkerLoginActivity"
        /**
         * Intent extras read in onCreate to pre-fill the form and, for the edit id, in
         * connectAndSave.
         */
        const val EXTRA_PORTAL_URL = "stalker_portal_url"
        const val EXTRA_MAC_ADDRESS = "stalker_mac_address"
        const val EXTRA_EDIT_ACCOUNT_ID = "edit_stalker_account_id"
    }
}
