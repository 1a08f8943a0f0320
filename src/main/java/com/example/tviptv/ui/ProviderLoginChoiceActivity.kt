/*
 * Shows a screen whose buttons open the Xtream login (with add_provider set to true), the Stalker
 * login or the saved accounts list. On creation it runs the accounts-store migration and a
 * saved-account check on the IO dispatcher. It then shows the saved-providers button only when
 * that check returns true and focuses the Xtream button.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.databinding.ActivityProviderLoginChoiceBinding
import com.example.tviptv.providers.ProviderAccountsStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProviderLoginChoiceActivity : ResponsiveTvActivity() {
    private lateinit var binding: ActivityProviderLoginChoiceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityProviderLoginChoiceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnXtreamLogin.setOnClickListener {
            startActivity(Intent(this, LoginActivity::class.java).putExtra("add_provider", true))
        }
        binding.btnStalkerLogin.setOnClickListener {
            startActivity(Intent(this, StalkerLoginActivity::class.java))
        }
        binding.btnSavedProviders.setOnClickListener {
            startActivity(Intent(this, ProviderAccountsActivity::class.java))
        }

        lifecycleScope.launch {
            val hasSavedAccounts = runCatching {
                withContext(Dispatchers.IO) {
                    // Migration runs before the check. An exception from either is logged by class
                    // name only and counts as no saved accounts, which hides the button.
                    ProviderAccountsStore.ensureMigrated(this@ProviderLoginChoiceActivity)
                    ProviderAccountsStore.hasSavedAccountsNow(this@ProviderLoginChoiceActivity)
                }
            }.onFailure { error ->
                Log.e(TAG, "Provider migration failed on login choice screen: ${error.javaClass.simpleName}")
            }.getOrDefault(false)
            // The activity may have closed while the IO work ran, so its views are left untouched
            // then.
            if (isFinishing || isDestroyed) return@launch
            binding.btnSavedProviders.visibility = if (hasSavedAccounts) View.VISIBLE else View.GONE
            // Focus is requested in a posted runnable, so the lifecycle check is repeated when
            // that runnable runs.
            binding.btnXtreamLogin.post {
                if (!isFinishing && !isDestroyed) {
                    runCatching { binding.btnXtreamLogin.requestFocus() }
                        .onFailure { error -> Log.w(TAG, "Initial provider focus failed: ${error.javaClass.simpleName}") }
                }
            }
        }
    }

    private companion object {
        const val TAG = "ProviderLoginChoice"
    }
}
