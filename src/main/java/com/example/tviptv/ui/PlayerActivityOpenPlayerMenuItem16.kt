package com.example.tviptv.ui

/**
 * Menu callback that turns subtitles off on the held activity.
 */
internal class `PlayerActivityOpenPlayerMenuItem$6`(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.turnSubtitlesOff()
    }
}
