/*
 * Subtitle chooser callback that asks the PlayerActivity to turn subtitles off.
 */
package com.example.tviptv.ui

internal class SubtitleChooserSubtitlesOffAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.turnSubtitlesOff()
    }
}
