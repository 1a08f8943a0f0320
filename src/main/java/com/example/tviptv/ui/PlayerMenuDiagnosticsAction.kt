/*
 * Menu callback that shows the PlayerActivity's player diagnostics dialog.
 */
package com.example.tviptv.ui

internal class PlayerMenuDiagnosticsAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.showPlayerDiagnosticsDialog()
    }
}
