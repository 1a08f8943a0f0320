/*
 * Menu callback that resets the PlayerActivity's audio track selection.
 */
package com.example.tviptv.ui

internal class PlayerMenuAutomaticAudioAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.resetAudioTrackSelection()
    }
}
