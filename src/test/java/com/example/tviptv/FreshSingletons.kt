package com.example.tviptv

import androidx.work.impl.WorkManagerImpl
import com.example.tviptv.epg.EpgDatabase

/**
 * WorkManager and EpgDatabase keep one instance per process, which under Robolectric outlives the
 * test's application and data folder: the next use builds them anew for this test.
 */
fun freshSingletons() {
    listOf("sDelegatedInstance", "sDefaultInstance").forEach { name ->
        WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }
    EpgDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
