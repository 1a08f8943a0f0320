/*
 * Menu action that returns the activity to live through goLive.
 */
package com.example.tviptv.ui

private class LiveMenuGoLiveAction(
    private val activity: TvPlayerActivity,
) : () -> Unit {
    override fun invoke() {
        activity.goLive()
    }
}
