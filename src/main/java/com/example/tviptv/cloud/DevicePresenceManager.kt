/*
 * Sends a throttled device heartbeat to the cloud API and caches the last successful stats
 * response. A quick unlocked time check returns the cached stats within 30 seconds of the last
 * attempt, and the mutex serializes real sends so concurrent callers don't post twice. The
 * installation ID is kept in private shared preferences.
 */
package com.example.tviptv.cloud

import android.content.Context
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object DevicePresenceManager {
    private const val PREFS_NAME = "delta_device_presence"
    private const val KEY_INSTALLATION_ID = "installation_id"
    private const val MIN_HEARTBEAT_INTERVAL_MS = 30_000L

    private val heartbeatMutex = Mutex()
    /**
     * Time of the last attempt, whether it succeeded or failed, so failures are throttled too.
     */
    @Volatile
    private var lastHeartbeatAtMs = 0L
    @Volatile
    private var lastStats: CloudDeviceStatsResponse? = null

    suspend fun heartbeat(
        context: Context,
        force: Boolean = false,
    ): CloudDeviceStatsResponse? {
        if (!IptvCloudConfig.ENABLED) return null
        val app = context.applicationContext
        if (!force) {
            val now = System.currentTimeMillis()
            // Example: last attempt at 100_000, now 120_000 gives 20_000 < 30_000, so the cached
            // stats return (null before any ok response).
            if (now - lastHeartbeatAtMs < MIN_HEARTBEAT_INTERVAL_MS) return lastStats
        }
        return heartbeatMutex.withLock {
            // Re-check under the lock: another caller may have just sent a heartbeat.
            val now = System.currentTimeMillis()
            if (!force && now - lastHeartbeatAtMs < MIN_HEARTBEAT_INTERVAL_MS) return@withLock lastStats
            val stats = try {
                IptvCloudClient.api(app).deviceHeartbeat(
                    appKey = IptvCloudConfig.APP_KEY,
                    body = CloudDeviceHeartbeatRequest(installationId(app), 64L, "3.4.18"),
                )
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of being swallowed as a
                // failed heartbeat by the generic catch below.
                throw e
            } catch (e: Exception) {
                null
            }
            // Stamped even on failure, so an unreachable server is retried at most once per
            // interval unless forced.
            lastHeartbeatAtMs = now
            // Only an ok response replaces the cache; a null or not-ok response yields the
            // previous stats.
            stats?.takeIf { it.ok }?.also { lastStats = it } ?: lastStats
        }
    }

    private fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_INSTALLATION_ID, null)
        // A stored value that doesn't parse as a UUID is replaced with a new one.
        if (existing != null && runCatching { UUID.fromString(existing) }.isSuccess) return existing
        val created = UUID.randomUUID().toString()
        // apply writes asynchronously; the new ID is returned at once.
        prefs.edit().putString(KEY_INSTALLATION_ID, created).apply()
        return created
    }
}
