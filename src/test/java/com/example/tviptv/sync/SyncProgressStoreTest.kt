/*
 * Writes sync progress with SyncProgressStore.show and complete and reads it back with read, so
 * each step sees what the previous step wrote to the same store.
 */
package com.example.tviptv.sync

import com.example.tviptv.AppTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** What a sync worker writes, read back as Home's progress panel reads it. */
@RunWith(AppTestRunner::class)
class SyncProgressStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun workerProgressIsReadBackForThePanel() {
        // Three of twelve items done gives 3 × 1000 / 12 = 250 permille.
        SyncProgressStore.show(context, "Movies", "Action", 3, 12)
        val running = SyncProgressStore.read(context)
        assertTrue(running.active && running.hasCount)
        assertEquals(listOf("Movies", "Action"), listOf(running.title, running.detail))
        assertEquals(250, running.progressPermille)

        // complete keeps the title from show, replaces the detail with its text, sets the progress
        // to 1000 and leaves the panel active.
        SyncProgressStore.complete(context, "Done")
        val done = SyncProgressStore.read(context)
        assertTrue(done.active)
        assertEquals(listOf("Movies", "Done"), listOf(done.title, done.detail))
        assertEquals(1000, done.progressPermille)

        // With a total of 0, the read-back reports no count.
        SyncProgressStore.show(context, "Provider", "Updating lists", 0, 0)
        assertFalse(SyncProgressStore.read(context).hasCount)
    }
}
