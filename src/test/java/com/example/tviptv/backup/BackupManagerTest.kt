/*
 * Exercises a backup round trip through BackupManager against content URIs registered on
 * Robolectric's shadow content resolver. The round-trip test saves a setting and an account,
 * exports, changes both, then imports. Its assertions can therefore pass only if the import
 * restored the exported values. The second test feeds plain text and expects the import to throw
 * IllegalArgumentException.
 */
package com.example.tviptv.backup

import com.example.tviptv.AppTestRunner
import android.net.Uri
import android.os.Looper
import com.example.tviptv.AppPrefs
import com.example.tviptv.TestKeyStore
import com.example.tviptv.providers.ProviderAccountsStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class BackupManagerTest {
    private val context = RuntimeEnvironment.getApplication()

    init {
        // The key store is installed in the constructor, so it is in place before each test body
        // runs.
        TestKeyStore.install()
    }

    /** Runs [block] off the main thread while the main looper turns (the import switches to Main). */
    private fun <T> onWorker(block: suspend () -> T): T {
        // The block gets a 30 second limit, so a hang ends in a timeout instead of a stuck test.
        val job = CoroutineScope(Dispatchers.IO).async { withTimeout(30_000) { block() } }
        // The test thread keeps the main looper turning every 10 ms. Blocking it instead would
        // leave any work dispatched to Main waiting forever.
        while (!job.isCompleted) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // The job has completed by now, so await returns at once and rethrows any failure,
        // including a timeout.
        return runBlocking { job.await() }
    }

    @Test
    fun importRestoresExportedSettingAndAccount() {
        val backup = Uri.parse("content://documents/backup.zip")
        val written = ByteArrayOutputStream()
        val resolver = shadowOf(context.contentResolver)
        // Writes go to one buffer, and every read opens a new stream over its current bytes, so
        // the import reads exactly what the export wrote.
        resolver.registerOutputStream(backup, written)
        resolver.registerInputStreamSupplier(backup) { ByteArrayInputStream(written.toByteArray()) }
        onWorker {
            ProviderAccountsStore.addAndActivate(context, "http://127.0.0.1:9/", "demo", "demo", "Demo TV")
            AppPrefs.setSubtitleFontPct(context, 9)
            BackupManager.exportTo(context, backup)
            // Changing the setting and removing all accounts after the export makes the later
            // assertions depend on the import.
            AppPrefs.setSubtitleFontPct(context, 4)
            ProviderAccountsStore.removeAll(context)
            BackupManager.importFrom(context, backup)
        }
        assertEquals(9, runBlocking { AppPrefs.subtitleFontPctFlow(context).first() })
        val account = ProviderAccountsStore.accountsNow(context).single { it.name == "Demo TV" }
        assertEquals(listOf("Demo TV", "demo", "demo"), listOf(account.name, account.username, account.password))
    }

    @Test
    fun fileThatIsNotABackupIsRejected() {
        val notes = Uri.parse("content://documents/notes.txt")
        shadowOf(context.contentResolver).registerInputStream(notes, ByteArrayInputStream("not a backup".toByteArray()))
        assertThrows(IllegalArgumentException::class.java) {
            // The exception thrown on the worker is rethrown by await, so assertThrows sees it on
            // the test thread.
            onWorker { BackupManager.importFrom(context, notes) }
        }
    }
}
