package com.example.tviptv

import android.app.Activity
import android.content.Intent
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (and the real background threads) until [activity] starts a screen. */
fun awaitStartedScreen(activity: Activity, timeoutMs: Long = 20_000): Intent? {
    val shadow = shadowOf(activity)
    idleMainUntil(timeoutMs, "a started screen") { shadow.peekNextStartedActivity() != null }
    return shadow.nextStartedActivity
}
