/*
 * Menu callback that asks the PlayerActivity to turn subtitles off.
 */
package com.example.tviptv.ui

internal class PlayerMenuSubtitlesOffAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.turnSubtitlesOff()
    }
}
