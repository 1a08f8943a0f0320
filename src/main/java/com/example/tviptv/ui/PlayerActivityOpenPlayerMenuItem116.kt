package com.example.tviptv.ui

/**
 * Menu callback that holds the activity and shows the diagnostics dialog.
 */
internal class `PlayerActivityOpenPlayerMenuItem$16`(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.showPlayerDiagnosticsDialog()
    }
}
