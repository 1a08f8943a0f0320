package com.example.tviptv

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and the real background threads) until [condition] holds; false on timeout. */
fun awaitCondition(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}
