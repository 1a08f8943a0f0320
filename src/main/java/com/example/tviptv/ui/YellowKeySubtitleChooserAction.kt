package com.example.tviptv.ui

/**
 * A second key-event callback with the same target as [CaptionsKeySubtitleChooserAction].
 */
internal class YellowKeySubtitleChooserAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.openUnifiedSubtitleChooser()
    }
}
