package com.example.tviptv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and the real background threads) until [activity] starts a screen. */
fun awaitStartedScreen(activity: Activity, timeoutMs: Long = 20_000): Intent? {
    val deadline = System.currentTimeMillis() + timeoutMs
    val shadow = shadowOf(activity)
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        shadow.peekNextStartedActivity()?.let { return shadow.nextStartedActivity }
        Thread.sleep(20)
    }
    return null
}
