/*
 * Detects a long press on a TV remote by posting an action on the main looper after delayMs and
 * recording in triggered whether it fired. Callers start on key down, release on key up, and call
 * consumeClick to swallow the click that follows a fired long press. triggerNow fires at once and
 * reset clears all state. The triggered flag lets the action run at most once per press.
 */
package com.example.tviptv.ui.util

import android.os.Handler
import android.os.Looper

class TvLongPressController(private val delayMs: Long = 700L) {
    private val handler = Handler(Looper.getMainLooper())
    private var pending: Runnable? = null
    private var triggered = false

    fun start(action: () -> Unit) {
        // Repeated key-down events while a timer is pending or after firing do not restart it.
        if (pending != null || triggered) return
        val runnable = Runnable {
            pending = null
            if (!triggered) {
                triggered = true
                action()
            }
        }
        pending = runnable
        handler.postDelayed(runnable, delayMs)
    }

    fun triggerNow(action: () -> Unit): Boolean {
        cancelPending()
        if (!triggered) {
            triggered = true
            action()
        }
        // Always reports the event as handled.
        return true
    }

    fun release(): Boolean {
        cancelPending()
        val wasTriggered = triggered
        if (wasTriggered) {
            // Keep the flag set briefly so a click arriving right after release can still be consumed.
            handler.postDelayed({ triggered = false }, 250)
        }
        // True tells the caller that a long press fired, so the key-up should not count as a
        // normal press.
        return wasTriggered
    }

    fun consumeClick(): Boolean {
        if (!triggered) return false
        triggered = false
        return true
    }

    fun reset() {
        cancelPending()
        triggered = false
    }

    private fun cancelPending() {
        pending?.let(handler::removeCallbacks)
        pending = null
    }
}
