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
import com.example.tviptv.databinding.ActivityLoginBinding
import com.example.tviptv.db.CatalogDatabase
import com.example.tviptv.db.CatalogType
import com.example.tviptv.epg.EpgReminderScheduler
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.localization.uiText
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderUrlNormalizer
import com.example.tviptv.sync.SyncProgressStore
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import com.example.tviptv.ui.util.DeltaToast
import com.example.tviptv.xtream.XtreamClient
import com.example.tviptv.xtream.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Xtream Codes login: checks the account against the provider before anything is stored, then
 * saves it as a provider account, activates it and goes on to category setup or home, as the
 * Stalker login does.
 */
class LoginActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
        )
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An edit from the saved providers screen passes the stored values.
        val presetBase = intent.getStringExtra(EXTRA_BASE_URL).orEmpty()
        binding.etBaseUrl.setText(presetBase)
        binding.etUser.setText(intent.getStringExtra(EXTRA_USERNAME).orEmpty())
        binding.etPass.setText(intent.getStringExtra(EXTRA_PASSWORD).orEmpty())
        binding.cbAllowInsecureHttp.isChecked =
            presetBase.startsWith("http://", ignoreCase = true) || presetBase.isBlank()

        binding.etBaseUrl.post {
            if (!isFinishing && !isDestroyed) {
                runCatching { binding.etBaseUrl.requestFocus() }
                    .onFailure { Log.w(TAG, "Initial login field focus failed: ${it.javaClass.simpleName}") }
            }
        }

        lifecycleScope.launch {
            // A migration or lookup failure only hides the saved-providers button.
            val hasSaved = runCatching {
                withContext(Dispatchers.IO) {
                    ProviderAccountsStore.ensureMigrated(this@LoginActivity)
                    ProviderAccountsStore.hasSavedAccountsNow(this@LoginActivity)
                }
            }.onFailure {
                Log.e(TAG, "Provider migration failed while opening login: ${it.javaClass.simpleName}")
            }.getOrDefault(false)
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
        val allowInsecureHttp = binding.cbAllowInsecureHttp.isChecked
        // A URL typed without a scheme gets http only when insecure HTTP is allowed.
        val base = ProviderUrlNormalizer.normalizeXtreamBase(
            binding.etBaseUrl.text?.toString().orEmpty(),
            if (allowInsecureHttp) "http" else "https"
        )
        val user = binding.etUser.text?.toString().orEmpty().trim()
        val pass = binding.etPass.text?.toString().orEmpty().trim()
        if (base.isBlank()) {
            DeltaToast.show(this, uiText(R.string.runtime_enter_the_xtream_server_url), false)
            binding.etBaseUrl.requestFocus()
            return
        }
        if (user.isBlank()) {
            DeltaToast.show(this, uiText(R.string.runtime_enter_the_xtream_username), false)
            binding.etUser.requestFocus()
            return
        }
        if (pass.isBlank()) {
            DeltaToast.show(this, uiText(R.string.runtime_enter_the_xtream_password), false)
            binding.etPass.requestFocus()
            return
        }
        if (base.startsWith("http://", ignoreCase = true) && !allowInsecureHttp) {
            DeltaToast.show(this, uiText(R.string.runtime_this_server_uses_http_enable_insecure_http), true)
            binding.cbAllowInsecureHttp.requestFocus()
            return
        }

        // Disabled while the check runs so a second press cannot start a parallel login.
        binding.btnSave.isEnabled = false
        binding.btnSave.setText(uiText(R.string.runtime_checking_account))
        val editingAccountId = intent.getStringExtra(EXTRA_EDIT_ACCOUNT_ID)
        lifecycleScope.launch {
            var sessionStopped = false
            runCatching {
                // Nothing is stored before the provider accepts the account.
                val accepted = withTimeout(60_000L) {
                    withContext(Dispatchers.IO) {
                        val api = XtreamClient.create(base, NetworkModule.providerOkHttp(applicationContext, base))
                        XtreamRepository(api, user, pass, base).validate()
                    }
                }
                if (!accepted) throw IllegalStateException(uiText(R.string.runtime_provider_refused_the_login))

                // Session work and reminders of the current account stop before another account
                // becomes active; reminders are rescheduled once activation is done.
                sessionStopped = true
                SyncScheduler.cancelProviderSessionWork(this@LoginActivity)
                EpgReminderStore.list(this@LoginActivity).forEach {
                    EpgReminderScheduler.cancel(this@LoginActivity, it.id)
                }
                val activation = ProviderAccountsStore.addAndActivate(
                    this@LoginActivity, base, user, pass,
                    editAccountId = editingAccountId
                )
                AppPrefs.saveCreds(this@LoginActivity, activation.account.credentials())
                ServiceLocator.clear()
                SyncProgressStore.clear(this@LoginActivity)
                EpgReminderScheduler.rescheduleFuture(this@LoginActivity)

                // Changed credentials may point at another catalog, so the old one is dropped.
                if (activation.credentialsChanged) {
                    withContext(Dispatchers.IO) {
                        CatalogDatabase.deleteProviderDatabase(this@LoginActivity, activation.account.catalogDatabase)
                    }
                }

                val needsSetup = activation.isNew || activation.credentialsChanged
                if (needsSetup) {
                    AppPrefs.setMediaCategorySetupDone(this@LoginActivity, false)
                    binding.btnSave.setText(uiText(R.string.runtime_loading_categories_20496445))
                    // Category preload is best effort and abandoned after 18 s.
                    withTimeoutOrNull(18_000L) {
                        withContext(Dispatchers.IO) {
                            val repo = ServiceLocator.getCatalogRepository(this@LoginActivity, activation.account.credentials())
                            runCatching { repo.refreshCategories(CatalogType.MOVIE) }
                            runCatching { repo.refreshCategories(CatalogType.SERIES) }
                        }
                    }
                }
                SyncScheduler.runProviderBootstrap(this@LoginActivity, force = needsSetup)
                activation
            }.onSuccess { activation ->
                if (activation.isNew || activation.credentialsChanged) {
                    DeltaToast.show(this@LoginActivity, uiText(R.string.runtime_provider_saved_choose_startup_categories), true)
                    startActivity(Intent(this@LoginActivity, StartupCategorySetupActivity::class.java).putExtra("extra_setup_mode", true))
                } else {
                    DeltaToast.show(this@LoginActivity, uiText(R.string.runtime_saved_provider_activated), true)
                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                finish()
            }.onFailure { error ->
                Log.w(TAG, "Xtream login failed: ${error.javaClass.simpleName}")
                if (sessionStopped) {
                    EpgReminderScheduler.rescheduleFuture(this@LoginActivity)
                    SyncScheduler.runProviderBootstrap(this@LoginActivity, force = false)
                }
                if (!isActive) throw error
                binding.btnSave.isEnabled = true
                binding.btnSave.setText(uiText(R.string.runtime_connect_and_save_7cce1bfb))
                val dialog = AlertDialog.Builder(this@LoginActivity)
                    .setTitle(uiText(R.string.runtime_xtream_login_failed))
                    .setMessage(error.message ?: uiText(R.string.runtime_provider_refused_the_login))
                    .setPositiveButton(uiText(R.string.runtime_close_bbfa773e), null)
                    .create()
                dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus() }
                dialog.show()
            }
        }
    }

    companion object {
        private const val TAG = "LoginActivity"
        const val EXTRA_EDIT_ACCOUNT_ID = "edit_provider_account_id"
        const val EXTRA_BASE_URL = "provider_base_url"
        const val EXTRA_USERNAME = "provider_username"
        const val EXTRA_PASSWORD = "provider_password"
    }
}
