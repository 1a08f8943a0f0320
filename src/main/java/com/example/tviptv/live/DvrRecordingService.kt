/*
 * Runs DVR recordings of live channels and provider catch-up archives as an Android foreground
 * service, one recording at a time. Callers use the companion starters, which claim the recording
 * id in the process-wide activeIds set before sending an ACTION_START intent; onStartCommand
 * routes start and stop intents to startRecording and stopRecording. startRecording checks the
 * DvrStore entry, enters the foreground, takes a wake lock and launches one coroutine. That
 * coroutine resolves stream URLs, streams segments into a ".partial" file through capture, and
 * renames it to the final .ts file when the recording is kept. Each outcome is written back to the
 * DvrStore entry, and the job's finally block frees the claim and, once no job remains, releases
 * the wake lock and stops the service. jobs, activeClients and forcedFailures are keyed by
 * recording id and shared between the intent handlers on the main thread and the recording
 * coroutine on the IO dispatcher.
 */
package com.example.tviptv.live

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.example.tviptv.AppPrefs
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.net.NetworkModule
import com.example.tviptv.player.LiveStreamCandidates
import com.example.tviptv.providers.ProviderAccountsStore
import com.example.tviptv.providers.ProviderType
import com.example.tviptv.ui.DvrRecordingsActivity
import com.example.tviptv.ui.appearance.AppearanceRuntime
import com.example.tviptv.ui.appearance.AppearanceStore
import com.example.tviptv.xtream.XtreamRepository

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import okhttp3.Dispatcher
import okhttp3.OkHttpClient

/**
 * Per-recording state lives in maps keyed by recording id, while the companion's activeIds
 * outlives any one instance and acts as the single-recording gate.
 */
class DvrRecordingService : Service() {
    /**
     * Uses the IO dispatcher because capture does blocking network and file work. The
     * SupervisorJob keeps one failed recording from cancelling the scope, and onDestroy cancels
     * the whole scope.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds one coroutine per recording id. An entry is added before the job starts and removed in
     * its finally block, so an empty map means nothing is recording.
     */
    internal val jobs = ConcurrentHashMap<String, Job>()
    /**
     * Gives each recording its own OkHttpClient, so a stop can cancel that recording's in-flight
     * HTTP calls through its dispatcher and its blocking reads end promptly.
     */
    private val activeClients = ConcurrentHashMap<String, OkHttpClient>()
    /**
     * Holds the reason text for a stop imposed by the system. When a reason is present, the job's
     * catch blocks mark the entry FAILED with it instead of keeping the captured file.
     */
    internal val forcedFailures = ConcurrentHashMap<String, String>()
    /**
     * Set only while a recording runs; ensureRecordingWakeLock and releaseRecordingWakeLock manage
     * it.
     */
    private var recordingWakeLock: PowerManager.WakeLock? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // A failure to create the channel is only logged, and the service is still created.
        runCatching { createNotificationChannel() }
            .onFailure { error -> Log.e(TAG, "DVR notification channel is unavailable", error) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startRecording(intent)
            // A missing id becomes an empty string, which stopRecording treats as a request to
            // stop every recording.
            ACTION_STOP -> stopRecording(intent.getStringExtra(EXTRA_RECORDING_ID).orEmpty())
        }
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // the process is killed.
        return START_NOT_STICKY
    }

    /**
     * The system calls this when the foreground service's time limit runs out. The failure reasons
     * are stored before the jobs are cancelled, so their catch blocks see them. The HTTP calls are
     * cancelled too, so blocking reads end and the jobs can unwind.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        val message = "Recording stopped because Android's background DVR time limit was reached"
        jobs.keys.forEach { recordingId -> forcedFailures[recordingId] = message }
        activeClients.values.forEach { client -> client.dispatcher.cancelAll() }
        jobs.values.forEach { job -> job.cancel(CancellationException(message)) }
        releaseRecordingWakeLock()
        stopForegroundCompat()
        stopSelf(startId)
    }

    /**
     * Tears everything down, including the companion's process-wide activeIds and
     * localPlaybackUrls, so no claim outlives the service instance. The clients' calls are
     * cancelled and their executors are shut down.
     */
    override fun onDestroy() {
        jobs.values.forEach { it.cancel() }
        activeClients.values.forEach { client ->
            client.dispatcher.cancelAll()
            client.dispatcher.executorService.shutdownNow()
        }
        activeClients.clear()
        releaseRecordingWakeLock()
        localPlaybackUrls.clear()
        jobs.clear()
        activeIds.clear()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Runs on the main thread from onStartCommand. It checks the request, enters the foreground,
     * writes the DvrStore entry and launches the recording coroutine. Early returns that reject
     * the id remove it from activeIds and stop the service when no job is running.
     */
    private fun startRecording(intent: Intent) {
        val id = intent.getStringExtra(EXTRA_RECORDING_ID).orEmpty()
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        // Candidates are trimmed, blank ones are dropped and duplicates are removed. For example,
        // [" a ", "a", ""] becomes ["a"].
        val candidates = intent.getStringArrayListExtra(EXTRA_URL_CANDIDATES)
            .orEmpty()
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
            .ifBlank { getString(R.string.dvr_recording) }
        // A value of -1 means no stream id. A start needs either a URL or a positive stream id.
        val streamId = intent.getLongExtra(EXTRA_STREAM_ID, -1L)
        val endAt = intent.getLongExtra(EXTRA_END_AT, 0L)
        val catchupStart = intent.getLongExtra(EXTRA_CATCHUP_START_MS, 0L)
        val catchupEnd = intent.getLongExtra(EXTRA_CATCHUP_END_MS, 0L)
        val providerScope = intent.getStringExtra(EXTRA_PROVIDER_SCOPE).orEmpty()
        if (id.isBlank() || (url.isBlank() && streamId <= 0L)) {
            activeIds.remove(id)
            return
        }
        // An end time marks a timed or scheduled start. The user may have cancelled or deleted the
        // entry in the meantime, so only a SCHEDULED or RECORDING entry goes ahead.
        if (endAt > 0L) {
            val current = DvrStore.get(this, id)
            if (current == null || current.status !in setOf(DvrStatus.SCHEDULED, DvrStatus.RECORDING)) {
                activeIds.remove(id)
                if (jobs.isEmpty()) {
                    // A service started with startForegroundService must call startForeground, so
                    // the service briefly enters the foreground before stopping. Any failure there
                    // is ignored.
                    runCatching { startForeground(NOTIFICATION_ID, notification(title, id)) }
                    stopForegroundCompat()
                    stopSelf()
                }
                return
            }
        }
        // The starters have already claimed the id, so this succeeds for the same id and fails
        // only while another recording holds the claim. For example, with activeIds = {A}, a start
        // for B is rejected and B's entry is marked FAILED.
        if (!claimRecording(id)) {
            DvrStore.get(this, id)?.let { current ->
                DvrStore.upsert(this, current.copy(
                    status = DvrStatus.FAILED,
                    error = getString(R.string.dvr_single_recording_only),
                    finishedAt = System.currentTimeMillis(),
                ))
            }
            if (jobs.isEmpty()) stopSelf()
            return
        }
        // A repeated start for an id that is already recording is ignored.
        if (jobs.containsKey(id)) return
        // Only one job may run, so a start that arrives while another id is recording is dropped.
        if (jobs.keys.any { it != id }) {
            activeIds.remove(id)
            if (jobs.isEmpty()) stopSelf()
            return
        }

        try {
            // This must happen before any long work. If Android refuses it, the entry fails with
            // the exception text, cut to 240 characters.
            startForeground(NOTIFICATION_ID, notification(title, id))
        } catch (error: Throwable) {
            activeIds.remove(id)
            Log.e(TAG, "Android rejected the DVR foreground service", error)
            DvrStore.get(this, id)?.let { current ->
                DvrStore.upsert(this, current.copy(
                    status = DvrStatus.FAILED,
                    error = error.message?.take(240) ?: "Foreground recording is unavailable",
                    finishedAt = System.currentTimeMillis(),
                ))
            }
            if (jobs.isEmpty()) stopSelf()
            return
        }
        // Keeps the CPU running while the screen is off, so capture continues.
        ensureRecordingWakeLock()
        val output = newOutputFile(title, id)
        // Media is written to "<name>.ts.partial". The final name appears only through a rename
        // when the recording is kept.
        val partial = File(output.parentFile, "${output.name}.partial")
        // Re-adds the id to the claim set. For calls made through the starters the id is already
        // present, and the finally block removes it.
        activeIds += id
        // Writes the entry as RECORDING with its final file path before any bytes arrive.
        DvrStore.upsert(this, DvrEntry(
            id = id,
            streamId = if (catchupStart > 0L) -1L else streamId,
            title = title,
            providerScope = providerScope,
            filePath = output.absolutePath,
            startedAt = System.currentTimeMillis(),
            plannedEndAt = endAt,
            finishedAt = 0L,
            bytes = 0L,
            status = DvrStatus.RECORDING,
        ))
        if (endAt > 0L) notifyScheduledRecordingStarting(title, id)
        // The job starts lazily so that it is put into jobs before it can run. An eager job that
        // failed at once could reach jobs.remove in its finally block before jobs[id] = job runs,
        // leaving a stale entry.
        val job = serviceScope.launch(start = CoroutineStart.LAZY) {
            try {
                // Fails fast when free space is already below the minimum.
                ensureRecordingSpace(partial)
                if (catchupStart > 0L) {
                    captureCatchup(id, streamId, catchupStart, catchupEnd, partial)
                } else {
                    // Scheduled starts carry no URL; the stream is resolved from the provider.
                    val recordingUrls = if (url.isBlank()) {
                        resolveScheduledUrls(streamId, providerScope)
                    } else {
                        candidates.ifEmpty { listOf(url) }
                    }
                    if (endAt > 0L) {
                        // A recording with an end time stops when that time is reached.
                        withTimeoutOrNull(endAt - System.currentTimeMillis()) {
                            captureFirstWorking(id, recordingUrls, partial)
                        }
                    } else {
                        captureFirstWorking(id, recordingUrls, partial)
                    }
                }
                // A file of 3760 bytes or less counts as empty. A file that was never created has
                // a length of 0.
                if (partial.length() <= MIN_VALID_BYTES) {
                    throw IOException("Recording was empty or unplayable")
                }
                // A previous file with the output name is replaced. If that file cannot be
                // deleted, or the rename fails, the job ends in the general error catch below.
                if (output.exists() && !output.delete()) throw IOException("Could not replace previous recording")
                if (!partial.renameTo(output)) throw IOException("Could not finalise recording file")
                // If the entry was deleted while recording, the file stays but nothing is written
                // back.
                val current = DvrStore.get(this@DvrRecordingService, id) ?: return@launch
                DvrStore.upsert(this@DvrRecordingService, current.copy(
                    filePath = output.absolutePath,
                    bytes = output.length(),
                    status = DvrStatus.COMPLETED,
                    error = null,
                ))
            } catch (cancelled: CancellationException) {
                // A stop asked for by the user (not a forced one, nor a cancel of the entry) keeps
                // what was captured as the recording.
                val kept = forcedFailures[id] == null &&
                    DvrStore.get(this@DvrRecordingService, id)?.status == DvrStatus.RECORDING &&
                    partial.length() > MIN_VALID_BYTES && (!output.exists() || output.delete()) && partial.renameTo(output)
                // kept requires all of these: no forced failure, an entry still in RECORDING, more
                // than MIN_VALID_BYTES captured, and a successful replace-and-rename. Otherwise
                // the partial file is discarded.
                if (!kept) partial.delete()
                DvrStore.get(this@DvrRecordingService, id)?.let { current ->
                    val status = if (kept) DvrStatus.COMPLETED else DvrStatus.FAILED
                    // A reason forced by the system takes priority over the generic cancel
                    // message. An error already stored on the entry is still kept.
                    val reason = forcedFailures[id] ?: "Recording was cancelled before it could be finished"
                    DvrStore.upsert(this@DvrRecordingService, if (kept) current.copy(
                        filePath = output.absolutePath,
                        bytes = output.length(),
                        status = status,
                        error = null,
                    ) else current.copy(
                        status = status,
                        error = current.error ?: reason,
                    ))
                }
            } catch (error: Throwable) {
                // Keep a partial recording when enough media was captured before the failure.
                val salvageThreshold = if (catchupStart > 0L) MIN_VALID_BYTES * 2 else MIN_VALID_BYTES
                // A stop cancels the job and its HTTP calls, which then fail with an IOException.
                val salvaged = partial.length() > salvageThreshold &&
                    (error !is IOException || (!isActive && forcedFailures[id] == null)) &&
                    runCatching {
                        // If a leftover output file cannot be deleted, nothing is salvaged and the
                        // partial file is deleted below.
                        if (output.exists() && !output.delete()) return@runCatching false
                        partial.renameTo(output)
                    }.getOrDefault(false)
                // Salvage needs more than the threshold on disk and either an error that is not an
                // IOException, or an IOException caused by a user stop (the job is no longer
                // active and there is no forced reason). For example, a catch-up capture that
                // fails with 5000 bytes is not salvaged, because its threshold is 7520 bytes,
                // while a live capture of that size would be.
                if (salvaged) {
                    DvrStore.get(this@DvrRecordingService, id)?.let { current ->
                        DvrStore.upsert(this@DvrRecordingService, current.copy(
                            filePath = output.absolutePath,
                            bytes = output.length(),
                            status = DvrStatus.COMPLETED,
                            error = "Recording ended early, but the captured part is playable",
                        ))
                    }
                } else {
                    // A failed capture leaves no partial file behind.
                    partial.delete()
                    DvrStore.get(this@DvrRecordingService, id)?.let { current ->
                        DvrStore.upsert(this@DvrRecordingService, current.copy(
                            status = DvrStatus.FAILED,
                            error = error.message?.take(240) ?: "Recording failed",
                        ))
                    }
                }
            } finally {
                // Runs for every outcome: it frees the single-recording claim and clears this id
                // from the shared maps.
                activeIds.remove(id)
                jobs.remove(id)
                forcedFailures.remove(id)
                // Checked on the main thread, where new starts are handled, so a start in progress
                // is not torn down.
                Handler(Looper.getMainLooper()).post {
                    // If a new start is handled before this posted check runs, its job is already
                    // in jobs, so the service stays alive.
                    if (jobs.isEmpty()) {
                        releaseRecordingWakeLock()
                        stopForegroundCompat()
                        stopSelf()
                    }
                }
            }
        }
        jobs[id] = job
        job.start()
    }

    /**
     * Records one URL into partial. It buffers the source through a local TimeshiftBufferSession,
     * waits up to 20 seconds for the session to be ready, then follows the session's playlist and
     * appends each segment's bytes. The finally block clears the shared state and closes the
     * per-capture client whether capture returns, fails or is cancelled.
     */
    private suspend fun capture(id: String, startUrl: String, partial: File) {
        partial.parentFile?.mkdirs()
        // A private Dispatcher gives this capture its own executor, so cancelAll and shutdownNow
        // in the finally block affect only this recording's calls.
        val client = NetworkModule.playbackOkHttp(applicationContext).newBuilder()
            .dispatcher(Dispatcher())
            .build()
        // Registered here so that stopRecording and onTimeout can cancel this capture's calls.
        activeClients[id] = client
        // These headers for the source URL go to the buffer session; the local playlist is read
        // with no headers.
        val headers = NetworkModule.playbackHeaders(applicationContext, startUrl)
        val buffer = TimeshiftBufferSession(
            context = applicationContext,
            scope = serviceScope,
            client = client,
            sourceUrl = startUrl,
            headers = headers,
            maxWindowSeconds = DVR_LOCAL_WINDOW_SECONDS,
            maxWindowBytes = DVR_LOCAL_WINDOW_BYTES,
        )
        try {
            ensureRecordingSpace(partial)
            buffer.start()
            // false means nothing playable arrived within 20 seconds. The session's last error, if
            // any, becomes the message, so the callers can try the next URL.
            val ready = buffer.awaitReady(DVR_BUFFER_READY_TIMEOUT_MS)
            if (!ready) {
                throw IOException(buffer.getLastError() ?: "DVR stream did not produce playable data")
            }
            val playlistUrl = buffer.playlistUrl
            // Other code can read this URL through the companion's localPlaybackUrl while the
            // capture runs.
            localPlaybackUrls[id] = playlistUrl
            // use closes and flushes the buffered stream even when a segment write throws, so the
            // bytes written so far count in partial.length().
            partial.outputStream().buffered().use { output ->
                HlsStreamTools.followLivePlaylist(
                    client = client,
                    initialUrl = playlistUrl,
                    headers = emptyMap(),
                    // Free space is checked before each chunk is written.
                    onSegment = { _, bytes ->
                        ensureRecordingSpace(partial)
                        output.write(bytes)
                    },
                )
            }
        } finally {
            localPlaybackUrls.remove(id)
            buffer.stop()
            // The client is removed only if the id still maps to it, so another capture's
            // registration is left alone.
            activeClients.remove(id, client)
            client.dispatcher.cancelAll()
            client.dispatcher.executorService.shutdownNow()
        }
    }

    /**
     * Tries each cleaned URL in order with capture and returns after the first one that completes.
     * For example, a URL that fails after 1000 bytes has its partial file deleted and the next URL
     * is tried, while one that fails after 5000 bytes ends the loop with its error. Cancellation
     * is rethrown so that a stop is not recorded as a failure.
     */
    internal suspend fun captureFirstWorking(id: String, urls: List<String>, partial: File) {
        // Fall back to the next URL only while nothing usable has been written;
        // retrying later would splice two streams into one file.
        var lastError: Throwable? = null
        for (url in urls.map(String::trim).filter(String::isNotBlank).distinct()) {
            try {
                capture(id, url, partial)
                return
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                lastError = error
                if (partial.length() > MIN_VALID_BYTES) throw error
                partial.delete()
            }
        }
        // Reached when every URL failed early or the list was empty. The last error becomes the
        // cause.
        throw IOException(lastError?.message ?: "Provider did not return a recordable live stream", lastError)
    }

    /**
     * Follows the same fall-back rule as captureFirstWorking across request variants. For each
     * variant it asks ProviderCatchupResolver for candidate URLs and tries them in order. A
     * resolver error only skips that variant.
     */
    internal suspend fun captureCatchup(id: String, streamId: Long, startMs: Long, endMs: Long, partial: File) {
        // Stalker portals are tried with several catch-up request variants.
        val maxVariant = if (ProviderAccountsStore.activeProviderTypeNow(applicationContext) == ProviderType.STALKER) {
            MAX_STALKER_CATCHUP_VARIANT
        } else {
            0
        }
        var lastError: Throwable? = null
        for (variant in 0..maxVariant) {
            val urls = try {
                ProviderCatchupResolver.playbackCandidates(
                    context = applicationContext,
                    streamId = streamId,
                    startMs = startMs,
                    endMs = endMs,
                    stalkerVariant = variant,
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Throwable) {
                lastError = error
                continue
            }
            for (url in urls) {
                try {
                    capture(id, url, partial)
                    return
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Throwable) {
                    lastError = error
                    // After archived bytes have reached the file, retrying could
                    // splice two provider responses into one archive.
                    if (partial.length() > MIN_VALID_BYTES) throw error
                    partial.delete()
                }
            }
        }
        // Reached after every variant and URL failed early, or when no URLs were returned.
        throw IOException(lastError?.message ?: "Provider did not return a recordable archive stream", lastError)
    }

    /**
     * Used for scheduled starts, which carry only a stream id. It reads the current credentials
     * and asks the repository for the live URL. For an XtreamRepository the URL is widened to the
     * LiveStreamCandidates alternatives; any other repository yields a single URL.
     */
    internal suspend fun resolveScheduledUrls(streamId: Long, expectedProviderScope: String): List<String> {
        // Refuse to resolve with a provider other than the one the recording was scheduled for.
        if (ProviderAccountsStore.activeScopeNow(applicationContext) != expectedProviderScope) {
            throw IOException("The scheduled provider is not active")
        }
        // first() takes the flow's first emitted value. Null credentials fail the recording.
        val creds = AppPrefs.credsFlow(applicationContext).first()
            ?: throw IOException("Provider is not active")
        val repo = ServiceLocator.getXtreamRepository(applicationContext, creds)
        val primary = repo.liveUrl(streamId) ?: throw IOException("Provider did not return a live stream")
        return if (repo is XtreamRepository) LiveStreamCandidates.candidates(primary)
        else listOf(primary)
    }

    /**
     * Throws when the recording directory has less than 128 MiB (134,217,728 bytes) usable. For
     * example, 100 MiB free ends the recording with an IOException, which the recording job
     * receives like any other failure.
     */
    internal fun ensureRecordingSpace(output: File) {
        val directory = output.parentFile ?: filesDir
        if (directory.usableSpace < MIN_FREE_RECORDING_BYTES) {
            throw IOException("Recording stopped because storage is almost full")
        }
    }

    /**
     * Cancels one recording, or all of them when the id is blank. The job is cancelled and so are
     * its HTTP calls, so blocking reads end while the job's cancelled state decides how its catch
     * blocks treat the result.
     */
    private fun stopRecording(recordingId: String) {
        if (recordingId.isBlank()) {
            jobs.values.forEach(Job::cancel)
            activeClients.values.forEach { client -> client.dispatcher.cancelAll() }
        } else {
            jobs[recordingId]?.cancel()
            activeClients[recordingId]?.dispatcher?.cancelAll()
        }
        // Jobs usually still hold the cancelled job here, because a job removes itself later in
        // its finally block, whose posted check then stops the service. This branch handles a stop
        // that arrives when nothing is recording.
        if (jobs.isEmpty()) {
            stopForegroundCompat()
            stopSelf()
        }
    }

    @SuppressLint("WakelockTimeout")
    private fun ensureRecordingWakeLock() {
        // If the lock is already held, no second lock is created.
        if (recordingWakeLock?.isHeld == true) return
        recordingWakeLock = runCatching {
            val manager = getSystemService(PowerManager::class.java) ?: return@runCatching null
            val lock = manager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "$packageName:DeltaDvrRecording",
            )
            // Because the lock is not reference counted, a single release frees it however many
            // times acquire was called.
            lock.setReferenceCounted(false)
            // No timeout: a recording's length is open-ended. The lock is released
            // when recording ends or the service stops.
            lock.acquire()
            lock
        }.onFailure { error ->
            Log.w(TAG, "DVR wake lock is unavailable", error)
        }.getOrNull()
    }

    /**
     * Can be called when no lock is held. Release errors are only logged, and the field is cleared
     * either way.
     */
    internal fun releaseRecordingWakeLock() {
        runCatching {
            val lock = recordingWakeLock
            if (lock?.isHeld == true) lock.release()
        }.onFailure { error ->
            Log.w(TAG, "DVR wake lock could not be released cleanly", error)
        }
        recordingWakeLock = null
    }

    @Suppress("DEPRECATION")
    internal fun stopForegroundCompat() {
        // The int overload with STOP_FOREGROUND_REMOVE exists from API 24; older versions use the
        // boolean form, which also removes the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } else {
            stopForeground(true)
        }
    }

    /**
     * Builds "<time>_<title>_<first 8 id chars>.ts" in a subfolder of the app's external Movies
     * directory, or in internal storage when that directory is unavailable. Characters other than
     * letters, digits, '.', '_', space and '-' become '_', and the title is cut to 80 characters.
     * For example, "Late Show: Part 2/3" becomes "Late Show_ Part 2_3", and a title that trims to
     * nothing becomes "recording".
     */
    private fun newOutputFile(title: String, id: String): File {
        val root = getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: filesDir
        val directory = File(root, "Delta DVR").apply { mkdirs() }
        // The timestamp has one-second resolution, so two recordings with the same title in the
        // same second differ only by the id prefix.
        val time = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(Date())
        val safeTitle = title.replace(Regex("[^\\p{L}\\p{N}._ -]"), "_").trim().take(80)
            .ifBlank { "recording" }
        return File(directory, "${time}_${safeTitle}_${id.take(8)}.ts")
    }

    /**
     * Builds the ongoing notification required by the foreground service. Tapping it opens
     * DvrRecordingsActivity, and its action sends ACTION_STOP for this id.
     */
    private fun notification(title: String, recordingId: String): Notification {
        val accent = AppearanceRuntime.focusColors(AppearanceStore.currentNow(this)).accent
        val openIntent = PendingIntent.getActivity(
            this,
            1,
            Intent(this, DvrRecordingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stopIntent = PendingIntent.getService(
            this,
            recordingId.hashCode(),
            Intent(this, DvrRecordingService::class.java)
                .setAction(ACTION_STOP)
                .putExtra(EXTRA_RECORDING_ID, recordingId),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(accent)
            .setColorized(true)
            .setContentTitle(getString(R.string.dvr_recording))
            .setContentText(title)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, getString(R.string.dvr_stop_recording), stopIntent)
            .build()
    }

    /**
     * Tells the user that a timed recording has begun, on the high-importance channel. It is
     * skipped on API 33 and later when notification permission is missing, and notify failures are
     * ignored.
     */
    private fun notifyScheduledRecordingStarting(title: String, recordingId: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val accent = AppearanceRuntime.focusColors(AppearanceStore.currentNow(this)).accent
        val openIntent = PendingIntent.getActivity(
            this,
            recordingId.hashCode(),
            Intent(this, DvrRecordingsActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, EVENTS_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setColor(accent)
            .setColorized(true)
            .setContentTitle(getString(R.string.dvr_scheduled_recording_starting))
            .setContentText(title)
            .setContentIntent(openIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            .build()
        runCatching {
            getSystemService(NotificationManager::class.java)
                .notify(EVENT_NOTIFICATION_BASE + (recordingId.hashCode() and 0xFFF), notification)
        }
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // The ongoing recording notification uses low importance, so it does not make a sound.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.dvr_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                EVENTS_CHANNEL_ID,
                getString(R.string.dvr_events_channel_name),
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    companion object {
        private const val TAG = "DeltaDvr"
        private const val CHANNEL_ID = "delta_dvr"
        private const val EVENTS_CHANNEL_ID = "delta_dvr_events"
        private const val NOTIFICATION_ID = 4107
        private const val EVENT_NOTIFICATION_BASE = 5200
        const val ACTION_START = "com.example.tviptv.dvr.START"
        const val ACTION_STOP = "com.example.tviptv.dvr.STOP"
        const val EXTRA_RECORDING_ID = "recording_id"
        const val EXTRA_URL = "url"
        const val EXTRA_URL_CANDIDATES = "url_candidates"
        const val EXTRA_TITLE = "title"
        const val EXTRA_STREAM_ID = "stream_id"
        const val EXTRA_END_AT = "end_at"
        const val EXTRA_CATCHUP_START_MS = "catchup_start_ms"
        const val EXTRA_CATCHUP_END_MS = "catchup_end_ms"
        const val EXTRA_PROVIDER_SCOPE = "provider_scope"
        /**
         * Twenty 188-byte transport-stream packets, 3760 bytes, is the least data treated as a
         * usable recording.
         */
        private const val MIN_VALID_BYTES = 188L * 20L
        /**
         * 128 MiB of free space must remain while recording.
         */
        private const val MIN_FREE_RECORDING_BYTES = 128L * 1024L * 1024L
        private const val MAX_STALKER_CATCHUP_VARIANT = 3
        private const val DVR_LOCAL_WINDOW_SECONDS = 120
        private const val DVR_LOCAL_WINDOW_BYTES = 256L * 1024L * 1024L
        private const val DVR_BUFFER_READY_TIMEOUT_MS = 20_000L
        /**
         * Process-wide claim set, filled by the starters before the service runs, so a second
         * start fails in the caller. onDestroy and each job's finally block clear it.
         */
        internal val activeIds = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
        private val localPlaybackUrls = ConcurrentHashMap<String, String>()

        fun isActive(recordingId: String): Boolean = recordingId in activeIds

        /** Only one recording is active at a time. */
        fun activeRecordingId(): String? = activeIds.firstOrNull()

        /** Returns the local playlist URL of the recording in progress, if any. */
        fun localPlaybackUrl(recordingId: String): String? = localPlaybackUrls[recordingId]

        /** Allows only one active recording at a time; `activeIds` is the gate. */
        @Synchronized
        private fun claimRecording(recordingId: String): Boolean {
            // @Synchronized on the companion makes the check and the add happen together, so two
            // callers cannot both claim. Claiming the current id again succeeds: with {A}, A
            // returns true and B returns false.
            if (activeIds.any { it != recordingId }) return false
            activeIds += recordingId
            return true
        }

        private fun claimOrThrow(context: Context, recordingId: String) {
            if (!claimRecording(recordingId)) {
                throw IllegalStateException(context.getString(R.string.dvr_single_recording_only))
            }
        }

        /**
         * Starts a live recording of a known URL and stores the provider scope that is active at
         * call time. It claims the id first and releases the claim only if Android refuses the
         * start. The candidates default to the URL itself.
         */
        fun start(context: Context, recordingId: String, url: String, title: String, streamId: Long, endAt: Long = 0L, candidates: List<String> = listOf(url)) {
            val intent = Intent(context, DvrRecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STREAM_ID, streamId)
                .putExtra(EXTRA_END_AT, endAt)
                .putExtra(EXTRA_PROVIDER_SCOPE, ProviderAccountsStore.activeScopeNow(context))
                .putStringArrayListExtra(
                    EXTRA_URL_CANDIDATES,
                    ArrayList(candidates.map(String::trim).filter(String::isNotBlank).distinct()),
                )
            claimOrThrow(context, recordingId)
            // Release the claim only when the service could not be started.
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Throwable) {
                activeIds.remove(recordingId)
                throw error
            }
        }

        /**
         * Uses startService rather than a foreground start. If no instance is running, the new one
         * finds no jobs and stops itself.
         */
        fun stop(context: Context, recordingId: String) {
            context.startService(
                Intent(context, DvrRecordingService::class.java)
                    .setAction(ACTION_STOP)
                    .putExtra(EXTRA_RECORDING_ID, recordingId),
            )
        }

        /**
         * Used when a scheduled time arrives. No URL is sent, so the service resolves one from the
         * stream id and requires the given provider scope to be active.
         */
        fun startScheduled(context: Context, recordingId: String, title: String, streamId: Long, endAt: Long, providerScope: String) {
            val intent = Intent(context, DvrRecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STREAM_ID, streamId)
                .putExtra(EXTRA_END_AT, endAt)
                .putExtra(EXTRA_PROVIDER_SCOPE, providerScope)
            claimOrThrow(context, recordingId)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Throwable) {
                activeIds.remove(recordingId)
                throw error
            }
        }

        /**
         * Records an archived programme between startMs and endMs. No end time is sent, so no
         * timeout limits the capture.
         */
        fun startCatchup(
            context: Context,
            recordingId: String,
            title: String,
            streamId: Long,
            startMs: Long,
            endMs: Long,
        ) {
            val intent = Intent(context, DvrRecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_RECORDING_ID, recordingId)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_STREAM_ID, streamId)
                .putExtra(EXTRA_CATCHUP_START_MS, startMs)
                .putExtra(EXTRA_CATCHUP_END_MS, endMs)
                .putExtra(EXTRA_PROVIDER_SCOPE, ProviderAccountsStore.activeScopeNow(context))
            claimOrThrow(context, recordingId)
            try {
                ContextCompat.startForegroundService(context, intent)
            } catch (error: Throwable) {
                activeIds.remove(recordingId)
                throw error
            }
        }
    }
}
