/*
 * Menu callback that toggles the watched state from the player.
 */
package com.example.tviptv.ui

internal class PlayerMenuToggleWatchedAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.toggleWatchedFromPlayer()
    }
}
