/*
 * Runs EpgImporter.refreshProvider against the XMLTV the test server returns. It checks the
 * EpgRefreshReport and what reaches the EPG database. A well-formed guide leaves the News One
 * programme readable through UnifiedEpgRepository. A truncated document must leave no channels
 * under the provider source and record an error on its source state.
 */
package com.example.tviptv.epg

import com.example.tviptv.AppTestRunner
import com.example.tviptv.TestData
import com.example.tviptv.prefs.XtreamCreds
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** The provider's XMLTV (xmltv.php of the Xtream stand-in) imported into the EPG database. */
@RunWith(AppTestRunner::class)
class EpgImporterTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The server is assigned inside each test, because the malformed case must write its data
     * before the server is created.
     */
    private lateinit var server: MockWebServer

    @After
    fun tearDown() = server.shutdown()

    private fun creds() = XtreamCreds(server.url("/").toString(), "demo", "demo")

    @Test
    fun providerXmltvIsImportedAndListedForTheChannel() = runBlocking {
        server = TestData.xtream()
        val report = EpgImporter(context).refreshProvider(creds(), force = true)
        // The report is compared as a whole, and the malformed case expects the third count to be
        // set instead of the first.
        assertEquals(EpgRefreshReport(1, 0, 0), report)
        val listings = UnifiedEpgRepository(context, creds()).providerXmlListings(101, "News One", 5)
        assertEquals(listOf("Morning News"), listings.map { it.title })
    }

    @Test
    fun malformedXmltvIsReportedNotStored() = runBlocking {
        val data = TestData.copy()
        File(data, "xtream/xmltv.xml").writeText(
            "<tv><channel id=\"bad.one\"><display-name>Bad One</display-name></channel><programme start="
        )
        server = TestData.xtream(data)
        val report = EpgImporter(context).refreshProvider(creds(), force = true)
        assertEquals(EpgRefreshReport(0, 0, 1), report)
        // The database rows are found through the provider key derived from the credentials. The
        // channel table uses the key's source id, and the state table uses provider: plus the key.
        val key = EpgImporter.providerKey(creds())
        val db = EpgDatabase.get(context)
        assertTrue(db.channelDao().list(EpgImporter.providerSourceId(key), 10).isEmpty())
        assertNotNull(db.sourceStateDao().get("provider:$key")?.lastError)
    }
}
