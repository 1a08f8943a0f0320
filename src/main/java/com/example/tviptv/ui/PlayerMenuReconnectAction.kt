/*
 * Menu callback that asks the PlayerActivity to reconnect the current stream.
 */
package com.example.tviptv.ui

internal class PlayerMenuReconnectAction(
    private val receiver: PlayerActivity,
) : () -> Unit {
    override fun invoke(): Unit {
        receiver.reconnectCurrentStream()
    }
}
