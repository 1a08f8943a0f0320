/*
 * Menu callback that opens the PlayerActivity's subtitle delay dialog.
 */
package com.example.tviptv.ui

internal class PlayerMenuSubtitleDelayAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openSubtitleDelayDialog()
    }
}
