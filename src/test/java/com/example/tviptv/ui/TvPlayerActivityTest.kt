/*
 * Drives the live TV player under Robolectric against a MockWebServer provider and checks channel
 * zapping, audio language choice, stream fallback, EPG reminders and recordings, catch-up playback
 * and multiview. Each test starts from fresh singletons, a copied data folder whose EPG for
 * channel 101 is written relative to the current time, and a logged-in Xtream account. `open`
 * launches the player on a channel list, `press` feeds it key events, and the tests poll the main
 * looper until the stored last channel or the player's current URI shows the expected result.
 * `refuse` layers custom answers over the provider's normal dispatcher for one path, and
 * `tearDown` closes every activity opened.
 */
package com.example.tviptv.ui

import com.example.tviptv.addMpegAudioDecoder
import com.example.tviptv.closeActivities
import com.example.tviptv.AppTestRunner
import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import androidx.datastore.preferences.core.edit
import androidx.media3.ui.AspectRatioFrameLayout
import com.example.tviptv.TestKeyStore
import com.example.tviptv.R
import com.example.tviptv.TestData
import com.example.tviptv.idleMainUntil
import com.example.tviptv.chooseRow
import com.example.tviptv.dialogRows
import com.example.tviptv.epg.EpgReminderStore
import com.example.tviptv.freshSingletons
import com.example.tviptv.live.DvrStatus
import com.example.tviptv.live.DvrStore
import com.example.tviptv.loginXtream
import com.example.tviptv.prefs.AppPrefs
import com.example.tviptv.shownDialog
import com.example.tviptv.stubs.XtreamStub
import com.example.tviptv.text
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** J34-J36: live player keys (zap, digits, channel list, fill mode), the stream-candidate retry, EPG actions and catch-up. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class TvPlayerActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: MockWebServer

    /**
     * Epoch seconds, the unit the EPG JSON uses; "Morning News" spans now minus and plus 1800
     * seconds, so it is running when the test starts.
     */
    private val now = System.currentTimeMillis() / 1000
    /**
     * Rounds down to the minute and then adds 60 minutes, so the result is 59 to 60 minutes ahead.
     * For example, now = 1000 gives 16 + 60 = 76 minutes, which is 4560 seconds, or 3560 seconds
     * ahead.
     */
    private val eveningStart = (now / 60 + 60) * 60 // a whole minute, about an hour ahead

    @Before
    fun setUp() {
        // Runs first so that no app singleton built in an earlier test serves this test's account
        // or data.
        freshSingletons()
        val data = TestData.copy()
        // Short EPG of News One: the running "Morning News" and a later "Evening Show".
        File(data, "xtream/epg.json").writeText(
            """{"101": [{"title": "Morning News", "description": "Headlines", "start": ${now - 1800}, "stop": ${now + 1800}},
                {"title": "Evening Show", "description": "Talk", "start": $eveningStart, "stop": ${eveningStart + 3600}}]}"""
        )
        server = TestData.xtream(data)
        TestKeyStore.install()
        loginXtream(app, server)
    }

    /**
     * Every controller built by `open`, and the multiview one, is added here so that `tearDown`
     * can close it.
     */
    private val opened = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()

    /** Each player is closed, so none of its work runs on into the next test. */
    @After
    fun tearDown() {
        closeActivities(opened)
        MediaCodecUtil.clearDecoderInfoCache() // media3 keeps the decoders it found across tests
        server.shutdown()
    }

    /**
     * Index 0 makes the first id the channel that starts playing; `setup()` takes the activity
     * through create, start and resume.
     */
    private fun open(ids: LongArray, titles: Array<String>): TvPlayerActivity {
        val intent = Intent(app, TvPlayerActivity::class.java)
            .putExtra(TvPlayerActivity.EXTRA_LIVE_IDS, ids)
            .putExtra(TvPlayerActivity.EXTRA_LIVE_TITLES, titles)
            .putExtra(TvPlayerActivity.EXTRA_LIVE_INDEX, 0)
        return Robolectric.buildActivity(TvPlayerActivity::class.java, intent).setup().also { opened += it }.get()
    }

    /** The provider answers requests whose path contains [path] with [answer], others as before. */
    private fun refuse(path: String, answer: (RecordedRequest) -> MockResponse) {
        // The current dispatcher is captured, so each call wraps the previous one. A later
        // `refuse` takes precedence for its path, and every other request reaches the provider as
        // before.
        val stub = server.dispatcher
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path.orEmpty().contains(path)) answer(request) else stub.dispatch(request)
        }
    }

    /**
     * Null when there is no player or no current item; otherwise this is the URI it was given,
     * which the tests match by suffix.
     */
    private fun Player?.playing(): String? = this?.currentMediaItem?.localConfiguration?.uri?.toString()

    private fun TvPlayerActivity.playing(): String? = player.playing()

    /**
     * Sends a full key press as a DOWN event followed by an UP event.
     */
    private fun TvPlayerActivity.press(key: Int) {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
    }

    /** The channel the player resolved and started. */
    private fun lastLive(): Long = runBlocking { com.example.tviptv.AppPrefs.lastLiveIdFlow(app).first() }

    @Test
    fun zapDigitsAndChannelListSwitchTheChannel() {
        // Stored before `open`, so the player reads the fill mode at startup.
        runBlocking { AppPrefs.dataStore(app).edit { it[AppPrefs.KEY_PLAYER_FILL_MODE] = "fill_crop" } }
        val player = open(longArrayOf(101, 102, 201), arrayOf("News One", "News Two", "Sport One"))
        idleMainUntil { lastLive() == 101L }
        // The stored fill mode is applied to the video surface.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, player.b.playerView.resizeMode)

        player.press(KeyEvent.KEYCODE_DPAD_DOWN)
        // Shows the 1-based position, padded to three digits, over the channel count: DOWN from
        // index 0 gives index 1, shown as "#002 / 3".
        assertEquals("#002 / 3", player.b.zapNumber.text.toString())
        assertEquals("News Two", player.b.zapTitle.text.toString())
        idleMainUntil { lastLive() == 102L && player.playing()?.endsWith("/live/demo/demo/102.m3u8") == true }
        player.press(KeyEvent.KEYCODE_DPAD_UP)
        idleMainUntil { lastLive() == 101L }
        player.press(KeyEvent.KEYCODE_DPAD_UP) // wraps round to the last channel
        idleMainUntil { lastLive() == 201L }
        assertEquals("Sport One", player.b.zapTitle.text.toString())

        // Digit 2 picks the second channel in the list, id 102, while the banner shows the digits
        // typed.
        player.press(KeyEvent.KEYCODE_2)
        assertEquals("#2", player.b.zapNumber.text.toString())
        idleMainUntil { lastLive() == 102L }
        // The list holds only three channels, so this entry matches none and the banner reports
        // that.
        player.press(KeyEvent.KEYCODE_9)
        idleMainUntil { player.b.zapTitle.text.toString() == text(R.string.runtime_channel_not_found) }

        // LEFT opens the channel list overlay; its first row is bound before it is focused, and
        // CENTER on it plays News One and closes the overlay.
        player.press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertTrue(player.overlayVisible())
        idleMainUntil { player.b.rvChannels.findViewHolderForAdapterPosition(0) != null }
        player.b.rvChannels.findViewHolderForAdapterPosition(0)!!.itemView.requestFocus()
        player.press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(player.overlayVisible())
        idleMainUntil { lastLive() == 101L }
    }

    /** J34: the saved language's track (Croatian, media3: "hbs-hrv") plays and stays chosen after the audio checks that follow READY. */
    @Test
    fun theSavedAudioLanguageIsPlayedAndKept() {
        addMpegAudioDecoder()
        // The language list names Croatian first and English second.
        runBlocking { AppPrefs.saveAudioPrefs(app, true, "hr, en") }
        // English comes first in the channel's segments, then Croatian.
        refuse("/live/demo/demo/101/seg") { request ->
            val index = request.path!!.substringAfterLast("/seg").substringBefore(".ts").toInt()
            MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(XtreamStub.segmentBytes("101", index, second = "hrv")))
        }
        val player = open(longArrayOf(101), arrayOf("News One"))
        val heard = { player.player?.audioFormat?.language }
        // media3 reports the Croatian track with the language "hbs-hrv"; the test waits for READY
        // with that language heard.
        idleMainUntil(what = "Croatian audio", detail = heard) { player.player?.playbackState == Player.STATE_READY && heard() == "hbs-hrv" }
        val exo = player.player!!
        val ready = android.os.SystemClock.uptimeMillis()
        // Waits more than 3 seconds of uptime past READY, so any later audio selection has had
        // time to change the track.
        idleMainUntil(what = "the audio checks after READY") { android.os.SystemClock.uptimeMillis() - ready > 3_000 }
        val selected = exo.currentTracks.groups.filter { it.type == androidx.media3.common.C.TRACK_TYPE_AUDIO && it.isSelected }
        // Exactly one audio group may be selected, and its selected track must be Croatian; a
        // second selected group would fail `listOf`.
        assertEquals(listOf("hbs-hrv"), selected.map { group -> group.getTrackFormat((0 until group.length).first { group.isTrackSelected(it) }).language })
        assertEquals("hbs-hrv", heard())
    }

    @Test
    fun aRefusedLivePlaylistFallsBackToTheTsStream() {
        var refused = 0
        // Every request for the HLS playlist gets a 404 and is counted.
        refuse("/live/demo/demo/101.m3u8") { refused++; MockResponse().setResponseCode(404) }
        val player = open(longArrayOf(101, 102), arrayOf("News One", "News Two"))
        // The playlist, then its https form (which the plain-HTTP provider refuses), then the TS stream.
        idleMainUntil(60_000) { player.playing()?.endsWith("/live/demo/demo/101.ts") == true && player.player?.playbackState == Player.STATE_READY }
        assertTrue(refused > 0)
        // The fallback happens without an error dialog.
        assertEquals(null, shownDialog())
    }

    @Test
    fun programActionsRemindRecordAndWatchFromStart() {
        // DVR is enabled so the EPG actions offer a recording row.
        runBlocking { com.example.tviptv.AppPrefs.setDvrEnabled(app, true) }
        // Exact alarms are allowed so the reminder can schedule its alarm.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val player = open(longArrayOf(101, 102), arrayOf("News One", "News Two"))
        idleMainUntil { lastLive() == 101L }
        // INFO opens the programme list, a row containing the title is chosen, and the looper is
        // idled so the action dialog appears.
        fun pickProgram(title: String) {
            player.press(KeyEvent.KEYCODE_INFO)
            idleMainUntil { dialogRows().any { it.contains(title) } }
            chooseRow(title)
            shadowOf(Looper.getMainLooper()).idle()
        }

        // A later programme: reminder or scheduled recording.
        pickProgram("Evening Show")
        // A future programme offers exactly these two actions, in this order.
        assertEquals(listOf(text(R.string.dvr_schedule_from_epg), text(R.string.runtime_set_reminder)), dialogRows())
        chooseRow(text(R.string.runtime_set_reminder))
        idleMainUntil { runBlocking { EpgReminderStore.list(app) }.isNotEmpty() }
        val reminder = runBlocking { EpgReminderStore.list(app) }.single()
        assertEquals("Evening Show", reminder.programTitle)
        assertEquals("News One", reminder.channelTitle)
        // The reminder stores milliseconds: eveningStart multiplied by 1000.
        assertEquals(eveningStart * 1000, reminder.startMs)
        val alarmManager = shadowOf(player.getSystemService(AlarmManager::class.java))
        idleMainUntil { alarmManager.scheduledAlarms.isNotEmpty() }
        // A single alarm fires at the programme's start.
        assertEquals(eveningStart * 1000, alarmManager.scheduledAlarms.single().triggerAtTime)

        pickProgram("Evening Show")
        chooseRow(text(R.string.dvr_schedule_from_epg))
        idleMainUntil { DvrStore.list(app).isNotEmpty() }
        val scheduled = DvrStore.list(app).single()
        assertEquals(DvrStatus.SCHEDULED, scheduled.status)
        // The recording title joins the channel and the programme with " — ".
        assertEquals("News One — Evening Show", scheduled.title)
        assertEquals(101L, scheduled.streamId)

        // The running programme: watch from its start through the provider's archive (catch-up).
        // The archive's path form answers with a stream that holds no programme, so the player's
        // retry moves on to the timeshift.php form, which plays.
        refuse("/timeshift/demo/demo/60/") { MockResponse().setHeader("Content-Type", "video/mp2t").setBody(Buffer().write(ByteArray(188 * 8) { if (it % 188 == 0) 0x47 else 0 })) }
        // Each stream the player is given (the path form may fail before a poll would see it).
        val played = mutableListOf<String>()
        // A listener records every item the player is given, so the path form is seen even if it
        // fails between polls.
        player.player!!.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: androidx.media3.common.MediaItem?, reason: Int) {
                mediaItem?.localConfiguration?.uri?.let { played += it.toString() }
            }
        })
        pickProgram("Morning News")
        chooseRow(text(R.string.catchup_watch))
        // The programme's start, now minus 1800 seconds, is formatted in the default time zone
        // with US digits, as the archive path expects.
        val start = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date((now - 1800) * 1000))
        idleMainUntil(60_000) { player.playing()?.contains("/streaming/timeshift.php?username=demo&password=demo&stream=101&start=") == true }
        // The first stream tried is the archive's path form; only after it fails does the player
        // reach timeshift.php.
        assertEquals(server.url("/timeshift/demo/demo/60/$start/101.ts").toString(), played.first())
        assertEquals(text(R.string.catchup_playing), player.b.tvTimeshiftStatus.text.toString())
        idleMainUntil { player.player?.playbackState == Player.STATE_READY }
        // Back leaves the archive for the live stream.
        player.press(KeyEvent.KEYCODE_BACK)
        // Leaving catch-up hides the timeshift status and returns to the channel's live playlist.
        idleMainUntil { player.b.tvTimeshiftStatus.visibility != android.view.View.VISIBLE && player.playing()?.endsWith("/live/demo/demo/101.m3u8") == true }
    }

    @Test
    fun multiviewFromThePlayerShowsTwoThenFourTilesOfTheChosenChannels() {
        val player = open(longArrayOf(101, 102, 201), arrayOf("News One", "News Two", "Sport One"))
        idleMainUntil { lastLive() == 101L }
        // MENU opens the player menu; choosing multiview starts MultiviewActivity, whose intent is
        // taken from the shadow and built here.
        player.press(KeyEvent.KEYCODE_MENU)
        chooseRow(text(R.string.multiview))
        val next = shadowOf(player).nextStartedActivity
        assertEquals(MultiviewActivity::class.java.name, next.component?.className)

        // The activity manager reports a memory class of 512 MB to the multiview activity built
        // next.
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).setMemoryClass(512)
        val multiview = Robolectric.buildActivity(MultiviewActivity::class.java, next).setup().also { opened += it }.get()
        fun tile(id: Int) = multiview.findViewById<android.view.View>(id)
        // The channel a tile plays: its stream is ready, and it is the one checked in its chooser.
        val streams = longArrayOf(101, 102, 201)
        fun tilePlayer(id: Int) = tile(id).findViewById<androidx.media3.ui.PlayerView>(R.id.multiviewPlayer).player
        // Returns the list index that a tile's chooser has checked, after checking that the tile
        // plays that channel's live playlist; the chooser is cancelled so that no channel changes.
        fun channelOf(id: Int): Int {
            idleMainUntil { tilePlayer(id)?.playbackState == Player.STATE_READY }
            tile(id).performClick()
            val checked = shownDialog()!!.listView.checkedItemPosition
            shownDialog()!!.cancel()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(tilePlayer(id).playing()!!.endsWith("/live/demo/demo/${streams[checked]}.m3u8"))
            return checked
        }
        // Two tiles: the playing channel and the next one.
        assertEquals(android.view.View.GONE, tile(R.id.bottomRow).visibility)
        assertEquals(0, channelOf(R.id.tileOne))
        assertEquals(1, channelOf(R.id.tileTwo))

        // Menu: four tiles; the two new ones follow on round the list.
        multiview.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(android.view.View.VISIBLE, tile(R.id.bottomRow).visibility)
        assertEquals(2, channelOf(R.id.tileThree))
        // The new tiles continue round the three channels: index 2 follows index 1, then the list
        // wraps to index 0.
        assertEquals(0, channelOf(R.id.tileFour))

        // A tile switches to the channel chosen for it.
        tile(R.id.tileTwo).performClick()
        chooseRow("Sport One")
        idleMainUntil { tilePlayer(R.id.tileTwo).playing()?.endsWith("/live/demo/demo/201.m3u8") == true }
        // After the switch, the chooser checks Sport One, at index 2.
        assertEquals(2, channelOf(R.id.tileTwo))
    }
}
