/*
 * Exercises DVR recording, timeshift, scheduling and the recordings list under Robolectric. Each
 * test first calls start, which resets singletons, serves a fresh copy of the Xtream data from a
 * MockWebServer, logs in and enables DVR. Live tests wrap the stub in LivePanel so its HLS
 * playlists never end. Robolectric only records service starts, so runRequestedService runs each
 * requested DvrRecordingService start itself and keeps the controller, and later requests such as
 * stop reach the same instance. Recording work runs on real threads, so waitReal polls the wall
 * clock while idleMainUntil advances the main looper; tearDown closes activities, destroys
 * services and stops the server in that order.
 */
package com.example.tviptv.live

import com.example.tviptv.AppTestRunner
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import com.example.tviptv.AppPrefs
import com.example.tviptv.TestKeyStore
import com.example.tviptv.freshSingletons
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.idleMainUntil
import com.example.tviptv.closeActivities
import com.example.tviptv.lastToastText
import com.example.tviptv.loginXtream
import com.example.tviptv.pressDialogButton
import com.example.tviptv.chooseRow
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.stubs.startStub
import com.example.tviptv.text
import com.example.tviptv.ui.DvrRecordingsActivity
import com.example.tviptv.ui.PlayerActivity
import com.example.tviptv.ui.TvPlayerActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

/** J37, J38, J45, J46: recording from the player and timeshift on its buffer, scheduled recordings, the recordings list. */
@RunWith(AppTestRunner::class)
class DvrTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Set by start, which every test calls first; tearDown shuts it down.
     */
    private lateinit var server: MockWebServer
    /**
     * Holds at most one controller: runRequestedService builds one, and sends later start requests
     * to it.
     */
    private val services = mutableListOf<ServiceController<DvrRecordingService>>()

    /** The panel as a live channel: its playlists never end (no #EXT-X-ENDLIST). */
    private class LivePanel(data: File) : Dispatcher() {
        // Serves the same data as a plain panel; only playlist bodies are rewritten.
        private val stub = XtreamStub(data)
        override fun dispatch(request: RecordedRequest): MockResponse {
            val response = stub.dispatch(request)
            // The body buffer is cloned so reading it leaves the response's own body unread; a
            // response without a body is returned unchanged.
            val body = response.getBody()?.clone()?.readUtf8() ?: return response
            // Only bodies starting with #EXTM3U, the HLS playlists, lose their end tag, so players
            // and the recorder keep treating the channel as live.
            return if (body.startsWith("#EXTM3U")) response.setBody(body.replace("#EXT-X-ENDLIST\n", "")) else response
        }
    }

    private fun start(live: Boolean) {
        // Singletons are reset before login, so no state from an earlier test reaches this one.
        freshSingletons()
        val data = File(TestData.copy(), "xtream")
        server = if (live) startStub(LivePanel(data)) else startStub(XtreamStub(data))
        // The key store is installed before the login, which runs right after.
        TestKeyStore.install()
        loginXtream(app, server)
        // DVR is switched on, because every test here records or schedules.
        runBlocking { AppPrefs.setDvrEnabled(app, true) }
    }

    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    @After
    fun tearDown() {
        closeActivities(opened)
        services.forEach { it.destroy() }
        server.shutdown()
    }

    /** Runs the service Android was asked to start (Robolectric only records the request). */
    private fun runRequestedService(): ServiceController<DvrRecordingService> {
        // Waits until a start is recorded, then takes it, so each request is run once.
        idleMainUntil { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        val running = services.firstOrNull()
        // A second request, such as stop, goes to the running instance with the next start id (2
        // when one service exists), as Android delivers starts to a running service.
        if (running != null) return running.withIntent(intent).startCommand(0, services.size + 1)
        // The first request creates the service and runs it with start id 1.
        return Robolectric.buildService(DvrRecordingService::class.java, intent).create().startCommand(0, 1)
            .also { services += it }
    }

    /** The live player on News One, with News Two next. */
    private fun openPlayer(): TvPlayerActivity {
        // Two channels are passed so the player can zap from News One to News Two.
        val intent = Intent(app, TvPlayerActivity::class.java)
            .putExtra(TvPlayerActivity.EXTRA_LIVE_IDS, longArrayOf(101, 102))
            .putExtra(TvPlayerActivity.EXTRA_LIVE_TITLES, arrayOf("News One", "News Two"))
        // setup runs the activity through resume; the controller is recorded so tearDown closes
        // it.
        val player = Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().also { opened += it }.get()
        // The player reads its settings before it takes the channels and starts the first one.
        idleMainUntil { runBlocking { AppPrefs.lastLiveIdFlow(app).first() } == 101L }
        return player
    }

    private fun TvPlayerActivity.press(key: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    /**
     * Blocking GET on the test thread; use closes the response after the body is read.
     */
    private fun okhttp3.OkHttpClient.get(url: String): String =
        newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body!!.string() }

    /** Waits on the real threads only (the main looper stays paused). */
    private fun waitReal(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        // Polls every 50 ms until the condition holds or the timeout (20 s by default) passes, and
        // returns false instead of throwing so callers assert the result.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            if (condition()) return true
            Thread.sleep(50)
        }
        return false
    }

    @Test
    fun recordNowLocksTheChannelAndStopKeepsTheRecording() {
        start(live = true)
        val player = openPlayer()

        player.press(KeyEvent.KEYCODE_MEDIA_RECORD)
        // After the 3-2-1 countdown the recording service is asked for.
        val service = runRequestedService()
        // Exactly one entry exists, recording and named after the channel being played.
        val entry = DvrStore.list(app).single()
        assertEquals(DvrStatus.RECORDING, entry.status)
        assertEquals("News One", entry.title)
        // The service records through its timeshift buffer (TimeshiftBufferSession on loopback).
        assertTrue(waitReal { DvrRecordingService.localPlaybackUrl(entry.id)?.endsWith("/live.m3u8") == true })
        // The buffer serves the channel's segments as a local HLS playlist.
        val client = okhttp3.OkHttpClient()
        val local = DvrRecordingService.localPlaybackUrl(entry.id)!!
        // The local playlist only lists segment 2 once the buffer has fetched that far, so it is
        // polled.
        assertTrue(waitReal { client.get(local).contains("segment/2.ts") })
        // The segment fetched from the buffer must carry the panel's content for stream 101.
        assertTrue(client.get(local.replace("live.m3u8", "segment/2.ts")).contains("stream 101 segment 2"))
        Thread.sleep(1_500) // the recorder copies them from the buffer

        // The player switches to that buffer: timeshift pauses and resumes it.
        val exo = { player.player!! }
        // The player must be playing from the buffer's local URL, not from the panel, before
        // timeshift can pause it.
        idleMainUntil { exo().currentMediaItem?.localConfiguration?.uri?.toString() == local && exo().isPlaying }
        player.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertFalse(exo().isPlaying)
        // Paused right away, so the status shows 0 and 0.
        assertEquals(text(R.string.timeshift_status_paused, 0, 0), player.b.tvTimeshiftStatus.text.toString())
        player.press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(exo().isPlaying)

        // While recording live, the channel is locked.
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // DPAD_DOWN would zap to News Two; the title staying News One shows the channel is locked
        // while recording.
        assertEquals("News One", player.b.zapTitle.text.toString())

        // Record again = stop.
        player.press(KeyEvent.KEYCODE_MEDIA_RECORD)
        // The second record press asks for a stop instead of starting a recording.
        assertEquals(DvrRecordingService.ACTION_STOP, shadowOf(app).peekNextStartedService()?.action)
        // The stop intent goes to the same service instance with start id 2.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(waitReal { !DvrRecordingService.isActive(entry.id) })
        // The player returns to the recorded channel once it sees the recording end.
        idleMainUntil { player.b.tvRecordingIndicator.visibility == View.GONE && lastToastText().contains(text(R.string.dvr_recording_stopped)) }
        val stopped = DvrStore.get(app, entry.id)!!
        assertEquals(DvrStatus.COMPLETED, stopped.status)
        // The finished file keeps what the recorder copied, including segment 2.
        assertTrue(File(stopped.filePath).readBytes().decodeToString().contains("stream 101 segment 2"))
        // The channel is free again.
        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // With the recording over, DPAD_DOWN zaps, so the last live channel becomes 102.
        idleMainUntil { runBlocking { AppPrefs.lastLiveIdFlow(app).first() } == 102L }
    }

    @Test
    fun scheduledRecordingStartsFromItsAlarmAndIsPlayedFromTheList() {
        start(live = false)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val now = System.currentTimeMillis()
        // Starts in 2 minutes and ends in 10; the id returned is the store key.
        val id = DvrScheduler.schedule(app, 101, "News One — Morning News", now + 120_000, now + 600_000)
        assertEquals(DvrStatus.SCHEDULED, DvrStore.get(app, id)!!.status)
        val alarmManager = app.getSystemService(AlarmManager::class.java)
        val alarm = shadowOf(alarmManager).scheduledAlarms.single()
        // The alarm fires 30 s before the start: 120_000 - 30_000 = 90_000 ms from now, within 5 s
        // of slack.
        assertEquals((now + 90_000).toDouble(), alarm.triggerAtTime.toDouble(), 5_000.0)

        // The alarm goes off: DvrAlarmReceiver asks for the recording service.
        alarm.operation!!.send()
        val service = runRequestedService()
        // The plain panel keeps its end tag, so the recording completes by itself with no stop
        // sent.
        idleMainUntil { DvrStore.get(app, id)!!.status == DvrStatus.COMPLETED }
        val recording = DvrStore.get(app, id)!!
        // The stand-in's three HLS segments (MPEG-TS packets) are in the file.
        assertTrue(File(recording.filePath).readBytes().decodeToString().contains("stream 101 segment 0"))
        assertTrue(File(recording.filePath).readBytes().decodeToString().contains("stream 101 segment 2"))
        // Destroyed here and the list cleared, so tearDown does not destroy it a second time.
        service.destroy(); services.clear()

        val list = Robolectric.buildActivity(DvrRecordingsActivity::class.java).setup().get()
        // The main looper is idled so the list loads its rows before row 0 is read.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val row = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecordings)
            .findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(row.contentDescription.toString().contains(text(R.string.dvr_status_completed)))
        row.performClick()
        // Clicking a completed recording starts PlayerActivity on the file's URI.
        val play = shadowOf(list).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(android.net.Uri.fromFile(File(recording.filePath)).toString(), play.getStringExtra(PlayerActivity.EXTRA_URL))
    }

    @Test
    fun withoutExactAlarmsTheWorkerStartsTheRecording() {
        start(live = false)
        // Without exact alarms the schedule cannot use AlarmManager.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val now = System.currentTimeMillis()
        // Already running: the start is due at once.
        val id = DvrScheduler.schedule(app, 101, "News One — Morning News", now - 60_000, now + 600_000)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        // WorkManager runs DvrStartWorker, which asks for the recording service.
        runRequestedService()
        idleMainUntil { DvrStore.get(app, id)!!.status == DvrStatus.COMPLETED }
    }

    @Test
    fun recordingsListCancelsAScheduleAndDeletesARecording() {
        start(live = false)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val now = System.currentTimeMillis()
        // Scheduled an hour ahead; the alarm is captured now so its cancellation can be checked
        // after the list acts.
        val scheduled = DvrScheduler.schedule(app, 102, "News Two — Later", now + 3_600_000, now + 7_200_000)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // The file holds one real segment's bytes, so deleting the entry has a file to remove.
        val file = File(app.filesDir, "done.ts").apply { writeBytes(XtreamStub.segmentBytes("101", 0)) }
        // A completed entry is written straight to the store, without recording anything.
        DvrStore.upsert(app, DvrEntry("done", 101, "Done", "", file.absolutePath, now - 1000, 0L, now, file.length(), DvrStatus.COMPLETED))

        val list = Robolectric.buildActivity(DvrRecordingsActivity::class.java).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val rv = list.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvRecordings)
        // Finds a row by the title its content description starts with; view holders exist only
        // for rows laid out, which both rows are here.
        fun rowOf(title: String) = (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.contentDescription.toString().startsWith(title) }

        // Clicking a scheduled entry asks to cancel it; the dialog's button confirms.
        rowOf("News Two").performClick()
        pressDialogButton()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(DvrStatus.CANCELLED, DvrStore.get(app, scheduled)!!.status)
        // Cancelling also cancels the alarm's PendingIntent, not only the stored status.
        assertTrue(shadowOf(alarm.operation).isCanceled)

        // A long press on a completed recording asks to delete it; confirming removes both the
        // entry and its file.
        rowOf("Done").performLongClick()
        pressDialogButton()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(null, DvrStore.get(app, "done"))
        assertFalse(file.exists())
    }

    @Test
    fun anExactScheduleLateInTheEveningEndsTheSameEvening() {
        start(live = false)
        val player = openPlayer()
        // The exact-time choice leads through a date dialog, a start-time dialog and an end-time
        // dialog.
        player.showScheduleSourceDialog()
        chooseRow(text(R.string.dvr_schedule_exact_time))
        // Tomorrow from 23:00 to 23:30.
        val day = java.util.Calendar.getInstance().apply { add(java.util.Calendar.DAY_OF_MONTH, 1) }
        var previous: android.app.Dialog? = null
        fun pick(set: (android.app.Dialog) -> Unit) {
            // Each step waits for a showing AlertDialog other than the one just handled, so the
            // same dialog is never pressed twice.
            idleMainUntil { ShadowDialog.getLatestDialog().let { it is android.app.AlertDialog && it !== previous && it.isShowing } }
            val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
            previous = dialog
            set(dialog)
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        pick { (it as android.app.DatePickerDialog).updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH)) }
        pick { (it as android.app.TimePickerDialog).updateTime(23, 0) }
        // End 23:30 after a 23:00 start is 30 minutes later on the same day.
        pick { (it as android.app.TimePickerDialog).updateTime(23, 30) }
        // Confirms the schedule after the three pickers.
        pressDialogButton()
        val entry = DvrStore.list(app).single()
        assertEquals(DvrStatus.SCHEDULED, entry.status)
        // 23:00 to 23:30 is 1_800_000 ms, so the end falls the same evening, not the next day.
        assertEquals(30 * 60_000L, entry.plannedEndAt - entry.startedAt)
    }

    @Test
    fun anOverlappingScheduleIsRefused() {
        start(live = false)
        val now = System.currentTimeMillis()
        // The first schedule runs from one to two hours ahead.
        DvrScheduler.schedule(app, 101, "News One — Evening", now + 3_600_000, now + 7_200_000)
        val refused = org.junit.Assert.assertThrows(IllegalStateException::class.java) {
            // This one runs from 1.5 to 2.5 hours ahead and overlaps the first by half an hour.
            DvrScheduler.schedule(app, 102, "News Two — Night", now + 5_400_000, now + 9_000_000)
        }
        // The message names the schedule already holding that time.
        assertEquals(text(R.string.dvr_schedule_conflict, "News One — Evening"), refused.message)
        // The refused schedule is not stored; only the first remains.
        assertEquals(listOf("News One — Evening"), DvrStore.list(app).map { it.title })
    }
}
