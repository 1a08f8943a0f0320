/*
 * Callback that only ends the subtitle UI session and stores no delay.
 */
package com.example.tviptv.ui

internal class SubtitleDelayCancelAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.finishSubtitleUiSession()
    }
}
