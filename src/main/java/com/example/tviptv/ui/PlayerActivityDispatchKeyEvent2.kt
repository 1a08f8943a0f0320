package com.example.tviptv.ui

/**
 * A second key-event callback with the same target as `PlayerActivityDispatchKeyEvent$1`.
 */
internal class `PlayerActivityDispatchKeyEvent$2`(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openUnifiedSubtitleChooser()
    }
}
