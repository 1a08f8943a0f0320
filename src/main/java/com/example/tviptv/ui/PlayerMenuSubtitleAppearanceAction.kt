/*
 * Menu callback that opens the PlayerActivity's subtitle appearance dialog.
 */
package com.example.tviptv.ui

internal class PlayerMenuSubtitleAppearanceAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openSubtitleAppearanceDialog()
    }
}
