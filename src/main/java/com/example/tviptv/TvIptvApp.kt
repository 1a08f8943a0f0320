/*
 * Sets up the application process. It gives WorkManager its own thread pools and runs a series of
 * startup steps, each of which only logs if it fails. It also counts how many activities are
 * started. Lifecycle callbacks write that count, and a minute-long heartbeat loop on the IO scope
 * reads it to decide when DevicePresenceManager heartbeats are sent. Data migrations are launched
 * in the background, so onCreate returns without waiting for them.
 */
package com.example.tviptv

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.example.tviptv.cache.CoilProvider
import com.example.tviptv.cloud.DevicePresenceManager
import com.example.tviptv.epg.EpgRefreshScheduler
import com.example.tviptv.epg.NotificationUtils
import com.example.tviptv.localization.AppLanguageManager
import com.example.tviptv.migration.AppDataMigrationManager
import com.example.tviptv.sync.SyncScheduler
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class TvIptvApp : Application(), Configuration.Provider {
    /**
     * Volatile because the main-thread lifecycle callbacks write this count while the heartbeat
     * loop reads it from an IO thread.
     */
    @Volatile
    private var visibleActivityCount = 0
    /**
     * Two threads run WorkManager's work, and a separate single thread handles its internal task
     * bookkeeping.
     */
    private val workerExecutor = Executors.newFixedThreadPool(2)
    private val workerTaskExecutor = Executors.newSingleThreadExecutor()
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each read builds a new Configuration, but every one shares the same two executors and keeps
     * only error-level WorkManager logs.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setExecutor(workerExecutor)
            .setTaskExecutor(workerTaskExecutor)
            .setMinimumLoggingLevel(Log.ERROR)
            .build()

    override fun onCreate() {
        super.onCreate()
        // Called outside initializeSafely, so an exception here propagates out of onCreate, unlike
        // the guarded steps that follow.
        CrashReporter.install(this)
        initializeSafely("app language") {
            AppLanguageManager.ensureFirstRunDefault(this)
        }
        initializeSafely("dark mode") {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
        initializeSafely("image cache") { CoilProvider.install(this) }
        initializeSafely("catalog refresh") { SyncScheduler.schedulePeriodicCatalogRefresh(this) }
        initializeSafely("subtitle cleanup") { SyncScheduler.scheduleSubtitleCleanup(this) }
        initializeSafely("EPG refresh") { EpgRefreshScheduler.schedule(this) }
        initializeSafely("notification channels") { NotificationUtils.ensureChannels(this) }

        registerActivityLifecycleCallbacks(object : android.app.Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: android.app.Activity) {
                // Only the 0 to 1 transition counts as returning to the foreground. Going from 1
                // to 2 while switching between activities sends no heartbeat.
                val wasBackground = visibleActivityCount == 0
                visibleActivityCount += 1
                if (wasBackground) {
                    // Coming back to the foreground sends an immediate heartbeat.
                    appScope.launch { DevicePresenceManager.heartbeat(this@TvIptvApp, true) }
                }
            }

            override fun onActivityStopped(activity: android.app.Activity) {
                // Clamping at zero stops a stop event without a matching start from driving the
                // count negative.
                visibleActivityCount = (visibleActivityCount - 1).coerceAtLeast(0)
            }

            override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: android.os.Bundle?) = Unit

            override fun onActivityResumed(activity: android.app.Activity) = Unit

            override fun onActivityPaused(activity: android.app.Activity) = Unit

            override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: android.os.Bundle) = Unit

            override fun onActivityDestroyed(activity: android.app.Activity) = Unit
        })
        // Periodic heartbeat, sent only while an activity is visible.
        appScope.launch {
            while (true) {
                // The delay comes before the check, so the first periodic heartbeat goes out 60
                // seconds after launch. The loop runs until appScope is cancelled.
                delay(60_000L)
                if (hasVisibleActivity()) {
                    DevicePresenceManager.heartbeat(this@TvIptvApp)
                }
            }
        }
        appScope.launch {
            // runCatching keeps a migration exception from escaping the coroutine and only logs
            // it.
            runCatching { AppDataMigrationManager.runRequiredMigrations(this@TvIptvApp) }
                .onFailure { Log.e(TAG, "Application-data migration will retry on next launch", it) }
        }
    }

    /** True while the app has at least one started activity. */
    fun hasVisibleActivity(): Boolean = visibleActivityCount > 0

    /**
     * Startup services are isolated: a non-critical feature must not prevent the user
     * interface from opening. Each failure is written to logcat.
     */
    private inline fun initializeSafely(name: String, block: () -> Unit) {
        // Catches every Throwable thrown by block, so the remaining startup steps still run after
        // one of them fails.
        runCatching(block).onFailure { error ->
            Log.e(TAG, "Optional startup initialization failed: $name", error)
        }
    }

    private companion object {
        const val TAG = "TvIptvApp"
    }
}
