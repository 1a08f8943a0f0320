/*
 * Menu callback that opens the PlayerActivity's audio track chooser.
 */
package com.example.tviptv.ui

internal class PlayerMenuAudioTrackAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openAudioTrackChooser()
    }
}
