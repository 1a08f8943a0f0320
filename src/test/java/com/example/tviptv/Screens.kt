package com.example.tviptv

import android.app.Activity
import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/** Closes the activities of [controllers], so none of their work runs on into the next test. */
fun closeActivities(controllers: List<ActivityController<*>>) = controllers.forEach { c ->
    if ((c.get() as LifecycleOwner).lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) c.pause().stop()
    c.destroy()
}

/** Runs the main looper (and the real background threads) until [activity] starts a screen. */
fun awaitStartedScreen(activity: Activity, timeoutMs: Long = 20_000): Intent? {
    val shadow = shadowOf(activity)
    idleMainUntil(timeoutMs, "a started screen") { shadow.peekNextStartedActivity() != null }
    return shadow.nextStartedActivity
}
