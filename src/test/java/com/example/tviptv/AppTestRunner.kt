package com.example.tviptv

import java.io.File
import java.lang.reflect.Method
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.TestLifecycle

/**
 * Robolectric's runner, with the preference DataStore of each test's own app, as a fresh install
 * has. The DataStore is a process singleton: it would keep an earlier test's file and values, and
 * an edit that runs its change on the main looper, which Robolectric empties between tests, leaves
 * it waiting for good, so every later read or write would hang. One the app made for this test's
 * file at start-up is kept: two on one file are refused. DNS-over-HTTPS starts off, and the test
 * JVM resolves only the names in src/test/resources/hosts (pom.xml), so no test reaches a public host.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = FreshDataStore::class.java

    class FreshDataStore : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            val delegate = com.example.tviptv.prefs.AppPrefs::class.java.getDeclaredField("dataStore\$delegate")
                .apply { isAccessible = true }.get(null)
            val instance = delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }
            val lock = delegate.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(delegate)!!
            val app = RuntimeEnvironment.getApplication()
            // Replaced under the delegate's lock, so a coroutine left from an earlier test that
            // asks for the DataStore meanwhile gets this test's one, not a second on its old file.
            synchronized(lock) {
                val store = instance.get(delegate)
                if (store == null || !fileOf(store).startsWith(app.filesDir)) {
                    instance.set(delegate, null)
                    AppPrefs.dataStore(app)
                }
            }
            // DNS-over-HTTPS off, so that no test calls the resolver addresses that the code names.
            kotlinx.coroutines.runBlocking { com.example.tviptv.prefs.AppPrefs.saveNetwork(app, false, "cloudflare") }
            super.beforeTest(method)
        }

        @Suppress("UNCHECKED_CAST")
        private fun fileOf(store: Any): File {
            val inner = store.javaClass.getDeclaredField("delegate").apply { isAccessible = true }.get(store)!!
            return (inner.javaClass.getDeclaredField("produceFile").apply { isAccessible = true }.get(inner) as () -> File)()
        }
    }
}
