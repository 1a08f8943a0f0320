/*
 * Key-event callback that calls showLiveActions on the player activity.
 */
package com.example.tviptv.ui

internal class TvPlayerActivityDispatchKeyEvent1(private val activity: TvPlayerActivity) : Function0<Unit> {
    override fun invoke() {
        activity.showLiveActions()
    }
}
