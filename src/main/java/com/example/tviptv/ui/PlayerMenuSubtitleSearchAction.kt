/*
 * Menu callback that asks the PlayerActivity to prompt for a subtitle search query.
 */
package com.example.tviptv.ui

internal class PlayerMenuSubtitleSearchAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.promptSubtitleSearchQuery()
    }
}
