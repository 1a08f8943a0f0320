/*
 * Plays a staggered intro animation while a coroutine in lifecycleScope decides which screen to
 * open next. Routing runs the appearance and data-migration steps first, then reads stored
 * credentials and the category-setup flag, and opens Home, category setup, the saved-accounts list
 * or the login choice. Each navigation waits until the intro has been on screen for the minimum
 * duration, counted from onCreate, and then finishes this activity. Failures in optional steps are
 * logged and skipped, any other routing failure falls back to the login choice screen, and
 * coroutine cancellation is always rethrown.
 */
package com.example.tviptv.ui

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import androidx.lifecycle.lifecycleScope
import com.example.tviptv.AppPrefs
import com.example.tviptv.databinding.ActivityLauncherBinding
import com.example.tviptv.prefs.XtreamCreds
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.migration.AppDataMigrationManager
import com.example.tviptv.sync.SyncScheduler
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.ui.tv.StartupCategorySetupActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Startup router: shows the intro animation for a minimum duration and then
 * opens the first screen, finishing itself.
 */
class LauncherActivity : ResponsiveTvActivity() {

    private lateinit var binding: ActivityLauncherBinding
    /**
     * Uses elapsedRealtime, so wall-clock changes cannot stretch or shorten the intro wait.
     */
    private var introStartedAtMs = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured before inflation so the minimum intro time includes layout and animation setup.
        introStartedAtMs = SystemClock.elapsedRealtime()
        binding = ActivityLauncherBinding.inflate(layoutInflater)
        setContentView(binding.root)
        startIntroAnimation()

        lifecycleScope.launch {
            try {
                routeAfterUpdate()
            } catch (cancelled: CancellationException) {
                // Rethrown so that cancelling lifecycleScope stops routing instead of logging it
                // as a failure and opening the fallback screen.
                throw cancelled
            } catch (failure: Throwable) {
                Log.e(TAG, "Startup routing failed", failure)
                // Skips the fallback start when the activity is already closing.
                if (!isFinishing && !isDestroyed) {
                    openAndFinish(ProviderLoginChoiceActivity::class.java)
                }
            }
        }
    }

    private fun startIntroAnimation() {
        binding.introBrandCluster.apply {
            alpha = 0f
            scaleX = 0.82f
            scaleY = 0.82f
            translationY = 18f
            // Starts 18 px low at 0.82 scale and settles at its layout position, overshooting
            // scale 1 slightly; it runs from 80 ms to 700 ms.
            animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .translationY(0f)
                .setStartDelay(80)
                .setDuration(620)
                .setInterpolator(OvershootInterpolator(0.72f))
                .start()
        }
        binding.introSubtitle.apply {
            alpha = 0f
            translationY = 18f
            // Runs from 360 ms to 780 ms, after the brand cluster has mostly landed.
            animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(360)
                .setDuration(420)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
        binding.introStatus.apply {
            alpha = 0f
            // Runs from 520 ms to 880 ms, just before the 920 ms minimum.
            animate()
                .alpha(1f)
                .setStartDelay(520)
                .setDuration(360)
                .start()
        }
        // Posted so that width and root width are measured after layout, because in onCreate they
        // are still 0. For example, a 200 px beam on a 1920 px root moves from -280 px to 1113.6
        // px.
        binding.introBeam.post {
            binding.introBeam.apply {
                alpha = 0f
                translationX = -width * 1.4f
                animate()
                    .alpha(0.86f)
                    .translationX(binding.root.width * 0.58f)
                    .setStartDelay(260)
                    .setDuration(980)
                    .setInterpolator(DecelerateInterpolator())
                    .withEndAction { animate().alpha(0f).setDuration(180).start() }
                    .start()
            }
        }
        binding.introHalo.apply {
            alpha = 0.25f
            scaleX = 0.72f
            scaleY = 0.72f
            // No start delay: the halo grows from 0.72 to 1.12 scale and turns 16 degrees over
            // 1050 ms.
            animate()
                .alpha(0.82f)
                .scaleX(1.12f)
                .scaleY(1.12f)
                .rotation(16f)
                .setDuration(1050)
                .setInterpolator(DecelerateInterpolator())
                .start()
        }
    }

    private suspend fun routeAfterUpdate() {
        // Non-critical UI/data migrations are safe to isolate. A theme-preference
        // problem must never prevent an existing provider from opening Home.
        optionalStep("appearance runtime mirror") {
            // Both optional steps run in this order before any preference below is read.
            AppearanceStore.syncRuntimeMirror(this)
        }
        optionalStep("application data migrations") {
            AppDataMigrationManager.runRequiredMigrations(this)
        }

        val saved: XtreamCreds? = try {
            // first() takes the current stored value and stops collecting.
            AppPrefs.credsFlow(this).first()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.e(TAG, "Stored credentials could not be read", failure)
            // A read failure counts as having no credentials, so routing falls through to the
            // saved-account check instead of failing.
            null
        }

        if (saved != null) {
            // If the preference cannot be read, setup is treated as done.
            val setupDone = try {
                AppPrefs.mediaCategorySetupDoneFlow(this).first()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                Log.e(TAG, "Category setup preference could not be read", failure)
                true
            }

            if (setupDone) {
                // A failing stale check must not keep the user from Home.
                optionalStep("stale catalog check") {
                    SyncScheduler.kickIfStale(this)
                }
                // The categories picked at setup are each loaded in the background again.
                optionalStep("startup category warmup") {
                    SyncScheduler.runStartupCategoryWarmup(this)
                }

                // Home opens only after both optional steps above have returned or thrown.
                openAndFinish(HomeActivity::class.java)
                return
            }

            // Keep the intro visible for its minimum duration, then open
            // category setup.
            awaitIntroMinimum()
            // Started inline rather than through openAndFinish because this screen needs the
            // setup-mode extra.
            startActivity(
                Intent(this, StartupCategorySetupActivity::class.java)
                    .putExtra("extra_setup_mode", true)
            )
            finish()
            return
        }

        // Reached when credentials are missing or unreadable; saved accounts lead to the account
        // list, otherwise to login choice.
        val destination = if (ProviderAccountsStore.hasSavedAccountsNow(this)) {
            ProviderAccountsActivity::class.java
        } else {
            ProviderLoginChoiceActivity::class.java
        }
        openAndFinish(destination)
    }


    /**
     * Optional health-maintenance steps are allowed to degrade only the step
     * itself. They must not make the product's main destination unavailable.
     */
    private suspend fun optionalStep(name: String, block: suspend () -> Unit) {
        try {
            // Any throwable other than cancellation, Errors included, is logged with the step name
            // and swallowed.
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Throwable) {
            Log.e(TAG, "Optional startup step failed: $name", failure)
        }
    }

    private suspend fun openAndFinish(destination: Class<*>) {
        awaitIntroMinimum()
        startActivity(Intent(this, destination))
        finish()
    }

    private suspend fun awaitIntroMinimum() {
        // If routing took 300 ms, remaining is 620 ms and the intro is held that long; after 1200
        // ms remaining is negative and there is no wait.
        val elapsed = SystemClock.elapsedRealtime() - introStartedAtMs
        val remaining = MIN_INTRO_DURATION_MS - elapsed
        if (remaining > 0L) delay(remaining)
    }

    private companion object {
        const val TAG = "LauncherActivity"
        /**
         * Minimum time, in milliseconds, that the intro stays on screen before any navigation.
         */
        const val MIN_INTRO_DURATION_MS = 920L
    }
}
