package com.example.tviptv

import java.lang.reflect.Method
import org.robolectric.DefaultTestLifecycle
import org.robolectric.RobolectricTestRunner
import org.robolectric.TestLifecycle

/**
 * Robolectric's runner, with a new preference DataStore for each test, as a fresh install has.
 * The DataStore is a process singleton: it would keep the last test's values, and an edit that
 * runs its change on the main looper, which Robolectric empties between tests, leaves it waiting
 * for good, so every later read or write would hang.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun getTestLifecycleClass(): Class<out TestLifecycle> = FreshDataStore::class.java

    class FreshDataStore : DefaultTestLifecycle() {
        override fun beforeTest(method: Method) {
            val delegate = com.example.tviptv.prefs.AppPrefs::class.java.getDeclaredField("dataStore\$delegate")
                .apply { isAccessible = true }.get(null)
            delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
            super.beforeTest(method)
        }
    }
}
