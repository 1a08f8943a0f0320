/*
 * Menu callback that asks the PlayerActivity to cycle its aspect ratio.
 */
package com.example.tviptv.ui

internal class PlayerMenuAspectRatioAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.cycleAspectRatio()
    }
}
