/*
 * Covers EPG features under Robolectric: the manual refresh work, the mappings list and mapping
 * screens, and reminders with their alarms, notifications and fallback worker. Before each test,
 * singletons are reset and the data copy gets an XMLTV with programmes for News One and News Two.
 * A server is started over that copy and an account is logged in. Listings are read through the
 * UnifiedEpgRepository that ServiceLocator builds from the stored credentials. Refresh work can
 * run only after online() marks the network validated. Reminder tests first allow or deny exact
 * alarms, which selects the alarm path or the worker path.
 */
package com.example.tviptv.epg

import com.example.tviptv.AppTestRunner
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.example.tviptv.AppPrefs
import com.example.tviptv.TestKeyStore
import com.example.tviptv.freshSingletons
import com.example.tviptv.R
import com.example.tviptv.ServiceLocator
import com.example.tviptv.TestData
import com.example.tviptv.idleMainUntil
import com.example.tviptv.chooseRow
import com.example.tviptv.loginXtream
import com.example.tviptv.pressDialogButton
import com.example.tviptv.shownDialog
import com.example.tviptv.text
import com.example.tviptv.ui.TvPlayerActivity
import com.example.tviptv.ui.epg.EpgMappingActivity
import com.example.tviptv.ui.epg.EpgMappingsActivity
import com.example.tviptv.ui.epg.EpgReminderAlertActivity
import com.example.tviptv.ui.epg.EpgRemindersActivity
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** J40-J44: EPG import (scheduler → worker → importer), mappings, reminders. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w1280dp-h2400dp")
class EpgTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var server: MockWebServer

    @Before
    fun setUp() {
        // Singletons are reset before the data copy and login, so nothing cached by an earlier
        // test refers to an old server.
        freshSingletons()
        data = TestData.copy()
        // The provider's XMLTV: News One and News Two, each with a programme running now.
        File(data, "xtream/xmltv.xml").writeText(
            """<?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="news.one"><display-name>News One</display-name></channel>
              <channel id="news.two"><display-name>News Two</display-name></channel>
              <programme start="20260101000000 +0000" stop="20300101000000 +0000" channel="news.one"><title>Morning News</title></programme>
              <programme start="20260101000000 +0000" stop="20300101000000 +0000" channel="news.two"><title>Night Report</title><desc>Late news</desc></programme>
            </tv>"""
        )
        server = TestData.xtream(data)
        // The key store is installed before loginXtream stores the credentials.
        TestKeyStore.install()
        loginXtream(app, server)
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The !! fails if the login in setUp stored no credentials.
     */
    private fun repository() = runBlocking { ServiceLocator.getUnifiedEpgRepository(app, AppPrefs.credsFlow(app).first()!!) }

    /** The device is online (a validated network), as the refresh work requires. */
    private fun online() {
        val connectivity = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Robolectric's current active network is reused, and only its capabilities are replaced.
        val network = connectivity.activeNetwork!!
        val capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Callbacks already registered are told of the change directly, so any constraint check
        // waiting on a callback sees a validated network.
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
    }

    /** Runs the manual refresh until it ends. (A worker that WorkManager stops on start-up is queued and run again.) */
    private fun runManualRefresh(): WorkInfo.State {
        online()
        // online() must run first, so the queued work's network requirement is already met.
        EpgRefreshScheduler.runNow(app)
        return com.example.tviptv.awaitUniqueWork(WorkManager.getInstance(app), "epg_refresh_manual").state
    }

    private fun RecyclerView.rowTexts(): List<String> {
        // Idling first lets pending adapter updates lay out before the rows are read.
        shadowOf(Looper.getMainLooper()).idle()
        return (0 until (adapter?.itemCount ?: 0)).mapNotNull { position ->
            findViewHolderForAdapterPosition(position)?.itemView?.let { row ->
                row.findViewById<android.widget.TextView>(R.id.title).text.toString() + " | " +
                    row.findViewById<android.widget.TextView>(R.id.subtitle).text.toString()
            }
        }
    }

    @Test
    fun manualRefreshImportsTheProviderXmltvForListings() {
        assertEquals(WorkInfo.State.SUCCEEDED, runManualRefresh())
        // News Two has no short EPG at the panel, so its listings come from the imported XMLTV.
        val listings = runBlocking { repository().listings(102, "News Two", 10) }
        assertEquals(listOf("Night Report"), listings.map { it.title })
        assertEquals("Late news", listings.single().description)
    }

    @Test
    fun mappingsListShowsSavedMappingsAndForgetsOne() {
        // Disabling stream 102 creates the one saved mapping the screen should list, and it must
        // empty that stream's listings.
        runBlocking { repository().setDisabled(102, "News Two") }
        val screen = Robolectric.buildActivity(EpgMappingsActivity::class.java).setup().get()
        val rows = screen.findViewById<RecyclerView>(R.id.rv)
        idleMainUntil { rows.rowTexts().isNotEmpty() }
        assertEquals(listOf("News Two | " + text(R.string.runtime_epg_disabled_state)), rows.rowTexts())
        assertTrue(runBlocking { repository().listings(102, "News Two", 10) }.isEmpty())

        // A long press opens the row's actions, and chooseRow picks the forget entry by its label.
        rows.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        chooseRow(text(R.string.runtime_forget_saved_mapping))
        idleMainUntil { rows.rowTexts().isEmpty() }
        assertNull(runBlocking { repository().currentMapping(102) })

        // Refresh queues the EPG refresh work.
        screen.findViewById<android.view.View>(R.id.btnRefresh).performClick()
        // Only the enqueueing is checked here, because this test never brings the device online.
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("epg_refresh_manual").get().isNotEmpty())
    }

    @Test
    fun channelIsMappedToAnExternalSourceChannel() {
        // EPGShare's guide as imported earlier (here served by the stand-in).
        runBlocking {
            // A guide is imported under the EPG_SHARE source id from the server's xmltv.php, so
            // the mapping screen has external channels to offer.
            EpgImporter(app).refreshDocuments(
                listOf(EpgImporter.DocumentSpec(EpgSource.EPG_SHARE.id, "epgshare:HR", server.url("/xmltv.php?username=demo&password=demo").toString())),
                force = true
            )
        }
        val intent = Intent(app, EpgMappingActivity::class.java)
            .putExtra(EpgMappingActivity.EXTRA_STREAM_ID, 201L)
            .putExtra(EpgMappingActivity.EXTRA_CHANNEL_NAME, "Sport One")
        val screen = Robolectric.buildActivity(EpgMappingActivity::class.java, intent).setup().get()
        val results = screen.findViewById<RecyclerView>(R.id.rvResults)
        // Two results are expected in no fixed order, so the News Two row is found by its prefix.
        idleMainUntil { results.rowTexts().size == 2 }
        val row = (0 until 2).first { results.rowTexts()[it].startsWith("News Two") }
        results.findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        // Confirming the dialog stores the mapping, and the screen then finishes.
        pressDialogButton()
        idleMainUntil { screen.isFinishing }

        val mapping = runBlocking { repository().currentMapping(201) }!!
        assertEquals("MANUAL", mapping.mode)
        assertEquals(EpgSource.EPG_SHARE.id, mapping.sourceId)
        assertEquals("news.two", mapping.channelId)
        // Through the manual mapping, stream 201 now shows News Two's programme.
        assertEquals(listOf("Night Report"), runBlocking { repository().listings(201, "Sport One", 10) }.map { it.title })

        // EPGShare's next guide has nothing for news.two but lists a "Sport One"; the provider's
        // own guide is empty. The listings come from the automatic match, and the manual mapping stays.
        File(data, "xtream/xmltv.xml").writeText(
            """<tv><channel id="news.two"><display-name>News Two</display-name></channel>
              <channel id="sport.one"><display-name>Sport One</display-name></channel>
              <programme start="20260101000000 +0000" stop="20300101000000 +0000" channel="sport.one"><title>Derby</title></programme></tv>"""
        )
        runBlocking {
            EpgImporter(app).refreshDocuments(
                listOf(EpgImporter.DocumentSpec(EpgSource.EPG_SHARE.id, "epgshare:HR", server.url("/xmltv.php?username=demo&password=demo").toString())),
                force = true
            )
        }
        File(data, "xtream/xmltv.xml").writeText("<tv></tv>")
        assertEquals(listOf("Derby"), runBlocking { repository().listings(201, "Sport One", 10) }.map { it.title })
        assertEquals("news.two", runBlocking { repository().currentMapping(201) }!!.channelId)
    }

    /**
     * All reminders share stream 101, the channel name and the title. Only the id and start time
     * vary.
     */
    private fun reminder(id: String, startMs: Long) = EpgReminder(id, 101, "News One", "Evening Show", startMs)

    @Test
    fun remindersListDeletesAReminderAndItsAlarm() {
        // With exact alarms allowed, scheduling must set one AlarmManager alarm per reminder.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // The start is an hour ahead, so neither reminder fires during the test, and the second
        // starts a minute after the first.
        val start = System.currentTimeMillis() + 3_600_000
        runBlocking {
            listOf(reminder("r1", start), reminder("r2", start + 60_000)).forEach {
                EpgReminderStore.upsert(app, it)
                EpgReminderScheduler.schedule(app, it)
            }
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        assertEquals(2, alarms.scheduledAlarms.size)
        val screen = Robolectric.buildActivity(EpgRemindersActivity::class.java).setup().get()
        val rows = screen.findViewById<RecyclerView>(R.id.rv)
        idleMainUntil { rows.rowTexts().size == 2 }
        assertTrue(rows.rowTexts().all { it.startsWith("News One") && it.endsWith("Evening Show") })

        rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The delete action is picked by its string resource, after which the store keeps only r2.
        chooseRow(text(R.string.runtime_delete_f6fdbe48))
        idleMainUntil { rows.rowTexts().size == 1 }
        assertEquals(listOf("r2"), runBlocking { EpgReminderStore.list(app) }.map { it.id })
    }

    @Test
    fun reminderAlarmPostsANotificationAndTheAlertSwitchesChannel() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val reminder = reminder("r1", System.currentTimeMillis() + 60_000)
        runBlocking {
            EpgReminderStore.upsert(app, reminder)
            EpgReminderScheduler.schedule(app, reminder)
        }
        // Sending the alarm's PendingIntent directly simulates the alarm firing without advancing
        // the clock.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single().operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleMainUntil { notifications.allNotifications.isNotEmpty() }
        val shown = shadowOf(notifications.allNotifications.single())
        assertEquals(text(R.string.runtime_tv_program_is_starting_5ec806cc), shown.contentTitle.toString())
        assertTrue(shown.contentText.toString().contains("Evening Show"))
        // One-shot: the fired reminder leaves the list.
        idleMainUntil { runBlocking { EpgReminderStore.list(app) }.isEmpty() }

        // The notification opens the alert; "Switch channel" starts the live player on News One.
        val alertIntent = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        val alert = Robolectric.buildActivity(EpgReminderAlertActivity::class.java, alertIntent).setup().get()
        assertTrue(shownDialog() != null)
        pressDialogButton()
        val play = shadowOf(alert).nextStartedActivity
        assertEquals(TvPlayerActivity::class.java.name, play.component?.className)
        // The -1 default makes a missing content id extra fail the check, so the value must really
        // be News One's stream 101.
        assertEquals(101L, play.getLongExtra(TvPlayerActivity.EXTRA_CONTENT_ID, -1))
    }

    @Test
    fun withoutExactAlarmsTheReminderWorkerFiresIt() {
        // With exact alarms denied, no alarm may be set, and the notification must come from the
        // worker.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // The reminder is 1.5 seconds ahead, well inside the 30 second wait below.
        val reminder = reminder("r1", System.currentTimeMillis() + 1_500)
        runBlocking {
            EpgReminderStore.upsert(app, reminder)
            EpgReminderScheduler.schedule(app, reminder)
        }
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        idleMainUntil(30_000) { notifications.allNotifications.isNotEmpty() }
    }
}
