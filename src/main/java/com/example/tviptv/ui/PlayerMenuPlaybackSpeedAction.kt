/*
 * Menu callback that opens the PlayerActivity's playback speed chooser.
 */
package com.example.tviptv.ui

internal class PlayerMenuPlaybackSpeedAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openPlaybackSpeedChooser()
    }
}
